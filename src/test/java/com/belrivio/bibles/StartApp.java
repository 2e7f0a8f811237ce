package com.belrivio.bibles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import io.selvedex.sdk.configuration.CoreWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import sdk.SdkServer;

/**
 * The README's start command (start.sh): starts the stand-in site and SDK server (with a campaign
 * file's in-app messages, if one is given), launches MainActivity in Robolectric from the launcher
 * with the given extras, lets the app run, does the given steps as a user would, then prints what
 * the screen shows and saves it as a PNG; last, the SDK uploads the events it holds and the
 * stand-in SDK server's record is printed. Not a test (its name keeps it out of the test run);
 * start.sh passes its arguments in the "start" property.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Screens the app has opened, the one on screen on top. run() pushes screens the app starts
     * and removes finishing ones, so an empty stack means the app is closed.
     */
    private final Deque<Activity> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        List<String> extras = new ArrayList<>();
        List<String> info = new ArrayList<>();
        List<String> steps = new ArrayList<>();
        String png = "target/screen.png";
        String campaign = null;
        // An empty "start" property splits into one empty string, which the isEmpty check below
        // drops. Any argument that is not url, url1 to url9, info, png or campaign is kept whole
        // as a step, so "wait=3" stays "wait=3".
        for (String arg : System.getProperty("start", "").trim().split("\\s+")) {
            // The name is the text before the first '='. The value is everything after it, or
            // empty with no '=': "url2=a=b" gives "url2" and "a=b", and "back" gives "back" and
            // "".
            String name = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
            String value = arg.substring(name.length() + (arg.contains("=") ? 1 : 0));
            // These go to the launch as name/value pairs, in the order given.
            if (name.matches("url[1-9]?")) {
                extras.add(name);
                extras.add(value);
            } else if (name.equals("info")) {
                // A comma-separated list of key:value pairs, split at the first ':', so "a:b:c"
                // gives key "a" and value "b:c". A pair with no ':' throws here.
                for (String pair : value.split(",")) {
                    info.add(pair.substring(0, pair.indexOf(':')));
                    info.add(pair.substring(pair.indexOf(':') + 1));
                }
            } else if (name.equals("png")) {
                png = value;
            } else if (name.equals("campaign")) {
                campaign = value;
            } else if (!arg.isEmpty()) {
                steps.add(arg);
            }
        }
        // Site, SDK server and campaign messages are all set up before the launch below.
        AppRun.site(info.toArray(new String[0]));
        // The SDK's servers; its UDP ping goes to the same port on this machine.
        AppRun.sdkServer(new JSONObject().put("beige", "127000000001" + SdkServer.PORT));
        if (campaign != null) {
            AppRun.campaign(campaign);
        }
        MainActivity main = AppRun.launch(extras.toArray(new String[0]));
        screens.push(main);
        // The app gets three seconds to start before the first step.
        run(3);
        for (String step : steps) {
            System.out.println("== " + step);
            Activity top = screens.peek();
            // Waiting is checked before the closed check, so a wait still runs once the app has
            // closed. It skips the one-second run after the other steps.
            if (step.startsWith("wait=")) {
                run(Integer.parseInt(step.substring(5)));
                continue;
            } else if (top == null) {
                System.out.println("   the app is closed");
                break;
            } else if (step.startsWith("link=")) {
                // The top screen must be a MainActivity here, or the cast throws.
                boolean taken = AppRun.follow((MainActivity) top, step.substring(5));
                System.out.println(taken ? "   the app took the link" : "   the WebView loads it");
            } else if (step.startsWith("event=")) {
                // The app logs no events of its own; this one goes through the SDK as an app's would.
                CoreWrapper.event(step.substring(6));
                System.out.println("   logged through the SDK");
            } else if (step.equals("back")) {
                top.onBackPressed();
            } else if (step.startsWith("press=")) {
                View button = find(step.substring(6));
                System.out.println(button == null ? "   no such button" : "   pressed");
                if (button != null) {
                    button.performClick();
                }
            } else {
                System.out.println("   unknown step (url=, info=, campaign=, png=, wait=, link=, back, press=, event=)");
            }
            // Every step but wait=, unknown ones too, is followed by one second of running.
            run(1);
        }
        print();
        save(png);
        List<Object> flushed = new ArrayList<>();
        // Collects each upload result. The wait below ends once at least one has come back.
        CoreWrapper.flushAllEvents(flushed::add);
        AppRun.runUntil(() -> !flushed.isEmpty());
        System.out.println("== What the stand-in SDK server received (" + SdkServer.URL + ")");
        System.out.print(SdkServer.record());
    }

    /** Lets the app run for some seconds; opens what it starts, closes what finishes. */
    private void run(int seconds) throws InterruptedException {
        // The deadline is in milliseconds, so run(3) ends 3000 ms from now.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Each pass handles at most one started screen and one finishing top screen. It returns
        // true only past the deadline, so a call that gives up early starts another.
        while (!AppRun.runUntil(() -> {
            Activity top = screens.peek();
            if (top != null) {
                // Taking the next started intent removes it, so each start is handled once.
                Intent started = shadowOf(top).getNextStartedActivity();
                // Only starts aimed at this app's own package are opened. Others are printed and
                // go nowhere.
                if (started != null && started.getComponent() != null
                        && started.getComponent().getPackageName().equals(top.getPackageName())) {
                    System.out.println("   the app opens " + started.getComponent().getShortClassName());
                    // The new screen goes on top, so the following passes and steps see it.
                    screens.push(Robolectric.buildActivity(screen(started), started).setup().get());
                } else if (started != null) {
                    System.out.println("   opened outside the app: " + android.net.Uri.decode(started.toUri(0)));
                }
                if (top.isFinishing()) {
                    System.out.println("   " + top.getClass().getSimpleName() + " finished");
                    screens.remove(top);
                }
            }
            return System.currentTimeMillis() > end;
        })) {
            // runUntil gives up after 10 s: a longer wait goes on
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screen(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The top screen's window comes first, then each dialog still showing. print labels the first
     * as the screen, and save draws them in this order, so dialogs end up over the screen.
     */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        if (screens.peek() != null) {
            windows.add(screens.peek().getWindow().getDecorView());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        return windows;
    }

    /**
     * A match in a later window wins, so a button in a dialog is chosen over one with the same
     * text behind it.
     */
    private View find(String text) {
        View found = null;
        for (View window : windows()) {
            View view = find(window, text);
            found = view != null ? view : found;
        }
        return found;
    }

    /**
     * Only clickable, shown TextViews whose text contains the given text count, and Buttons are
     * TextViews. The search goes depth first and returns the first match inside one window.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isClickable() && view.isShown()
                && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void print() throws Exception {
        System.out.println("== The screen");
        if (screens.isEmpty()) {
            System.out.println("   the app is closed");
        }
        for (View window : windows()) {
            // The first window belongs to the screen only while one is open. With the app closed,
            // every window is a dialog.
            System.out.println(window == windows().get(0) && !screens.isEmpty()
                    ? "   " + screens.peek().getClass().getSimpleName() + ":" : "   dialog:");
            print(window);
        }
        // Background jobs tagged with MyWorker's class name, with their state.
        for (WorkInfo work : WorkManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .getWorkInfosByTag(MyWorker.class.getName()).get()) {
            System.out.println("   background job MyWorker: " + work.getState());
        }
    }

    /**
     * Hidden views are skipped with all their children. A WebView prints only its URL, and a
     * clickable text is bracketed.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("     WebView: " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace("\n", " / ");
            System.out.println("     " + (view.isClickable() ? "[" + text + "]" : text));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Draws the top screen and its open dialogs, as the device shows them, into a PNG. */
    private void save(String png) throws Exception {
        // 360 by 640 dp at xhdpi, twice as many pixels per dp, matching the qualifiers on the
        // class.
        int width = 720;
        int height = 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows()) {
            // A window without layout params, or one filling the width, takes the whole picture.
            // Any other window is measured 90% wide, 648 px, and at most full height.
            boolean full = window.getLayoutParams() == null
                    || window.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT;
            window.measure(View.MeasureSpec.makeMeasureSpec(full ? width : width * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, full ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
            // The window is centred. A 648 by 400 dialog lands at left (720 - 648) / 2 = 36 and
            // top (1280 - 400) / 2 = 440.
            int left = (width - window.getMeasuredWidth()) / 2;
            int top = (height - window.getMeasuredHeight()) / 2;
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            if (!full) {
                // Dims everything drawn so far under a dialog.
                canvas.drawColor(Color.argb(0x99, 0, 0, 0));
            }
            // The translate is undone after each window, so the next one starts from the corner
            // again.
            canvas.save();
            canvas.translate(left, top);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Saved the picture of the screen: " + png);
    }
}
