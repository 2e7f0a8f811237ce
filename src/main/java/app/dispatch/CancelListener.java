package app.dispatch;

import android.content.DialogInterface;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.inappmessage.b_2;
import io.selvedex.sdk.inappmessage.h_2;

/**
 * The constructor that was used fixes kind, and kind alone decides which static method handles a
 * cancel. The target is cast back to that constructor's parameter type, so kind and target must
 * always agree.
 */
public final class CancelListener implements DialogInterface.OnCancelListener {

    public final int kind;
    public final Object target;
    public final IObserver observer;

    public CancelListener(b_2 presenter, IObserver callback) {
        kind = 0;
        this.target = presenter;
        this.observer = callback;
    }

    public CancelListener(h_2 factory, IObserver callback) {
        kind = 1;
        this.target = factory;
        this.observer = callback;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Any kind other than 0 or 1 makes the switch fall through and do nothing, so the cancel
        // is dropped without an error.
        switch (kind) {
            case 0:
                b_2.a((b_2) target, observer, dialog);
                break;
            case 1:
                h_2.e((h_2) target, observer, dialog);
                break;
        }
    }
}
