package app.version;

import android.content.Context;

import app.components.Component;
import app.components.Dependency;
import app.components.InstanceFactory;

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
        Component.Builder builder = Component.builder(VersionInfo.class);
        builder.type = 1;
        builder.factory = new InstanceFactory(version);
        return builder.build();
    }

    public static Component<?> createWithContext(String str, VersionExtractor<Context> versionExtractor) {
        Component.Builder builder = Component.builder(VersionInfo.class);
        builder.type = 1;
        // Declares Context so the container can supply it to LibraryVersionFactory.
        builder.dependency(new Dependency(Context.class, 1, 0));
        builder.factory = new LibraryVersionFactory(str, versionExtractor);
        return builder.build();
    }
}
