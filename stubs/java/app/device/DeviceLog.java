// Stand-in for the Google Mobile Ads client logger (the ads library is not served): the readable
// name of the obfuscated z2.r0_2. Writes to the Android log under the tag "Ads".
package app.device;

import android.util.Log;

public final class DeviceLog {
    public static void warn(String message) {
        Log.w("Ads", message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e("Ads", message, throwable);
    }
}
