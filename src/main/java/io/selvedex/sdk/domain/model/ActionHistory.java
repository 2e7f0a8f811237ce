package io.selvedex.sdk.domain.model;

import org.json.JSONObject;

/**
 * One entry of the user's action history, as stored locally and as sent by the server.
 */
public class ActionHistory {
    public final String historyId;
    public final String actionType;
    public final String contents;
    public final long timestamp;
    public final String groupCode;
    public final boolean isServerSynced;
    public final boolean isRead;

    public ActionHistory(String historyId, String actionType, String contents, long timestamp,
                         String groupCode, boolean isServerSynced, boolean isRead) {
        this.historyId = historyId;
        this.actionType = actionType;
        this.contents = contents;
        this.timestamp = timestamp;
        this.groupCode = groupCode;
        this.isServerSynced = isServerSynced;
        this.isRead = isRead;
    }

    /**
     * Reads a server entry with the keys ActionHistoryRepository.saveActions stores; a null entry
     * gives null.
     */
    public static ActionHistory fromJSONObject(JSONObject json, boolean isServerSynced) {
        if (json == null) {
            return null;
        }
        // Missing contents, or contents that are not an object, become an empty string.
        JSONObject contents = json.optJSONObject("contents");
        // A missing id or type gives an empty string and a missing timestamp gives 0; isNull keeps
        // a missing or JSON-null group as null.
        return new ActionHistory(json.optString("id"), json.optString("type"),
                contents == null ? "" : contents.toString(), json.optLong("timestamp"),
                json.isNull("action_group") ? null : json.optString("action_group"),
                isServerSynced, json.optBoolean("is_read"));
    }
}
