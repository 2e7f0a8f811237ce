package io.selvedex.sdk.connection;

/**
 * Something that can be stopped. UploadScheduler registers itself so its upload timer can be
 * cancelled.
 */
public interface Stoppable {
    /**
     * UploadScheduler's stop does nothing when no timer is running.
     */
    void stop();
}
