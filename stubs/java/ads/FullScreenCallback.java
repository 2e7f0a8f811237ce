package ads;

/** Stand-in for Google Mobile Ads' FullScreenContentCallback; each event does nothing by default. */
public abstract class FullScreenCallback {
    public void onAdDismissed() {
    }

    public void onAdFailedToShow(AdShowError adError) {
    }

    public void onAdShown() {
    }
}
