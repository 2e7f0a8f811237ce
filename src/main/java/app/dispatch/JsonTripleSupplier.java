package app.dispatch;

import io.selvedex.sdk.domain.function.b_2;
import io.selvedex.sdk.inappmessage.d_2;

import org.json.JSONObject;

/**
 * Every branch of the constructor stores the same JSONObject, so kind only decides which d_2
 * method a() calls.
 */
public final class JsonTripleSupplier implements b_2 {

    public final int kind;
    public final JSONObject json;

    public JsonTripleSupplier(JSONObject json, int kind) {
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
                break;
        }
    }

    @Override
    public final Object a() {
        // Kind 2 and any unknown kind both call d_2.d.
        switch (kind) {
            case 0:
                return d_2.f(json);
            case 1:
                return d_2.b(json);
            case 2:
                return d_2.d(json);
            default:
                return d_2.d(json);
        }
    }
}
