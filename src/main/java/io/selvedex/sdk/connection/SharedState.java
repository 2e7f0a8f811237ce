package io.selvedex.sdk.connection;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide shared state. ready starts false and attributes starts null.
 */
public class SharedState {
    public Map<String, Object> attributes;
    public AtomicBoolean ready = new AtomicBoolean(false);

    public static class SharedStateHolder {
        public static final SharedState instance = new SharedState();
    }
}
