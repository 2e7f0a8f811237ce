/*
 * Immutable pair of a library name and a version string, both required non-null, serving as a
 * VersionInfo value. Equality and hashing depend on both fields, and equals accepts any
 * VersionInfo with matching getters.
 */
package app.version;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class LibraryVersion extends VersionInfo {
    public final String libraryName;
    public final String version;

    public LibraryVersion(String libraryName, String version) {
        // A null argument throws NullPointerException with a message naming the field.
        Objects.requireNonNull(libraryName, "Null libraryName");
        this.libraryName = libraryName;
        Objects.requireNonNull(version, "Null version");
        this.version = version;
    }

    @Override // app.version.VersionInfo
    @Nonnull
    public String getLibraryName() {
        return this.libraryName;
    }

    @Override // app.version.VersionInfo
    @Nonnull
    public String getVersion() {
        return this.version;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = true;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof VersionInfo)) {
            return false;
        }
        VersionInfo versionInfo = (VersionInfo) obj;
        // Compared through the getters, so another VersionInfo implementation with the same name
        // and version counts as equal.
        if (!this.libraryName.equals(versionInfo.getLibraryName()) || !this.version.equals(versionInfo.getVersion())) {
            equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // The name's hash is XORed with the constant and multiplied by it, then XORed with the
        // version's hash.
        return ((this.libraryName.hashCode() ^ 1000003) * 1000003) ^ this.version.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LibraryVersion{libraryName=");
        sb.append(this.libraryName);
        sb.append(", version=");
        return sb.append(this.version).append("}").toString();
    }
}
