/*
 * Carries the parameters of one growth-scenario event. fromJSON reads them from the
 * "growth_scenario" object using underscore keys, and getJson writes them back with
 * colon-separated keys, so the keys read and the keys written differ.
 */
package io.selvedex.sdk.domain.model;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class DfnGrowthEventParam implements IDataModel {
    public final String campaignId;
    public final int campaignRevisionNo;
    public final String stepId;
    public final String cycleTime;


    public DfnGrowthEventParam(String campaignId, int campaignRevisionNo, String stepId, String cycleTime) {
        this.campaignId = campaignId;
        this.campaignRevisionNo = campaignRevisionNo;
        this.stepId = stepId;
        this.cycleTime = cycleTime;

    }

    /**
     * Any failure, such as invalid JSON or a missing growth_scenario object, returns null instead
     * of throwing.
     */
    public static DfnGrowthEventParam fromJSON(String json) {
        try {
            final JSONObject jsonObject = new JSONObject(json).getJSONObject("growth_scenario");

            // optString gives an empty string for a missing campaign id, whereas the two fields
            // below turn an empty value into null.
            String campaignId = jsonObject.optString("abx_gf_campaign_id");
            // -1 marks a missing revision number, and getJson then leaves that key out.
            int revisionNo = jsonObject.optInt("abx_gf_campaign_revision_no", -1);
            String stepId = jsonObject.optString("abx_gf_step_id").equals("") ? null : jsonObject.optString("abx_gf_step_id");
            String cycleTime = jsonObject.optString("abx_gf_cycle_time").equals("") ? null : jsonObject.optString("abx_gf_cycle_time");

            return new DfnGrowthEventParam(campaignId, revisionNo, stepId, cycleTime);
        } catch (Exception e) {
            return null;
        }
    }

    @SneakyThrows
    @Override
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null stepId or cycleTime is
        // simply absent from the output.
        json.put("abx:gf:campaign_id", campaignId);
        json.put("abx:gf:cycle_time", cycleTime);
        json.put("abx:gf:step_id", stepId);
        if (campaignRevisionNo != -1) {
            json.put("abx:gf:campaign_revision_no", campaignRevisionNo);
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            return getJson().toString();
        } catch (Exception e) {
            // Falls back to an empty string if building the JSON throws.
            return "";
        }
    }
}
