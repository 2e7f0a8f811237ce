package io.selvedex.sdk.sync;

import io.selvedex.sdk.api.SdkApi;

/**
 * Wraps a single resume call on the target.
 */
public class StartTask  {

    public SdkApi target;

    public StartTask(SdkApi target) {
        this.target = target;
    }

    public Void start() {
        target.resume();
        return null;
    }
}
