package app.listeners;

import android.content.DialogInterface;
import android.util.Log;

import checks.NullChecks;

/**
 * Only logs the negative button; closing is left to the dialog itself.
 */
public final class NegativeClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NullChecks.checkParameter(dialog, "dialog");
        Log.d("MyTag", "negative");
    }
}
