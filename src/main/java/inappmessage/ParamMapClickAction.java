package inappmessage;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button's click_action object. A missing key throws, so the DfnInAppMessage getter falls back.
 * Serves getButtonActionArgument; ParamMapClickActionFrom and ParamMapClickActionOf are the
 * same lookup, named like the DfnInAppMessage method each calls.
 */
public final class ParamMapClickAction implements MapFunction<JSONObject, JSONObject, JSONException> {
    public static final ParamMapClickAction INSTANCE = new ParamMapClickAction();

    @Override
    public JSONObject apply(JSONObject json) {
        return DfnInAppMessage.getClickAction(json);
    }
}
