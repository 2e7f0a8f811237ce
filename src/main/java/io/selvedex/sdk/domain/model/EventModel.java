package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event as it is buffered, saved and sent. group is "abx" or "custom" and eventName the
 * event's own name; getJson and fromJson are each other's inverse.
 */
public class EventModel {
    public final String lastFirstOpenId;
    public final String lastDeeplinkId;
    public final String lastOpenId;
    public final String prevId;
    public final String eventDatetime;
    public final String group;
    public final String eventName;
    public final Map<String, Object> param;
    public final long startTime;
    public final long endTime;
    public final String logId;
    public final String lastLogId;
    public final Location location;
    public final String userSnapshotId;
    public final JSONObject userProperties;
    public final JSONObject ci;

    /**
     * The last-id fields come first; for example, lastFirstOpenId and lastDeeplinkId are easy to
     * swap.
     */
    public EventModel(String lastFirstOpenId, String lastDeeplinkId, String lastOpenId, String prevId,
                      String eventDatetime, String group, String eventName, Map<String, Object> param,
                      long startTime, long endTime, String logId, String lastLogId, Location location,
                      String userSnapshotId, JSONObject userProperties, JSONObject ci) {
        this.lastFirstOpenId = lastFirstOpenId;
        this.lastDeeplinkId = lastDeeplinkId;
        this.lastOpenId = lastOpenId;
        this.prevId = prevId;
        this.eventDatetime = eventDatetime;
        this.group = group;
        this.eventName = eventName;
        this.param = param;
        this.startTime = startTime;
        this.endTime = endTime;
        this.logId = logId;
        this.lastLogId = lastLogId;
        this.location = location;
        this.userSnapshotId = userSnapshotId;
        this.userProperties = userProperties;
        this.ci = ci;
    }

    /**
     * Null fields are left out.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("last_firstopen_id", lastFirstOpenId);
        json.put("last_deeplink_id", lastDeeplinkId);
        json.put("last_open_id", lastOpenId);
        json.put("prev_id", prevId);
        json.put("event_datetime", eventDatetime);
        json.put("group", group);
        json.put("event_name", eventName);
        // A null param leaves the key out, which fromJson reads back as null.
        json.put("param", param == null ? null : new JSONObject(param));
        // Both times are always written; when they are missing, fromJson reads them as 0.
        json.put("start_time", startTime);
        json.put("end_time", endTime);
        json.put("log_id", logId);
        json.put("last_log_id", lastLogId);
        // Inside location, a null lat or lng is left out and read back as null.
        json.put("location", location == null ? null : location.getJson());
        json.put("user_snapshot_id", userSnapshotId);
        json.put("user_properties", userProperties);
        json.put("ci", ci);
        return json;
    }

    /**
     * json must be non-null; a lat or lng that is present but not numeric throws JSONException.
     */
    public static EventModel fromJson(JSONObject json) throws JSONException {
        // optJSONObject gives null both for a missing key and for a value that is not an object.
        JSONObject param = json.optJSONObject("param");
        JSONObject location = json.optJSONObject("location");
        return new EventModel(
                stringOrNull(json, "last_firstopen_id"),
                stringOrNull(json, "last_deeplink_id"),
                stringOrNull(json, "last_open_id"),
                stringOrNull(json, "prev_id"),
                stringOrNull(json, "event_datetime"),
                stringOrNull(json, "group"),
                stringOrNull(json, "event_name"),
                param == null ? null : CommonUtils.getMapFromJSONObject(param),
                json.optLong("start_time"),
                json.optLong("end_time"),
                stringOrNull(json, "log_id"),
                stringOrNull(json, "last_log_id"),
                location == null ? null : new Location(stringOrNull(location, "lwid"),
                        location.isNull("lat") ? null : location.getDouble("lat"),
                        location.isNull("lng") ? null : location.getDouble("lng")),
                stringOrNull(json, "user_snapshot_id"),
                json.optJSONObject("user_properties"),
                json.optJSONObject("ci"));
    }

    private static String stringOrNull(JSONObject json, String key) throws JSONException {
        // isNull is true for a missing key and for JSON null, so both give null.
        return json.isNull(key) ? null : json.getString(key);
    }

    public static class Location {
        public final String lwid;
        public final Double lat;
        public final Double lng;

        public Location(String lwid, Double lat, Double lng) {
            this.lwid = lwid;
            this.lat = lat;
            this.lng = lng;
        }

        public JSONObject getJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("lwid", lwid);
            json.put("lat", lat);
            // A NaN or infinite coordinate makes put throw JSONException.
            json.put("lng", lng);
            return json;
        }
    }
}
