package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.connection.RequestBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request for the action history of the given types, of the device or of userId when set.
 */
public class UserHistory implements RequestBuilder.Model {
    public final CommonModel common;
    public final List<String> actionTypes;
    public final int lastUpdateOptQueueCount;
    public final int lastGetOptDSRequestDataCount;
    public final long lastGetOptDSRequestTime;
    public final long lastServerTimeStamp;
    public final boolean isRead;
    public final String userId;

    /**
     * Lists are stored without copying; the JSON reflects their content at the time getJson runs.
     */
    public UserHistory(CommonModel common, List<String> actionTypes, int lastUpdateOptQueueCount,
                       int lastGetOptDSRequestDataCount, long lastGetOptDSRequestTime,
                       long lastServerTimeStamp, boolean isRead, String userId) {
        this.common = common;
        this.actionTypes = actionTypes;
        this.lastUpdateOptQueueCount = lastUpdateOptQueueCount;
        this.lastGetOptDSRequestDataCount = lastGetOptDSRequestDataCount;
        this.lastGetOptDSRequestTime = lastGetOptDSRequestTime;
        this.lastServerTimeStamp = lastServerTimeStamp;
        this.isRead = isRead;
        this.userId = userId;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // common must be non-null; its getJson runs on every call.
        json.put("common", common.getJson());
        // A null list is sent as an empty array, so action_types is always present.
        json.put("action_types", actionTypes == null ? new JSONArray() : new JSONArray(actionTypes));
        json.put("last_update_opt_queue_count", lastUpdateOptQueueCount);
        json.put("last_get_opt_ds_request_data_count", lastGetOptDSRequestDataCount);
        json.put("last_get_opt_ds_request_time", lastGetOptDSRequestTime);
        json.put("last_server_time_stamp", lastServerTimeStamp);
        json.put("is_read", isRead);
        // A null userId makes JSONObject.put drop user_id, so the request covers the device.
        json.put("user_id", userId);
        return json;
    }

    @Override
    public String getUrl() {
        return ApiEndpoints.actionHistoryListUrl;
    }
}
