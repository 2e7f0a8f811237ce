// Stand-in for Google Play services' compat messenger (not served): sends messages through the
// binder it wraps.
package binder;

import android.os.IBinder;
import android.os.Messenger;

public class CompatMessenger {
    public final Messenger messenger;

    public CompatMessenger(IBinder binder) {
        messenger = new Messenger(binder);
    }
}
