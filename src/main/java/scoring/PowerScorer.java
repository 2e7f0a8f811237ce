/*
 * Turns the ratio of percent to distance into a score. Ratios below 1 are crushed by a tenth
 * power, and ratios of 1 or more use scale * x^exponent + offset.
 */
package scoring;

public class PowerScorer implements ScoreFunction {

    public double scale;
    public double exponent;
    public double offset;

    public PowerScorer(double scale, double exponent, double offset) {
        this.scale = scale;
        this.exponent = exponent;
        this.offset = offset;
    }

    @Override
    public double computeScore(int distance, double percent) {
        if (percent == 0.0D) {
            // A zero percent returns the sentinel -1 before any division happens.
            return -1.0D;
        }

        // For example, percent 5 over distance 10 gives x = 0.5, which scores about 0.00098. A
        // zero distance with a nonzero percent yields Infinity or -Infinity.
        double x = percent * 1.0D / distance;
        double result;
        if (x < 1.0D) {
            result = Math.pow(x, 10.0D);
        } else {
            result = Math.pow(x, exponent) * scale + offset;
        }
        return result;
    }
}
