package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's and user's ids, as sent in every request's "identity" block.
 */
public class DeviceIds {
    public final String adid;
    public final String gaid;
    public final String uuid;
    public final String idfa;
    public final String idfv;
    public final String igawId;
    public final String dfnId;
    public final boolean adIdOptOut;
    public final String deviceId;
    public final String registrationId;
    public final boolean pushEnable;
    public final boolean osPushEnable;

    /**
     * Eight String parameters sit next to each other, so swapped arguments still compile.
     */
    public DeviceIds(String adid, String gaid, String uuid, String idfa, String idfv, String igawId,
                     String dfnId, boolean adIdOptOut, String deviceId, String registrationId,
                     boolean pushEnable, boolean osPushEnable) {
        this.adid = adid;
        this.gaid = gaid;
        this.uuid = uuid;
        this.idfa = idfa;
        this.idfv = idfv;
        this.igawId = igawId;
        this.dfnId = dfnId;
        this.adIdOptOut = adIdOptOut;
        this.deviceId = deviceId;
        this.registrationId = registrationId;
        this.pushEnable = pushEnable;
        this.osPushEnable = osPushEnable;
    }

    /**
     * Null ids are left out.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("adid", adid);
        json.put("gaid", gaid);
        json.put("uuid", uuid);
        json.put("idfa", idfa);
        json.put("idfv", idfv);
        json.put("igaw_id", igawId);
        json.put("dfn_id", dfnId);
        // The four flags are primitives, so their keys are always present as true or false.
        json.put("ad_id_opt_out", adIdOptOut);
        json.put("device_id", deviceId);
        json.put("registration_id", registrationId);
        json.put("push_enable", pushEnable);
        json.put("os_push_enable", osPushEnable);
        return json;
    }
}
