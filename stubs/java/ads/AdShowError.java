package ads;

/**
 * Stand-in for Google Mobile Ads' AdError (the readable name of the obfuscated s2.a_2): why a
 * full-screen ad did not show.
 */
public final class AdShowError {
    public final String message;

    public AdShowError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
