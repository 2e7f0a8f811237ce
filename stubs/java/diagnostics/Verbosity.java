// Stand-in for the log-level holder the scoring copies read (origin not identified; not served).
package diagnostics;

public final class Verbosity {
    public static int level;
}
