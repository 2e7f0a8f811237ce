/*
 * Dialog button listener that only logs "negative" under the MyTag tag; it changes neither the
 * dialog nor any other state.
 */
package app.listeners;

import android.content.DialogInterface;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class NegativeClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        Log.d("MyTag", "negative");
    }
}
