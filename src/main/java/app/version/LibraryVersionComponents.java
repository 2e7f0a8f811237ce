package app.version;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponents {

    /**
     * Derives a version string from a dependency such as Context.
     */
    public interface VersionExtractor<T> {
        String extract(T t);
    }

    /**
     * For versions known up front. The instance factory hands out the same LibraryVersion each
     * time.
     */
    public static Component<?> create(String str, String str2) {
        LibraryVersion version = new LibraryVersion(str, str2);
        Component.Builder builder = Component.intoSetBuilder(VersionInfo.class);
        builder.factory(container -> version);
        return builder.build();
    }

    public static Component<?> createWithContext(String str, VersionExtractor<Context> versionExtractor) {
        Component.Builder builder = Component.intoSetBuilder(VersionInfo.class);
        // Declares Context so the container can supply it to LibraryVersionFactory.
        builder.add(Dependency.required(Context.class));
        builder.factory(new LibraryVersionFactory(str, versionExtractor));
        return builder.build();
    }
}
