/*
 * Full-screen callback for the interstitial that AdUrlInterceptClient shows. It clears
 * MainActivity.interstitialAd when the ad is dismissed or fails to show. In all three events it
 * asks the activity to preload the next ad.
 */
package app.listeners;

import android.util.Log;

import ads.AdShowError;
import ads.FullScreenCallback;

import com.belrivio.bibles.MainActivity;

public final class InterstitialContentCallback extends FullScreenCallback {

    public final MainActivity activity;

    @Override
    public void onAdDismissed() {
        Log.d("ContentValues", "Ad was dismissed.");
        activity.interstitialAd = null;
        activity.preloadInterstitialAd();
    }

    @Override
    public void onAdFailedToShow(AdShowError adError) {
        Log.d("ContentValues", "Ad failed to show.");
        activity.interstitialAd = null;
        activity.preloadInterstitialAd();
    }

    @Override
    public void onAdShown() {
        // Preloading as soon as the ad shows lets the next one load while this one is on screen.
        // interstitialAd stays set until the ad is dismissed or fails.
        activity.preloadInterstitialAd();
        Log.d("ContentValues", "Ad showed fullscreen content.");
    }

    public InterstitialContentCallback(MainActivity activity) {
        this.activity = activity;
    }
}
