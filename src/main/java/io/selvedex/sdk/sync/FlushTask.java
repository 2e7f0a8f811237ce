package io.selvedex.sdk.sync;

import io.selvedex.sdk.api.SdkApi;

/**
 * Wraps a single sendGdprForgetMe call on the target despite the flush name.
 */
public class FlushTask  {

    public SdkApi target;

    public FlushTask(SdkApi target) {
        this.target = target;
    }

    public Void flush() {
        target.sendGdprForgetMe();
        return null;
    }
}
