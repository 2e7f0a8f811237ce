package paramstage;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button's button_id. A missing key throws, so the DfnInAppMessage getter falls back.
 */
public final class ParamMapStage implements MapFunction<JSONObject, String, JSONException> {
    public static final ParamMapStage INSTANCE = new ParamMapStage();

    @Override
    public String apply(JSONObject json) {
        return DfnInAppMessage.getButtonIdOf(json);
    }
}
