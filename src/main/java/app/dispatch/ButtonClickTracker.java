package app.dispatch;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.inappmessage.InAppMessagePresenter;

/**
 * The message and index are stored when the action is built and passed unchanged when it runs.
 * Kind 0 tracks the click through the full-screen presenter and kind 1 through
 * the modal manager.
 */
public final class ButtonClickTracker implements Runnable {

    public final int kind;
    public final Object target;
    public final DfnInAppMessage message;
    public final int index;

    public ButtonClickTracker(InAppMessagePresenter presenter, DfnInAppMessage msg, int idx) {
        kind = 0;
        this.target = presenter;
        this.message = msg;
        this.index = idx;
    }

    public ButtonClickTracker(InAppMessageManager manager, DfnInAppMessage msg, int idx) {
        kind = 1;
        this.target = manager;
        this.message = msg;
        this.index = idx;
    }

    @Override
    public final void run() {
        // An unknown kind returns and does nothing. Only the two constructors set kind, so it is
        // always 0 or 1.
        switch (kind) {
            case 0:
                ((InAppMessagePresenter) target).trackButtonClick(message, index);
                break;
            case 1:
                InAppMessageManager.runTrackButtonClick((InAppMessageManager) target, message, index);
                break;
        }
    }
}
