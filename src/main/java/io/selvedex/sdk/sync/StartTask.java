package io.selvedex.sdk.sync;

import io.selvedex.sdk.api.SdkApi;

/**
 * Starts the target: its Wi-Fi ping watcher (registerWifiPing) and DFN id request (requestDfnId).
 */
public class StartTask  {

    public SdkApi target;

    public StartTask(SdkApi target) {
        this.target = target;
    }

    public Void start() {
        target.registerWifiPing();
        target.requestDfnId();
        return null;
    }
}
