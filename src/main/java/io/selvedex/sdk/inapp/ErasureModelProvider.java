/*
 * Builds an erasure request for the device's ADID. It holds a random request id, the request time
 * in UTC to the millisecond with a literal Z suffix, one identifier entry carrying the ADID, and
 * metadata holding the app key. It only reads the DataRegistry and writes nothing back.
 */
package io.selvedex.sdk.inapp;

import io.selvedex.sdk.domain.model.ErasureRequest;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import logging.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static io.selvedex.sdk.data.DataKey.*;

public class ErasureModelProvider {

    public DataRegistry store;

    public ErasureModelProvider(DataRegistry store) {
        this.store = store;
    }

    public ErasureRequest buildErasureRequest() {
        String appKey = store.getString(STRING_APPKEY, null);
        String adid = store.getString(STRING_ADID, null);

        // A new formatter is made on each call, since a SimpleDateFormat instance keeps mutable
        // state and must not be shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        String requestedAtStr = sdf.format(new Date());

        JSONArray userIdentifiers = new JSONArray();
        JSONObject userIdentifier = new JSONObject();
        JSONObject metadata = new JSONObject();

        try {
            userIdentifier.put("identity_type", "android_advertising_id");
            userIdentifier.put("identity_value", CommonUtils.replaceWithJSONNull(adid));
            userIdentifier.put("identity_format", "raw");
            userIdentifiers.put(userIdentifier);
            JSONObject appVendor = new JSONObject();
            // With a null app key, org.json's put removes the entry, so "appkey" is left out
            // rather than written as null.
            appVendor.put("appkey", appKey);
            appVendor.put("type", "remaster");

            metadata.put("gdpr.selvedex.io", appVendor);
        } catch (JSONException e) {
            // The request is still built, with whatever entries were added before the failure.
            ErrorLogger.log(e, true);
        }

        return new ErasureRequest(
                UUID.randomUUID().toString(),
                "erasure",
                requestedAtStr,
                userIdentifiers,
                "1.0",
                "",
                metadata
        );
    }
}
