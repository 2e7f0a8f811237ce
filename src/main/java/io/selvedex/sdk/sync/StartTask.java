package io.selvedex.sdk.sync;

import io.selvedex.sdk.api.SdkApi;

/**
 * Starts the target: its resume (the Wi-Fi ping watcher) and its start (the DFN id request).
 */
public class StartTask  {

    public SdkApi target;

    public StartTask(SdkApi target) {
        this.target = target;
    }

    public Void start() {
        target.resume();
        target.start();
        return null;
    }
}
