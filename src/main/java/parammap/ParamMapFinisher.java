package parammap;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button's click_action object. A missing key throws, so the DfnInAppMessage getter falls back.
 */
public final class ParamMapFinisher implements MapFunction<JSONObject, JSONObject, JSONException> {
    public static final ParamMapFinisher INSTANCE = new ParamMapFinisher();

    @Override
    public JSONObject apply(JSONObject json) {
        return DfnInAppMessage.getClickActionFrom(json);
    }
}
