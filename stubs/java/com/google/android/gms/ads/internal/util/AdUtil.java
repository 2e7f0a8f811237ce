// Stand-in for the Google Mobile Ads utility class (the ads library is not served): the permission
// check its callers use.
package com.google.android.gms.ads.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AdUtil {
    /** True when this app holds the permission. */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
