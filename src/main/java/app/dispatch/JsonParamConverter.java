/*
 * Converts event parameters: apply turns a JSONObject into a map for kind 0 and unwraps a
 * DfnGrowthEventParam to its JSON for any other kind, and get supplies the fallback. The three
 * static instances fix kinds 0, 1 and 2, of which 1 and 2 act alike.
 */
package app.dispatch;

import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONObject;

public final class JsonParamConverter implements io.selvedex.sdk.functional.MapConsumer, io.selvedex.sdk.domain.function.MapFunction, io.selvedex.sdk.functional.FallbackSupplier {

    public final int kind;

    public static final JsonParamConverter MAP_CONVERTER = new JsonParamConverter(0);
    public static final JsonParamConverter JSON_CONVERTER = new JsonParamConverter(1);
    public static final JsonParamConverter JSON_CONVERTER_ALT = new JsonParamConverter(2);

    public JsonParamConverter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object get() {
        // All kinds supply a new empty JSONObject, so get() never returns null or a shared object.
        switch (kind) {
            case 0:
                return new JSONObject();
            case 1:
                return new JSONObject();
            default:
                return new JSONObject();
        }
    }

    @Override
    public Object apply(Object param) {
        switch (kind) {
            case 0:
                // Kind 0 expects a JSONObject argument; any other type fails this cast with
                // ClassCastException.
                return CommonUtils.getMapFromJSONObject((JSONObject) param);
            case 1:
                return ((DfnGrowthEventParam) param).getJson();
            default:
                return ((DfnGrowthEventParam) param).getJson();
        }
    }
}
