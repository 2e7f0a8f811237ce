/*
 * Relays a dialog cancel event to the factory that built the listener, passing the stored observer
 * first and the cancelled dialog second. The constructor used fixes kind, which picks the factory
 * type to cast to.
 */
package app.dispatch;

import android.content.DialogInterface;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.inappmessage.FullScreenMessageFactory;
import io.selvedex.sdk.inappmessage.SlideUpMessageFactory;

public final class CancelListener implements DialogInterface.OnCancelListener {

    public final int kind;
    /**
     * Typed Object so one field holds either factory; the casts in onCancel rely on kind matching
     * the constructor that stored it.
     */
    public final Object target;
    public final IObserver observer;

    public CancelListener(FullScreenMessageFactory factory, IObserver callback) {
        kind = 0;
        this.target = factory;
        this.observer = callback;
    }

    public CancelListener(SlideUpMessageFactory factory, IObserver callback) {
        kind = 1;
        this.target = factory;
        this.observer = callback;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0:
                ((FullScreenMessageFactory) target).onCancel(observer, dialog);
                break;
            case 1:
                ((SlideUpMessageFactory) target).onCancel(observer, dialog);
                break;
        }
    }
}
