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
public final class ModalImageRunnable implements Runnable {

    public final int kind;
    public final ImageLoadTimer.ModalTimer timer;
    public final View view;
    public final boolean isPortrait;
    public final DfnInAppMessage message;
    public final InAppDialog dialog;
    public final Activity activity;

    /**
     * Arguments come in the order runSetupImage and runSetupImageOnUi take them. code should be 0
     * or 1, because any other value makes run() call runLoadImage instead.
     */
    public ModalImageRunnable(ImageLoadTimer.ModalTimer t, View v, boolean isPortrait, DfnInAppMessage msg, InAppDialog dialog, Activity a, int code) {
        this.kind = code;
        this.timer = t;
        this.view = v;
        this.isPortrait = isPortrait;
        this.message = msg;
        this.dialog = dialog;
        this.activity = a;
    }

    /**
     * Fixed at kind 2. The parameters come in runLoadImage's order (message, isPortrait, view,
     * activity, dialog), which is the call run() makes for this kind.
     */
    public ModalImageRunnable(ImageLoadTimer.ModalTimer timer, DfnInAppMessage msg, boolean isPortrait, View v, Activity a, InAppDialog dialog) {
        this.kind = 2;
        this.timer = timer;
        this.message = msg;
        this.isPortrait = isPortrait;
        this.view = v;
        this.activity = a;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // Kind 0 calls runSetupImage and kind 1 runSetupImageOnUi. The default branch takes
        // arguments as (message, isPortrait, view, activity, dialog), so view and activity switch
        // places compared with ActionRunnable.
        switch (kind) {
            case 0:
                // Both setup calls are static and take the timer as their first argument.
                ImageLoadTimer.ModalTimer.runSetupImage(timer, view, isPortrait, message, dialog, activity);
                break;
            case 1:
                ImageLoadTimer.ModalTimer.runSetupImageOnUi(timer, view, isPortrait, message, dialog, activity);
                break;
            default:
                ImageLoadTimer.ModalTimer.runLoadImage(timer, message, isPortrait, view, activity, dialog);
                break;
        }
    }
}
