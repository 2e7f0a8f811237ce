package com.igaworks.v2.core.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abx.push.PushSettings;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.igaworks.v2.core.AdBrixRm;

import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.connection.PushOpenStore;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;

import java.util.ArrayList;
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

/**
 * Local pushes: scheduling with an alarm, the stored records, the notification shown when the
 * alarm fires, and the report when it is touched.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        // Each test starts with no push database instances left from an earlier one.
        PushEventDatabase.INSTANCES.clear();
        CoreWrapper.startController(app);
    }

    @Test
    public void aScheduledLocalPushIsRecordedShownWhenItsAlarmFiresAndItsTouchIsReported() throws Exception {
        // Push has to be enabled in the registry. The last test shows that without it nothing is
        // scheduled.
        AbxController.Holder.INSTANCE.registry.put(new DataUnit(DataKey.BOOLEAN_IS_PUSH_ENABLE, true, 5, "test", true));
        AdBrixRm.BigTextPushProperties push = new AdBrixRm.BigTextPushProperties();
        push.setContentTitle("Sale");
        push.setContentText("Today only");
        push.setBigContentTitle("Big sale");
        push.setBigText("All day long");
        // A 60-second delay. The alarm's trigger time is stored as the record's notification_time.
        push.setSecond(60);
        push.setEventId(42);
        PushController.getInstance().showBigTextPush(app, push, true);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        JSONObject record = PushSettings.getAllPushRecords().getJSONObject(0);
        assertEquals("Big sale", record.getString("title"));
        assertEquals(alarm.getTriggerAtMs(), record.getLong("notification_time"));

        // Firing the alarm's intent and running the main looper shows the notification, with the
        // event id 42 as its id.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42);
        // The collapsed notification shows the content title. The record above keeps the big
        // title.
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("All day long", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        List<String> touched = new ArrayList<>();
        PushController.getInstance().setLocalPushListener(touched::add);
        // Touched while the app is not on screen: the open waits for the app's next open (push_open).
        ConfigState.Holder.INSTANCE.resumed.set(false);
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("42"), touched);
        assertEquals("42", PushOpenStore.Holder.instance.attributes.get("eventId"));
        // The open is pending, and getAndSet clears it so later tests start without it.
        assertTrue(PushOpenStore.Holder.instance.ready.getAndSet(false));

        // Dismissing removes the stored record too.
        PushController.getInstance().dismissNotification(app, 42);
        assertEquals(0, PushSettings.getAllPushRecords().length());
    }

    @Test
    public void pushRecordsSkipANullTitleListStackedOnesApartAndDeleteByEventId() throws Exception {
        PushSettings.insertPushRecord("t1", "c1", 7, 1000L, 1);
        PushSettings.insertPushRecord("t2", "c2", 8, 2000L, 0);
        // A record with a null title is not listed: three inserts, two records.
        PushSettings.insertPushRecord(null, "c3", 9, 3000L, 1);
        JSONArray all = PushSettings.getAllPushRecords();
        assertEquals(2, all.length());
        assertEquals(7, all.getJSONObject(0).getInt("eventId"));
        assertEquals("c2", all.getJSONObject(1).getString("content"));

        // Only "t1" counts here. The null-title record, inserted with the same last value, is not
        // among them.
        assertEquals(1, PushSettings.getPushRecords(1).length());
        PushSettings.cancelStoredPushes();
        assertEquals(0, PushSettings.getPushRecords(1).length());

        // Returns how many records were deleted.
        assertEquals(1, PushSettings.deleteRecord(8));
        assertEquals(1, PushSettings.getAllPushRecords().length());
    }

    @Test
    public void noPushIsScheduledWhilePushIsOffOrWithANegativeDelayAndACancelledOneLeavesNoAlarmOrRecord() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        AdBrixRm.BigTextPushProperties sale = new AdBrixRm.BigTextPushProperties();
        sale.setBigContentTitle("Big sale");
        sale.setSecond(60);
        sale.setEventId(8);
        // Push is not enabled yet, so no alarm is set.
        PushController.getInstance().showBigTextPush(app, sale, true);
        assertNull(alarms.getNextScheduledAlarm());

        AbxController.Holder.INSTANCE.registry.put(new DataUnit(DataKey.BOOLEAN_IS_PUSH_ENABLE, true, 5, "test", true));
        // A negative delay schedules nothing even with push enabled.
        sale.setSecond(-1);
        PushController.getInstance().showBigTextPush(app, sale, true);
        assertNull(alarms.getNextScheduledAlarm());
        sale.setSecond(60);
        PushController.getInstance().showBigTextPush(app, sale, true);
        assertEquals(1, PushSettings.getAllPushRecords().length());

        // Dismissing before the alarm fires cancels the alarm and deletes the record.
        PushController.getInstance().dismissNotification(app, 8);
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(0, PushSettings.getAllPushRecords().length());
    }
}
