package io.selvedex.sdk.domain.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a bulk event upload: the common block and the events.
 */
public class EventPayload {
    public final JSONObject common;
    public final JSONArray events;
    public final JSONObject extra;

    public EventPayload(JSONObject common, JSONArray events, JSONObject extra) {
        this.common = common;
        this.events = events;
        this.extra = extra;
    }

    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("common", common);
        // The events go under "evts", not "events"; a null extra leaves its key out.
        json.put("evts", events);
        json.put("extra", extra);
        return json;
    }
}
