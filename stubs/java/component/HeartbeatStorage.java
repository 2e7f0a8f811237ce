// Stand-in for Firebase's heartbeat storage (firebase-common, not served): per key, the time of
// the last heartbeat in SharedPreferences; a heartbeat is due once a day.
package component;

import android.content.Context;
import android.content.SharedPreferences;

public class HeartbeatStorage {
    private static final long ONE_DAY_MS = 24L * 60 * 60 * 1000;

    private final SharedPreferences preferences;

    public HeartbeatStorage(Context context) {
        preferences = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
    }

    /** True when no heartbeat for the key was sent in the day before now; then now is recorded. */
    public synchronized boolean isDue(String key, long now) {
        if (preferences.contains(key) && now - preferences.getLong(key, -1) < ONE_DAY_MS) {
            return false;
        }
        preferences.edit().putLong(key, now).apply();
        return true;
    }
}
