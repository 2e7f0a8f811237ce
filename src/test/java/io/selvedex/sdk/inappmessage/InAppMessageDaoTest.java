package io.selvedex.sdk.inappmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.registry.DataRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageDaoTest {
    private DataRegistry registry;
    private InAppMessageDao dao;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AbxComponentImpl component = new AbxComponentImpl();
        component.context = context;
        registry = component.getDataRegistry();
        dao = new InAppMessageDao(context, registry);
    }

    @After
    public void tearDown() {
        // Each test closes its database helper.
        dao.dbHelper.close();
    }

    /** One campaign of the server's campaign list, shown on event evt. */
    static String campaign(String id, String type, String layout, String evt, int priority, String frequencyCap, String orientation) {
        // The start date is in the past and the end is null, so the date range always holds. An
        // empty available_time puts no limit on the hour.
        return "{\"campaign_id\":\"" + id + "\",\"type\":\"" + type + "\",\"layout\":\"" + layout + "\","
                + "\"page_orientation\":[\"" + orientation + "\"],\"timezone_type\":\"Local\",\"timezone_offset\":9,"
                + "\"start_datetime\":\"2000-01-01T00:00:00\",\"end_datetime\":null,"
                + "\"last_updated_datetime\":\"2024-01-01T00:00:00.0000000Z\","
                + "\"ext_config\":{\"growth_scenario\":{\"abx_gf_campaign_id\":\"g-" + id + "\"}},"
                + "\"contents\":{\"bg_style\":{\"bg_color\":\"#FFFFFF\",\"overlay_color\":\"#80000000\"},"
                + "\"text\":{\"title\":\"Title " + id + "\",\"title_color\":\"#000000\",\"body\":\"Body\",\"body_color\":\"#333333\",\"align\":\"left\"},"
                + "\"buttons\":[{\"text\":\"OK\",\"click_action\":{\"action_id\":\"a1\",\"action_type\":\"close\",\"action_arg\":\"\"}}],"
                + "\"default_close_button\":{\"color\":\"#FFFFFF\",\"bg_color\":\"#000000\"},"
                + "\"sticky_banner_option\":{\"align\":\"top\",\"click_action\":{\"action_id\":\"s1\",\"action_type\":\"close\"}}},"
                + "\"frequency_cap\":" + frequencyCap + ","
                + "\"triggers\":[{\"evt\":\"" + evt + "\",\"type\":\"inappevent\",\"priority\":" + priority + "}],"
                + "\"available_time\":[]}";
    }

    static String response(String status, String checksum, String... campaigns) {
        // minutes_to_expiry is always 30 here, and the DAO stores it in the registry.
        return "{\"data\":{\"status\":\"" + status + "\",\"checksum\":\"" + checksum + "\",\"minutes_to_expiry\":30,"
                + "\"in_app_messages\":[" + String.join(",", campaigns) + "]}}";
    }

    @Test
    public void campaignListIsStoredAndReadBack() throws Exception {
        dao.insertApiResponseToTable(response("changed", "sum1",
                campaign("A", "modal", "text", "purchase", 1, "{\"per_session\":0}", "portrait"),
                campaign("B", "sticky_banner", "image", "login", 1, "{\"per_session\":0}", "landscape")));

        // The flag picks the orientation. True asks for portrait, so the landscape-only B returns
        // null for it.
        DfnInAppMessage a = dao.getInAppMessage("A", true);
        assertEquals("modal", a.getType());
        assertEquals("text", a.getLayout());
        assertEquals("Title A", a.getTitleText());
        assertEquals("left", a.getTextAlign());
        assertEquals("#80000000", a.getOverlayColor());
        assertEquals(1, a.getNumberOfButtons());
        assertEquals("close", a.getButtonActionType(0));
        // The growth campaign id is read from ext_config.growth_scenario.
        assertEquals("g-A", a.growthEventParam.campaignId);
        assertEquals("top", dao.getInAppMessage("B", false).getStickyBannerAlign());
        assertNull("B is landscape only", dao.getInAppMessage("B", true));
        assertEquals("purchase", dao.getTriggers("A").get(0).event);
        // Storing the list also stores its checksum and expiry.
        assertEquals("sum1", registry.getString(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, null));
        assertEquals(30, registry.getInt(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, 0));

        // "unchanged" keeps the tables; a changed list drops the campaigns it no longer holds.
        dao.insertApiResponseToTable(response("unchanged", "sum1"));
        assertNotNull(dao.getInAppMessage("A", true));
        // This list holds only B, so A is dropped.
        dao.insertApiResponseToTable(response("changed", "sum2",
                campaign("B", "sticky_banner", "image", "login", 1, "{\"per_session\":0}", "landscape")));
        assertNull(dao.getInAppMessage("A", true));
        assertNotNull(dao.getInAppMessage("B", false));
        // No active campaign drops them all.
        dao.insertApiResponseToTable(response("no_campaign", "__no_active_campaign__"));
        assertNull(dao.getInAppMessage("B", false));
    }

    @Test
    public void aCampaignWithAnUnreadableDateIsSkippedAndTheOthersAreStored() throws Exception {
        // A start date that cannot be read skips that campaign only. The checksum is still stored.
        dao.insertApiResponseToTable(response("changed", "sum",
                campaign("bad", "modal", "text", "e1", 1, "{}", "portrait").replace("2000-01-01T00:00:00", "soon"),
                campaign("good", "modal", "text", "e2", 1, "{}", "portrait")));

        assertNull(dao.getInAppMessage("bad", true));
        assertNotNull(dao.getInAppMessage("good", true));
        assertEquals("sum", registry.getString(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, null));
    }

    @Test
    public void eventPicksTheHighestPriorityCampaignThatFitsTheScreen() throws Exception {
        dao.insertApiResponseToTable(response("changed", "sum",
                campaign("low", "modal", "text", "purchase", 1, "{}", "portrait"),
                campaign("high", "full_screen", "image", "purchase", 5, "{}", "portrait"),
                campaign("wide", "modal", "text", "login", 9, "{}", "landscape")));

        // Priority 5 beats 1 across types. The only login campaign is landscape, so a portrait
        // screen gets nothing.
        assertEquals("high", dao.getInAppMessageByEventName("purchase", true).getCampaignId());
        assertNull(dao.getInAppMessageByEventName("login", true));
        assertEquals("wide", dao.getInAppMessageByEventName("login", false).getCampaignId());
        assertNull(dao.getInAppMessageByEventName("unknown", true));
    }

    @Test
    public void frequencyCapsAndDontShowTodayLimitHowOftenACampaignIsPicked() throws Exception {
        dao.insertApiResponseToTable(response("changed", "sum",
                campaign("session", "modal", "text", "e1", 1, "{\"per_session\":2}", "portrait"),
                campaign("user", "modal", "text", "e2", 1, "{\"per_user\":1}", "portrait"),
                campaign("period", "modal", "text", "e3", 1, "{\"per_period\":{\"period_in_minutes\":60,\"per_period\":1}}", "portrait"),
                campaign("today", "modal", "text", "e4", 1, "{}", "portrait")));

        // A per_session cap of 2 allows two picks, and the third returns null.
        assertNotNull(dao.getInAppMessageByEventName("e1", true));
        assertNotNull(dao.getInAppMessageByEventName("e1", true));
        assertNull(dao.getInAppMessageByEventName("e1", true));

        // A per_user cap of 1 allows one pick. After that the campaign is removed entirely.
        assertNotNull(dao.getInAppMessageByEventName("e2", true));
        assertNull(dao.getInAppMessageByEventName("e2", true));
        assertNull("a used-up per-user cap removes the campaign", dao.getInAppMessage("user", true));

        // One pick per 60-minute period, so a second pick within the hour returns null.
        assertNotNull(dao.getInAppMessageByEventName("e3", true));
        assertNull(dao.getInAppMessageByEventName("e3", true));

        // Clicking the "don't show today" action through the listener hides the campaign for the
        // day. No view is passed in.
        new MessageViewFactory.ButtonClickListener("today", "a1", "dont_show_me_today_and_close", "", null, null, dao).onClick(null);
        assertNull(dao.getInAppMessageByEventName("e4", true));
    }

    /**
     * Replaces the empty available_time with one window on the given day, in minutes from midnight
     * (0 to 1439 is the whole day).
     */
    private static String at(String campaign, String day, int startMin, int endMin) {
        return campaign.replace("\"available_time\":[]", "\"available_time\":[{\"days\":[\"" + day + "\"],"
                + "\"start_min\":" + startMin + ",\"end_min\":" + endMin + "}]");
    }

    @Test
    public void availableTimeLimitsACampaignToItsDaysAndMinutes() throws Exception {
        Calendar now = Calendar.getInstance();
        // Thursday is written "Thur", so the three-letter English name is patched.
        String today = new SimpleDateFormat("EE", Locale.ENGLISH).format(now.getTime()).replace("Thu", "Thur");
        // "later" gets the other half of the day from now. In the morning that is 1380 to 1439
        // (23:00 to 23:59), otherwise 0 to 60 (00:00 to 01:00), so it never covers the current
        // time.
        boolean morning = now.get(Calendar.HOUR_OF_DAY) < 12;
        dao.insertApiResponseToTable(response("changed", "sum",
                at(campaign("now", "modal", "text", "e1", 1, "{}", "portrait"), today, 0, 1439),
                at(campaign("later", "modal", "text", "e2", 1, "{}", "portrait"), today, morning ? 1380 : 0, morning ? 1439 : 60),
                at(campaign("other", "modal", "text", "e3", 1, "{}", "portrait"), today.equals("Sun") ? "Mon" : "Sun", 0, 1439)));

        assertNotNull(dao.getInAppMessageByEventName("e1", true));
        assertNull(dao.getInAppMessageByEventName("e2", true));
        assertNull(dao.getInAppMessageByEventName("e3", true));
    }
}
