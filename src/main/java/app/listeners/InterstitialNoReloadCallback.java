/*
 * Full-screen callback that, on dismissal or a failure to show, empties
 * MainActivity.preloadedInterstitialAd without starting a new load. InterstitialContentCallback
 * differs: it clears interstitialAd and preloads again.
 */
package app.listeners;

import android.util.Log;

import ads.AdShowError;
import ads.FullScreenCallback;

import com.belrivio.bibles.MainActivity;

public final class InterstitialNoReloadCallback extends FullScreenCallback {

    public final MainActivity activity;

    @Override
    public void onAdDismissed() {
        Log.d("ContentValues", "Ad was dismissed.");
        activity.preloadedInterstitialAd = null;

    }

    @Override
    public void onAdFailedToShow(AdShowError adError) {
        Log.d("ContentValues", "Ad failed to show.");
        activity.preloadedInterstitialAd = null;

    }

    @Override
    public void onAdShown() {
        // Showing leaves preloadedInterstitialAd unchanged.
        Log.d("ContentValues", "Ad showed fullscreen content.");

    }

    public InterstitialNoReloadCallback(MainActivity activity) {
        this.activity = activity;
    }
}
