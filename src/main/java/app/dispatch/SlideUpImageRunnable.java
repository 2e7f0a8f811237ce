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
public final class SlideUpImageRunnable implements Runnable {

    public final int kind;
    public final ImageLoadTimer.SlideUpTimer timer;
    public final View view;
    public final boolean isPortrait;
    public final DfnInAppMessage message;
    public final InAppDialog dialog;
    public final Activity activity;

    /**
     * Arguments come in the order bindImageFromTimer and bindImage take them. k should be 0 or 1,
     * because any other value makes run() call loadImage.
     */
    public SlideUpImageRunnable(ImageLoadTimer.SlideUpTimer timer, View view, boolean isPortrait, DfnInAppMessage message, InAppDialog dialog, Activity act, int k) {
        this.kind = k;
        this.timer = timer;
        this.view = view;
        this.isPortrait = isPortrait;
        this.message = message;
        this.dialog = dialog;
        this.activity = act;
    }

    /**
     * Fixed at kind 2. The parameters come in loadImage's order: message, isPortrait, activity,
     * view, dialog.
     */
    public SlideUpImageRunnable(ImageLoadTimer.SlideUpTimer timer, DfnInAppMessage msg, boolean isPortrait, Activity act, View v, InAppDialog dialog) {
        this.kind = 2;
        this.timer = timer;
        this.message = msg;
        this.isPortrait = isPortrait;
        this.activity = act;
        this.view = v;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // Kind 0 calls bindImageFromTimer and kind 1 bindImage. Any other kind calls loadImage,
        // with arguments ordered (message, isPortrait, activity, view, dialog).
        switch (kind) {
            // Unlike ModalImageRunnable, these are instance calls on timer.
            case 0:
                timer.bindImageFromTimer(view, isPortrait, message, dialog, activity);
                break;
            case 1:
                timer.bindImage(view, isPortrait, message, dialog, activity);
                break;
            default:
                timer.loadImage(message, isPortrait, activity, view, dialog);
                break;
        }
    }
}
