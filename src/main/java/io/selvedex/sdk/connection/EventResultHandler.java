/*
 * Turns the result of one package send into a Completion call. A failed package goes back into the
 * package queue for a later send and the completion gets a network error. On success the
 * completion gets the sink's result unchanged.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.EventQueue;

public class EventResultHandler implements EventSink.Callback {

    public final EventPackageQueue packageQueue;
    public final Completion completion;

    public EventResultHandler(EventPackageQueue packageQueue,
                              Completion completion) {
        this.packageQueue = packageQueue;
        this.completion = completion;
    }

    @Override
    public void onSendFailed(EventQueue packageToSend) {
        packageQueue.addPackage(packageToSend);
        completion.handle(Error.of("network connection error"));
    }

    @Override
    public void onSendSuccess(EventQueue packageToSend, Result<Empty> result) {
        completion.handle(result);
    }
}
