/*
 * Click listener that closes the whole app. It finishes the AdmobMiddleActivity along with the
 * activities below it in the task that share its affinity, then ends the process.
 */
package app.listeners;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import com.belrivio.bibles.AdmobMiddleActivity;

public final class ExitAppClickListener implements View.OnClickListener {
    public final AdmobMiddleActivity activity;
    @Override
    public final void onClick(final View view) {
        ExitAppClickListener.exitApp(activity, view);
    }
    private static final void exitApp(AdmobMiddleActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.finishAffinity();
        // Ends the process right after finishAffinity has only requested the finishes, so later
        // lifecycle callbacks of those activities may not run.
        System.exit(0);
    }

    public ExitAppClickListener(AdmobMiddleActivity activity) {
        this.activity = activity;
    }
}
