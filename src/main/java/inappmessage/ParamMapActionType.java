package inappmessage;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A click_action's action_type. A missing key throws, so the DfnInAppMessage getter falls back.
 * Serves the sticky banner's getter; ParamMapButtonActionType is the same lookup for a button.
 */
public final class ParamMapActionType implements MapFunction<JSONObject, String, JSONException> {
    public static final ParamMapActionType INSTANCE = new ParamMapActionType();

    @Override
    public String apply(JSONObject json) {
        return DfnInAppMessage.getActionTypeValue(json);
    }
}
