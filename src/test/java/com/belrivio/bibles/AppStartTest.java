package com.belrivio.bibles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsFromTheLauncherOnTheIntroScreen() throws Exception {
        // Serves the site with no extra settings.
        AppRun.site();
        ActivityController<MainActivity> app = AppRun.launcher();
        MainActivity activity = app.create().get();
        // The intro is the first child of the content frame, and its second child holds the app
        // name.
        ViewGroup intro = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Bibles", ((TextView) intro.getChildAt(1)).getText().toString());
        assertNull(activity.getSupportActionBar());
        assertFalse(activity.isWebViewOpened);
        // Only create() has run so far, so the WebView is still closed. It opens once start and
        // resume have run.
        app.start().resume().visible();
        assertTrue(AppRun.runUntil(() -> activity.isWebViewOpened));
    }
}
