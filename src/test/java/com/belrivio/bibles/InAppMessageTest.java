package com.belrivio.bibles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.registry.RepositoryImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import sdk.SdkServer;

/** In-app messages in the running app: a campaign on the stand-in SDK server, fetched and shown by the SDK. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InAppMessageTest {
    private final AbxController controller = AbxController.Holder.INSTANCE;

    @Before
    public void servers() throws Exception {
        // This flag lives in a process-wide holder, so a message shown by an earlier test would
        // block this one unless it is reset.
        ConfigState.Holder.INSTANCE.inAppMessageShown.set(false);
        AppRun.site();
        AppRun.sdkServer(new JSONObject());
        AppRun.campaign("stubs/server/sdk/campaigns/welcome.json");
    }

    private static String[] images() {
        // getDir creates the directory when needed, so list() returns an array that stays empty
        // until images are saved.
        return RuntimeEnvironment.getApplication().getDir("imageDir", 0).list();
    }

    /**
     * Returns null unless the latest dialog is still on screen, so a dismissed dialog counts as
     * none.
     */
    private static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void aCampaignOnTheServerIsFetchedAndShownOverTheAppOnItsEventAndItsButtonsAreTracked() throws Exception {
        MainActivity main = AppRun.open();
        controller.executor.submit(() -> { }).get(); // the start, with the config, is done
        List<Result<Empty>> fetched = new ArrayList<>();
        List<HashMap<String, Object>> clicks = new ArrayList<>();
        // The observers are added after the start so they hear only this test's fetch and clicks.
        CoreWrapper.addObserverToInAppMessageAutoFetchObservable(fetched::add);
        CoreWrapper.addObserverToInAppMessageClickPostingObservable(clicks::add);
        // The SDK's check a minute after the start: no campaign list is kept yet, so it fetches one.
        controller.component.getDailyFirstOpenGenerator().checkDailyFirstOpen();
        // The fetch result and the saved images arrive separately, and both must be in place
        // before the message is shown.
        assertTrue(AppRun.runUntil(() -> !fetched.isEmpty() && images().length > 0));
        assertTrue(fetched.get(0).isSucceeded());

        // This event name is the one the campaign is triggered by.
        CoreWrapper.event("welcome");
        assertTrue(AppRun.runUntil(() -> shown() != null));
        Dialog dialog = shown();
        assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.com_selvedex_inappmessage_modal_header_text)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.com_selvedex_inappmessage_modal_imageview).getVisibility());

        // The second button of the dual modal closes the message and starts an activity for its
        // link.
        dialog.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_second).performClick();
        assertFalse(dialog.isShowing());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("http://localhost:18080/page.html", opened.getDataString());
        // Click posting is asynchronous, so the test polls for it.
        assertTrue(AppRun.runUntil(() -> clicks.size() == 1));
        assertEquals("read", clicks.get(0).get("actionId"));
        assertEquals(true, clicks.get(0).get("isClosed"));

        // Shown once per session: the event again shows nothing.
        CoreWrapper.event("welcome");
        ((RepositoryImpl) controller.serverApi).inAppMessageExecutor.submit(() -> { }).get();
        List<Result<Empty>> flushed = new ArrayList<>();
        CoreWrapper.flushAllEvents(flushed::add);
        assertTrue(AppRun.runUntil(() -> !flushed.isEmpty()));
        // The latest dialog is still the first one, so the second event showed nothing new.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        List<String> actions = new ArrayList<>();
        for (JSONObject event : SdkServer.events) {
            JSONObject param = event.optJSONObject("param");
            if (event.optString("event_name").equals("in_app_message_action")) {
                // Each entry reads as type, action id, then campaign id. An impression has no
                // action id, which is why the expected text has a double space.
                actions.add(param.optString("abx:gf:event_type") + " " + param.optString("abx:gf:action_id")
                        + " " + param.optString("abx:gf:campaign_id"));
            }
        }
        assertEquals("[string:impression  string:welcome-scenario, string:click string:read string:welcome-scenario]",
                actions.toString());
    }

    @Test
    public void theUserFetchModeSendsUserAndTokenAndKeptMessagesAreListedOpenedUntilTheScreenGoesAndDeletedWithImages() throws Exception {
        // setup() takes the activity to resumed, so the message opened later has a screen to show
        // over.
        ActivityController<MainActivity> app = AppRun.launcher().setup();
        CoreWrapper.saveUserProperty(new JSONObject().put("user_id", "reader-1"));
        CoreWrapper.setInAppMessageFetchMode(DfnInAppMessageFetchMode.USER_ID);
        CoreWrapper.setInAppMessageToken("token-1");
        assertTrue(AppRun.await(done -> CoreWrapper.fetchInAppMessage(done)).isSucceeded());
        assertTrue(AppRun.runUntil(() -> images().length > 0));
        // get() throws if no campaign request was recorded, and that fails the test.
        JSONObject request = SdkServer.requests.stream()
                .filter(r -> r.optString("path").endsWith("/campaigns/get")).findFirst().get();
        assertEquals("token-1", request.getString("authorization"));
        assertEquals("reader-1", request.getJSONObject("body").getString("user_id"));

        Result<List<DfnInAppMessage>> kept = AppRun.await(done -> CoreWrapper.getAllInAppMessage(done));
        assertEquals("welcome", ((Success<List<DfnInAppMessage>>) kept).value.get(0).getCampaignId());

        assertTrue(AppRun.await(done -> CoreWrapper.openInAppMessage("welcome", done)).isSucceeded());
        assertTrue(AppRun.runUntil(() -> shown() != null));
        // The message goes with the screen it shows over.
        Dialog message = shown();
        // Destroying the activity takes its message dialog down with it.
        app.pause().stop().destroy();
        assertFalse(message.isShowing());

        // Deleting the stored messages also removes their images from imageDir, which the last
        // assert checks.
        CoreWrapper.deleteAllInAppMessageDBContents();
        kept = AppRun.await(done -> CoreWrapper.getAllInAppMessage(done));
        assertEquals(0, ((Success<List<DfnInAppMessage>>) kept).value.size());
        assertEquals(0, images().length);
    }
}
