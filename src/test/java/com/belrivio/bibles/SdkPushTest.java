package com.belrivio.bibles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abx.push.PushSettings;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.igaworks.v2.core.AdBrixRm;
import com.igaworks.v2.core.push.PushController;

import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.configuration.CoreWrapper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import sdk.SdkServer;

/** Push in the running app: the SDK as the app starts it, against the stand-in SDK server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdkPushTest {

    @Before
    public void servers() throws Exception {
        // The holder is a singleton, so a stopped flag from an earlier test is cleared.
        ConfigState.Holder.INSTANCE.stopped.set(false);
        AppRun.site();
        AppRun.sdkServer(new JSONObject());
    }

    private static void drain() throws Exception {
        // This returns once every task queued on the SDK executor before it has run.
        AbxController.Holder.INSTANCE.executor.submit(() -> { }).get();
    }

    /** The names of the events the server has received once the SDK's events are flushed. */
    private static List<String> sent() throws Exception {
        // The flush has to succeed first; otherwise queued events would be missing from
        // SdkServer.events.
        assertTrue(AppRun.await(done -> CoreWrapper.flushAllEvents(done)).isSucceeded());
        List<String> names = new ArrayList<>();
        for (JSONObject event : SdkServer.events) {
            names.add(event.getString("event_name"));
        }
        return names;
    }

    @Test
    public void theRegistrationIdAndPushSwitchesAreLoggedAndALocalPushShowsWithTheSettingsAndItsOpenIsTracked() throws Exception {
        AppRun.launch();
        Application app = RuntimeEnvironment.getApplication();
        PushController push = PushController.getInstance();
        push.setRegistrationId("token-1");
        push.setPushEnable(true);
        push.setOsPushEnable(true);
        drain();
        // The same values again are not stored or logged again.
        push.setRegistrationId("token-1");
        push.setPushEnable(true);
        // There is one set_push for each of the three first calls. The repeated values add none.
        assertEquals(3, Collections.frequency(sent(), "set_push"));
        // The latest request's common.identity carries the current registration id and push
        // switch.
        JSONObject identity = SdkServer.requests.get(SdkServer.requests.size() - 1).getJSONObject("body")
                .getJSONObject("common").getJSONObject("identity");
        assertEquals("token-1", identity.getString("registration_id"));
        assertTrue(identity.getBoolean("push_enable"));

        PushSettings.setNotificationOption(Notification.VISIBILITY_PUBLIC, NotificationCompat.PRIORITY_MAX);
        PushSettings.setStackingNotificationOption(true, false, "2 sales", "Tap to see", "Sales", "Today");
        PushSettings.setPushIconStyle("ic_myicon", "", 0xff00ff00);
        PushSettings.setNotificationChannel("Sales", "Sale pushes", NotificationManager.IMPORTANCE_HIGH, false);
        // Executor work from the settings calls finishes before the push is built.
        drain();
        // The big picture URL is served real PNG bytes, the app's own icon.
        SdkServer.files.put("/sale.png", Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_myicon.png")));
        AdBrixRm.BigPicturePushProperties sale = new AdBrixRm.BigPicturePushProperties();
        sale.setContentTitle("Sale");
        sale.setBigContentTitle("Big sale");
        sale.setBigPictureUrl(SdkServer.URL + "/sale.png");
        sale.setSecond(60);
        // Event id 7 is the notification id looked up below and the eventId "string:7" in
        // open_push.
        sale.setEventId(7);
        push.showBigPicturePush(app, sale, true);
        // The push is delayed 60 seconds through AlarmManager; firing the scheduled alarm directly
        // skips the wait.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The picture is downloaded off the test thread, so the notification is polled for.
        assertTrue(AppRun.runUntil(() -> shadowOf(manager).getNotification(7) != null));
        Notification shown = shadowOf(manager).getNotification(7);
        assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(NotificationCompat.PRIORITY_MAX, shown.priority);
        assertEquals(Notification.VISIBILITY_PUBLIC, shown.visibility);
        assertEquals(0xff00ff00, shown.color);
        assertNotNull(shown.getLargeIcon());
        // Notification 0 is the stacking summary. It shares the push's group and takes its title
        // from the stacking option.
        Notification stack = shadowOf(manager).getNotification(0);
        assertEquals(shown.getGroup(), stack.getGroup());
        assertEquals("2 sales", stack.extras.getString(Notification.EXTRA_TITLE));
        NotificationChannel channel = manager.getNotificationChannel(shown.getChannelId());
        assertEquals("Sales", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        // Touched while the app is on screen: open_push.
        shown.contentIntent.send();
        // Idling the main looper runs what the content intent started, and the drain runs the work
        // it queued.
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        List<String> names = sent();
        // If open_push was never sent, indexOf gives -1 and get throws.
        JSONObject opened = SdkServer.events.get(names.indexOf("open_push"));
        assertEquals("string:7", opened.getJSONObject("param").getString("eventId"));
    }
}
