package io.selvedex.sdk.connection;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's observers of whether the OS lets the SDK's notifications show.
 */
public class OsPushEnableObservable {
    /**
     * Only holds the list. Nothing here notifies it, and it has no locking.
     */
    public final List<IObserver<Boolean>> observers = new ArrayList<>();

    public static class Holder {
        public static final OsPushEnableObservable INSTANCE = new OsPushEnableObservable();
    }
}
