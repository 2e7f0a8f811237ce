/*
 * Produces one version string: the versions from the given set, fixed once at construction,
 * followed by those currently in the shared holder, which are re-read on every call.
 */
package app.version;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersionProvider implements VersionStringProvider {
    public final ComponentHolder holder;
    public final String versions;

    public LibraryVersionProvider(Set<VersionInfo> set, ComponentHolder holder) {
        this.versions = formatVersions(set);
        this.holder = holder;
    }

    /**
     * Each entry becomes name/version, joined by single spaces in the set's iteration order; for
     * example, entries a 1 and b 2 give "a/1 b/2", and an empty set gives an empty string.
     */
    public static String formatVersions(Set<VersionInfo> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<VersionInfo> it = set.iterator();
        while (it.hasNext()) {
            VersionInfo next = it.next();
            sb.append(next.getLibraryName());
            sb.append('/');
            sb.append(next.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override // app.version.VersionStringProvider
    public String getVersionString() {
        // With no holder versions the fixed string is returned unchanged, with no trailing space.
        if (this.holder.getVersions().isEmpty()) {
            return this.versions;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this.versions);
        sb.append(" ");
        sb.append(formatVersions(this.holder.getVersions()));
        return sb.toString();
    }
}
