// Stand-in for Firebase's user-agent publisher interface (firebase-common, not served).
package app.version;

public interface VersionStringProvider {
    String getVersionString();
}
