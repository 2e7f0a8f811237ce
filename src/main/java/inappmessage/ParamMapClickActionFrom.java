package inappmessage;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button's click_action object. A missing key throws, so the DfnInAppMessage getter falls back.
 * Serves getButtonActionID; ParamMapClickAction and ParamMapClickActionOf are the same lookup,
 * named like the DfnInAppMessage method each calls.
 */
public final class ParamMapClickActionFrom implements MapFunction<JSONObject, JSONObject, JSONException> {
    public static final ParamMapClickActionFrom INSTANCE = new ParamMapClickActionFrom();

    @Override
    public JSONObject apply(JSONObject json) {
        return DfnInAppMessage.getClickActionFrom(json);
    }
}
