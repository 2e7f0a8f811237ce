package inappmessage;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button's button_id. A missing key throws, so the DfnInAppMessage getter falls back.
 */
public final class ParamMapButtonId implements MapFunction<JSONObject, String, JSONException> {
    public static final ParamMapButtonId INSTANCE = new ParamMapButtonId();

    @Override
    public String apply(JSONObject json) {
        return DfnInAppMessage.getButtonIdOf(json);
    }
}
