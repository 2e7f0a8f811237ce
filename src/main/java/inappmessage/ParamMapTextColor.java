package inappmessage;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button's text_color. A missing key throws, so the DfnInAppMessage getter falls back.
 */
public final class ParamMapTextColor implements MapFunction<JSONObject, String, JSONException> {
    public static final ParamMapTextColor INSTANCE = new ParamMapTextColor();

    @Override
    public String apply(JSONObject json) {
        return DfnInAppMessage.getTextColorValue(json);
    }
}
