package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.connection.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "common" block of every request: ids, device, app and SDK. The three-argument form holds
 * only ids, device and time, and is posted alone to ask for the DFN id.
 */
public class CommonModel implements RequestBuilder.Model {
    public final String createdAt;
    public final DeviceIds identity;
    public final HardwareInfo deviceInfo;
    public final String packageName;
    public final String appKey;
    public final String apiVersion;
    public final String sdkVersion;
    public final String installer;
    public final String appVersion;
    public final String buildId;
    /**
     * Sent beside the events of a bulk upload when set.
     */
    public JSONObject extra;

    public CommonModel(String createdAt, DeviceIds identity, HardwareInfo deviceInfo, String packageName,
                       String appKey, String apiVersion, String sdkVersion, String installer,
                       String appVersion, String buildId) {
        this.createdAt = createdAt;
        this.identity = identity;
        this.deviceInfo = deviceInfo;
        this.packageName = packageName;
        this.appKey = appKey;
        this.apiVersion = apiVersion;
        this.sdkVersion = sdkVersion;
        this.installer = installer;
        this.appVersion = appVersion;
        this.buildId = buildId;
    }

    /**
     * createdAt comes last here but first in the full constructor.
     */
    public CommonModel(DeviceIds identity, HardwareInfo deviceInfo, String createdAt) {
        // The seven app and SDK fields stay null, so the JSON holds only created_at, identity and
        // device_info.
        this(createdAt, identity, deviceInfo, null, null, null, null, null, null, null);
    }

    /**
     * Null values are left out.
     */
    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("created_at", createdAt);
        // The guards let a request go out without identity or device_info.
        json.put("identity", identity == null ? null : identity.getJson());
        json.put("device_info", deviceInfo == null ? null : deviceInfo.getJson());
        json.put("package_name", packageName);
        json.put("appkey", appKey);
        json.put("api_version", apiVersion);
        json.put("sdk_version", sdkVersion);
        json.put("installer", installer);
        json.put("app_version", appVersion);
        json.put("build_id", buildId);
        return json;
    }

    @Override
    public String getUrl() {
        // The url is the same whichever constructor built the model.
        return ApiEndpoints.idsUrl;
    }
}
