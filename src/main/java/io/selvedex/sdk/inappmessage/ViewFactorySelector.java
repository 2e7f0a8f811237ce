package io.selvedex.sdk.inappmessage;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

/**
 * Each of the three factories is created once per selector and shares the same DAO.
 */
public class ViewFactorySelector {
    public final FullScreenMessageFactory fullScreenFactory;
    public final ModalMessageFactory modalFactory;
    public final SlideUpMessageFactory stickyBannerFactory;

    public ViewFactorySelector(InAppMessageDao dao) {
        fullScreenFactory = new FullScreenMessageFactory(dao);
        modalFactory = new ModalMessageFactory(dao);
        stickyBannerFactory = new SlideUpMessageFactory(dao);
    }

    public MessageViewFactory select(DfnInAppMessage message) {
        // A string switch throws on a null type. An unknown type returns null, so callers must
        // check the result before calling show.
        switch (message.getType()) {
            case "sticky_banner":
                return stickyBannerFactory;
            case "full_screen":
                return fullScreenFactory;
            case "modal":
                return modalFactory;
            default:
                AbxLog.w("Invalid in app message type. Cannot get factory.", true);
                return null;
        }
    }
}
