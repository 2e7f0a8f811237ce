package io.selvedex.sdk.sync;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.api.SdkApi;

/**
 * Wraps one flushAllEvents call so it can be run as a task; the result is delivered to callback,
 * not returned.
 */
public class SyncTask  {

    public SdkApi target;
    public Completion<Result<Empty>> callback;

    public SyncTask(SdkApi target) {
        this.target = target;
        // Default no-op callback so execute never passes null; callers may replace it before
        // executing.
        this.callback = result -> {};
    }

    public Void execute() {
        target.flushAllEvents(callback);
        return null;
    }
}
