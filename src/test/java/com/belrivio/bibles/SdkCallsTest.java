package com.belrivio.bibles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.config.HashValueMap;
import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.connection.DeferredDeeplinkObservable;
import io.selvedex.sdk.connection.DeeplinkObservable;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.state.AbxSdkImpl;
import io.selvedex.sdk.state.DisabledSdk;
import io.selvedex.sdk.helper.SelvedexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import sdk.SdkServer;

/**
 * The SDK's calls for user properties, deeplinks, privacy and control, made in the running app
 * (started by MyApplication) through CoreWrapper, against the stand-in SDK server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdkCallsTest {
    private final AbxController controller = AbxController.Holder.INSTANCE;
    /**
     * The observers run on SDK threads, so this list is synchronized.
     */
    private final List<String> told = Collections.synchronizedList(new ArrayList<>());
    private final IObserver<String> deeplinks = link -> told.add("deeplink " + link);
    private final IObserver<String> deferred = link -> told.add("deferred " + link);

    @Before
    public void servers() throws Exception {
        // The controller and config are process-wide singletons. These flags are reset so that
        // each test initializes the SDK again.
        ConfigState.Holder.INSTANCE.stopped.set(false);
        controller.initialized = false;
        controller.resumed = false;
        AppRun.site();
        // Lets a config value of "four" resolve to 4. The user-property limit test relies on this.
        HashValueMap.valuesByHash.put(SelvedexUtils.md5Hex("four"), 4);
        CoreWrapper.addObserverToDeeplinkPostingObservable(deeplinks);
        CoreWrapper.addObserverToDeferredDeeplinkPostingObservable(deferred);
    }

    @After
    public void observers() {
        // The observables outlive each test, so an observer left behind would keep adding to an
        // old list.
        DeeplinkObservable.SingletonHolder.INSTANCE.observers.remove(deeplinks);
        DeferredDeeplinkObservable.Holder.INSTANCE.observers.remove(deferred);
        // The first-open test sets this flag, and it is cleared here.
        ConfigState.Holder.INSTANCE.inAppMessageShown.set(false);
    }

    /** Waits for the SDK's commands so far, letting the main looper run (the referrer answers there). */
    private void drain() throws Exception {
        // An empty task queued behind the SDK's commands. Once it is done, every command before it
        // is done too.
        Future<?> done = controller.executor.submit(() -> { });
        while (!done.isDone()) {
            // Without idling, a command waiting on the main looper would never finish and this
            // loop would never end.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Sends what the SDK holds and waits until the server has received count events in all. */
    private void flush(int count) throws Exception {
        CoreWrapper.flushAllEvents(result -> { });
        drain();
        // The server's record is passed as the failure message, to show what did arrive.
        assertTrue(SdkServer.record(), AppRun.runUntil(() -> SdkServer.events.size() >= count));
    }

    /** The event names the server received, each with its open type or its user properties. */
    private static String received() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : SdkServer.events) {
            JSONObject param = event.optJSONObject("param");
            String type = param == null ? "" : param.optString("abx:open_type");
            // An event with an open type shows that type. Any other event shows its user
            // properties and ci as JSON, or null.
            names.add(event.optString("event_name") + (type.isEmpty() ? " " + event.optJSONObject("user_properties")
                    + event.optJSONObject("ci") : " " + type));
        }
        return names.toString();
    }

    /** The paths this device asked for (another test's deferred deeplink retries may still come in). */
    private List<String> paths() {
        String adid = controller.registry.getString(DataKey.STRING_ADID, null);
        List<String> paths = new ArrayList<>();
        for (JSONObject request : SdkServer.requests) {
            // A request with no adid in its body is counted as this device's.
            if (request.optJSONObject("body").optString("adid", adid).equals(adid)) {
                // The app key is masked so the expected paths need not spell it out.
                paths.add(request.optString("path").replace(AppRun.SDK_KEY, "KEY"));
            }
        }
        return paths;
    }

    /** The event of that name that the server received, or null. */
    private static JSONObject sent(String name) {
        return SdkServer.events.stream().filter(event -> event.optString("event_name").equals(name)).findFirst().orElse(null);
    }

    /** A tracking link with a fresh abx_tid (a tid older than a week counts as used). */
    private static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("bibles://" + path + "?abx_tid=" + System.currentTimeMillis() + ":" + path));
    }

    /** Play Store's install-referrer service, which the served library binds to (a device's, not rebuilt). */
    private static void playStore(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.setLongVersionCode(80837300);
        shadowOf(app.getPackageManager()).installPackage(store);
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = store.packageName;
        resolve.serviceInfo.name = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        ComponentName name = new ComponentName(store.packageName, resolve.serviceInfo.name);
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(name);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolve);
        // Binding this intent hands back the stub, which answers every referrer request with the
        // fixed values below.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                // The click is at 1700000000 s and the install begins 60 s later. The first open
                // reports the click time.
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                details.putLong("install_begin_timestamp_seconds", 1700000060L);
                return details;
            }
        });
    }

    @Test
    public void theFirstOpenCarriesTheReferrerAndWaitsForTheDeferredDeeplinkThenLinksOpenTheApp() throws Exception {
        AppRun.sdkServer(new JSONObject());
        playStore("utm_source=ad&abx_tid=tid42");
        AppRun.launch();
        drain();
        JSONObject firstOpen = SdkServer.events.get(0).getJSONObject("param");
        assertEquals("string:utm_source=ad&abx_tid=tid42", firstOpen.getString("abx:referrer"));
        // The abx_tid inside the referrer is reported as the click ad key.
        assertEquals("string:tid42", firstOpen.getString("abx:click_adkey"));
        assertEquals("long:1700000000", firstOpen.getString("abx:market_install_btn_clicked"));
        // The server has no deferred deeplink yet: the first open's request is sent again 10 s later.
        SdkServer.deeplinks.put(controller.registry.getString(DataKey.STRING_ADID, null), "bibles://deferred");

        // Opened from a link: the resume reports the deeplink open and the link loses its tracking id.
        Intent opened = link("item");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, opened).setup();
        drain();
        // The SDK rewrites the intent's data and leaves out abx_tid.
        assertEquals("bibles://item", opened.getData().toString());
        // A link handed on while an in-app message is on screen (the resume counts no opens then).
        ConfigState.Holder.INSTANCE.inAppMessageShown.set(true);
        Intent handed = link("page");
        main.newIntent(handed);
        drain();
        assertEquals("bibles://page", handed.getData().toString());
        // The deferred deeplink's retry comes 10 s after the first ask.
        assertTrue(AppRun.runUntil(() -> told.size() == 3) || AppRun.runUntil(() -> told.size() == 3));
        assertTrue(told.get(0).startsWith("deeplink bibles://item?abx_tid="));
        assertTrue(told.get(1).startsWith("deeplink bibles://page?abx_tid="));
        assertEquals("deferred bibles://deferred", told.get(2));
        // The retry's timer ends with its one task: no timer thread is left waiting with nothing to run.
        assertTrue(AppRun.runUntil(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread ->
                !thread.getKey().isDaemon() && thread.getKey().getState() == Thread.State.WAITING
                        && thread.getValue().length > 2 && thread.getValue()[2].getClassName().equals("java.util.TimerThread"))));
        // The four events are the launch's session start and end, then the deeplink open's two.
        // The intent handed on adds none.
        flush(4);
        assertEquals("[start_session string:first_open, end_session {}{}, start_session string:deeplink_open, "
                + "deeplink_open {}{}]", received());
        // One ask at the first open and one retry.
        assertEquals(2, paths().stream().filter(path -> path.equals("/api/v6/deferred-deeplink/KEY")).count());
        // Each ask is a POST of the platform, this device's adid and the app key.
        String adid = controller.registry.getString(DataKey.STRING_ADID, null);
        JSONObject ask = SdkServer.requests.stream().filter(request -> request.optString("path").contains("deferred-deeplink")
                && adid.equals(request.optJSONObject("body").optString("adid"))).findFirst().get();
        assertEquals("POST", ask.getString("method"));
        assertEquals(new JSONObject().put("platform", "and").put("adid", adid).put("appkey", AppRun.SDK_KEY).toString(),
                ask.getJSONObject("body").toString());
    }

    @Test
    public void theFirstOpenGoesWithoutTheReferrerWhenPlayStoreNeverAnswers() throws Exception {
        AppRun.sdkServer(new JSONObject());
        playStore("utm_source=ad&abx_tid=tid42");
        // The SDK asks for the referrer once the server has answered, after the app is up; the
        // main looper, where Play Store's answer would come, is not run meanwhile.
        CompletableFuture<Void> network = new CompletableFuture<>();
        SdkServer.held = network;
        AppRun.launch();
        network.complete(null);
        // Waits on the SDK thread without idling the main looper, so Play Store's reply is never
        // delivered. The 20 s limit bounds the wait.
        controller.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        flush(1);
        assertEquals("[start_session string:first_open]", received());
        // isNull is true for a missing key as well as for a JSON null.
        assertTrue(sent("start_session").getJSONObject("param").isNull("abx:referrer"));
    }

    @Test
    public void aTrackingIdHoldingAHashOrABracketIsReportedWholeAndCutFromTheLink() throws Exception {
        AppRun.sdkServer(new JSONObject());
        AppRun.launch();
        drain();
        // # and [ are reserved in URIs, so the tid is encoded into the link, and it must still
        // come back whole.
        String tid = System.currentTimeMillis() + ":a#b[1";
        String link = "bibles://item?abx_tid=" + Uri.encode(tid) + "&q=1";
        // abx_tid is cut and q is kept.
        assertEquals("bibles://item?q=1", CoreWrapper.getDeeplinkUriExceptSelvedexParameter(Uri.parse(link)).toString());
        Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        drain();
        assertEquals("bibles://item?q=1", opened.getData().toString());
        flush(3);
        // Index 2 is the deeplink open's session start, after the launch's session start and end.
        assertEquals("string:" + tid, SdkServer.events.get(2).getJSONObject("param").getString("abx:deeplink_adkey"));
    }

    @Test
    public void userPropertiesGoWithTheNextEventsUpToTheConfigsLimit() throws Exception {
        // The limit arrives as "four" and becomes 4 through the hash registered in servers().
        AppRun.sdkServer(new JSONObject().put("green", "four"));
        AppRun.launch();
        CoreWrapper.saveUserProperty(new JSONObject().put("level", 3).put("user_id", "abc"));
        // This makes no event of its own. The next user_property_changed, from saveCi, carries it.
        CoreWrapper.saveUserPropertyWithoutEvent(new JSONObject().put("nick", "x"));
        CoreWrapper.saveCi(new JSONObject().put("kakao_id", "k1"));
        // The limit is checked on the caller's thread against the properties already saved.
        drain();
        // Past the limit of four from the config: dropped, and nothing changed, so no event.
        CoreWrapper.saveUserProperty(new JSONObject().put("extra", 1));
        drain();
        assertEquals(4, CoreWrapper.getPropertyMaxSize());
        assertTrue(CoreWrapper.isLoginIdExist("abc"));
        CoreWrapper.event("liked");
        // Clearing drops both the properties and ci, so the next event carries empty objects and
        // the login id is gone.
        CoreWrapper.clearUserProperties();
        CoreWrapper.event("cleared");
        flush(5);
        assertEquals("[start_session string:first_open, "
                + "user_property_changed {\"c:level\":\"long:3\",\"abx:user_id\":\"string:abc\"}{}, "
                + "user_property_changed {\"c:nick\":\"string:x\",\"c:level\":\"long:3\",\"abx:user_id\":\"string:abc\"}"
                + "{\"abx:kakao_id\":\"string:k1\"}, "
                + "liked {\"c:nick\":\"string:x\",\"c:level\":\"long:3\",\"abx:user_id\":\"string:abc\"}"
                + "{\"abx:kakao_id\":\"string:k1\"}, cleared {}{}]", received());
        assertFalse(CoreWrapper.isLoginIdExist("abc"));
    }

    @Test
    public void gdprForgetMeIsSentThenTheSdkIsDisabledForGood() throws Exception {
        AppRun.sdkServer(new JSONObject());
        AppRun.launch();
        CoreWrapper.gdprForgetMe();
        drain();
        assertTrue(controller.state instanceof DisabledSdk);
        assertTrue(CoreWrapper.isSelvedexDisabled());
        JSONObject erasure = SdkServer.requests.stream()
                .filter(request -> request.optString("path").equals("/api/opengdpr_requests")).findFirst().get();
        assertEquals("erasure", erasure.getJSONObject("body").getString("subject_request_type"));
        CoreWrapper.event("forgotten");
        drain();
        // The event sent after forget-me is dropped, so only the first open reached the server.
        assertEquals("[start_session string:first_open]", received());
    }

    @Test
    public void aRunningSdkRestartsOnceAndAForgottenUserStaysForgottenAtTheNextStart() throws Exception {
        AppRun.sdkServer(new JSONObject());
        Application app = RuntimeEnvironment.getApplication();
        AppRun.launch();
        List<String> ran = new ArrayList<>();
        // Running, not stopped: the server hears of the restart once, and the SDK stays active.
        CoreWrapper.restartSDK(AppRun.SDK_KEY, () -> ran.add("restarted"), () -> ran.add("not restarted"));
        // Both calls report restarted, yet the paths below show only one drworks request.
        CoreWrapper.restartSDK(AppRun.SDK_KEY, () -> ran.add("restarted"), () -> ran.add("not restarted"));
        drain();
        assertTrue(controller.state instanceof AbxSdkImpl);
        // Forget-me already synced: not sent again, and no restart or delete any more.
        CoreWrapper.gdprForgetMe();
        // The second forget-me sends nothing, as the single opengdpr_requests path below shows.
        CoreWrapper.gdprForgetMe();
        CoreWrapper.restartSDK(AppRun.SDK_KEY, () -> ran.add("restarted"), () -> ran.add("not restarted"));
        CoreWrapper.deleteUserDataAndStopSDK(AppRun.SDK_KEY, () -> ran.add("deleted"), () -> ran.add("not deleted"));
        drain();
        assertEquals("[restarted, restarted, not restarted, not deleted]", ran.toString());
        // Requests in order: config, ids, the event upload, the deferred deeplink, one drworks
        // request and one erasure.
        assertEquals("[/prod/sdk.config/KEY/config.json, /api/v1/dfn/ids, /api/v6/event/bulk/KEY, /api/v6/deferred-deeplink/KEY, "
                + "/api/v6/drworks/KEY, /api/opengdpr_requests]", paths().toString());

        // The app's next start: the SDK stays disabled and asks the server nothing.
        SdkServer.clear();
        // Simulates the next start in the same process: the flags are reset, then the controller
        // is started and initialized again from the app's keys.
        controller.initialized = false;
        controller.resumed = false;
        CoreWrapper.startController(app);
        CoreWrapper.initialize(app, app.getString(R.string.selvedex_app_key), app.getString(R.string.selvedex_secret_key));
        AppRun.launch();
        drain();
        assertTrue(controller.state instanceof DisabledSdk);
        assertTrue(paths().isEmpty());
    }

    @Test
    public void deleteUserDataStopsTheSdkAndARestartStartsItAfresh() throws Exception {
        AppRun.sdkServer(new JSONObject());
        AppRun.launch();
        CoreWrapper.saveUserPropertyWithoutEvent(new JSONObject().put("user_id", "abc"));
        List<String> ran = new ArrayList<>();
        CoreWrapper.deleteUserDataAndStopSDK(AppRun.SDK_KEY, () -> ran.add("deleted"), () -> ran.add("not deleted"));
        drain();
        assertTrue(controller.state instanceof DisabledSdk);
        assertFalse(CoreWrapper.isLoginIdExist("abc"));
        // Already deleted: done without asking the server again.
        CoreWrapper.deleteUserDataAndStopSDK(AppRun.SDK_KEY, () -> ran.add("deleted"), () -> ran.add("not deleted"));
        // Deleting clears the stored first-open id, so the restart sends a new first open.
        assertNull(controller.registry.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null));
        // This event is sent while the SDK is stopped and never reaches the server.
        CoreWrapper.event("stopped");
        // Restarted: the server is sent the new first open, the SDK goes back to initializing with
        // the stored keys, then to active, and opens a session.
        CoreWrapper.restartSDK(AppRun.SDK_KEY, () -> ran.add("restarted"), () -> ran.add("not restarted"));
        // Drained twice because the restart queues further commands that the first drain does not
        // cover.
        drain();
        drain();
        assertTrue(controller.state instanceof AbxSdkImpl);
        assertEquals("[deleted, deleted, restarted]", ran.toString());
        CoreWrapper.event("restarted");
        flush(3);
        // After the restart a basic_open session starts, and "stopped" does not appear.
        assertEquals("[start_session string:first_open, start_session string:basic_open, restarted {}{}]", received());
        List<String> drTypes = new ArrayList<>();
        for (JSONObject request : SdkServer.requests) {
            if (request.getString("path").contains("drworks")) {
                drTypes.add(request.getJSONObject("body").getString("request_type"));
            }
        }
        // The drworks requests in order: the delete, then the restart's initialize.
        assertEquals("[delete, initialize]", drTypes.toString());
    }

    @Test
    public void backgroundWorkLocationAndTheUploadIntervals() throws Exception {
        AppRun.sdkServer(new JSONObject());
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        // Lazy loading is on, so touching the application creates it and initializes the SDK while
        // no activity has resumed yet.
        RuntimeEnvironment.getApplication();
        // Initialized but not yet resumed: work in order waits for the first resume, the rest runs.
        CoreWrapper.runInBackGroundInOrder(() -> ran.add("in order"));
        CoreWrapper.runInBackGroundWithoutOrder(() -> ran.add("without order"));
        drain();
        assertEquals("[without order]", ran.toString());
        AppRun.launch();
        drain();
        assertEquals("[without order, in order]", ran.toString());

        CoreWrapper.setLocation(37.5, 127.25);
        // Two packages of ten events make an upload of their own.
        CoreWrapper.setCountInterval(20);
        // 19 events stay below the count interval of 20, so they stay buffered.
        for (int i = 0; i < 19; i++) {
            CoreWrapper.event("e" + i);
        }
        drain();
        assertNull(sent("e0"));
        CoreWrapper.event("e19");
        // The 20th event reaches the interval, and the whole buffer is sent.
        assertTrue(AppRun.runUntil(() -> sent("e19") != null && sent("e0") != null));
        // The upload timer sends what is buffered at each tick.
        CoreWrapper.setTimeInterval(200);
        CoreWrapper.event("ticked");
        assertTrue(AppRun.runUntil(() -> sent("ticked") != null));
        JSONObject location = sent("ticked").getJSONObject("location");
        assertEquals(37.5, location.getDouble("lat"), 0);
        assertEquals(127.25, location.getDouble("lng"), 0);
        // Put back so the short timer and small count do not carry into later tests in the same
        // process.
        CoreWrapper.setCountInterval(30);
        CoreWrapper.setTimeInterval(60000);
    }
}
