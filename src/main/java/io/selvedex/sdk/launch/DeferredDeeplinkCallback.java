/*
 * Handles the outcome of the deferred deeplink API request. A failure only logs the response code.
 * A response logs the message and posts a DeeplinkDispatcher carrying it to
 * DeferredDeeplinkObservable's handler, so dispatch runs through that handler rather than on the
 * thread that delivered the response.
 */
package io.selvedex.sdk.launch;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.connection.DeeplinkDispatcher;
import io.selvedex.sdk.connection.DeferredDeeplinkObservable;
import io.selvedex.sdk.connection.ApiConnectionManager;

public class DeferredDeeplinkCallback implements ApiConnectionManager.ConnectionCallback {

    public DeferredDeeplinkCallback(DeferredDeeplinkParams params){
    }

    @Override
    public void onFailure(int responseCode) {
        AbxLog.d("Terminated FirstOpen", true);

        AbxLog.w("API getDeferredDeeplink connectFail !! ", true);
        AbxLog.d("DeferredDeeplink responseCode : " + responseCode, true);
    }

    @Override
    public void onResponse(String message, int responseCode) {
        AbxLog.d("Terminated FirstOpen", true);

        AbxLog.i("API getDeferredDeeplink connectSuccess !! " + message, true);
        DeferredDeeplinkObservable notifier = DeferredDeeplinkObservable.Holder.INSTANCE;
        notifier.handler.post(new DeeplinkDispatcher(notifier, message));
    }
}
