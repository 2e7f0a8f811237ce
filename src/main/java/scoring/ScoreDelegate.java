/*
 * Adapts a ScoreSource to ScoreTracker.Listener; it adds no behaviour of its own.
 */
package scoring;

public class ScoreDelegate implements ScoreTracker.Listener {
    public final ScoreSource source;



    public ScoreDelegate(ScoreSource source) {
        this.source = source;
    }
}
