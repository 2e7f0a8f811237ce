package com.belrivio.bibles;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import io.selvedex.sdk.config.HashValueMap;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.helper.SelvedexUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sdk.SdkServer;

import site.SiteServer;

/** Runs the app in Robolectric as a user would, against the stand-in site; shared by the tests and StartApp. */
final class AppRun {
    static final String HOME = "http://localhost:18080/";
    /** The app's SDK key (R.string.selvedex_app_key), read before the app starts. */
    static final String SDK_KEY = "bicauo1ubxtvdz5bmclmc3";

    /** Serves the stand-in site with app_info_02.txt changed: key, value pairs, a null value drops the key. */
    static void site(String... keyValues) throws Exception {
        Path dir = Files.createTempDirectory("site");
        // A single null argument means the site is served with no app-info file at all.
        if (keyValues.length == 1 && keyValues[0] == null) {
            SiteServer.serve(dir); // no app_info_02.txt: a 404
            return;
        }
        Path defaults = SiteServer.DEFAULT_ROOT.resolve("app_info_02.txt");
        // Keys that are not given keep the values from the default file.
        JSONObject info = new JSONObject(new String(Files.readAllBytes(defaults), StandardCharsets.UTF_8));
        for (int i = 0; i < keyValues.length; i += 2) {
            // org.json removes a key when it is put with a null value. Arguments must come in
            // pairs; an odd count overruns the array.
            info.put(keyValues[i], keyValues[i + 1]);
        }
        Files.write(dir.resolve("app_info_02.txt"), info.toString().getBytes(StandardCharsets.UTF_8));
        // Every call serves a new temporary directory, so nothing from an earlier call remains.
        SiteServer.serve(dir);
    }

    /** Starts the stand-in SDK server afresh: it knows the app's key and holds the config for it. */
    static void sdkServer(JSONObject config) throws Exception {
        SdkServer.start();
        // State from earlier tests is cleared before this key and config are registered.
        SdkServer.clear();
        SdkServer.appKeys.add(SDK_KEY);
        SdkServer.configs.put(SDK_KEY, config);
    }

    /** Makes a call of the SDK with a completion and waits for the result it hands back. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static <T> Result<T> await(Consumer<Completion> call) throws Exception {
        CompletableFuture<Result<T>> result = new CompletableFuture<>();
        // The completion's value is cast without a check to the result type the caller asked for.
        call.accept(value -> result.complete((Result<T>) value));
        // After 10 s, get throws TimeoutException instead of waiting forever.
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Puts a campaign list (a JSON file such as stubs/server/sdk/campaigns/welcome.json: the
     * answer's "data" block) on the stand-in SDK server for the app's key, serves the PNG files
     * beside it at the server's root (the campaigns' images) and switches in-app messages on in
     * the config: its "purple" value is a hashed string, the stand-in names its own for 1.
     */
    static void campaign(String file) throws Exception {
        Path path = Paths.get(file);
        SdkServer.campaigns.put(SDK_KEY, new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)));
        // Only PNG files in the same directory as the JSON are served.
        try (DirectoryStream<Path> images = Files.newDirectoryStream(path.toAbsolutePath().getParent(), "*.png")) {
            for (Path image : images) {
                SdkServer.files.put("/" + image.getFileName(), Files.readAllBytes(image));
            }
        }
        // This maps the hash of "one" to 1, so the "purple" value below reads as 1.
        HashValueMap.valuesByHash.put(SelvedexUtils.md5Hex("one"), 1);
        // sdkServer must have run first; otherwise there is no config and get returns null.
        SdkServer.configs.get(SDK_KEY).put("purple", "one");
    }

    /** Starts the app from the launcher with the given extras (name, value pairs). */
    static MainActivity launch(String... extras) {
        // setup runs create, start, resume and visible in order.
        return launcher(extras).setup().get();
    }

    static ActivityController<MainActivity> launcher(String... extras) {
        // Robolectric leaves the process unnamed when the manifest's application has meta-data;
        // WorkManager runs work only in the default process, which it finds by that name.
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        info.processName = info.packageName;
        // On a device the manifest's startup provider sets WorkManager up when the app starts.
        // One JVM runs many tests: a WorkManager left from an earlier test's app is replaced by
        // one for this app, as a new process would have.
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Extras come in name and value pairs; an odd count overruns the array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    /** Lets the main looper run (the app's threads run meanwhile) until done holds, for 10 s at most. */
    static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time. Running out returns false instead of throwing.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The sleep gives the app's background threads time to post work; idle then runs it on
            // the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** Starts the app and waits for its main screen. */
    static MainActivity open(String... extras) throws InterruptedException {
        MainActivity activity = launch(extras);
        // The result of runUntil is ignored here; callers check isWebViewOpened themselves.
        runUntil(() -> activity.isWebViewOpened);
        return activity;
    }

    /** The site's KakaoTalk share link (an intent: link with template_json). */
    static String shareLink() throws Exception {
        // trim removes the trailing newline of the file.
        return new String(Files.readAllBytes(SiteServer.DEFAULT_ROOT.resolve("share-link.txt")), StandardCharsets.UTF_8).trim();
    }

    /** What the WebView hands its client when a link is followed. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            // Fixed answers: a main-frame GET with a user gesture, not a redirect, and with no
            // headers.
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Follows a link as the WebView does: the client may take it, else the page loads. */
    static boolean follow(MainActivity activity, String url) {
        boolean taken = shadowOf(activity.webView).getWebViewClient()
                .shouldOverrideUrlLoading(activity.webView, request(url));
        // As in the WebView, the page loads only when the client does not take the link.
        if (!taken) {
            activity.webView.loadUrl(url);
        }
        return taken;
    }

    private AppRun() {
    }
}
