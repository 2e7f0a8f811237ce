package inappmessage;

import io.selvedex.sdk.domain.function.ThrowingSupplier;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

/**
 * Supplies the scrollable image's align (kind 0) or the sticky banner's click_action (kind 1) of a message. A missing option throws.
 */
public final class MessageOptionSupplier implements ThrowingSupplier {
    public final DfnInAppMessage message;
    public final int kind;

    public MessageOptionSupplier(DfnInAppMessage message, int kind) {
        this.message = message;
        this.kind = kind;
    }

    @Override
    public Object get() {
        return kind == 0 ? DfnInAppMessage.getScrollableAlignOf(message) : DfnInAppMessage.getStickyBannerClickActionOf(message);
    }
}
