package com.belrivio.bibles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    private static final String STORE = "market://details?id=com.belrivio.bibles";

    private AlertDialog dialog;

    /** Starts the app and waits for its main screen; dialog is the dialog it opened, if any. */
    private MainActivity start() throws Exception {
        // The dialog shown before this start is remembered, so one left over from an earlier start
        // is not taken as new.
        Dialog before = ShadowDialog.getLatestDialog();
        MainActivity activity = AppRun.open();
        assertTrue(activity.isWebViewOpened);
        dialog = ShadowDialog.getLatestDialog() == before ? null : (AlertDialog) ShadowDialog.getLatestDialog();
        return activity;
    }

    private static void pressOpensStore(MainActivity activity, AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the started activity can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
    }

    @Test
    public void newerVersionShowsTheUpdateDialogWhoseYesOpensTheStore() throws Exception {
        // A server version of 5 with update "2" is newer than the app and brings up a two-button
        // dialog.
        AppRun.site("update", "2", "version", "5", "button_count", "2", "message", "새 버전이 있습니다");
        MainActivity activity = start();
        // The title comes from the app, not from app-info.
        assertEquals("Bibles", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("새 버전이 있습니다", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("아니오", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("네", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        pressOpensStore(activity, dialog);
    }

    @Test
    public void settingsOneButtonMissingKeyAndFailedRequest() throws Exception {
        // An older server version: no dialog, but banner, lastversion/opening and maxpost apply.
        AppRun.site("update", "2", "version", "1", "banner", "0", "lastversion", "1", "opening", "0", "maxpost", "5");
        MainActivity activity = start();
        assertNull(dialog);
        assertFalse(activity.validUrl);
        assertEquals(View.GONE, activity.adView.getVisibility());
        assertFalse(activity.exitOnBack);
        // This 5 comes from maxpost.
        assertEquals(5, activity.retryLimit);

        // update "1" with one button: only 네, which opens the store.
        AppRun.site("update", "1", "button_count", "1");
        // Each start replaces the dialog field, so every check after this refers to this launch.
        MainActivity single = start();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertTrue(single.exitOnBack);
        pressOpensStore(single, dialog);

        // A missing key stops delivery with the settings read so far; isLoading stays unset.
        AppRun.site("update", "0", "banner", "0", "maxpost", null);
        ActivityController<MainActivity> app = AppRun.launcher();
        MainActivity missing = app.get();
        // The JSONException escapes from the looper, either during setup or while the app runs.
        assertThrows(JSONException.class, () -> {
            app.setup();
            AppRun.runUntil(() -> false);
        });
        assertFalse(missing.validUrl);
        // 3 is the retryLimit that holds when maxpost is never applied.
        assertEquals(3, missing.retryLimit);
        assertFalse(missing.isLoading);
        missing.isLoading = true; // lets its tick loop end
        assertTrue(AppRun.runUntil(() -> missing.isWebViewOpened));

        // No app_info_02.txt (a 404): AppInfoErrorListener lets the start go on with the defaults.
        AppRun.site((String) null);
        MainActivity failed = start();
        assertNull(dialog);
        assertTrue(failed.validUrl);
        // The ad view stays visible, as it does with the default settings.
        assertSame(View.VISIBLE, failed.adView.getVisibility());
    }
}
