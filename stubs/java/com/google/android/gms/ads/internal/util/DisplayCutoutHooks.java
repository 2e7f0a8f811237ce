// Stand-in for the Google Mobile Ads API-28 hook class above DataNetworkChecker (the ads library is
// not served). The ads SDK's own window handling is not rebuilt: adjustWindow() does nothing.
package com.google.android.gms.ads.internal.util;

import android.app.Activity;

import app.device.DataNetworkChecker;

public class DisplayCutoutHooks extends DataNetworkChecker {
    public static void adjustWindow(boolean enabled, Activity activity) {
    }
}
