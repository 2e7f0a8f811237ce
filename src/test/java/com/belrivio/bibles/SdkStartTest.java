package com.belrivio.bibles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.config.HashValueMap;
import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.state.AbxSdkImpl;
import io.selvedex.sdk.state.DisabledSdk;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.helper.SelvedexUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import sdk.SdkServer;

/** The SDK as the app starts it (MyApplication), against the stand-in SDK server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdkStartTest {
    /**
     * This is a singleton shared by every test in the process.
     */
    private final AbxController controller = AbxController.Holder.INSTANCE;

    @Before
    public void servers() throws Exception {
        ConfigState.Holder.INSTANCE.stopped.set(false);
        AppRun.site();
        // Config values are hashed strings: the test names its own for 0 and 1.
        HashValueMap.valuesByHash.put(SelvedexUtils.md5Hex("zero"), 0);
        HashValueMap.valuesByHash.put(SelvedexUtils.md5Hex("one"), 1);
    }

    private void drain() throws Exception {
        controller.executor.submit(() -> { }).get();
    }

    private static List<String> received() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : SdkServer.events) {
            JSONObject param = event.optJSONObject("param");
            // Each name carries its abx:open_type when there is one, e.g. "start_session
            // string:first_open". It is trimmed to just the name when the param is missing or
            // empty.
            names.add((event.optString("event_name") + " " + (param == null ? "" : param.optString("abx:open_type"))).trim());
        }
        return names;
    }

    @Test
    public void theAppsStartSendsItsFirstOpenSessionAndTheEventsTheConfigLetsThroughAndPingsOnWifi() throws Exception {
        // Sampled at 0 %: left out on every device.
        JSONObject sampling = new JSONObject("{\"type\": 0, \"eventProbabilities\": {\"custom:sampled\": 0}}");
        // custom:blocked is listed under white and custom:sampled has probability 0. Neither
        // reaches the server; only liked does, after the first open's start_session.
        AppRun.sdkServer(new JSONObject().put("white", new JSONArray().put("custom:blocked"))
                .put("eventSamplings", sampling).put("beige", "127000000001" + SdkServer.PORT).put("brown", "zero"));
        AppRun.launch();
        drain();
        // The config was accepted, so the SDK runs enabled.
        assertTrue(controller.state instanceof AbxSdkImpl);
        CoreWrapper.event("liked");
        CoreWrapper.event("blocked");
        CoreWrapper.event("sampled");
        List<Result<Empty>> flushed = new ArrayList<>();
        CoreWrapper.flushAllEvents(flushed::add);
        drain();
        // The upload happens off the executor, so this waits for both the flush callback and the
        // two events.
        assertTrue(AppRun.runUntil(() -> flushed.size() == 1 && SdkServer.events.size() == 2));
        assertEquals("[start_session string:first_open, liked]", received().toString());
        JSONObject bulk = SdkServer.requests.stream().filter(request -> request.optString("path").contains("/bulk/"))
                .findFirst().get().getJSONObject("body");
        assertEquals("custom", SdkServer.events.get(1).getString("group"));
        assertEquals(AppRun.SDK_KEY, bulk.getJSONObject("common").getString("appkey"));
        assertTrue(bulk.getJSONObject("common").getJSONObject("device_info").has("os"));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback is told a network is available. The SDK answers with
        // exactly one datagram holding the IGAW id.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        assertTrue(AppRun.runUntil(() -> SdkServer.datagrams.size() == 1));
        assertEquals(controller.registry.getString(DataKey.STRING_IGAW_ID, null), SdkServer.datagrams.get(0));
    }

    @Test
    public void aNewDayBringsADailyFirstOpenAndTheConfigAgain() throws Exception {
        AppRun.sdkServer(new JSONObject());
        AppRun.launch();
        drain();
        // A previous date long past makes the check below see a new day.
        controller.registry.put(new DataUnit(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, "20000101", 5, "test", true));
        // What the SDK's minute timer runs.
        controller.component.getDailyFirstOpenGenerator().checkDailyFirstOpen();
        CoreWrapper.flushAllEvents(result -> { });
        assertTrue(AppRun.runUntil(() -> SdkServer.events.size() == 2));
        assertEquals("[start_session string:first_open, daily_first_open]", received().toString());
        // There are two GETs: the config at launch and again on the new day.
        assertEquals(2, SdkServer.requests.stream().filter(request -> request.optString("method").equals("GET")).count());
        // The day is the device's, also in Seoul, whose short zone name KST is no zone id.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        try {
            assertEquals(new SimpleDateFormat("yyyyMMddHH", Locale.US).format(new Date()),
                    SelvedexUtils.formatCurrentZoneTime("yyyyMMddHH"));
        } finally {
            // The default zone is process-wide, so it is restored for later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aPauseInTheConfigDisablesTheSdkAndNothingIsSent() throws Exception {
        // With red set to the value hashed as "one", the SDK ends up disabled.
        AppRun.sdkServer(new JSONObject().put("red", "one"));
        AppRun.launch();
        CoreWrapper.event("liked");
        drain();
        assertTrue(controller.state instanceof DisabledSdk);
        // Only the config request goes out; liked is never uploaded.
        assertEquals(1, SdkServer.requests.size());
    }

    @Test
    public void aKeyTheServerRefusesLeavesTheSdkDisabled() throws Exception {
        AppRun.sdkServer(new JSONObject());
        // With the SDK's key no longer accepted, the server refuses it.
        SdkServer.appKeys.remove(AppRun.SDK_KEY);
        SdkServer.appKeys.add("anlwlrv2dax8xbj1291552");
        AppRun.launch();
        CoreWrapper.event("liked");
        drain();
        assertTrue(controller.state instanceof DisabledSdk);
        // The config, the first open's upload and its deferred deeplink request, all refused; the
        // DFN id request names no app key.
        for (JSONObject request : SdkServer.requests) {
            assertEquals(request.optString("path").endsWith("/dfn/ids") ? 200 : 403, request.getInt("status"));
        }
        assertEquals(4, SdkServer.requests.size());
    }

    @Test
    public void withTvAttributionOnTheDfnIdIsStoredAndAdvertisedAsABluetoothBeacon() throws Exception {
        AppRun.sdkServer(new JSONObject().put("gray", "one"));
        CompletableFuture<Void> network = new CompletableFuture<>();
        // This is set before getApplication below creates the app under lazy loading, so the SDK's
        // first requests already meet it.
        SdkServer.held = network;
        // The user has Bluetooth on and lets the app advertise.
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter bluetooth = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        // The DFN id comes before the app's first screen is up: the beacon goes out all the same.
        network.complete(null);
        drain();
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(bluetooth.getBluetoothLeAdvertiser());
        assertTrue(AppRun.runUntil(() -> advertiser.getLastAdvertisingData() != null));
        String dfnId = controller.registry.getString(DataKey.STRING_DFN_ID, null);
        assertEquals(List.of(dfnId), new ArrayList<>(SdkServer.dfnIds.values()));
        // The beacon's manufacturer data under 1004 is the DFN id's UTF-8 bytes.
        assertEquals(dfnId, new String(advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(1004),
                StandardCharsets.UTF_8));
    }

    @Test
    public void theV1DataIsMigratedOnceInsteadOfAFirstOpen() throws Exception {
        AppRun.sdkServer(new JSONObject());
        Application app = RuntimeEnvironment.getApplication();
        drain();
        try (SQLiteDatabase v1 = app.openOrCreateDatabase(AbxComponentImpl.LEGACY_DATABASE_NAME, 0, null)) {
            v1.execSQL("CREATE TABLE string_store (key TEXT, value TEXT)");
            v1.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY, data TEXT)");
            v1.execSQL("INSERT INTO string_store VALUES ('uuid', 'v1-uuid'), ('last_firstopen_id', 'v1-open')");
            // A row cut short is skipped; the rows after it are still migrated.
            v1.execSQL("INSERT INTO events (data) VALUES ('{\"group\":\"cus'), ('{\"group\":\"custom\",\"event_name\":\"v1_event\"}')");
        }
        AppRun.launch();
        List<Result<Empty>> flushed = new ArrayList<>();
        CoreWrapper.flushAllEvents(flushed::add);
        drain();
        assertTrue(AppRun.runUntil(() -> flushed.size() == 1 && SdkServer.events.size() == 2));
        // The migrated event comes first, and the session is basic_open, not first_open, because a
        // last_firstopen_id was migrated.
        assertEquals("[v1_event, start_session string:basic_open]", received().toString());
        assertEquals("v1-uuid", controller.registry.getString(DataKey.STRING_UUID, null));
        assertEquals("v1-open", controller.registry.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null));
        try (SQLiteDatabase v1 = app.openOrCreateDatabase(AbxComponentImpl.LEGACY_DATABASE_NAME, 0, null)) {
            // Both legacy tables are dropped, so the migration cannot run a second time.
            assertEquals(0, DatabaseUtils.queryNumEntries(v1, "sqlite_master", "name IN ('string_store', 'events')"));
        }
    }
}
