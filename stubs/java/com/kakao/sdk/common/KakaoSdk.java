package com.kakao.sdk.common;

import android.content.Context;

/** Stand-in for the Kakao SDK's KakaoSdk (sign-in and sharing are not rebuilt): the app key. */
public final class KakaoSdk {
    private static String appKey;

    public static void init(Context context, String appKey) {
        KakaoSdk.appKey = appKey;
    }

    /** The app key given to init; the clients need it, so calling them before init throws. */
    public static String getAppKey() {
        if (appKey == null) {
            throw new IllegalStateException("KakaoSdk is not initialized. Call KakaoSdk.init first.");
        }
        return appKey;
    }

    private KakaoSdk() {
    }
}
