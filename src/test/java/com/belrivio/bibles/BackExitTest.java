package com.belrivio.bibles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kakao.sdk.common.KakaoSdk;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackExitTest {
    private static final String PAGE = AppRun.HOME + "page.html";

    /**
     * Returns the dialog that back raises at the home page, and fails if that dialog is not on
     * screen.
     */
    private static AlertDialog backToTheExitDialog(MainActivity activity) {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // A click posts its work to the main looper, so the looper is idled before the result is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backGoesBackThenHomeThenAsksBeforeExiting() throws Exception {
        // Before the main screen opens, back closes the app.
        AppRun.site("lastversion", "1", "opening", "0");
        MainActivity intro = AppRun.launcher().create().get();
        intro.onBackPressed();
        assertTrue(intro.isFinishing());
        intro.isLoading = true; // lets its tick loop end
        // Even after finishing, the intro goes on to open its WebView. The wait lets that happen
        // before the main screen is opened.
        assertTrue(AppRun.runUntil(() -> intro.isWebViewOpened));

        MainActivity activity = AppRun.open("url", PAGE);
        // The url extra points away from the home page, so back walks the WebView history instead
        // of asking to exit.
        assertFalse(activity.exitOnBack);
        // The WebView's history as it loads the url extra's page, then a link.
        shadowOf(activity.webView).pushEntryToHistory(PAGE);
        // Robolectric's WebView keeps no history of its loads, so each page is pushed by hand
        // after it loads.
        AppRun.follow(activity, AppRun.HOME + "check/");
        shadowOf(activity.webView).pushEntryToHistory(AppRun.HOME + "check/");
        activity.onBackPressed();
        assertEquals(PAGE, activity.webView.getUrl());
        activity.onBackPressed();
        // With the history used up, back loads the home page instead of leaving the app.
        assertEquals(AppRun.HOME, activity.webView.getUrl());

        AlertDialog dialog = backToTheExitDialog(activity);
        assertEquals("Bibles", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("정말 종료하시겠습니까?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button only dismisses the dialog. A second back raises a new dialog, and
        // its positive button finishes the activity.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing() || activity.isFinishing());
        press(backToTheExitDialog(activity), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAtHomeOpensTheExitAdScreenWhoseCancelCloses() throws Exception {
        AppRun.site();
        MainActivity activity = AppRun.open();
        // With no url extra the screen opens at home, so back starts the exit ad screen and shows
        // no dialog.
        assertTrue(activity.exitOnBack);
        activity.onBackPressed();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdmobMiddleActivity.class.getName(), started.getComponent().getClassName());
        AdmobMiddleActivity exit = Robolectric.buildActivity(AdmobMiddleActivity.class, started).setup().get();
        TextView headline = exit.findViewById(R.id.native_ad_headline);
        // The headline is filled only after the native ad loads, and that load is asynchronous.
        assertTrue(AppRun.runUntil(() -> headline.getText().length() > 0));
        exit.findViewById(R.id.button_cancel).performClick();
        assertTrue(exit.isFinishing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startUpServicesAndTheBackgroundJob() throws Exception {
        AppRun.site();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The messaging token is printed to standard output while the app opens. The finally block
        // puts System.out back even if the open fails.
        System.setOut(new PrintStream(printed, true));
        MainActivity activity;
        try {
            activity = AppRun.open();
        } finally {
            System.setOut(out);
        }
        assertEquals("standinkakaokey", KakaoSdk.getAppKey());
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        assertTrue(AppRun.runUntil(token::isComplete));
        assertTrue(printed.toString().contains(token.getResult()));
        WorkManager work = WorkManager.getInstance(activity);
        assertTrue(AppRun.runUntil(() -> {
            try {
                List<WorkInfo> jobs = work.getWorkInfosByTag(MyWorker.class.getName()).get();
                // An empty list means the job is not enqueued yet, and allMatch on its own would
                // treat that as success.
                return !jobs.isEmpty() && jobs.stream().allMatch(job -> job.getState() == WorkInfo.State.SUCCEEDED);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }
}
