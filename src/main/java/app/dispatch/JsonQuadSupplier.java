package app.dispatch;

import io.selvedex.sdk.domain.function.b_2;
import io.selvedex.sdk.inappmessage.d_2;

import org.json.JSONObject;

/**
 * The constructor stores the JSONObject the same way for every kind. Only a() depends on kind.
 */
public final class JsonQuadSupplier implements b_2 {

    public final int kind;
    public final JSONObject json;

    public JsonQuadSupplier(JSONObject json, int kind) {
        this.kind = kind;
        switch (kind) {
            case 0:
                this.json = json;
                break;
            case 1:
                this.json = json;
                break;
            case 2:
                this.json = json;
                break;
            default:
                this.json = json;
        }
    }

    @Override
    public final Object a() {
        // Kind 3 and any other kind above 2 fall to d_2.e, so four different d_2 methods can be
        // reached.
        switch (kind) {
            case 0:
                return d_2.a(json);
            case 1:
                return d_2.g(json);
            case 2:
                return d_2.c(json);
            default:
                return d_2.e(json);
        }
    }

}
