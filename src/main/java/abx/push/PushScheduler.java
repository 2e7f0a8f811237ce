/*
 * Schedules local notifications through AlarmManager and keeps a matching record in the push event
 * store. Both reserve methods stop when push is disabled or the delay is negative. They then build
 * a broadcast for AbxPushReceiver whose extras carry the style and the properties as JSON, set an
 * exact wake-up alarm, and insert a record keyed by the event id. cancelReservedPush rebuilds the
 * same broadcast for an event id, cancels its alarm and deletes its record.
 */
package abx.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.igaworks.v2.core.AdBrixRm;
import com.igaworks.v2.core.push.PushController;
import com.igaworks.v2.core.push.notification.AbxPushReceiver;

import io.selvedex.sdk.component.AbxLog;

import org.json.JSONObject;

public class PushScheduler {
    /**
     * Converts the properties' delay in seconds into the milliseconds AlarmManager expects.
     */
    public static final int MILLIS_PER_SECOND = 1000;
    public static void reserveBigPicturePush(Context context, AdBrixRm.BigPicturePushProperties bigPicturePushProperties, boolean alwaysShown) {
        if (!PushController.getInstance().isPushEnable()) {
            AbxLog.w("Push service is not available : push enable = false", false);
            return;
        }

        // Only values below zero are rejected, so a delay of 0 passes and the alarm is due at
        // once.
        if (bigPicturePushProperties.getSecond() < 0) {
            AbxLog.e("Wrong input parameters! Second parmeter must be a positive integer.", false);
            return;
        }

        AbxLog.d("PushBridge :: Big Picture Client Push ! ", true);
        long systemTime = System.currentTimeMillis();
        // Wall-clock trigger time, which matches the RTC_WAKEUP clock used below; e.g. a delay of
        // 60 gives now + 60 × 1000 = now + 60000 ms.
        long triggerTime = systemTime + bigPicturePushProperties.getSecond() * MILLIS_PER_SECOND;

        Bundle pushData = new Bundle();

        pushData.putBoolean("alwaysIsShown", alwaysShown);
        pushData.putString("style", "BIG_PICTURE_STYLE");

        JSONObject bigPicturePushPropertiesObj = bigPicturePushProperties.toJSONObject();
        String bigPicturePushPropertiesStr = bigPicturePushPropertiesObj.toString();

        // The big-picture JSON is stored under "bigPictureProperties", a different key from the
        // "bigPushProperties" used by reserveBigTextPush.
        if (bigPicturePushPropertiesStr != null)
            pushData.putString("bigPictureProperties", bigPicturePushPropertiesStr);

        // The action and the explicit receiver class must stay identical to those in
        // cancelReservedPush, because alarms are matched with Intent.filterEquals, which ignores
        // extras.
        Intent intent = new Intent("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE");
        intent.setClass(context, AbxPushReceiver.class);
        intent.putExtras(pushData);
        // The event id is the request code, so it identifies this alarm. FLAG_CANCEL_CURRENT drops
        // any earlier PendingIntent for the same id, so a re-reservation carries the new extras.
        // FLAG_IMMUTABLE stops other holders from filling in the intent.
        PendingIntent pi = PendingIntent.getBroadcast(context, bigPicturePushProperties.getEventId(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // setExact fires at triggerTime even while the device sleeps, and reusing an event id
        // replaces the alarm already pending for it.
        am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pi);

        // Records the title and text with isStacked = 1 after the alarm is set. PushSettings only
        // prints insert failures, so the alarm stays even when no record is written.
        PushSettings.insertPushRecord(bigPicturePushProperties.getBigContentTitle(), bigPicturePushProperties.getContentText(), bigPicturePushProperties.getEventId(), triggerTime, 1);
    }

    /**
     * Same flow as reserveBigPicturePush, but with the BIG_TEXT_STYLE style and a different extras
     * key.
     */
    public static void reserveBigTextPush(Context context, AdBrixRm.BigTextPushProperties bigTextPushProperties, boolean alwaysShown) {
        if (!PushController.getInstance().isPushEnable()) {
            AbxLog.w("Push service is not available : push enable = false", false);
            return;
        }

        if (bigTextPushProperties.getSecond() < 0) {
            AbxLog.e("Wrong input parameters! Second parmeter must be a positive integer.", false);
            return;
        }

        AbxLog.d("PushBridge :: Big Text Client Push ! ", true);

        long systemTime = System.currentTimeMillis();
        long triggerTime = systemTime + bigTextPushProperties.getSecond() * MILLIS_PER_SECOND;

        Intent intent = new Intent("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE");
        intent.setClass(context, AbxPushReceiver.class);

        Bundle pushData = new Bundle();

        pushData.putBoolean("alwaysIsShown", alwaysShown);
        pushData.putString("style", "BIG_TEXT_STYLE");

        JSONObject bigTextPushPropertiesObj = bigTextPushProperties.toJSONObject();
        String bigTextPushPropertiesStr = bigTextPushPropertiesObj.toString();

        // The big-text JSON is stored under "bigPushProperties".
        if (bigTextPushPropertiesStr != null)
            pushData.putString("bigPushProperties", bigTextPushPropertiesStr);

        intent.putExtras(pushData);
        PendingIntent pi = PendingIntent.getBroadcast(context, bigTextPushProperties.getEventId(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pi);

        PushSettings.insertPushRecord(bigTextPushProperties.getBigContentTitle(), bigTextPushProperties.getContentText(), bigTextPushProperties.getEventId(), triggerTime, 1);
    }

    /**
     * Cancels the alarm and deletes the record for eventId; any exception is printed rather than
     * thrown.
     */
    public static void cancelReservedPush(Context context, int eventId) {
        try {
            AbxLog.d("Cancel reserved push :: event Id = " + eventId, false);
            Intent intent = new Intent("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE");
            intent.setClass(context, AbxPushReceiver.class);

            // A new PendingIntent with the same action, class and request code matches the
            // scheduled one under filterEquals, and AlarmManager.cancel removes every alarm whose
            // intent matches it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, eventId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pendingIntent);

            // A result of -1 is treated as a failed delete; the alarm is already cancelled by that
            // point.
            if (PushSettings.deleteRecord(eventId) == -1)
                AbxLog.e("Failed to delete record form push evt table", true);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private PushScheduler() {}
}
