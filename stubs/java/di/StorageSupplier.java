// Stand-in for Firebase's heartbeat storage provider (firebase-common, not served): supplies the
// heartbeat storage of a context.
package di;

import android.content.Context;

import com.google.firebase.inject.Provider;

import component.HeartbeatStorage;

public final class StorageSupplier implements Provider<HeartbeatStorage> {
    private final Context context;

    public StorageSupplier(Context context) {
        this.context = context;
    }

    @Override
    public HeartbeatStorage get() {
        return new HeartbeatStorage(context);
    }
}
