package ads;

/** Stand-in for Google Mobile Ads' AdListener; each event does nothing by default. */
public abstract class AdEventListener {
    public void onAdLoaded() {
    }
}
