package io.selvedex.sdk.inappmessage;

import static io.selvedex.sdk.inappmessage.InAppMessageDaoTest.campaign;
import static io.selvedex.sdk.inappmessage.InAppMessageDaoTest.response;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.connection.InAppMessageClickObservable;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.event.EventRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageViewTest {
    /**
     * This list collects the dialogs handed to the callback. A null entry means the message
     * closed.
     */
    private final List<InAppDialog> updates = new ArrayList<>();
    private Activity activity;
    private InAppMessageDao dao;
    private ViewFactorySelector selector;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AbxComponentImpl component = new AbxComponentImpl();
        component.context = activity.getApplicationContext();
        dao = new InAppMessageDao(component.context, component.getDataRegistry());
        // All five campaigns share event "e" and portrait, and differ only in type and layout.
        dao.insertApiResponseToTable(response("changed", "sum",
                campaign("full", "full_screen", "scrollable_image", "e", 1, "{}", "portrait"),
                campaign("text", "modal", "text", "e", 1, "{}", "portrait"),
                campaign("both", "modal", "image_and_text", "e", 1, "{}", "portrait"),
                campaign("odd", "modal", "carousel", "e", 1, "{}", "portrait"),
                campaign("banner", "sticky_banner", "image", "e", 1, "{}", "portrait")));
        selector = new ViewFactorySelector(dao);
        // inAppMessageShown lives on a shared singleton. Resetting it keeps a message left open
        // elsewhere from blocking show().
        ConfigState.Holder.INSTANCE.inAppMessageShown.set(false);
    }

    @After
    public void tearDown() {
        dao.dbHelper.close();
    }

    /**
     * Returns the first dialog reported, or null if nothing was shown. Idling the main looper runs
     * the posted work.
     */
    private InAppDialog show(String campaignId) {
        DfnInAppMessage message = dao.getInAppMessage(campaignId, true);
        updates.clear();
        selector.select(message).show(activity, message, updates::add);
        shadowOf(Looper.getMainLooper()).idle();
        return updates.isEmpty() ? null : updates.get(0);
    }

    private void close(InAppDialog dialog) {
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typeAndLayoutPickTheView() {
        InAppDialog full = show("full");
        assertNotNull(full.findViewById(R.id.com_selvedex_inappmessage_fullscreen_scrollable_image_scrollview));
        close(full);

        InAppDialog text = show("text");
        assertEquals("Title text", ((TextView) text.findViewById(R.id.com_selvedex_inappmessage_modal_header_text)).getText().toString());
        assertNull(text.findViewById(R.id.com_selvedex_inappmessage_modal_imageview));
        close(text);

        InAppDialog both = show("both");
        assertNotNull(both.findViewById(R.id.com_selvedex_inappmessage_modal_imageview));
        assertNotNull(both.findViewById(R.id.com_selvedex_inappmessage_modal_header_text));
        close(both);

        // A carousel is not a known modal layout.
        assertNull("an unknown modal layout shows nothing", show("odd"));

        InAppDialog banner = show("banner");
        // A banner aligned "top" sits at the top of the window.
        assertEquals(Gravity.TOP, banner.getWindow().getAttributes().gravity);
        // The banner's text view shows the message body.
        assertEquals("Body", ((TextView) banner.findViewById(R.id.com_selvedex_inappmessage_slideup_textview)).getText().toString());
        close(banner);

        DfnInAppMessage other = dao.getInAppMessage("full", true);
        // Any full_screen message maps to the same factory instance.
        assertSame(selector.fullScreenFactory, selector.select(other));
    }

    @Test
    public void oneMessageAtATimeUntilTheCloseButton() {
        InAppDialog text = show("text");
        assertTrue(text.isShowing());
        assertTrue(ConfigState.Holder.INSTANCE.inAppMessageShown.get());
        // While a message is showing, the flag is set, and a second show() gets no dialog.
        assertNull("a second message waits", show("full"));

        text.findViewById(R.id.com_selvedex_inappmessage_modal_close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(text.isShowing());
        // Closing reports null to the callback and clears the flag, so the next message can show.
        assertNull(updates.get(updates.size() - 1));
        assertFalse(ConfigState.Holder.INSTANCE.inAppMessageShown.get());
        assertNotNull(show("full"));
    }

    @Test
    public void impressionAndButtonClickReachTheObservers() {
        List<EventRecord> events = new ArrayList<>();
        selector.modalFactory.addObserver(events::add);
        InAppDialog text = show("text");
        text.findViewById(R.id.com_selvedex_inappmessage_modal_button_single).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The impression comes first, then the click. Each carries the growth campaign id with its
        // "string:" prefix.
        assertEquals(2, events.size());
        assertEquals("in_app_message_action", events.get(0).name);
        assertEquals("string:g-text", events.get(0).attributes.get("abx:gf:campaign_id"));
        assertEquals("string:impression", events.get(0).attributes.get("abx:gf:event_type"));
        assertEquals("string:click", events.get(1).attributes.get("abx:gf:event_type"));
        assertEquals("string:a1", events.get(1).attributes.get("abx:gf:action_id"));
        // The button's action type is "close".
        assertFalse("the close action closes the message", text.isShowing());
    }

    @Test
    public void aBannerWithAMalformedColourShowsNothingAndStopsItsImageTimer() throws Exception {
        // "#333333" is the body colour. An unreadable colour makes the banner fail, and its image
        // timer is cleared.
        dao.insertApiResponseToTable(response("changed", "sum2",
                campaign("banner", "sticky_banner", "image", "e", 1, "{}", "portrait").replace("#333333", "dark-blue")));
        assertNull(show("banner"));
        assertNull(selector.stickyBannerFactory.countDownTimer);
    }

    /** A finger down at the first x, moved through the others, then up where it ends. */
    private void touch(InAppDialog dialog, int... xs) {
        View decor = dialog.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // The loop runs one step past the last x. Step 0 is the down, the last step is the up at
        // the final x, and the steps between are moves, 500 ms apart. A single x makes a tap.
        for (int i = 0; i <= xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // y is fixed at 10.
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 500L * i, action, xs[Math.min(i, xs.length - 1)], 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTapOnTheBannerRunsItsCloseActionAndASwipeOnlyDismissesIt() {
        List<EventRecord> events = new ArrayList<>();
        List<HashMap<String, Object>> clicks = new ArrayList<>();
        selector.stickyBannerFactory.addObserver(events::add);
        InAppMessageClickObservable.Holder.instance.observers.add(clicks::add);
        try {
            InAppDialog banner = show("banner");
            // A tap runs the close action. It reports a click event and tells the click observers
            // the action id and that the banner closed.
            touch(banner, 100);
            assertFalse(banner.isShowing());
            assertFalse(ConfigState.Holder.INSTANCE.inAppMessageShown.get());
            assertEquals("string:click", events.get(1).attributes.get("abx:gf:event_type"));
            assertEquals("string:s1", events.get(1).attributes.get("abx:gf:action_id"));
            assertEquals("s1", clicks.get(0).get("actionId"));
            assertEquals(true, clicks.get(0).get("isClosed"));

            InAppDialog swiped = show("banner");
            // A swipe from 300 to -100 dismisses without a click. The three events are impression,
            // click and the second impression.
            touch(swiped, 300, 200, 100, 0, -100);
            assertFalse(swiped.isShowing());
            assertNull(updates.get(updates.size() - 1));
            assertEquals("only the second impression", 3, events.size());
            assertEquals(1, clicks.size());
        } finally {
            // The click observers are on a singleton, so they are cleared for later tests.
            InAppMessageClickObservable.Holder.instance.observers.clear();
        }
    }

    /**
     * Advances the main looper's clock and waits for an empty task on the DAO executor. It then
     * runs what that work posted back to the main thread.
     */
    private void waitFor(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        dao.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingImageArrivesThroughTheTimerOrLeavesAPlaceholder() throws Exception {
        InAppDialog both = show("both");
        View image = both.findViewById(R.id.com_selvedex_inappmessage_modal_imageview);
        // The image stays hidden while no file is stored for it.
        assertEquals(View.GONE, image.getVisibility());
        String file = dao.saveBitmapToInternalStorage(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), activity);
        // The image is stored after the dialog is shown. Within 3 seconds the timer finds it and
        // shows it.
        dao.insertImage("both", "portrait", "http://localhost/both.png", file, null, false);
        waitFor(3);
        assertEquals(View.VISIBLE, image.getVisibility());
        close(both);

        InAppDialog full = show("full");
        // With no image after 10 seconds, the placeholder layout shows and the image view stays
        // gone.
        waitFor(10);
        assertEquals(View.VISIBLE, full.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview_layout).getVisibility());
        assertEquals(View.GONE, full.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview).getVisibility());
    }
}
