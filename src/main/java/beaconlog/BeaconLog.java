package beaconlog;

import android.util.Log;

/**
 * The beacon module's log.
 */
public final class BeaconLog {
    public static void print(String message) {
        // All beacon messages share the "BeaconLog" tag, at debug level.
        Log.d("BeaconLog", message);
    }

    private BeaconLog() {}
}
