package inappmessage;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A click_action's action_arg. A missing key throws, so the DfnInAppMessage getter falls back.
 * Serves getButtonActionArgument; ParamMapActionArg is the same lookup for the sticky banner.
 */
public final class ParamMapButtonActionArg implements MapFunction<JSONObject, String, JSONException> {
    public static final ParamMapButtonActionArg INSTANCE = new ParamMapButtonActionArg();

    @Override
    public String apply(JSONObject json) {
        return DfnInAppMessage.getActionArg(json);
    }
}
