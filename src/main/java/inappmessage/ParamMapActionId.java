package inappmessage;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A click_action's action_id. A missing key throws, so the DfnInAppMessage getter falls back.
 */
public final class ParamMapActionId implements MapFunction<JSONObject, String, JSONException> {
    public static final ParamMapActionId INSTANCE = new ParamMapActionId();

    @Override
    public String apply(JSONObject json) {
        return DfnInAppMessage.getActionId(json);
    }
}
