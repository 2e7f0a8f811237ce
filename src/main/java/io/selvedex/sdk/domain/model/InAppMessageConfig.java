package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.connection.RequestBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request for the in-app campaigns: the stored checksum, the user when fetched per user, and
 * the message types this SDK can show.
 */
public class InAppMessageConfig implements RequestBuilder.Model {
    public final CommonModel common;
    public final String checksum;
    public final String userId;
    public final JSONArray actions;
    public final JSONObject supportedTypes;

    public InAppMessageConfig(CommonModel common, String checksum, String userId, JSONArray actions,
                              JSONObject supportedTypes) {
        this.common = common;
        this.checksum = checksum;
        this.userId = userId;
        this.actions = actions;
        this.supportedTypes = supportedTypes;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // common must be non-null.
        json.put("common", common.getJson());
        json.put("checksum", checksum);
        // A null userId leaves user_id out, and the url stays the same either way.
        json.put("user_id", userId);
        json.put("actions", actions);
        json.put("supported_types", supportedTypes);
        return json;
    }

    @Override
    public String getUrl() {
        // The same campaigns url serves both ADID and per-user fetches.
        return ApiEndpoints.campaignsUrl;
    }
}
