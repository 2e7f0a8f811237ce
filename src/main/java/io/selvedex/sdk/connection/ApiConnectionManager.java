/*
 * Turns the outcome of a RequestBuilder call into callbacks or a Result, using one classification:
 * success, wrong app key, invalid app key, or any other failure. onSendResult reports through the
 * ConnectionCallback, and parseResponse returns a Success or Error instead. handleRetryResponse
 * may hand the request to scheduleRetry, which runs handleRetryResponse again on a Timer after 10
 * seconds. The two methods call each other until a usable reply arrives or retryCount reaches 3.
 * Both app-key failures set the shared ConfigState stopped flag.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class ApiConnectionManager {
    
    /**
     * Timer for the pending retry; scheduleRetry replaces it on every call, and the task reads it
     * to cancel itself.
     */
    public Timer retryTimer;
    /**
     * Number of retries already run. It is only ever incremented, so the limit of 3 counts across
     * every retry this instance schedules.
     */
    public int retryCount = 0;
    /**
     * Receives every outcome of onSendResult and handleRetryResponse; parseResponse never uses it.
     */
    public ConnectionCallback callback;
    
    public interface ConnectionCallback {
        void onFailure(int statusCode);
        void onResponse(String body, int statusCode);
    }
    
    /**
     * Installs a callback that ignores all outcomes, so the handlers can call it without null
     * checks.
     */
    public ApiConnectionManager() {
        this.callback = new NoOpConnectionCallback();
    }
    
    /**
     * The given callback is stored as is; if it is null, the first report a handler makes throws
     * NullPointerException.
     */
    public ApiConnectionManager(ConnectionCallback callback) {
        this.callback = callback;
    }

    /**
     * A body read failure (the server not reached, for one) is logged and reported to onFailure.
     */
    public void onSendResult(RequestBuilder requestBuilder) {
        String body;
        try {
            // readBody is where the response is obtained, so after a read failure there is no body
            // and only the status code can be reported.
            body = requestBuilder.readBody();
        } catch (Exception ex) {
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
            callback.onFailure(requestBuilder.statusCode);
            return;
        }

        if (requestBuilder.isSuccess()) {
            callback.onResponse(body, requestBuilder.statusCode);
        } else {
            if (requestBuilder.isWrongAppKey()) {
                // Both app-key failures raise the shared config flag; only the invalid-key case
                // also broadcasts "SelvedexAllStop".
                ConfigState.Holder.INSTANCE.stopped.getAndSet(true);
                AbxLog.w("Warning!! :: wrong appkey : " + body, true);
            } else if (requestBuilder.isInvalidAppKey()) {
                ConfigState.Holder.INSTANCE.stopped.getAndSet(true);
                AbxLog.w("Warning!! :: Appkey is not valid. " + body, true);
                AbxLog.w("Broken connection to SelveDexRm. Skip retry uploading events. " + body, true);
                AbxController.Holder.INSTANCE.disable("SelvedexAllStop");
            } else {
                AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + body, true);
            }
            callback.onFailure(requestBuilder.statusCode);
        }
    }

    /**
     * Same classification as onSendResult, but the outcome is returned. Success wraps the status
     * code and body, while every failure, including a read exception, becomes an Error, and no
     * callback is invoked.
     */
    public Result<ApiResult> parseResponse(RequestBuilder requestBuilder) {
        String body;
        try {
            body = requestBuilder.readBody();
        } catch (Exception ex) {
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
            return io.selvedex.sdk.domain.model.Error.of(ex);
        }

        if (requestBuilder.isSuccess()) {
            return Success.of(new ApiResult(requestBuilder.statusCode, body));
        } else {
            if (requestBuilder.isWrongAppKey()) {
                ConfigState.Holder.INSTANCE.stopped.getAndSet(true);
                AbxLog.w("Warning!! :: wrong appkey : " + body, true);
                return io.selvedex.sdk.domain.model.Error.of(body);
            } else if (requestBuilder.isInvalidAppKey()) {
                ConfigState.Holder.INSTANCE.stopped.getAndSet(true);
                AbxLog.w("Warning!! :: Appkey is not valid. " + body, true);
                AbxLog.w("Broken connection to SelveDexRm. Skip retry uploading events. " + body, true);
                AbxController.Holder.INSTANCE.disable("SelvedexAllStop");
                return io.selvedex.sdk.domain.model.Error.of(body);
            } else {
                AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + body, true);
                return io.selvedex.sdk.domain.model.Error.of(body);
            }
        }
    }

    /**
     * Handles one attempt of a request that may need repeating. A success whose body is exactly
     * {"deeplink":null}, or a wrong-app-key reply, goes to scheduleRetry; an invalid app key or
     * any other failure ends the cycle with onFailure.
     */
    public void handleRetryResponse(RequestBuilder requestBuilder) {
        String body;
        try {
            body = requestBuilder.readBody();
        } catch (Exception ex) {
            // A read failure ends the cycle silently: no callback fires and no retry is scheduled.
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
            return;
        }

        if (requestBuilder.isSuccess()) {
            String errorDeeplink = "{\"deeplink\":null}";
            // Only this exact text counts as an empty result; any other successful body, even one
            // with extra spaces, is passed to onResponse.
            if (body != null && body.equals(errorDeeplink)) {
                scheduleRetry(requestBuilder);
            } else {
                callback.onResponse(body, requestBuilder.statusCode);
            }
        } else {
            if (requestBuilder.isWrongAppKey()) {
                ConfigState.Holder.INSTANCE.stopped.getAndSet(true);
                AbxLog.w("Warning!! :: wrong appkey : " + body, true);
                scheduleRetry(requestBuilder);
            } else if (requestBuilder.isInvalidAppKey()) {
                ConfigState.Holder.INSTANCE.stopped.getAndSet(true);
                AbxLog.w("Warning!! :: Appkey is not valid. " + body, true);
                AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + body, true);
                AbxController.Holder.INSTANCE.disable("SelvedexAllStop");
                callback.onFailure(requestBuilder.statusCode);
            } else {
                AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + body, true);
                callback.onFailure(requestBuilder.statusCode);
            }
        }
    }

    /**
     * Trace: the first call with retryCount 0 waits 10 seconds, logs (1/3) and sets the count to 1
     * before handling the reply again. After the third retry the count is 3, so the next call
     * reports onFailure with the last status code instead of waiting.
     */
    public final void scheduleRetry(RequestBuilder requestBuilder) {
        if (retryCount >= 3) {
            if (retryTimer != null) {
                retryTimer.cancel();
            }
            
            AbxLog.d("ApiConnectionManager retry failed. Skip retry uploading events.", true);
            callback.onFailure(requestBuilder.statusCode);
        } else {
            // A new Timer is created per attempt; each is cancelled when its one task runs, so its
            // thread ends.
            retryTimer = new Timer();
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    retryTimer.cancel();
                    AbxLog.d("ApiConnectionManager retry : (" + (retryCount + 1) + "/" + 3 + ")", true);
                    // Incremented before the reply is handled, so a nested scheduleRetry call
                    // already sees the new count.
                    retryCount++;
                    // readBody sends the same request again.
                    handleRetryResponse(requestBuilder);
                }
            }, 10000);
        }
    }
    
    /**
     * Success payload of parseResponse; only the body is kept.
     */
    public static class ApiResult {
        public final String body;
        
        public ApiResult(int code, String body) {
            this.body = body;
        }
    }
    
    /**
     * Default callback installed by the no-argument constructor.
     */
    public static class NoOpConnectionCallback implements ConnectionCallback {
        @Override
        public void onFailure(int statusCode) {
            // Do nothing
        }
        
        @Override
        public void onResponse(String body, int statusCode) {
            // Do nothing
        }
    }
}
