package app.dispatch;

import io.selvedex.sdk.domain.function.ThrowingSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every branch of the constructor stores the same JSONObject, so kind only decides which member
 * get() reads.
 */
public final class CampaignJsonSupplier implements ThrowingSupplier {

    public final int kind;
    public final JSONObject json;

    /**
     * kind is stored without a check. Any value outside 0 to 2 behaves like 2.
     */
    public CampaignJsonSupplier(JSONObject json, int kind) {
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
    public final Object get() throws JSONException {
        // Kind 2 and any unknown kind both read triggers.
        switch (kind) {
            // A missing member, or one of another JSON type, throws JSONException out of get().
            case 0:
                return json.getJSONArray("page_orientation");
            case 1:
                return json.getJSONObject("contents");
            case 2:
                return json.getJSONArray("triggers");
            default:
                return json.getJSONArray("triggers");
        }
    }
}
