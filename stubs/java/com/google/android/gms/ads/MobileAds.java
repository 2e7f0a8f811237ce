package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import initialization.InitializationListener;
import initialization.InitializationState;

/**
 * Stand-in for Google Mobile Ads' MobileAds (the ad service is not rebuilt): initialize reports
 * completion to the listener on the main thread, as the real SDK does once its set-up is done.
 */
public final class MobileAds {
    private static InitializationState state;

    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (state == null) {
                state = new InitializationState();
            }
            listener.onInitializationComplete(state);
        });
    }

    private MobileAds() {
    }
}
