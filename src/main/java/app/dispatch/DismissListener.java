/*
 * Relays a dialog dismiss event, passing the stored observer and then the dismissed dialog to the
 * chosen factory's onDismiss.
 */
package app.dispatch;

import android.content.DialogInterface;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.inappmessage.FullScreenMessageFactory;
import io.selvedex.sdk.inappmessage.SlideUpMessageFactory;

/**
 * Works like CancelListener but for dismissal. Kind 0 hands the dismissal to the full-screen
 * factory and kind 1 to the slide-up factory.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {

    public final int kind;
    /**
     * Holds either factory as Object; each constructor sets kind alongside it, which keeps the
     * casts in onDismiss matched to the stored type.
     */
    public final Object target;
    public final IObserver observer;

    public DismissListener(FullScreenMessageFactory factory, IObserver callback) {
        kind = 0;
        this.target = factory;
        this.observer = callback;
    }

    public DismissListener(SlideUpMessageFactory factory, IObserver callback) {
        kind = 1;
        this.target = factory;
        this.observer = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Kind is only ever 0 or 1 here because both constructors fix it, so a missing default
        // branch is never reached.
        switch (kind) {
            case 0:
                ((FullScreenMessageFactory) target).onDismiss(observer, dialog);
                break;
            case 1:
                ((SlideUpMessageFactory) target).onDismiss(observer, dialog);
                break;
        }
    }
}
