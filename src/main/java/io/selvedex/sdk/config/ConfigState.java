package io.selvedex.sdk.config;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide switches that the SDK's parts set and read.
 */
public class ConfigState {
    /**
     * Set when the server refused the app key; the controller clears it when the SDK restarts.
     */
    public final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Set while the app is on screen (resumed, until its pause): daily_first_open is sent and a
     * push open is logged at once only then.
     */
    public final AtomicBoolean resumed = new AtomicBoolean(false);

    /**
     * An in-app message is on screen.
     */
    public final AtomicBoolean inAppMessageShown = new AtomicBoolean(false);

    /**
     * The buffered events are being sent.
     */
    public final AtomicBoolean flushing = new AtomicBoolean(false);

    public static class Holder {
        public static final ConfigState INSTANCE = new ConfigState();
    }
}
