/*
 * Builds component definitions that each add one LibraryVersion to the container's set of
 * VersionInfo contributions.
 */
package app.version;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponents {

    public interface VersionExtractor<T> {
        String extract(T t);
    }

    public static Component<?> create(String libraryName, String version) {
        LibraryVersion libraryVersion = new LibraryVersion(libraryName, version);
        Component.Builder builder = Component.intoSetBuilder(VersionInfo.class);
        // The same instance is returned on every request.
        builder.factory(container -> libraryVersion);
        return builder.build();
    }

    public static Component<?> createWithContext(String libraryName, VersionExtractor<Context> versionExtractor) {
        Component.Builder builder = Component.intoSetBuilder(VersionInfo.class);
        // Declares Context as required so the container can supply it to the factory, which
        // computes the version only when the component is created.
        builder.add(Dependency.required(Context.class));
        builder.factory(new LibraryVersionFactory(libraryName, versionExtractor));
        return builder.build();
    }
}
