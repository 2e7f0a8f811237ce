/*
 * Strategy turning a distance threshold and percent change into a score.
 */
package scoring;

public interface ScoreFunction {
    double computeScore(int distanceThreshold, double percentChange);
}
