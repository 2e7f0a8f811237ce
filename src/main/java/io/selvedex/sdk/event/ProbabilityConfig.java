/*
 * Parses a sampling configuration from JSON. A numeric "type" is mapped to an IdType, and an
 * "eventProbabilities" object is kept as raw JSON.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.connection.Optional;
import io.selvedex.sdk.domain.model.IdType;

import org.json.JSONObject;

public class ProbabilityConfig
{
    public final IdType type;
    public final JSONObject probabilities;

    public ProbabilityConfig(IdType type, JSONObject probabilities) {
        this.type = type;
        this.probabilities = probabilities;
    }

    public static ProbabilityConfig fromJson(JSONObject json) {
        int typeCode = json.optInt("type", -1);

        IdType idType;
        // 0 maps to ADID and 1 to LOG_ID; a missing key (read as -1) or any other number gives
        // NONE.
        switch (typeCode) {
            case 0 :
                idType = IdType.ADID;
                break;
            case 1 :
                idType = IdType.LOG_ID;
                break;
            default:
                idType = IdType.NONE;
        }

        Optional eventProbabilities = Optional.of(json.optJSONObject("eventProbabilities"));

        // optJSONObject yields null for a missing or non-object value, and in that case this empty
        // JSONObject is kept.
        JSONObject newObject = new JSONObject();
        if (eventProbabilities.isPresent()) {
            newObject = (JSONObject) eventProbabilities.value;
        }

        return new ProbabilityConfig(idType, newObject);
    }
}
