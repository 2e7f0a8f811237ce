package ads;

/** Stand-in for Google Mobile Ads' LoadAdError: why an ad did not load. */
public final class AdLoadError {
    public final String message;

    public AdLoadError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
