package io.selvedex.sdk.connection;

import io.selvedex.sdk.event.EventQueue;

/**
 * Transport for a package. Results come back through the callback, and EventResultHandler
 * re-queues on network error.
 */
public interface EventSink {
    interface Callback {
    }

    void sendPackage(EventQueue packageToSend,
                     Callback callback);
}
