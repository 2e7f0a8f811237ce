package io.selvedex.sdk.connection;

/**
 * Receives log messages at three levels.
 */
public interface MessageLogger {

    void logDebug(String message);

    void logError(String error);

    void logWarning(String message);
}
