/*
 * Implements MessageLogger by writing every message, whatever its level, to AbxLog's debug output
 * with the same flag.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.component.AbxLog;

/**
 * 콘솔로 로그 메시지를 출력함
 */
public class ConsoleLogger implements MessageLogger {
    @Override
    public void logDebug(String message) {
        AbxLog.d(message, true);
    }

    @Override
    public void logWarning(String message) {
        AbxLog.d(message, true);
    }

    @Override
    public void logError(String message) {
        AbxLog.d(message, true);
    }
}
