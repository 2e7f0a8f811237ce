/*
 * Parses a deferred-deeplink JSON string and hands the result to each observer registered on the
 * given DeferredDeeplinkObservable, on whatever thread runs it.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DeeplinkDispatcher implements Runnable{
    public final DeferredDeeplinkObservable notifier;
    public final String deeplinkJson;

    public DeeplinkDispatcher(DeferredDeeplinkObservable notifier, String deeplinkJson) {
        this.notifier = notifier;
        this.deeplinkJson = deeplinkJson;
    }

    @Override
    public void run() {
        String deeplink = null;

        try {
            JSONObject jsonObject = new JSONObject(deeplinkJson);

            // Observers get null when the key is absent or JSON null. Non-string values are passed
            // as their String.valueOf text.
            if (!CommonUtils.isNullOrEmpty("deeplink") && !jsonObject.isNull("deeplink")) {
                deeplink = String.valueOf(jsonObject.get("deeplink"));
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            // On malformed JSON the observers are still called, with this error text in place of a
            // link.
            deeplink = "JsonException error : " + e.getMessage();
        }

        for (IObserver<String> observer : notifier.observers) {
            observer.update(deeplink);
        }
    }
}
