package io.selvedex.sdk.component;

import android.util.Log;

/**
 * The SDK's log. Every call names its level; the flag marks messages about the SDK's own inner
 * workings (true) apart from those meant for the app's developer (false), and both are written.
 */
public class AbxLog {
    public static final String TAG = "Selvedex";

    public static void d(String msg, boolean internal) {
        Log.d(TAG, msg);
    }

    public static void i(String msg, boolean internal) {
        Log.i(TAG, msg);
    }

    public static void v(String msg, boolean internal) {
        Log.v(TAG, msg);
    }

    public static void w(String msg, boolean internal) {
        Log.w(TAG, msg);
    }

    public static void e(String msg, boolean internal) {
        Log.e(TAG, msg);
    }
}
