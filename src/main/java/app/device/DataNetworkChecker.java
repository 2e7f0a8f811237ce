/*
 * Reports mobile-data state as 2 when the app holds ACCESS_NETWORK_STATE and mobile data is
 * enabled, and as 1 otherwise. The && short-circuit means isDataEnabled is only queried once the
 * permission check passes.
 */
package app.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.TelephonyManager;

@TargetApi(26)
public class DataNetworkChecker extends TelephonyInfoBase {
    @Override
    public final int getNetworkType(Context context, TelephonyManager telephonyManager) {
        if (com.google.android.gms.ads.internal.util.AdUtil.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE") && telephonyManager.isDataEnabled()) {
            return 2;
        }
        return 1;
    }
}
