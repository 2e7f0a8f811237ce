/*
 * Forwards notification settings reads and writes to CoreWrapper, and push record operations to
 * the PushEventDatabase instance, which is fetched on each call with a null argument.
 * PushScheduler inserts and deletes records through this class, and cancelStoredPushes combines
 * getPushRecords with cancelPush. The record readers and insertPushRecord catch exceptions and
 * print them, while deleteRecord and cancelPush let them reach the caller.
 */
package abx.push;

import com.igaworks.v2.core.push.PushEventDatabase;

import io.selvedex.sdk.configuration.CoreWrapper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static pass-through to the selvedex push configuration and its stored push records.
 */
public class PushSettings {
    
    public static int getVisibility() {
        return CoreWrapper.getVisibility();
    }

    public static String getStackingContentTitle() {
        return CoreWrapper.getStackingContentTitle();
    }

    public static String getStackingContentText() {
        return CoreWrapper.getStackingContentText();
    }
    
    public static String getStackingBigContentTitle() {
        return CoreWrapper.getStackingBigContentTitle();
    }
    
    public static String getStackingBigContentSummaryText() {
        return CoreWrapper.getStackingBigContentSummaryText();
    }
    
    public static boolean getUseStacking() {
        return CoreWrapper.getUseStacking();
    }
    
    public static boolean getUseTitleforStacking() {
        return CoreWrapper.getUseTitleforStacking();
    }
    
    public static int getNotificationChannelVibrate() {
        return CoreWrapper.getNotificationChannelVibrate();
    }
    
    public static int getNotificationChannelLight() {
        return CoreWrapper.getNotificationChannelLight();
    }
    
    public static String getNotificationChannelDescription() {
        return CoreWrapper.getNotificationChannelDescription();
    }
    
    public static String getNotificationChannelName() {
        return CoreWrapper.getNotificationChannelName();
    }
    
    public static String getSmallIconName() {
        return CoreWrapper.getSmallIconName();
    }
    
    public static String getLargeiconName() {
        return CoreWrapper.getLargeiconName();
    }

    public static int getPriority() {
        return CoreWrapper.getPriority();
    }

    public static int getImportance() {
        return CoreWrapper.getImportance();
    }

    public static int getArgb() {
        return CoreWrapper.getARGB();
    }

    /**
     * CoreWrapper takes priority first, so the two values are passed in the reverse of this
     * method's parameter order.
     */
    public static void setNotificationOption(int visibility, int priority) {
        CoreWrapper.setNotificationOption(priority, visibility);
    }

    public static void setStackingNotificationOption(boolean useStacking, boolean useTitleforStacking, String stackingContentTitle, String stackingContentText,
                                                     String groupNotificationTitle, String groupNotificationSummary) {
        CoreWrapper.setStackingNotificationOption(useStacking, useTitleforStacking, stackingContentTitle, stackingContentText, groupNotificationTitle, groupNotificationSummary);
    }

    /**
     * CoreWrapper receives the small icon name before the large one, the opposite of this method's
     * parameter order.
     */
    public static void setPushIconStyle(String largeIconName, String smallIconName, int argb) {
        CoreWrapper.setPushIconStyle(smallIconName, largeIconName, argb);
    }

    public static void setNotificationChannel(String channelName, String channelDescription, int importance, boolean enableVibration) {
        CoreWrapper.setNotificationChannel(channelName, channelDescription, importance, enableVibration);
    }

    /**
     * If the database call throws, the caller gets an empty JSONArray instead of an exception.
     */
    public static JSONArray getAllPushRecords() {
        JSONArray pushRecentEvent = new JSONArray();

        try {
            pushRecentEvent = PushEventDatabase.getInstance(null).getAllEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pushRecentEvent;
    }

    /**
     * Same as getAllPushRecords, but an argument of 1 returns only the stacked records.
     */
    public static JSONArray getPushRecords(int option) {
        // Starts as an empty array, so a thrown exception leaves the result empty.
        JSONArray pushRecentEvent = new JSONArray();

        try {
            pushRecentEvent = PushEventDatabase.getInstance(null).getEvents(option);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pushRecentEvent;
    }

    /**
     * isStacked is an int flag, and PushScheduler passes 1. A failed insert is printed and
     * dropped, so the caller is never told of it.
     */
    public static void insertPushRecord(String title, String content, int eventId, long deliveryTime, int isStacked) {
        try {
            PushEventDatabase.getInstance(null).insertEvent(title, content, eventId, deliveryTime, isStacked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the read and insert helpers, this has no try/catch; PushScheduler.cancelReservedPush
     * treats a return of -1 as failure.
     */
    public static long deleteRecord(int eventId) {
        return PushEventDatabase.getInstance(null).deleteEvent(eventId);
    }

    /**
     * Sets the stacked flag of the record with this row id; any exception reaches the caller.
     */
    public static void cancelPush(int rowId, boolean isStacked) {
        PushEventDatabase.getInstance(null).updateStacked(rowId, isStacked);
    }

    /**
     * Marks every stacked push record as no longer stacked.
     */
    public static void cancelStoredPushes() {
        JSONArray records = getPushRecords(1);
        // Each record's "id" is cast to int. A JSONException on one record is printed and the loop
        // moves on to the next record, but any other exception ends the loop and propagates.
        for(int i = 0; i < records.length(); i++) {
            try {
                cancelPush((int) records.getJSONObject(i).get("id"), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    private PushSettings() { }
}
