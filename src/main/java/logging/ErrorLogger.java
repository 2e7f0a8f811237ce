package logging;

import io.selvedex.sdk.component.AbxLog;

import java.util.Arrays;

/**
 * Logs a caught exception with its stack through the SDK's log.
 */
public class ErrorLogger {
    public static void log(Throwable e, boolean internal) {
        // The exception's text and every stack frame go out as one line; internal is handed to
        // AbxLog unchanged.
        AbxLog.e(e + " " + Arrays.toString(e.getStackTrace()), internal);
    }
}
