package interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import ads.AdShowError;
import ads.FullScreenCallback;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd (the ad service is not rebuilt): a load hands
 * back an ad on the main thread, and showing it opens a plain full-screen dialog that says it is
 * an ad; a tap closes it. As with the real ad, one ad shows only once.
 */
public final class InterstitialAdHandle {
    public final String adUnitId;
    private FullScreenCallback callback;
    private boolean shown;

    private InterstitialAdHandle(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request,
            InterstitialLoadListener listener) {
        // Never calls onAdFailedToLoad, unlike Google Mobile Ads, where a load can fail.
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onAdLoaded(new InterstitialAdHandle(adUnitId)));
    }

    public void setFullScreenCallback(FullScreenCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (shown) {
            if (callback != null) {
                callback.onAdFailedToShow(new AdShowError("The ad has already been shown."));
            }
            return;
        }
        shown = true;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView text = new TextView(activity);
        text.setText("Interstitial ad (stand-in)\n" + adUnitId + "\n\nTap to close");
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.rgb(0x22, 0x3A, 0x8C));
        text.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(text);
        dialog.setOnDismissListener(d -> {
            if (callback != null) {
                callback.onAdDismissed();
            }
        });
        dialog.show();
        if (callback != null) {
            callback.onAdShown();
        }
    }
}
