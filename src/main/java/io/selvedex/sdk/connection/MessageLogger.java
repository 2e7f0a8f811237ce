package io.selvedex.sdk.connection;

/**
 * Receives a text outcome: a value, an error or a cancellation.
 */
public interface MessageLogger {

    void onValue(String message);

    void onError(String error);

    void onCancel(String message);
}
