package com.igaworks.v2.core.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import io.selvedex.sdk.SdkRun;
import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import sdk.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        PushEventDatabase.INSTANCES.clear();
        CoreWrapper.startController(app);
    }

    @Test
    public void aScheduledLocalPushIsRecordedShownWhenItsAlarmFiresAndItsTouchIsReported() throws Exception {
        AbxController.ConfigurationKey.INSTANCE.registry.put(new DataUnit(DataKey.BOOLEAN_IS_PUSH_ENABLE, true, 5, "test", true));
        AdBrixRm.BigTextPushProperties push = new AdBrixRm.BigTextPushProperties();
        push.setContentTitle("Sale");
        push.setContentText("Today only");
        push.setBigContentTitle("Big sale");
        push.setBigText("All day long");
        push.setSecond(60);
        push.setEventId(42);
        PushController.getInstance().showBigTextPush(app, push, true);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        JSONObject record = PushSettings.getAllPushRecords().getJSONObject(0);
        assertEquals("Big sale", record.getString("title"));
        assertEquals(alarm.getTriggerAtMs(), record.getLong("notification_time"));

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42);
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("All day long", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        List<String> touched = new ArrayList<>();
        PushController.getInstance().setLocalPushListener(touched::add);
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("42"), touched);

        PushController.getInstance().dismissNotification(app, 42);
        assertEquals(0, PushSettings.getAllPushRecords().length());
    }

    @Test
    public void pushRecordsSkipANullTitleListStackedOnesApartAndDeleteByEventId() throws Exception {
        PushSettings.insertPushRecord("t1", "c1", 7, 1000L, 1);
        PushSettings.insertPushRecord("t2", "c2", 8, 2000L, 0);
        PushSettings.insertPushRecord(null, "c3", 9, 3000L, 1);
        JSONArray all = PushSettings.getAllPushRecords();
        assertEquals(2, all.length());
        assertEquals(7, all.getJSONObject(0).getInt("eventId"));
        assertEquals("c2", all.getJSONObject(1).getString("content"));

        assertEquals(1, PushSettings.getPushRecords(1).length());
        PushSettings.cancelStoredPushes();
        assertEquals(0, PushSettings.getPushRecords(1).length());

        assertEquals(1, PushSettings.deleteRecord(8));
        assertEquals(1, PushSettings.getAllPushRecords().length());
    }

    private static List<String> sent() throws Exception {
        assertTrue(SdkRun.await(done -> CoreWrapper.flushAllEvents(done)).isSucceeded());
        List<String> names = new ArrayList<>();
        for (JSONObject event : SdkServer.events) {
            names.add(event.getString("event_name"));
        }
        return names;
    }

    @Test
    public void theRegistrationIdAndPushSwitchesAreLoggedAndTheSettingsShapeAPicturePushWhoseOpenIsTracked() throws Exception {
        SdkRun.start(app);
        PushController push = PushController.getInstance();
        push.setRegistrationId("token-1");
        push.setPushEnable(true);
        push.setOsPushEnable(true);
        SdkRun.drain();
        // The same values again are not stored or logged again.
        push.setRegistrationId("token-1");
        push.setPushEnable(true);
        assertEquals(Arrays.asList("start_session", "set_push", "set_push", "set_push"), sent());
        JSONObject identity = SdkServer.requests.get(SdkServer.requests.size() - 1).getJSONObject("body")
                .getJSONObject("common").getJSONObject("identity");
        assertEquals("token-1", identity.getString("registration_id"));
        assertTrue(identity.getBoolean("push_enable"));

        PushSettings.setNotificationOption(Notification.VISIBILITY_PUBLIC, NotificationCompat.PRIORITY_MAX);
        PushSettings.setStackingNotificationOption(true, false, "2 sales", "Tap to see", "Sales", "Today");
        PushSettings.setPushIconStyle("ic_myicon", "", 0xff00ff00);
        PushSettings.setNotificationChannel("Sales", "Sale pushes", NotificationManager.IMPORTANCE_HIGH, false);
        SdkRun.drain();
        SdkServer.files.put("/sale.png", Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_myicon.png")));
        AdBrixRm.BigPicturePushProperties sale = new AdBrixRm.BigPicturePushProperties();
        sale.setContentTitle("Sale");
        sale.setBigContentTitle("Big sale");
        sale.setBigPictureUrl(SdkServer.URL + "/sale.png");
        sale.setEventId(7);
        push.showBigPicturePush(app, sale, true);
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (int wait = 0; wait < 500 && shadowOf(manager).getNotification(7) == null; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification shown = shadowOf(manager).getNotification(7);
        assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(NotificationCompat.PRIORITY_MAX, shown.priority);
        assertEquals(Notification.VISIBILITY_PUBLIC, shown.visibility);
        assertEquals(0xff00ff00, shown.color);
        assertNotNull(shown.getLargeIcon());
        Notification stack = shadowOf(manager).getNotification(0);
        assertEquals(shown.getGroup(), stack.getGroup());
        assertEquals("2 sales", stack.extras.getString(Notification.EXTRA_TITLE));
        NotificationChannel channel = manager.getNotificationChannel(shown.getChannelId());
        assertEquals("Sales", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        SdkRun.drain();
        assertEquals("open_push", sent().get(4));
        assertEquals("string:7", SdkServer.events.get(4).getJSONObject("param").getString("eventId"));
    }

    @Test
    public void noPushIsScheduledWhilePushIsOffOrWithANegativeDelayAndACancelledOneLeavesNoAlarmOrRecord() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        AdBrixRm.BigTextPushProperties sale = new AdBrixRm.BigTextPushProperties();
        sale.setBigContentTitle("Big sale");
        sale.setSecond(60);
        sale.setEventId(8);
        PushController.getInstance().showBigTextPush(app, sale, true);
        assertNull(alarms.getNextScheduledAlarm());

        AbxController.ConfigurationKey.INSTANCE.registry.put(new DataUnit(DataKey.BOOLEAN_IS_PUSH_ENABLE, true, 5, "test", true));
        sale.setSecond(-1);
        PushController.getInstance().showBigTextPush(app, sale, true);
        assertNull(alarms.getNextScheduledAlarm());
        sale.setSecond(60);
        PushController.getInstance().showBigTextPush(app, sale, true);
        assertEquals(1, PushSettings.getAllPushRecords().length());

        PushController.getInstance().dismissNotification(app, 8);
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(0, PushSettings.getAllPushRecords().length());
    }
}
