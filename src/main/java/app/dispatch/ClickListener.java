package app.dispatch;

import android.view.View;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.inappmessage.InAppDialog;
import io.selvedex.sdk.inappmessage.ModalMessageFactory;
import io.selvedex.sdk.inappmessage.FullScreenMessageFactory;

/**
 * The dialog is passed to both branches, so it has to be the dialog that belongs to this click.
 * Kind 0 casts target to the full-screen factory and kind 1 to the modal factory.
 */
public final class ClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;
    public final InAppDialog dialog;
    public final IObserver observer;

    public ClickListener(FullScreenMessageFactory factory, InAppDialog dialog, IObserver callback) {
        kind = 0;
        this.target = factory;
        this.dialog = dialog;
        this.observer = callback;
    }

    public ClickListener(ModalMessageFactory factory, InAppDialog dialog, IObserver callback) {
        kind = 1;
        this.target = factory;
        this.dialog = dialog;
        this.observer = callback;
    }

    @Override
    public final void onClick(View v) {
        // The order of arguments is (target, dialog, observer, view) for both kinds, and neither
        // branch sends the view first.
        switch (kind) {
            case 0:
                ((FullScreenMessageFactory) target).onCloseClicked(dialog, observer, v);
                break;
            case 1:
                ModalMessageFactory.runDismissAndFinish((ModalMessageFactory) target, dialog, observer, v);
                break;
        }
    }
}
