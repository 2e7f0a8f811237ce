package app.dispatch;

import android.app.Activity;
import android.view.View;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.a_2;
import io.selvedex.sdk.inappmessage.b_2;

/**
 * The first constructor lets the caller choose kind, and the expected values are 0 or 1. The
 * second always sets kind 2 and takes its arguments in a different order.
 */
public final class ActionRunnable implements Runnable {

    public final int kind;
    public final b_2.a timer;
    public final View view;
    public final boolean flag;
    public final DfnInAppMessage message;
    public final a_2 holder;
    public final Activity activity;

    public ActionRunnable(b_2.a timer, View view, boolean fullWidth, DfnInAppMessage message, a_2 holder, Activity act, int k) {
        this.kind = k;
        this.timer = timer;
        this.view = view;
        this.flag = fullWidth;
        this.message = message;
        this.holder = holder;
        this.activity = act;
    }

    public ActionRunnable(b_2.a t, DfnInAppMessage msg, boolean flag, Activity act, View v, a_2 holder) {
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
                b_2.a.d(timer, view, flag, message, holder, activity);
                break;
            case 1:
                b_2.a.a(timer, view, flag, message, holder, activity);
                break;
            default:
                b_2.a.c(timer, message, flag, activity, view, holder);
                break;
        }
    }
}
