/*
 * Sends one EventQueue package. Callback reports either the failed package or the package with its
 * result.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.EventQueue;

public interface EventSink {
    interface Callback {
        void onSendFailed(EventQueue packageToSend);

        void onSendSuccess(EventQueue packageToSend, Result<Empty> result);
    }

    void sendPackage(EventQueue packageToSend,
                     Callback callback);
}
