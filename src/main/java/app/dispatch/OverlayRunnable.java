package app.dispatch;

import android.app.Activity;
import android.view.View;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.ImageLoadTimer;
import io.selvedex.sdk.inappmessage.InAppDialog;

/**
 * Same layout as ActionRunnable, but targeting the modal image timer. The caller gives a kind
 * code, or the second constructor fixes it at 2.
 */
public final class OverlayRunnable implements Runnable {

    public final int kind;
    public final ImageLoadTimer.ModalTimer timer;
    public final View view;
    public final boolean flag;
    public final DfnInAppMessage message;
    public final InAppDialog holder;
    public final Activity activity;

    public OverlayRunnable(ImageLoadTimer.ModalTimer t, View v, boolean fullWidth, DfnInAppMessage msg, InAppDialog h, Activity a, int code) {
        this.kind = code;
        this.timer = t;
        this.view = v;
        this.flag = fullWidth;
        this.message = msg;
        this.holder = h;
        this.activity = a;
    }

    public OverlayRunnable(ImageLoadTimer.ModalTimer timer, DfnInAppMessage msg, boolean fullWidth, View v, Activity a, InAppDialog h) {
        this.kind = 2;
        this.timer = timer;
        this.message = msg;
        this.flag = fullWidth;
        this.view = v;
        this.activity = a;
        this.holder = h;
    }

    @Override
    public final void run() {
        // Kind 0 calls c and kind 1 calls d, which is not alphabetical. The default branch takes
        // arguments as (message, flag, view, activity, holder), so view and activity switch places
        // compared with ActionRunnable.
        switch (kind) {
            case 0:
                ImageLoadTimer.ModalTimer.runSetupImage(timer, view, flag, message, holder, activity);
                break;
            case 1:
                ImageLoadTimer.ModalTimer.runSetupImageOnUi(timer, view, flag, message, holder, activity);
                break;
            default:
                ImageLoadTimer.ModalTimer.runLoadImage(timer, message, flag, view, activity, holder);
                break;
        }
    }
}
