package app.dispatch;

import android.app.Activity;
import android.view.View;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.a_2;
import io.selvedex.sdk.inappmessage.h_2;

/**
 * Same layout as ActionRunnable, but targeting h_2.a. The caller gives a kind code, or the second
 * constructor fixes it at 2.
 */
public final class ModalRunnable implements Runnable {

    public final int kind;
    public final h_2.a timer;
    public final View view;
    public final boolean flag;
    public final DfnInAppMessage message;
    public final a_2 holder;
    public final Activity activity;

    public ModalRunnable(h_2.a timer, View view, boolean fullWidth, DfnInAppMessage message, a_2 holder, Activity act, int k) {
        this.kind = k;
        this.timer = timer;
        this.view = view;
        this.flag = fullWidth;
        this.message = message;
        this.holder = holder;
        this.activity = act;
    }

    public ModalRunnable(h_2.a timer, DfnInAppMessage msg, boolean b, Activity act, View v, a_2 holder) {
        this.kind = 2;
        this.timer = timer;
        this.message = msg;
        this.flag = b;
        this.activity = act;
        this.view = v;
        this.holder = holder;
    }

    @Override
    public final void run() {
        // Kind 0 calls d and kind 1 calls b. Any other kind calls a, with arguments ordered
        // (message, flag, activity, view, holder).
        switch (kind) {
            case 0:
                h_2.a.d(timer, view, flag, message, holder, activity);
                break;
            case 1:
                h_2.a.b(timer, view, flag, message, holder, activity);
                break;
            default:
                h_2.a.a(timer, message, flag, activity, view, holder);
                break;
        }
    }
}
