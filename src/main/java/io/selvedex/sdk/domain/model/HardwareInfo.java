package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and its state, as sent in every request's "device_info" block.
 */
public class HardwareInfo {
    public final String os;
    public final String model;
    public final String vendor;
    public final String resolution;
    public final String platform;
    public final String carrier;
    public final int timeZoneOffset;
    public final int deviceTimeType;
    public final boolean wifiOnly;
    public final boolean portrait;
    public final String network;
    public final String language;
    public final String country;
    public final int batteryLevel;
    public final boolean batteryCharging;

    /**
     * Fifteen positional parameters, many of them Strings, so swapped arguments still compile.
     */
    public HardwareInfo(String os, String model, String vendor, String resolution, String platform,
                        String carrier, int timeZoneOffset, int deviceTimeType, boolean wifiOnly,
                        boolean portrait, String network, String language, String country,
                        int batteryLevel, boolean batteryCharging) {
        this.os = os;
        this.model = model;
        this.vendor = vendor;
        this.resolution = resolution;
        this.platform = platform;
        this.carrier = carrier;
        this.timeZoneOffset = timeZoneOffset;
        this.deviceTimeType = deviceTimeType;
        this.wifiOnly = wifiOnly;
        this.portrait = portrait;
        this.network = network;
        this.language = language;
        this.country = country;
        this.batteryLevel = batteryLevel;
        this.batteryCharging = batteryCharging;
    }

    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("os", os);
        json.put("model", model);
        json.put("vendor", vendor);
        json.put("resolution", resolution);
        json.put("platform", platform);
        json.put("carrier", carrier);
        // The int and boolean fields are always written; only the String fields drop out when
        // null.
        json.put("time_zone_offset", timeZoneOffset);
        json.put("device_time_type", deviceTimeType);
        // The keys carry an is_ prefix that the field names drop.
        json.put("is_wifi_only", wifiOnly);
        json.put("is_portrait", portrait);
        json.put("network", network);
        json.put("language", language);
        json.put("country", country);
        json.put("battery_level", batteryLevel);
        json.put("battery_charging", batteryCharging);
        return json;
    }
}
