package com.belrivio.bibles;

import static com.belrivio.bibles.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import sdk.SdkServer;

/** The action history of the SDK in the running app, against the stand-in SDK server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdkHistoryTest {
    /**
     * Every read and fetch uses these types; PUSH_ANDROID is among them so local() also returns
     * the row that insertPushData stores.
     */
    private static final List<String> TYPES = Arrays.asList("push", "iam", "PUSH_ANDROID");
    /**
     * Copy-on-write so reading this list stays valid if it is changed from another thread. The
     * same list object is registered under the ADID and later under "u1", so a delete through
     * either id empties it.
     */
    private final List<JSONObject> onServer = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        // The holder is a process-wide singleton, so a stopped flag set in one test would carry
        // over to the next.
        ConfigState.Holder.INSTANCE.stopped.set(false);
        AppRun.site();
        AppRun.sdkServer(new JSONObject());
        AppRun.launch();
        onServer.add(new JSONObject("{\"id\":\"h1\",\"type\":\"push\",\"timestamp\":100,\"contents\":{\"title\":\"Sale\"}}"));
        onServer.add(new JSONObject("{\"id\":\"h2\",\"type\":\"push\",\"timestamp\":200}"));
        onServer.add(new JSONObject("{\"id\":\"h3\",\"type\":\"iam\",\"timestamp\":300}"));
        AbxController controller = AbxController.Holder.INSTANCE;
        // An empty task finishes only after everything queued before it, so the ADID read below
        // comes after the work that launch queued.
        controller.executor.submit(() -> { }).get();
        // Fetches and deletes by ActionHistoryIdType.ADID find these histories through the
        // device's ADID.
        SdkServer.histories.put(controller.registry.getString(DataKey.STRING_ADID, null), onServer);
    }

    /**
     * This assumes a Success of ActionHistory items. An Error result throws ClassCastException
     * here instead of failing an assertion.
     */
    private static List<String> ids(Result<?> result) {
        List<String> ids = new ArrayList<>();
        for (Object history : (List<?>) ((Success<?>) result).value) {
            ids.add(((ActionHistory) history).historyId);
        }
        return ids;
    }

    private static List<String> local() throws Exception {
        return ids(await(done -> CoreWrapper.getAllActionHistory(TYPES, done)));
    }

    /**
     * A Success result throws ClassCastException here.
     */
    private static String error(Result<?> result) {
        return ((Error<?>) result).error.getMessage();
    }

    @Test
    public void theServersHistoryIsFetchedIntoTheLocalDbPagedThenDeletedOneAndAll() throws Exception {
        Result<?> fetched = await(done -> CoreWrapper.fetchActionHistoryFromServer("token", ActionHistoryIdType.ADID, TYPES, done));
        // The rows come back as h1, h2, h3, in the order of their timestamps 100, 200, 300.
        assertEquals(Arrays.asList("h1", "h2", "h3"), ids(fetched));
        // contents holds the JSON text of the server's object as it was sent.
        assertEquals("{\"title\":\"Sale\"}", ((ActionHistory) ((List<?>) ((Success<?>) fetched).value).get(0)).contents);
        // The token given to the fetch is sent as the authorization of the request.
        assertEquals("token", SdkServer.requests.get(SdkServer.requests.size() - 1).optString("authorization"));
        // With 1 and 2 over h1, h2, h3, h1 is left out and h2 and h3 are returned.
        assertEquals(Arrays.asList("h2", "h3"), ids(await(done -> CoreWrapper.getActionHistory(1, 2, TYPES, done))));
        // The type filter keeps the two push rows and leaves out h3, which is iam.
        assertEquals(Arrays.asList("h1", "h2"), ids(await(done -> CoreWrapper.getAllActionHistory(Arrays.asList("push"), done))));

        // h1 is deleted by its id and its timestamp 100, both locally and on the server.
        assertTrue(await(done -> CoreWrapper.deleteActionHistory("token", "h1", 100L, done)).isSucceeded());
        assertEquals(Arrays.asList("h2", "h3"), local());
        assertEquals(2, onServer.size());

        assertTrue(await(done -> CoreWrapper.deleteAllActionHistory("token", ActionHistoryIdType.ADID, done)).isSucceeded());
        assertEquals(Arrays.asList(), local());
        assertEquals(0, onServer.size());
    }

    @Test
    public void pushDataIsKeptAsAHistoryRowThatOutlivesClearingTheSyncedRowsButNotClearingAll() throws Exception {
        // This fills the local DB with synced rows so the clear below has rows to remove.
        await(done -> CoreWrapper.fetchActionHistoryFromServer(null, ActionHistoryIdType.ADID, TYPES, done));
        CoreWrapper.insertPushData("{\"notification_id\":5,\"custom_alert\":{\"en\":{\"title\":\"Sale\",\"body\":\"Today\"}}}");
        List<?> rows = (List<?>) ((Success<?>) await(done -> CoreWrapper.getAllActionHistory(Arrays.asList("PUSH_ANDROID"), done))).value;
        ActionHistory push = (ActionHistory) rows.get(0);
        // The history id is the type, "::" and the notification_id, so 5 gives PUSH_ANDROID::5.
        assertEquals("PUSH_ANDROID::5", push.historyId);
        assertEquals("Sale", new JSONObject(push.contents).getString("title"));

        // Only the rows synced from the server go; the locally inserted push row stays.
        assertTrue(await(done -> CoreWrapper.clearSyncedActionHistoryInLocalDB(done)).isSucceeded());
        assertEquals(Arrays.asList("PUSH_ANDROID::5"), local());
        CoreWrapper.clearAllActionHistoryInLocalDB();
        assertEquals(Arrays.asList(), local());
    }

    @Test
    public void serverFailuresComeBackAsErrorsAfterTheLocalDeleteAndTheUsersHistoryNeedsAUserId() throws Exception {
        await(done -> CoreWrapper.fetchActionHistoryFromServer(null, ActionHistoryIdType.ADID, TYPES, done));
        String listUrl = ApiEndpoints.actionHistoryListUrl;
        String deviceUrl = ApiEndpoints.deviceActionHistoryUrl;
        // These are static fields shared by every test, so the finally block puts them back. The
        // device URL keeps its two %s so formatting still fills it.
        ApiEndpoints.actionHistoryListUrl = SdkServer.URL + "/none";
        ApiEndpoints.deviceActionHistoryUrl = SdkServer.URL + "/none/%s/%s";
        try {
            assertEquals(ActionHistoryError.SYNC_SERVER_ERROR.getErrorMessage(),
                    error(await(done -> CoreWrapper.fetchActionHistoryFromServer(null, ActionHistoryIdType.ADID, TYPES, done))));
            assertEquals(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getErrorMessage(),
                    error(await(done -> CoreWrapper.deleteActionHistory(null, "h1", 100L, done))));
            // An answer without a histories list is an empty list.
            ApiEndpoints.actionHistoryListUrl = SdkServer.URL + "/api/v1/dfn/ids";
            assertEquals(Arrays.asList(), ids(await(done -> CoreWrapper.fetchActionHistoryFromServer(null, ActionHistoryIdType.ADID, TYPES, done))));
        } finally {
            ApiEndpoints.actionHistoryListUrl = listUrl;
            ApiEndpoints.deviceActionHistoryUrl = deviceUrl;
        }
        // h1 is gone even though the remote delete failed, so the local delete is not undone. The
        // server still holds all three rows.
        assertEquals(Arrays.asList("h2", "h3"), local());
        assertEquals(3, onServer.size());

        // No user id has been saved yet, so a USER_ID delete-all fails with NULL_ID_ERROR.
        assertEquals(ActionHistoryError.NULL_ID_ERROR.getErrorMessage(),
                error(await(done -> CoreWrapper.deleteAllActionHistory(null, ActionHistoryIdType.USER_ID, done))));
        // Registering the same list under "u1" makes the server's delete visible through onServer.
        SdkServer.histories.put("u1", onServer);
        CoreWrapper.saveUserProperty(new JSONObject().put("user_id", "u1"));
        assertTrue(await(done -> CoreWrapper.deleteAllActionHistory(null, ActionHistoryIdType.USER_ID, done)).isSucceeded());
        assertEquals(0, onServer.size());
    }
}
