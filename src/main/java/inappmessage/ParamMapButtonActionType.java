package inappmessage;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A click_action's action_type. A missing key throws, so the DfnInAppMessage getter falls back.
 * Serves getButtonActionType; ParamMapActionType is the same lookup for the sticky banner.
 */
public final class ParamMapButtonActionType implements MapFunction<JSONObject, String, JSONException> {
    public static final ParamMapButtonActionType INSTANCE = new ParamMapButtonActionType();

    @Override
    public String apply(JSONObject json) {
        return DfnInAppMessage.getActionType(json);
    }
}
