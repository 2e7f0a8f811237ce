// Stand-in for the score source that scoring.ScoreDelegate holds (origin not identified; not
// served).
package scoring;

public interface ScoreSource {
}
