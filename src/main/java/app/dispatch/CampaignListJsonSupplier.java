package app.dispatch;

import io.selvedex.sdk.domain.function.ThrowingSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor stores the JSONObject the same way for every kind. Only get() depends on kind.
 */
public final class CampaignListJsonSupplier implements ThrowingSupplier {

    public final int kind;
    public final JSONObject json;

    /**
     * kind is stored without a check. Any value above 2, or below 0, reads available_time.
     */
    public CampaignListJsonSupplier(JSONObject json, int kind) {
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
    public final Object get() throws JSONException {
        // Kind 3 and any other kind above 2 fall to available_time, so four different members of a
        // campaign-list response can be read.
        switch (kind) {
            // Kind 1 reads the same member as CampaignJsonSupplier's kind 0. A missing member
            // throws JSONException.
            case 0:
                return json.getJSONArray("in_app_messages");
            case 1:
                return json.getJSONArray("page_orientation");
            case 2:
                return json.getJSONObject("frequency_cap");
            default:
                return json.getJSONArray("available_time");
        }
    }

}
