package app.dispatch;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.b_2;
import io.selvedex.sdk.inappmessage.g_2;

/**
 * The message and index are stored when the action is built and passed unchanged when it runs.
 * Kind 0 calls b_2.b and kind 1 calls g_2.f.
 */
public final class DelayedAction implements Runnable {

    public final int kind;
    public final Object target;
    public final DfnInAppMessage message;
    public final int index;

    public DelayedAction(b_2 presenter, DfnInAppMessage msg, int idx) {
        kind = 0;
        this.target = presenter;
        this.message = msg;
        this.index = idx;
    }

    public DelayedAction(g_2 manager, DfnInAppMessage msg, int idx) {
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
                b_2.b((b_2) target, message, index);
                break;
            case 1:
                g_2.f((g_2) target, message, index);
                break;
        }
    }
}
