// Stand-in for the Google Mobile Ads internal logger (the ads library is not served): writes to
// the Android log under the tag "Ads".
package adsutil;

import android.util.Log;

public final class AdsLog {
    public static void log(String message) {
        Log.d("Ads", message);
    }
}
