/*
 * Click listener that finishes only the AdmobMiddleActivity it was built with, leaving the rest of
 * the task and the process running.
 */
package app.listeners;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import com.belrivio.bibles.AdmobMiddleActivity;

public final class FinishClickListener implements View.OnClickListener  {
    public final AdmobMiddleActivity activity;
    @Override
    public final void onClick(final View view) {
        FinishClickListener.finishActivity(activity, view);
    }
    private static final void finishActivity(AdmobMiddleActivity activity, View view) {
        // "this$0" only labels the activity in the null-check message.
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.finish();
    }

    public FinishClickListener(AdmobMiddleActivity activity) {
        this.activity = activity;
    }
}
