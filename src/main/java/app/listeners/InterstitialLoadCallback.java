/*
 * Load listener for interstitials. A loaded ad is parked in MainActivity.preloadedInterstitialAd,
 * where AdUrlInterceptClient picks it up. A failed load clears that slot and starts a new load
 * through MainActivity.loadInterstitialAd.
 */
package app.listeners;

import android.util.Log;

import ads.AdLoadError;

import com.belrivio.bibles.MainActivity;

import interstitial.InterstitialAdHandle;
import interstitial.InterstitialLoadListener;

public final class InterstitialLoadCallback extends InterstitialLoadListener {

    public final MainActivity activity;

    @Override
    public void onAdFailedToLoad(AdLoadError adError) {
        activity.preloadedInterstitialAd = null;
        // Each failure starts another load at once; this class keeps no delay or count.
        MainActivity.loadInterstitialAd(activity);
    }

    @Override
    public void onAdLoaded(final Object ad) {
        InterstitialAdHandle interstitialAd = (InterstitialAdHandle) ad;
        Log.d("ContentValues", "Ad was loaded.");
        activity.preloadedInterstitialAd = interstitialAd;
    }

    public InterstitialLoadCallback(final MainActivity activity) {
        this.activity = activity;
    }
}
