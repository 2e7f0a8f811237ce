package beacon;

import java.util.TimerTask;

/**
 * Ends the advertising that the beacon start began.
 */
public class BeaconStopTask extends TimerTask {
    public final BeaconManager manager;

    public BeaconStopTask(BeaconManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Stopping needs only the context. The user id and code are ignored for "stop".
        BeaconAdvertiser.getInstance().advertise(manager.context, "stop", null, null);
    }
}
