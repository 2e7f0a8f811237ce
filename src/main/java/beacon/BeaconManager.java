package beacon;

import android.content.Context;

/**
 * The beacon module's hold on the app: one per process, made on first advertising.
 */
public class BeaconManager {
    /**
     * Volatile so threads that read it see the instance once it is set.
     */
    public static volatile BeaconManager instance;

    public final Context context;

    public BeaconManager(Context context) {
        // Keeps the application context, so holding this does not keep an activity alive.
        this.context = context.getApplicationContext();
    }
}
