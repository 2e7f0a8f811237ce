package ads;

import android.widget.TextView;

import com.belrivio.bibles.AdmobMiddleActivity;
import com.belrivio.bibles.R;
import com.google.android.gms.ads.nativead.NativeAd;

/** Puts a loaded native ad's headline and body into the exit ad screen's ad views. */
public final class NativeAdLoadedListener implements NativeAd.OnNativeAdLoadedListener {

    public final AdmobMiddleActivity activity;

    public NativeAdLoadedListener(AdmobMiddleActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs on each loaded ad and finds both text views by id on the activity, so the exit ad
     * screen's layout must already be set.
     */
    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        ((TextView) activity.findViewById(R.id.native_ad_headline)).setText(nativeAd.getHeadline());
        ((TextView) activity.findViewById(R.id.native_ad_body)).setText(nativeAd.getBody());
    }
}
