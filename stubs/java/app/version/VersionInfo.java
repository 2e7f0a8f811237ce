// Stand-in for Firebase's platform-info library version (firebase-common, not served): a library
// name and its version, as the user-agent string lists them.
package app.version;

public abstract class VersionInfo {
    public abstract String getLibraryName();

    public abstract String getVersion();
}
