/*
 * Appends the exception's text to the caller's message and debug-logs it.
 */
package app.selvedex;

import io.selvedex.sdk.component.AbxLog;

public final class ErrorLogger {
    public static void log(Exception exc, StringBuilder sb, boolean internal) {
        sb.append(exc.toString());
        AbxLog.d(sb.toString(), internal);
    }
}
