package io.selvedex.sdk.domain.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.connection.RecordingServer;
import io.selvedex.sdk.connection.ApiConnectionManager;
import io.selvedex.sdk.connection.RequestBuilder;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.inapp.ActionHistoryProvider;
import io.selvedex.sdk.inapp.DeleteRestartModelProvider;
import io.selvedex.sdk.inapp.ErasureModelProvider;
import io.selvedex.sdk.inapp.InAppMessageBuilder;
import io.selvedex.sdk.inapp.UserHistoryProvider;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestModelsTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with its own component.
     */
    private final AbxComponentImpl component = new AbxComponentImpl();

    /**
     * The context is set on every call, before the registry is asked for.
     */
    private DataRegistry registry() throws Exception {
        component.context = RuntimeEnvironment.getApplication();
        return component.getDataRegistry();
    }

    private void put(DataKey key, Object value) throws Exception {
        registry().put(new DataUnit(key, value, 5, "test", true));
    }

    @Test
    public void deleteRestartModelsCarryTheOpenEventOnlyToInitialize() throws Exception {
        put(DataKey.STRING_APPKEY, "appkey");
        // The URL uses the stored "appkey", not the "appKey" argument.
        DeleteRestartModel init = new DeleteRestartModelProvider(component, "appKey",
                DeleteRestartModel.Trigger.INITIALIZE).buildDeleteRestartModel();
        JSONObject json = init.getJson();
        assertEquals("initialize", json.getString("request_type"));
        assertEquals(ApiEndpoints.drworksUrl.replace("%s", "appkey"), init.getUrl());
        // Initialize makes an open event. Its id becomes the last open id, the last first-open id
        // and the previous id.
        String openId = registry().getString(DataKey.STRING_LAST_OPEN_ID, null);
        assertEquals(openId, registry().getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null));
        assertEquals(openId, registry().getString(DataKey.STRING_PREV_ID, null));
        JSONObject evt = json.getJSONObject("body").getJSONObject("evt");
        assertEquals(openId, evt.getString("log_id"));
        // That first event carries no prev_id.
        assertFalse(evt.has("prev_id"));
        assertEquals("appkey", json.getJSONObject("body").getJSONObject("common").getString("appkey"));

        JSONObject restart = new DeleteRestartModelProvider(component, "appKey",
                DeleteRestartModel.Trigger.RESTART).buildDeleteRestartModel().getJson();
        // Restart sends an empty body and no event_datetime.
        assertEquals(0, restart.getJSONObject("body").length());
        assertFalse(restart.has("event_datetime"));
    }

    @Test
    public void actionHistoryModelsNameTheDeviceOrTheUser() throws Exception {
        // With no app key stored, buildModel() throws with the NO_APPKEY_ERROR message.
        try {
            new ActionHistoryProvider(registry(), component.context, component.getDynamicInfoCollector(),
                    component, null, null, 0L).buildModel();
            fail();
        } catch (RuntimeException e) {
            assertEquals(ActionHistoryError.NO_APPKEY_ERROR.getErrorMessage(), e.getMessage());
        }
        put(DataKey.STRING_APPKEY, "appkey");
        put(DataKey.STRING_ADID, "ad-id");
        // With no user id, the URL names the device by its ADID. The history id and timestamp go
        // into the body.
        ActionHistoryDeleteRequest device = new ActionHistoryProvider(registry(), component.context,
                component.getDynamicInfoCollector(), component, null, "h1", 42L).buildModel();
        assertEquals(String.format(ApiEndpoints.deviceActionHistoryUrl, "appkey", "ad-id"), device.getUrl());
        assertEquals("h1", device.getJson().getString("history_id"));
        assertEquals(42L, device.getJson().getLong("timestamp"));

        // The user id is stored with its "string:" prefix, and the URL uses the bare value.
        component.getUserPropertyStore().properties.put("user_id", "string:u1");
        ActionHistoryDeleteRequest user = new ActionHistoryProvider(registry(), component.context,
                component.getDynamicInfoCollector(), component, null, null, 0L).buildModel();
        assertEquals(String.format(ApiEndpoints.userActionHistoryUrl, "appkey", "u1"), user.getUrl());

        // The list request names the user id and action types in its body and always uses the
        // fixed list URL.
        UserHistory list = new UserHistoryProvider(registry(), component.context, component.getDynamicInfoCollector(),
                component, ActionHistoryIdType.USER_ID, List.of("PUSH_ANDROID"), 0, 0, 0L).buildModel();
        assertEquals("u1", list.getJson().getString("user_id"));
        assertEquals(new JSONArray(List.of("PUSH_ANDROID")).toString(), list.getJson().getJSONArray("action_types").toString());
        assertEquals(ApiEndpoints.actionHistoryListUrl, list.getUrl());
    }

    @Test
    public void erasureAndInAppRequestsAreSentAsTheirJson() throws Exception {
        put(DataKey.STRING_APPKEY, "appkey");
        put(DataKey.STRING_ADID, "ad-id");
        JSONObject erasure = new ErasureModelProvider(registry()).buildErasureRequest().getJson();
        assertEquals("erasure", erasure.getString("subject_request_type"));
        assertEquals("ad-id", erasure.getJSONArray("subject_identities").getJSONObject(0).getString("identity_value"));
        assertEquals("appkey", erasure.getJSONObject("extensions").getJSONObject("gdpr.selvedex.io").getString("appkey"));
        // With no callback URLs, the request has an empty array.
        assertEquals(0, erasure.getJSONArray("status_callback_urls").length());

        InAppMessageConfig inApp = new InAppMessageBuilder(registry(), component.context,
                component.getDynamicInfoCollector(), component, new JSONArray()).build();
        try (RecordingServer server = new RecordingServer().answer(200, "{\"result\":true}")) {
            // campaignsUrl is a static field, so it stays pointed at this server until something
            // assigns it again.
            ApiEndpoints.campaignsUrl = server.url() + "/api/v6/inappmessage/campaigns/get";
            RequestBuilder request = new RequestBuilder(registry(), component.context).postRequest(inApp);
            // The header is sent as set, and the server records it unchanged.
            request.headers.put("Authorization", "token");
            ApiConnectionManager.ApiResult result = ((Success<ApiConnectionManager.ApiResult>)
                    new ApiConnectionManager().parseResponse(request)).value;
            assertEquals("{\"result\":true}", result.body);
            assertEquals("token", server.authorizations.get(0));
            String sent = server.requests.get(0);
            assertTrue(sent.startsWith("POST /api/v6/inappmessage/campaigns/get "));
            // Each recorded line is "METHOD path body", so the JSON body starts at the first
            // brace.
            JSONObject body = new JSONObject(sent.substring(sent.indexOf('{')));
            // No checksum is stored yet, so an empty one is sent.
            assertEquals("", body.getString("checksum"));
            assertTrue(body.getJSONObject("supported_types").getJSONArray("modal").toString().contains("text"));

            // After a 500, parseResponse() reports failure. The same model goes out as a DELETE.
            server.answer(500, "down");
            assertFalse(new ApiConnectionManager().parseResponse(new RequestBuilder(registry(), component.context)
                    .deleteRequest(inApp)).isSucceeded());
            assertTrue(server.requests.get(1).startsWith("DELETE "));
        }
    }
}
