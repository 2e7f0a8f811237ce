package app.dispatch;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.ModalMessageFactory;
import io.selvedex.sdk.inappmessage.FullScreenMessageFactory;

/**
 * The message and index are stored when the action is built and passed unchanged when it runs.
 * Kind 0 tracks the click through the full-screen factory and kind 1 through
 * the modal factory.
 */
public final class ButtonClickTracker implements Runnable {

    public final int kind;
    public final Object target;
    public final DfnInAppMessage message;
    public final int index;

    /**
     * Sets kind 0, so run() casts target back to FullScreenMessageFactory and calls it directly.
     */
    public ButtonClickTracker(FullScreenMessageFactory factory, DfnInAppMessage msg, int idx) {
        kind = 0;
        this.target = factory;
        this.message = msg;
        this.index = idx;
    }

    /**
     * Sets kind 1; run() reaches this factory through its static runTrackButtonClick, passing the
     * factory first.
     */
    public ButtonClickTracker(ModalMessageFactory factory, DfnInAppMessage msg, int idx) {
        kind = 1;
        this.target = factory;
        this.message = msg;
        this.index = idx;
    }

    @Override
    public final void run() {
        // An unknown kind returns and does nothing. Only the two constructors set kind, so it is
        // always 0 or 1.
        switch (kind) {
            case 0:
                ((FullScreenMessageFactory) target).trackButtonClick(message, index);
                break;
            case 1:
                ModalMessageFactory.runTrackButtonClick((ModalMessageFactory) target, message, index);
                break;
        }
    }
}
