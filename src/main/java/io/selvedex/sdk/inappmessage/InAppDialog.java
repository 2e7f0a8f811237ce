package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;

import io.selvedex.sdk.config.ConfigState;

/**
 * The dialog that holds one in-app message, owned by the activity it shows over (the SDK dismisses
 * it when that activity is destroyed). While it is on screen the SDK's shown flag is set; the
 * factories clear it when the dialog goes away.
 */
public class InAppDialog extends Dialog {

    public InAppDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        // Records the activity so getOwnerActivity returns it.
        setOwnerActivity(activity);
    }

    public InAppDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
    }

    @Override
    public void show() {
        // super.show() may leave the dialog hidden, so the shown flag is set only after checking
        // isShowing.
        super.show();
        if (isShowing()) {
            ConfigState.Holder.INSTANCE.inAppMessageShown.set(true);
        }
    }
}
