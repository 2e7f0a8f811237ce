package app.dispatch;

import android.app.Activity;
import android.view.View;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.ImageLoadTimer;
import io.selvedex.sdk.inappmessage.InAppDialog;

/**
 * Runs a step of the full-screen image timer (ImageLoadTimer), as ModalImageRunnable and
 * SlideUpImageRunnable do for the modal and slide-up timers.
 * The first constructor lets the caller choose kind, and the expected values are 0 or 1. The
 * second always sets kind 2 and takes its arguments in a different order.
 */
public final class ActionRunnable implements Runnable {

    public final int kind;
    public final ImageLoadTimer timer;
    public final View view;
    public final boolean isPortrait;
    public final DfnInAppMessage message;
    public final InAppDialog dialog;
    public final Activity activity;

    public ActionRunnable(ImageLoadTimer timer, View view, boolean isPortrait, DfnInAppMessage message, InAppDialog dialog, Activity act, int k) {
        this.kind = k;
        this.timer = timer;
        this.view = view;
        this.isPortrait = isPortrait;
        this.message = message;
        this.dialog = dialog;
        this.activity = act;
    }

    public ActionRunnable(ImageLoadTimer t, DfnInAppMessage msg, boolean isPortrait, Activity act, View v, InAppDialog dialog) {
        this.kind = 2;
        this.timer = t;
        this.message = msg;
        this.isPortrait = isPortrait;
        this.activity = act;
        this.view = v;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // Kind 2 and any other value use the default branch. Its argument order (timer, message,
        // isPortrait, activity, view, dialog) is not the same as in cases 0 and 1.
        switch (kind) {
            case 0:
                timer.setupImageDelegate(view, isPortrait, message, dialog, activity);
                break;
            case 1:
                timer.setupImageFallback(view, isPortrait, message, dialog, activity);
                break;
            default:
                timer.loadImage(message, isPortrait, activity, view, dialog);
                break;
        }
    }
}
