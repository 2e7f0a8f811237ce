package inappmessage;

import io.selvedex.sdk.domain.function.ThrowingSupplier;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

/**
 * Supplies the sticky banner's align (kind 0) or its click_action (kind 1) of a message. A missing option throws.
 */
public final class StickyBannerOptionSupplier implements ThrowingSupplier {
    public final DfnInAppMessage message;
    public final int kind;

    public StickyBannerOptionSupplier(DfnInAppMessage message, int kind) {
        this.message = message;
        this.kind = kind;
    }

    @Override
    public Object get() {
        return kind == 0 ? DfnInAppMessage.getStickyBannerAlignOf(message) : DfnInAppMessage.getStickyBannerClickObjectOf(message);
    }
}
