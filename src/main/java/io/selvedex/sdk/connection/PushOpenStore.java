package io.selvedex.sdk.connection;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The push open that CoreWrapper.pushEventTracking parks while the app is not on screen, sent as
 * a push_open at the next app open. ready starts false and attributes starts null.
 */
public class PushOpenStore {
    public Map<String, Object> attributes;
    /**
     * An AtomicBoolean lets a thread flip it with compareAndSet without a lock. attributes has no
     * such guard.
     */
    public AtomicBoolean ready = new AtomicBoolean(false);

    public static class Holder {
        public static final PushOpenStore instance = new PushOpenStore();
    }
}
