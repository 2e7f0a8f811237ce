package inappmessage;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A click_action's action_arg. A missing key throws, so the DfnInAppMessage getter falls back.
 * Serves the sticky banner's getter; ParamMapButtonActionArg is the same lookup for a button.
 */
public final class ParamMapActionArg implements MapFunction<JSONObject, String, JSONException> {
    public static final ParamMapActionArg INSTANCE = new ParamMapActionArg();

    @Override
    public String apply(JSONObject json) {
        return DfnInAppMessage.getActionArgValue(json);
    }
}
