package app.dispatch;

import android.app.Activity;
import android.view.View;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.ImageLoadTimer;
import io.selvedex.sdk.inappmessage.InAppDialog;

/**
 * Same layout as ActionRunnable, but targeting the slide-up image timer. The caller gives a kind
 * code, or the second constructor fixes it at 2.
 */
public final class ModalRunnable implements Runnable {

    public final int kind;
    public final ImageLoadTimer.SlideUpTimer timer;
    public final View view;
    public final boolean flag;
    public final DfnInAppMessage message;
    public final InAppDialog holder;
    public final Activity activity;

    public ModalRunnable(ImageLoadTimer.SlideUpTimer timer, View view, boolean fullWidth, DfnInAppMessage message, InAppDialog holder, Activity act, int k) {
        this.kind = k;
        this.timer = timer;
        this.view = view;
        this.flag = fullWidth;
        this.message = message;
        this.holder = holder;
        this.activity = act;
    }

    public ModalRunnable(ImageLoadTimer.SlideUpTimer timer, DfnInAppMessage msg, boolean b, Activity act, View v, InAppDialog holder) {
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
                timer.bindImageFromTimer(view, flag, message, holder, activity);
                break;
            case 1:
                timer.bindImage(view, flag, message, holder, activity);
                break;
            default:
                timer.loadImage(message, flag, activity, view, holder);
                break;
        }
    }
}
