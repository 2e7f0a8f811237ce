package com.belrivio.bibles;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.selvedex.sdk.configuration.CoreWrapper;

/**
 * Starts the analytics SDK with the app (servers from the manifest's meta-data, keys from the
 * resources) and hands it the activities' lifecycle: resume, pause, destroy and the deeplink of a
 * created activity (MainActivity hands on a new intent's).
 */
public final class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onCreate() {
        super.onCreate();
        // These three SDK calls run in this order before any activity callback is registered.
        CoreWrapper.setServerMode(this);
        CoreWrapper.startController(this);
        CoreWrapper.initialize(this, getString(R.string.selvedex_app_key), getString(R.string.selvedex_secret_key));
        // Registered after initialize, so the SDK is set up before the first activity callback.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Runs for every created activity, not only the launcher one.
        CoreWrapper.deeplink(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        CoreWrapper.onResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // onPause takes no activity, unlike onResume and onDestroy.
        CoreWrapper.onPause();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        CoreWrapper.onDestroy(activity);
    }

    /**
     * Start, stop and state saving are not passed to the SDK.
     */
    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
