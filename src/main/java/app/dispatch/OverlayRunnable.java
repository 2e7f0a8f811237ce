package app.dispatch;

import android.app.Activity;
import android.view.View;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.a_2;
import io.selvedex.sdk.inappmessage.g_2;

/**
 * Same layout as ActionRunnable, but targeting g_2.a. The caller gives a kind code, or the second
 * constructor fixes it at 2.
 */
public final class OverlayRunnable implements Runnable {

    public final int kind;
    public final g_2.a timer;
    public final View view;
    public final boolean flag;
    public final DfnInAppMessage message;
    public final a_2 holder;
    public final Activity activity;

    public OverlayRunnable(g_2.a t, View v, boolean fullWidth, DfnInAppMessage msg, a_2 h, Activity a, int code) {
        this.kind = code;
        this.timer = t;
        this.view = v;
        this.flag = fullWidth;
        this.message = msg;
        this.holder = h;
        this.activity = a;
    }

    public OverlayRunnable(g_2.a timer, DfnInAppMessage msg, boolean fullWidth, View v, Activity a, a_2 h) {
        this.kind = 2;
        this.timer = timer;
        this.message = msg;
        this.flag = fullWidth;
        this.view = v;
        this.activity = a;
        this.holder = h;
    }

    @Override
    public final void run() {
        // Kind 0 calls c and kind 1 calls d, which is not alphabetical. The default branch takes
        // arguments as (message, flag, view, activity, holder), so view and activity switch places
        // compared with ActionRunnable.
        switch (kind) {
            case 0:
                g_2.a.c(timer, view, flag, message, holder, activity);
                break;
            case 1:
                g_2.a.d(timer, view, flag, message, holder, activity);
                break;
            default:
                g_2.a.b(timer, message, flag, view, activity, holder);
                break;
        }
    }
}
