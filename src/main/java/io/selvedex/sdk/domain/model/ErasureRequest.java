package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.connection.RequestBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OpenGDPR subject request (here always "erasure") for the given identities.
 */
public class ErasureRequest implements RequestBuilder.Model {
    public final String subjectRequestId;
    public final String subjectRequestType;
    public final String submittedTime;
    public final JSONArray subjectIdentities;
    public final String apiVersion;
    public final String statusCallbackUrl;
    public final JSONObject extensions;

    public ErasureRequest(String subjectRequestId, String subjectRequestType, String submittedTime,
                          JSONArray subjectIdentities, String apiVersion, String statusCallbackUrl,
                          JSONObject extensions) {
        this.subjectRequestId = subjectRequestId;
        this.subjectRequestType = subjectRequestType;
        this.submittedTime = submittedTime;
        this.subjectIdentities = subjectIdentities;
        this.apiVersion = apiVersion;
        this.statusCallbackUrl = statusCallbackUrl;
        this.extensions = extensions;
    }

    /**
     * An empty callback url gives an empty status_callback_urls list.
     */
    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("subject_request_id", subjectRequestId);
        json.put("subject_request_type", subjectRequestType);
        // The time is written as given; nothing here checks or formats it.
        json.put("submitted_time", submittedTime);
        // A null identities array leaves the key out.
        json.put("subject_identities", subjectIdentities);
        json.put("api_version", apiVersion);
        // The list is always written, even empty, unlike the other fields, which drop out when
        // null.
        JSONArray callbacks = new JSONArray();
        if (statusCallbackUrl != null && !statusCallbackUrl.isEmpty()) {
            callbacks.put(statusCallbackUrl);
        }
        json.put("status_callback_urls", callbacks);
        json.put("extensions", extensions);
        return json;
    }

    @Override
    public String getUrl() {
        // The url is fixed; no app key or id goes into the path.
        return ApiEndpoints.gdprRequestUrl;
    }
}
