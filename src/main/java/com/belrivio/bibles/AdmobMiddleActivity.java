/*
 * Shows a screen that requests one native AdMob ad and offers two buttons. onCreate builds an
 * AdLoader that passes loaded native ads to NativeAdLoadedListener and load events to
 * AdLoadCallback. It sends the request once, then hands the two buttons' clicks to
 * FinishClickListener and ExitAppClickListener, each given this activity.
 */
package com.belrivio.bibles;

import android.os.Bundle;
import android.widget.Button;

import ads.NativeAdLoadedListener;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners.AdLoadCallback;
import app.listeners.ExitAppClickListener;
import app.listeners.FinishClickListener;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

public final class AdmobMiddleActivity extends AppCompatActivity {

    public static final int ZERO = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // AppCompat needs super.onCreate to run before setContentView.
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null and throw.
        setContentView(R.layout.activity_admob_middle);

        // Setup ADMOB
        AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(this, "");

        final NativeAdLoadedListener nativeAdListener = new NativeAdLoadedListener(this);
        adLoaderBuilder.forNativeAd(nativeAdListener);

        AdLoadCallback adLoadCallback = new AdLoadCallback();
        adLoaderBuilder.withAdListener(adLoadCallback);

        // Listeners must be registered before build(); nothing loads until loadAd is called.
        AdLoader adLoader = adLoaderBuilder.build();

        // Register the test device before requesting the ad
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        requestBuilder.addTestDevice("YOUR_TEST_DEVICE_ID");
        AdRequest admobAdRequest = requestBuilder.build();
        // A failed load reaches only AdLoadCallback, which ignores it; the buttons below are still
        // wired.
        adLoader.loadAd(admobAdRequest);

        // Setup cancel button
        ((Button) findViewById(R.id.button_cancel)).setOnClickListener(new FinishClickListener(this));

        ((Button) findViewById(R.id.button_ok)).setOnClickListener(new ExitAppClickListener(this));
    }

}
