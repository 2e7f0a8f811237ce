package io.selvedex.sdk.domain.model;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A snapshot of the user properties under the snapshot id they were taken with.
 */
public class SessionPayload {
    public final String sessionId;
    /**
     * Stored without copying; later changes to the caller's map show up in getJson.
     */
    public final Map<String, Object> properties;

    public SessionPayload(String sessionId, Map<String, Object> properties) {
        this.sessionId = sessionId;
        this.properties = properties;
    }

    /**
     * The properties as one flat object, the form UserPropertyStore saves and reads back.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            // A null value makes JSONObject.put drop the key instead of storing it.
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }
}
