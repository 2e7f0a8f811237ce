/*
 * Listens for window insets on an activity's view and records the display cutout geometry in the
 * shared settings store when none is stored yet. It then lets DisplayCutoutHooks adjust the window
 * and returns the view's default insets handling. The stored string is a '|'-separated list of
 * bounding rectangles, each written as left,top,right,bottom.
 */
package app.device;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;
import java.util.Locale;

import services.ServiceRegistry;

public final class WindowInsetsCutoutListener implements View.OnApplyWindowInsetsListener {
    public final Activity activity;

    public WindowInsetsCutoutListener(com.google.android.gms.ads.internal.util.DisplayCutoutHooks hooks, Activity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        ServiceRegistry registry = ServiceRegistry.instance;
        SettingsStore settings = registry.settings.getStore();
        Activity activity = this.activity;

        // Store the cutout bounds once, as "left,top,right,bottom" entries joined by "|".
        if (settings.getDisplayCutout() == null) {
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            SettingsStore store = displayCutout != null ? registry.settings.getStore() : registry.settings.getStore();
            String cutout = "";
            if (displayCutout != null) {
                List<Rect> boundingRects = displayCutout.getBoundingRects();
                for (Rect rect : boundingRects) {
                    // Locale.US keeps the digits ASCII whatever the device locale. Two rects,
                    // (0,0,100,80) and (200,0,300,80), produce "0,0,100,80|200,0,300,80".
                    String value = String.format(Locale.US, "%d,%d,%d,%d",
                            rect.left,
                            rect.top,
                            rect.right,
                            rect.bottom);
                    if (!TextUtils.isEmpty(cutout)) {
                        cutout = String.valueOf(cutout).concat("|");
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append(String.valueOf(cutout));
                    sb.append(String.valueOf(value));
                    cutout = sb.toString();
                }
            }
            // When there is no cutout, the loop never runs and an empty string is stored.
            store.setDisplayCutout(cutout);
        }

        com.google.android.gms.ads.internal.util.DisplayCutoutHooks.adjustWindow(false, activity);
        // Passing the insets to the view's own handler keeps normal inset processing after the
        // side effects above.
        return view.onApplyWindowInsets(windowInsets);
    }
}
