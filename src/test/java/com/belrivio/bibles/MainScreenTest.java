package com.belrivio.bibles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import ads.AdLoadError;
import ads.AdShowError;

import app.listeners.AdUrlInterceptClient;
import app.listeners.InterstitialContentCallback;
import app.listeners.InterstitialLoadCallback;

import interstitial.InterstitialAdHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String PAGE = AppRun.HOME + "page.html";
    private static final String CHECK = AppRun.HOME + "check/";

    @Test
    public void theMainScreenShowsTheUrlExtrasPageWithTheBanner() throws Exception {
        AppRun.site();
        MainActivity activity = AppRun.open("url", PAGE);
        assertTrue(activity.isWebViewOpened);
        assertEquals(PAGE, activity.webView.getUrl());
        // Links are routed by the ad-intercepting client.
        assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof AdUrlInterceptClient);
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
        // The one child is the banner added to its container.
        assertEquals(1, activity.adView.getChildCount());
    }

    @Test
    public void targetUrlAndLinkRouting() throws Exception {
        AppRun.site();
        // The first of url, url1..url9 that starts with my_url; others are passed over.
        MainActivity activity = AppRun.open("url", "https://elsewhere.example/", "url3", PAGE, "url5", CHECK);
        assertEquals(PAGE, activity.webView.getUrl());
        activity.onNewIntent(new Intent().putExtra("url", CHECK));
        assertEquals(CHECK, activity.targetUrl);
        // A url that does not start with my_url falls back to the home page.
        activity.onNewIntent(new Intent().putExtra("url", "https://elsewhere.example/"));
        assertEquals(AppRun.HOME, activity.targetUrl);

        // market: goes to the store.
        assertTrue(AppRun.follow(activity, "market://details?id=x"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=x", store.getDataString());
        // With no component this is an implicit intent, and the system picks the handler.
        assertNull(store.getComponent());
        // intent: goes to sharing; other links load and count toward the interstitial.
        assertTrue(AppRun.follow(activity, AppRun.shareLink()));
        assertEquals("오늘의 말씀", activity.title);
        // A share link does not count toward the interstitial.
        assertEquals(0, activity.retryCount);
        // follow returns false when the WebView loads the link itself.
        assertFalse(AppRun.follow(activity, CHECK));
        assertEquals(CHECK, activity.webView.getUrl());
        assertEquals(1, activity.retryCount);
        // A market: link on a device with no store app is still taken, and the app runs on.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Still true, because the failed start does not stop the app.
        assertTrue(AppRun.follow(activity, "market://details?id=x"));
    }

    @Test
    public void interstitialShowsOnACheckPagePastTheLimitAndTheSlotsRefill() throws Exception {
        // maxpost is 2, so the third check-page load shows the interstitial.
        AppRun.site("maxpost", "2");
        MainActivity activity = AppRun.open();
        assertTrue(AppRun.runUntil(() -> activity.preloadedInterstitialAd != null));
        Dialog before = ShadowDialog.getLatestDialog();
        AppRun.follow(activity, CHECK);
        AppRun.follow(activity, CHECK);
        // Two loads are not past the limit, so no new dialog appears.
        assertSame(before, ShadowDialog.getLatestDialog());
        AppRun.follow(activity, CHECK);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad != before && ad.isShowing());
        // Showing the ad resets the count.
        assertEquals(0, activity.retryCount);
        assertNotNull(activity.interstitialAd);
        // The shown ad leaves the preloaded slot, and the slot loads again.
        assertTrue(AppRun.runUntil(() -> activity.preloadedInterstitialAd != null));
        ad.dismiss();
        assertTrue(AppRun.runUntil(() -> activity.interstitialAd == null));

        // A failed load clears the slot and loads again; a failed show clears the shown ad.
        int loads = activity.adShowCount;
        new InterstitialLoadCallback(activity).onAdFailedToLoad(new AdLoadError("no fill"));
        assertNull(activity.preloadedInterstitialAd);
        // A failed load starts another load, and adShowCount counts it.
        assertEquals(loads + 1, activity.adShowCount);
        assertTrue(AppRun.runUntil(() -> activity.preloadedInterstitialAd != null));
        // The preloaded ad is moved into the shown slot by hand so the show-failure path can run.
        activity.interstitialAd = activity.preloadedInterstitialAd;
        new InterstitialContentCallback(activity).onAdFailedToShow(new AdShowError("shown"));
        assertNull(activity.interstitialAd);
        InterstitialAdHandle refilled = activity.preloadedInterstitialAd;
        assertTrue(AppRun.runUntil(() -> activity.preloadedInterstitialAd != refilled));
    }
}
