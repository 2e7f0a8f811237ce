package app.dispatch;

import android.view.View;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.inappmessage.a_2;
import io.selvedex.sdk.inappmessage.b_2;
import io.selvedex.sdk.inappmessage.g_2;

/**
 * The holder is passed to both branches, so it has to be the a_2 that belongs to this click. Kind
 * 0 casts target to b_2 and kind 1 casts it to g_2.
 */
public final class ClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;
    public final a_2 holder;
    public final IObserver observer;

    public ClickListener(b_2 presenter, a_2 dialog, IObserver callback) {
        kind = 0;
        this.target = presenter;
        this.holder = dialog;
        this.observer = callback;
    }

    public ClickListener(g_2 manager, a_2 dialog, IObserver callback) {
        kind = 1;
        this.target = manager;
        this.holder = dialog;
        this.observer = callback;
    }

    @Override
    public final void onClick(View v) {
        // The order of arguments is (target, holder, observer, view) for both kinds, and neither
        // branch sends the view first.
        switch (kind) {
            case 0:
                b_2.e((b_2) target, holder, observer, v);
                break;
            case 1:
                g_2.a((g_2) target, holder, observer, v);
                break;
        }
    }
}
