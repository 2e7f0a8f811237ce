package app.dispatch;

import android.app.Activity;
import android.view.View;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.ImageLoadTimer;
import io.selvedex.sdk.inappmessage.InAppDialog;

/**
 * Each constructor takes the image timer of a different owner (full screen, modal or slide-up),
 * and kind records which one.
 * All three branches get the same arguments in the same order: activity, view, isPortrait,
 * message, dialog, and then the clicked view.
 */
public final class ClickHandler implements View.OnClickListener {

    public final int kind;
    public final Object target;
    public final Activity activity;
    public final View view;
    public final boolean isPortrait;
    public final DfnInAppMessage message;
    public final InAppDialog dialog;

    /**
     * The boolean parameter isPortrait is stored unchanged and sent on to the handler for this
     * kind.
     */
    public ClickHandler(ImageLoadTimer timer, Activity activity, View view, boolean isPortrait, DfnInAppMessage message, InAppDialog dialog) {
        kind = 0;
        this.target = timer;
        this.activity = activity;
        this.view = view;
        this.isPortrait = isPortrait;
        this.message = message;
        this.dialog = dialog;
    }

    public ClickHandler(ImageLoadTimer.ModalTimer timer, Activity activity, View view, boolean isPortrait, DfnInAppMessage message, InAppDialog dialog) {
        kind = 1;
        this.target = timer;
        this.activity = activity;
        this.view = view;
        this.isPortrait = isPortrait;
        this.message = message;
        this.dialog = dialog;
    }

    public ClickHandler(ImageLoadTimer.SlideUpTimer timer, Activity activity, View view, boolean isPortrait, DfnInAppMessage message, InAppDialog dialog) {
        kind = 2;
        this.target = timer;
        this.activity = activity;
        this.view = view;
        this.isPortrait = isPortrait;
        this.message = message;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // The clicked View v is a separate argument from the stored view, and it comes last in
        // every branch. An unknown kind ignores the click.
        switch (kind) {
            case 0:
                ((ImageLoadTimer) target).showImageOnUiThread(
                        activity,
                        view,
                        isPortrait,
                        message,
                        dialog,
                        v
                );
                break;
            case 1:
                ImageLoadTimer.ModalTimer.runPostLayoutUpdate(
                        (ImageLoadTimer.ModalTimer) target,
                        activity,
                        view,
                        isPortrait,
                        message,
                        dialog,
                        v
                );
                break;
            case 2:
                ((ImageLoadTimer.SlideUpTimer) target).showImageOnUiThread(
                        activity,
                        view,
                        isPortrait,
                        message,
                        dialog,
                        v
                );
                break;
        }
    }
}
