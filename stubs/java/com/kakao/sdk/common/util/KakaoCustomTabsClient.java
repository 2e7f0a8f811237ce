package com.kakao.sdk.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * Stand-in for the Kakao SDK's KakaoCustomTabsClient: opens the address in a browser that
 * offers Custom Tabs, and throws UnsupportedOperationException when the device has none.
 */
public final class KakaoCustomTabsClient {
    public static void openWithDefault(Context context, Uri uri) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent("android.support.customtabs.action.CustomTabsService"), 0);
        if (services.isEmpty()) {
            throw new UnsupportedOperationException("No browser supports Custom Tabs.");
        }
        Bundle session = new Bundle();
        session.putBinder("android.support.customtabs.extra.SESSION", null);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).putExtras(session)
                .setPackage(services.get(0).serviceInfo.packageName);
        context.startActivity(intent);
    }

    private KakaoCustomTabsClient() {
    }
}
