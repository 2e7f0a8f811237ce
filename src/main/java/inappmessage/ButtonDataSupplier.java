package inappmessage;

import io.selvedex.sdk.domain.function.ThrowingSupplier;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The button at index of a message; kind picks one of DfnInAppMessage's equal button lookups.
 * A missing button throws.
 */
public final class ButtonDataSupplier implements ThrowingSupplier<JSONObject, JSONException> {
    public final DfnInAppMessage message;
    public final int index;
    public final int kind;

    public ButtonDataSupplier(DfnInAppMessage message, int index, int kind) {
        this.message = message;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public JSONObject get() {
        switch (kind) {
            case 0: return DfnInAppMessage.getButtonJsonFromMessage(message, index);
            case 1: return DfnInAppMessage.getButtonJsonFrom(message, index);
            case 2: return DfnInAppMessage.getButtonJsonAtSlotOf(message, index);
            case 3: return DfnInAppMessage.getButtonJsonForMessage(message, index);
            case 4: return DfnInAppMessage.getButtonJsonObjectAtOf(message, index);
            case 5: return DfnInAppMessage.getButtonJsonOfIndex(message, index);
            case 6: return DfnInAppMessage.getButtonJsonAtMessage(message, index);
            default: return DfnInAppMessage.getButtonJsonFromIndex(message, index);
        }
    }
}
