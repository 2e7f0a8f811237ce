/*
 * Pairs a fallback supplier with a parameter unwrapper: get returns a new empty HashMap for kind 1
 * and a new empty JSONObject for any other kind, while apply returns the JSON of a
 * DfnGrowthEventParam whatever the kind. Only get differs between the three static instances.
 */
package app.dispatch;

import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.functional.FallbackSupplier;

import java.util.HashMap;

import org.json.JSONObject;

public final class JsonParamSupplier implements MapFunction, FallbackSupplier {

    public final int kind;

    public static final JsonParamSupplier JSON_OBJECT = new JsonParamSupplier(0);
    /**
     * HASH_MAP is the only instance whose fallback is a map, yet its apply still yields the
     * parameter's JSON.
     */
    public static final JsonParamSupplier HASH_MAP = new JsonParamSupplier(1);
    public static final JsonParamSupplier JSON_PARAM = new JsonParamSupplier(2);

    public JsonParamSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 0:
                return new JSONObject();
            case 1:
                return new HashMap<>();
            default:
                return new JSONObject();
        }
    }

    @Override
    public Object apply(Object param) {
        switch (kind) {
            case 0:
                return ((DfnGrowthEventParam) param).getJson();
            case 1:
                return ((DfnGrowthEventParam) param).getJson();
            case 2:
                return ((DfnGrowthEventParam) param).getJson();
            default:
                return ((DfnGrowthEventParam) param).getJson();
        }
    }
}
