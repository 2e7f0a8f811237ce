package closeparam;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button's text. A missing key throws, so the DfnInAppMessage getter falls back.
 */
public final class CloseParamConsumer implements MapFunction<JSONObject, String, JSONException> {
    public static final CloseParamConsumer INSTANCE = new CloseParamConsumer();

    @Override
    public String apply(JSONObject json) {
        return DfnInAppMessage.getTextValue(json);
    }
}
