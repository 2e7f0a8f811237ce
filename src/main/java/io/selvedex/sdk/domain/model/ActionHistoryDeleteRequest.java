package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.connection.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to delete the action history of a device (ADID) or a user (USER_ID) on the server:
 * one entry when historyId is set, all of them otherwise.
 */
public class ActionHistoryDeleteRequest implements RequestBuilder.Model {
    public final ActionHistoryIdType idType;
    public final String appKey;
    public final String id;
    public final String historyId;
    public final long timestamp;
    public final CommonModel common;

    public ActionHistoryDeleteRequest(ActionHistoryIdType idType, String appKey, String id, String historyId,
                          long timestamp, CommonModel common) {
        this.idType = idType;
        this.appKey = appKey;
        this.id = id;
        this.historyId = historyId;
        this.timestamp = timestamp;
        this.common = common;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // common must be non-null.
        json.put("common", common.getJson());
        // A null historyId leaves history_id out of the body.
        json.put("history_id", historyId);
        json.put("timestamp", timestamp);
        return json;
    }

    @Override
    public String getUrl() {
        // Any idType but ADID, null included, picks the user url.
        String template = idType == ActionHistoryIdType.ADID
                ? ApiEndpoints.deviceActionHistoryUrl : ApiEndpoints.userActionHistoryUrl;
        // appKey fills the template's first placeholder and id its second.
        return String.format(template, appKey, id);
    }
}
