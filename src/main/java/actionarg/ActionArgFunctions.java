package actionarg;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button's click_action object. A missing key throws, so the DfnInAppMessage getter falls back.
 */
public final class ActionArgFunctions implements MapFunction<JSONObject, JSONObject, JSONException> {
    public static final ActionArgFunctions INSTANCE = new ActionArgFunctions();

    @Override
    public JSONObject apply(JSONObject json) {
        return DfnInAppMessage.getClickAction(json);
    }
}
