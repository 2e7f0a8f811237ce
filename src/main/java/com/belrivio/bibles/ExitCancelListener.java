/*
 * Negative-button listener for the exit dialog: it only logs, so the activity stays open.
 */
package com.belrivio.bibles;

import android.content.DialogInterface;
import android.util.Log;

public final class ExitCancelListener implements DialogInterface.OnClickListener{
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d("MyTag", "negative");
    }
}
