package app.dispatch;

import android.content.DialogInterface;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.inappmessage.b_2;
import io.selvedex.sdk.inappmessage.h_2;

/**
 * Works like CancelListener but for dismissal. Kind 0 passes a b_2 target to b_2.f and kind 1
 * passes an h_2 target to h_2.c.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {

    public final int kind;
    public final Object target;
    public final IObserver observer;

    public DismissListener(b_2 presenter, IObserver callback) {
        kind = 0;
        this.target = presenter;
        this.observer = callback;
    }

    public DismissListener(h_2 factory, IObserver callback) {
        kind = 1;
        this.target = factory;
        this.observer = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // An unknown kind does nothing. Since kind can only be set by the constructors, in
        // practice only 0 and 1 occur.
        switch (kind) {
            case 0:
                b_2.f((b_2) target, observer, dialog);
                break;
            case 1:
                h_2.c((h_2) target, observer, dialog);
                break;
        }
    }
}
