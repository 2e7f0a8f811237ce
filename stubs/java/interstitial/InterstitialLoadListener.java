package interstitial;

import ads.AdLoadError;

/** Stand-in for Google Mobile Ads' InterstitialAdLoadCallback. */
public abstract class InterstitialLoadListener {
    public void onAdFailedToLoad(AdLoadError adError) {
    }

    /** Receives the loaded {@link InterstitialAdHandle}. */
    public void onAdLoaded(Object ad) {
    }
}
