package com.belrivio.bibles;

import android.util.Log;
import android.view.View;

import app.listeners.AdUrlInterceptClient;

import com.google.android.gms.ads.AdRequest;

import kotlin.jvm.internal.Ref;

/**
 * MainActivity's per-second UI step, posted by its tick loop. Until the app-info check has set
 * isLoading it does nothing; then it turns the intro into the main screen: the WebView on
 * targetUrl with AdUrlInterceptClient as its client, the banner when validUrl, the first
 * interstitial load, isWebViewOpened set, and the tick loop ended through its running flag.
 */
public final class MainScreenTick implements Runnable {

    public final Ref.IntRef ticks;
    public final MainActivity activity;
    public final Ref.BooleanRef running;

    public MainScreenTick(Ref.IntRef ticks, MainActivity activity, Ref.BooleanRef running) {
        this.ticks = ticks;
        this.activity = activity;
        this.running = running;
    }

    @Override
    public void run() {
        // A tick posted before the screen opened may still arrive; it finds the work done.
        if (!activity.isLoading || activity.isWebViewOpened) {
            return;
        }
        // This replaces the intro layout, so every findViewById below finds the main layout's
        // views.
        activity.setContentView(R.layout.activity_main);
        activity.webView = activity.findViewById(R.id.webView);
        // The site's pages (and their share buttons) run JavaScript.
        activity.webView.getSettings().setJavaScriptEnabled(true);
        activity.webView.setWebViewClient(new AdUrlInterceptClient(activity));
        activity.webView.loadUrl(activity.targetUrl);
        activity.adView = activity.findViewById(R.id.adView);
        // Without a valid URL the banner is hidden and no banner ad is requested.
        if (activity.validUrl) {
            activity.adView.loadAd(new AdRequest.Builder().build());
        } else {
            activity.adView.setVisibility(View.GONE);
        }
        // The first interstitial load; the ad callbacks start the later ones.
        MainActivity.loadInterstitialAd(activity);
        // Set before this tick ends, so any tick still queued returns at the first check.
        activity.isWebViewOpened = true;
        // Clearing the shared flag ends the loop that posts this runnable.
        running.element = false;
        // ticks is only read here, for the log line.
        Log.d("ContentValues", "main screen after " + ticks.element + " ticks: " + activity.targetUrl);
    }
}
