package app.dispatch;

import android.app.Activity;
import android.view.View;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.ImageLoadTimer;
import io.selvedex.sdk.inappmessage.InAppDialog;

/**
 * The first constructor lets the caller choose kind, and the expected values are 0 or 1. The
 * second always sets kind 2 and takes its arguments in a different order.
 */
public final class ActionRunnable implements Runnable {

    public final int kind;
    public final ImageLoadTimer timer;
    public final View view;
    public final boolean flag;
    public final DfnInAppMessage message;
    public final InAppDialog holder;
    public final Activity activity;

    public ActionRunnable(ImageLoadTimer timer, View view, boolean fullWidth, DfnInAppMessage message, InAppDialog holder, Activity act, int k) {
        this.kind = k;
        this.timer = timer;
        this.view = view;
        this.flag = fullWidth;
        this.message = message;
        this.holder = holder;
        this.activity = act;
    }

    public ActionRunnable(ImageLoadTimer t, DfnInAppMessage msg, boolean flag, Activity act, View v, InAppDialog holder) {
        this.kind = 2;
        this.timer = t;
        this.message = msg;
        this.flag = flag;
        this.activity = act;
        this.view = v;
        this.holder = holder;
    }

    @Override
    public final void run() {
        // Kind 2 and any other value use the default branch. Its argument order (timer, message,
        // flag, activity, view, holder) is not the same as in cases 0 and 1.
        switch (kind) {
            case 0:
                timer.setupImageDelegate(view, flag, message, holder, activity);
                break;
            case 1:
                timer.setupImageFallback(view, flag, message, holder, activity);
                break;
            default:
                timer.loadImage(message, flag, activity, view, holder);
                break;
        }
    }
}
