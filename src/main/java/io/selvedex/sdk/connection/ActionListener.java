package io.selvedex.sdk.connection;

/**
 * Something that can be stopped. LocalDatabase registers itself so its upload timer can be
 * cancelled.
 */
public interface ActionListener {
    void stop();
}
