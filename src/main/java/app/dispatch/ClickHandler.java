package app.dispatch;

import android.app.Activity;
import android.view.View;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.a_2;
import io.selvedex.sdk.inappmessage.b_2;
import io.selvedex.sdk.inappmessage.g_2;
import io.selvedex.sdk.inappmessage.h_2;

/**
 * Each constructor takes a different inner type a of b_2, g_2 or h_2, and kind records which one.
 * All three branches get the same arguments in the same order: activity, view, flag, message,
 * holder, and then the clicked view.
 */
public final class ClickHandler implements View.OnClickListener {

    public final int kind;
    public final Object target;
    public final Activity activity;
    public final View view;
    public final boolean flag;
    public final DfnInAppMessage message;
    public final a_2 holder;

    /**
     * The boolean parameter b is stored unchanged in flag and sent on to the handler for this
     * kind.
     */
    public ClickHandler(b_2.a timer, Activity activity, View view, boolean b, DfnInAppMessage message, a_2 holder) {
        kind = 0;
        this.target = timer;
        this.activity = activity;
        this.view = view;
        this.flag = b;
        this.message = message;
        this.holder = holder;
    }

    public ClickHandler(g_2.a timer, Activity activity, View view, boolean b, DfnInAppMessage message, a_2 holder) {
        kind = 1;
        this.target = timer;
        this.activity = activity;
        this.view = view;
        this.flag = b;
        this.message = message;
        this.holder = holder;
    }

    public ClickHandler(h_2.a timer, Activity activity, View view, boolean b, DfnInAppMessage message, a_2 holder) {
        kind = 2;
        this.target = timer;
        this.activity = activity;
        this.view = view;
        this.flag = b;
        this.message = message;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        // The clicked View v is a separate argument from the stored view, and it comes last in
        // every branch. An unknown kind ignores the click.
        switch (kind) {
            case 0:
                b_2.a.b(
                        (b_2.a) target,
                        activity,
                        view,
                        flag,
                        message,
                        holder,
                        v
                );
                break;
            case 1:
                g_2.a.a(
                        (g_2.a) target,
                        activity,
                        view,
                        flag,
                        message,
                        holder,
                        v
                );
                break;
            case 2:
                h_2.a.c(
                        (h_2.a) target,
                        activity,
                        view,
                        flag,
                        message,
                        holder,
                        v
                );
                break;
        }
    }
}
