// Stand-in for the score tracker whose listener scoring.ScoreDelegate is (origin not identified;
// not served).
package scoring;

public class ScoreTracker {
    public interface Listener {
    }
}
