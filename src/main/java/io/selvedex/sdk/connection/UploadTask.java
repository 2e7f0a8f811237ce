/*
 * Asks the package queue to send every pending package and ignores each result.
 * EventBuffer.uploadIfReady calls run directly on its own thread.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

public class UploadTask implements Runnable {

    public final EventPackageQueue queue;

    public UploadTask(EventPackageQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        queue.sendAll(new Completion<Result<Empty>>() {
            @Override
            public void handle(Result<Empty> event) {
                // ignore completion
            }
        });
    }
}
