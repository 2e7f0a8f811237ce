package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.connection.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to delete the user's data, to restart the SDK, or to initialize it again after a
 * restart; INITIALIZE carries the open event ({"common", "evt"}) and its time.
 */
public class DeleteRestartModel implements RequestBuilder.Model {
    public enum Trigger {
        DELETE,
        RESTART,
        INITIALIZE
    }

    public final DeviceIds identity;
    public final String drType;
    public final Trigger trigger;
    public final String eventDateTime;
    public final JSONObject body;
    public final String appKey;

    public DeleteRestartModel(DeviceIds identity, String drType, Trigger trigger, String eventDateTime,
                              JSONObject body, String appKey) {
        this.identity = identity;
        this.drType = drType;
        this.trigger = trigger;
        this.eventDateTime = eventDateTime;
        this.body = body;
        this.appKey = appKey;
    }

    public DeleteRestartModel(DeviceIds identity, String drType, Trigger trigger, JSONObject body, String appKey) {
        this(identity, drType, trigger, null, body, appKey);
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // identity and trigger must be non-null.
        json.put("identity", identity.getJson());
        json.put("dr_type", drType);
        // For example, INITIALIZE is sent as "initialize".
        json.put("request_type", trigger.name().toLowerCase());
        // A null time, as the five-argument constructor gives, leaves event_datetime out.
        json.put("event_datetime", eventDateTime);
        json.put("body", body);
        return json;
    }

    @Override
    public String getUrl() {
        // appKey fills the single placeholder of the drworks template.
        return String.format(ApiEndpoints.drworksUrl, appKey);
    }
}
