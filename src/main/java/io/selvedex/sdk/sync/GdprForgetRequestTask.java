package io.selvedex.sdk.sync;

import io.selvedex.sdk.api.SdkApi;

/**
 * Sends the GDPR forget-me request through the target.
 */
public class GdprForgetRequestTask  {

    public SdkApi target;

    public GdprForgetRequestTask(SdkApi target) {
        this.target = target;
    }

    /**
     * Always returns null; only the request sent through target matters.
     */
    public Void send() {
        target.sendGdprForgetMe();
        return null;
    }
}
