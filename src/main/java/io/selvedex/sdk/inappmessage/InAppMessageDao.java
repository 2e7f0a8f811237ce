/*
 * Keeps in-app message campaigns in a local SQLite database and serves them to the app, with the
 * tables InAppMessage, Triggers, AvailableTime, CurrentFrequency and Image, and PNG files in the
 * app-private imageDir directory. insertApiResponseToTable parses a server JSON response and
 * rebuilds the message, trigger and time tables. It also gives zero counters to campaigns that
 * have none, drops campaigns missing from the response, and queues image downloads on one
 * background thread. getInAppMessageByEventName picks a campaign for an event by priority, date
 * range, weekday and minute window, one-day close and frequency caps, and raises the winner's
 * counters as it goes. It builds the message through getInAppMessage and getImageInfo. Image rows
 * start with the path no_image, which getAndSaveImageInfo replaces with a saved file name after
 * the download.
 */
package io.selvedex.sdk.inappmessage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.connection.TryCall;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.domain.model.DfnIAMTrigger;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.helper.SelvedexUtils;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one database helper, the registry that receives response metadata, the context used to
 * resolve imageDir, and one single-thread executor, so queued image downloads run one after
 * another away from the caller's thread.
 */
public class InAppMessageDao {
    /**
     * Each method asks this helper for a readable or writable database on every call; no database
     * handle is kept in a field.
     */
    public InAppMessageDatabase dbHelper;
    public DataRegistry dataRegistry;
    public Context context;

    /**
     * Created once per DAO. insertApiResponseToTable submits its download tasks here in queue
     * order, after all table writes for that response are done.
     */
    public ExecutorService executor;

    /**
     * The same context builds the database helper and later resolves imageDir, so the rows and the
     * image files they name belong to the same app storage.
     */
    public InAppMessageDao(Context context, DataRegistry dataRegistry) {
        dbHelper = new InAppMessageDatabase(context);
        this.dataRegistry = dataRegistry;
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Reads the Image row for one campaign and orientation and returns a map with the keys
     * imageBitmap, imageURL, isDownLoaded and clickAction. It returns null when the row is
     * missing, when the download or save fails, or when no bitmap can be decoded. A row whose path
     * is still no_image is downloaded over HTTP, saved as PNG, and rewritten with the new file
     * name; any other row loads its saved file. Synchronized with insertImage and
     * updateImageTable, so a background download and a foreground write on this DAO do not
     * interleave.
     */
    public synchronized HashMap<String, Object> getAndSaveImageInfo(String campaignId, String orientation, boolean isFirstShow) {
        // Writable, because both branches below may rewrite the row through updateImageTable.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        HashMap<String, Object> returnHashMap = new HashMap<String, Object>();
        String imageUrl;
        String imageFilePath;
        String clickActionString;
        Bitmap bitmap;

        String selectQuery = "SELECT ImagePathString, ClickAction, Url, IsFirstShow"
                + " FROM Image"
                + " WHERE CampaignId = ?"
                + " AND Orientation = ?";

        // Bound arguments keep campaignId and orientation out of the SQL text; only the first
        // matching row is read.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{campaignId, orientation});

        boolean isFirstImageShow;

        // Values are copied out and the cursor is closed before any network or update work, so no
        // cursor stays open across the download.
        if(cursor.moveToNext()) {
            imageFilePath = cursor.getString(cursor.getColumnIndex("ImagePathString"));
            clickActionString = cursor.getString(cursor.getColumnIndex("ClickAction"));
            imageUrl = cursor.getString(cursor.getColumnIndex("Url"));
            // IsFirstShow is stored as 0 or 1, and any other stored number reads as false.
            boolean getFirstShowState = cursor.getInt(cursor.getColumnIndex("IsFirstShow")) == 1;
            cursor.close();

            // If not downloaded yet, download and put to image table
            if(imageFilePath.equals("no_image")) {
                HttpURLConnection connection = null;
                try {
                    // A malformed URL throws MalformedURLException, a subclass of IOException, so
                    // it lands in the catch below and the method returns null.
                    URL url = new URL(imageUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    // try-with-resources closes the stream after decoding. decodeStream returns
                    // null for data it cannot decode as an image, and that case is handled after
                    // the finally block.
                    try (InputStream input = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(input);
                    }
                    // Only a decoded bitmap is written. saveBitmapToInternalStorage returns the
                    // new random file name, or null when writing fails.
                    if (bitmap != null) {
                        imageFilePath = saveBitmapToInternalStorage(bitmap, context);
                    }
                } catch (IOException e) {
                    // Reading the response code can itself throw IOException, so the nested try
                    // falls back to logging the message of the first exception.
                    if (connection != null) {
                        try {
                            AbxLog.d("InAppMessageDAO getAndSaveImageInfo: httpconnection error, responsecode: " + connection.getResponseCode() + ", responseMessage: " + connection.getResponseMessage() + ", errorMessage: " + e.toString(), true);
                        } catch (IOException exception) {
                            AbxLog.d("InAppMessageDAO getAndSaveImageInfo IOException: " + e.getMessage(), true);
                        }
                    } else AbxLog.d("InAppMessageDAO getAndSaveImageInfo: url.openConnection error", true);
                    // Returning here leaves the row at no_image, so a later call can try the
                    // download again.
                    return null;
                } finally {
                    // Runs on the success path and on the early return alike, so the connection is
                    // released either way.
                    if (connection != null) connection.disconnect();
                }
                // Both checks must pass before the row is touched; on either failure the row keeps
                // no_image.
                if (bitmap == null) {
                    AbxLog.d("InAppMessageDAO getAndSaveImageInfo: bitmapImage is null", true);
                    return null;
                } else if (imageFilePath == null) {
                    AbxLog.d("InAppMessageDAO getAndSaveImageInfo: bitmapImage is null", true);
                    return null;
                } else {
                    // Stores the saved file name in place of no_image. IsFirstShow is written as
                    // the negation of the flag passed in: the background loaders pass false, so
                    // the row gets 1, which the first display later clears.
                    updateImageTable(
                            campaignId,
                            orientation,
                            imageUrl,
                            imageFilePath,
                            clickActionString,
                            !isFirstShow
                    );
                    // A fresh download always reports isDownLoaded as true, whatever flag the
                    // caller passed.
                    isFirstImageShow = true;
                }
            } else {
                // For an image already saved, a caller that is showing it (isFirstShow true)
                // clears a stored 1 to 0 and still reports true this one time. Example: stored 1
                // and a call with true gives true and writes 0; the next call reads 0 and reports
                // false.
                if (getFirstShowState && isFirstShow) {
                    updateImageTable(campaignId, orientation, imageUrl, imageFilePath, clickActionString, false);
                    isFirstImageShow = true;
                } else isFirstImageShow = getFirstShowState;
                // Loads the saved PNG. A missing or unreadable file gives null, and the check
                // below then returns null.
                bitmap = getImageBitmapFromInternalStorage(context, imageFilePath);
            }
            if (bitmap == null) {
                return null;
            }
        }
        else {
            // There is no row when the campaign had no image for this orientation or its row was
            // deleted.
            AbxLog.d("InAppMessage No image with campaignId = " + campaignId + ", orientation = " + orientation, true);
            cursor.close();
            return null;
        }

        // These four key names must match what getInAppMessage reads, and getImageInfo fills the
        // same keys.
        returnHashMap.put("imageBitmap", bitmap);
        returnHashMap.put("imageURL", imageUrl);
        returnHashMap.put("isDownLoaded", isFirstImageShow);
        returnHashMap.put("clickAction", clickActionString);

        return returnHashMap;
    }

    /**
     * Clears every AvailableTime row. insertApiResponseToTable calls this before writing the new
     * windows, so no window from an earlier response stays.
     */
    public void deleteAllAvailableTimes() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int row = db.delete("AvailableTime", null, null);
        AbxLog.d("deleteAllAvailableTimeTable: Deleted row count = " + row, true);
    }

    /**
     * Removes all time windows of one campaign; its Image rows and files are left for
     * deleteImageTable.
     */
    public void deleteAvailableTimeTable(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int row = db.delete("AvailableTime",
                "CampaignId= ?",
                new String[]{campaignId});
        AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + row, true);
    }

    /**
     * Writes one campaign's counters with CONFLICT_REPLACE, so a conflict on a unique key
     * overwrites the old counters instead of failing. insertApiResponseToTable passes all zeros
     * for a new campaign, and getInAppMessageByEventName passes incremented values after a
     * successful frequency check.
     */
    public void insertCurrentFrequency(String campaignId, int currentFrequencyCapPerSession, int currentFrequencyCapPerUser, long startTimeMillis, int frequencyLastGroupCount) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //Insert new current Frequency cap information into table
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("CurrentFrequencyCapPerSession", currentFrequencyCapPerSession);
        values.put("CurrentFrequencyCapPerUser", currentFrequencyCapPerUser);
        values.put("FrequencyLastGroupStartTime", startTimeMillis);
        values.put("FrequencyLastGroupCount", frequencyLastGroupCount);

        // insertWithOnConflict returns -1 on failure instead of throwing, and the log line records
        // that.
        long newRowId = db.insertWithOnConflict("CurrentFrequency", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        String text = newRowId == -1 ? "insert to CurrentFrequencyCapTable fail" : "Insert Success, newRowId in CurrentFrequencyCapTable : " + newRowId;
        AbxLog.d(text, true);
    }

    /**
     * Deletes the saved file first, while its name can still be read from the Image row, and then
     * the row. The reverse order would lose the file name and leave the file on disk.
     */
    public void deleteImageTableWithOrientation(String campaignId, String orientation) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String imagePathString = getImagePathString(campaignId, orientation);
        // A null path (no row, or a null stored value) skips the file delete; the row delete below
        // then runs on its own.
        if (imagePathString != null) {
            boolean isInternalStorageDeleted = deleteImageFile(context, imagePathString);
            AbxLog.d("deleteImageTableWithOrientation: isInternalStorageDeleted" + isInternalStorageDeleted, true);
        }
        int row = db.delete("Image",
                "CampaignId"
                        + "= ? "
                        + " AND "
                        + "Orientation"
                        + "= ? ",
                new String[]{campaignId, orientation});
        AbxLog.d("deleteImageTableWithOrientation: Deleted row count = " + row, true);
    }

    /**
     * Day is a weekday text from the response, or all for a campaign sent without windows.
     * StartMin and EndMin are minutes after midnight, compared with the current minute of the day
     * in getInAppMessageByEventName.
     */
    public void insertAvailableTime(String campaignId, String day, int startMin, int endMin) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //Insert new available time information
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("Day", day);
        values.put("StartMin", startMin);
        values.put("EndMin", endMin);

        long newRowId = db.insertWithOnConflict("AvailableTime", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        String text = newRowId == -1 ? "insert to AvailableTimeTable fail" : "Insert Success, newRowId in AvailableTimeTable : " + newRowId;
        AbxLog.d(text, true);
    }

    /**
     * Stores the weekday text and the epoch-millisecond time of a one-day close.
     * getInAppMessageByEventName writes an empty string and 0 here to clear it once the close no
     * longer applies.
     */
    public void updateUnavailableTime(String campaignId, String unavailableTimeString, long unavailableTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("UnavailableDay", unavailableTimeString);
        values.put("UnavailableTime", unavailableTime);
        String selection = "CampaignId= ? ";
        String[] args = {campaignId};

        db.update("InAppMessage", values, selection, args);
    }

    /**
     * Adds an Image row with CONFLICT_REPLACE. insertApiResponseToTable calls it with the path
     * no_image, and the queued download later fills in the real file name.
     */
    public synchronized void insertImage(String campaignId, String orientation, String imageUrl, String imageFilePath, String clickActionString, boolean isFirstShow) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //Insert new image information
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("Orientation", orientation);
        values.put("Url", imageUrl);
        values.put("ImagePathString", imageFilePath);
        values.put("ClickAction", clickActionString);
        values.put("IsFirstShow", isFirstShow ? 1 : 0);

        long newRowId = db.insertWithOnConflict("Image", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        String text = newRowId == -1 ? "insert to ImageTable fail" : "Insert Success, newRowId in ImageTable : " + newRowId;
        AbxLog.d( text, true);
    }

    /**
     * Writes the bitmap as PNG under a random UUID name in imageDir and returns only the file
     * name. Callers store that name in ImagePathString and later resolve it against the same
     * directory. Returns null when opening or writing the file throws. The quality value 100 has
     * no effect for PNG, which is lossless.
     */
    public String saveBitmapToInternalStorage(Bitmap bitmapImage, Context context){
        String fileName = UUID.randomUUID().toString() + ".png";
        ContextWrapper cw = new ContextWrapper(context);
        // getDir creates imageDir on first use, so the directory needs no separate setup.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory, fileName);

        try (FileOutputStream fos = new FileOutputStream(mypath)) {
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            AbxLog.d( "saveToInternalStorage error : " + e, true);
            return null;
        }
        return fileName;
    }

    /**
     * Deletes one file in imageDir and returns whether File.delete succeeded. A name with no file,
     * such as no_image, gives false. File(File, String) throws NullPointerException for a null
     * name, and the catch turns that into false.
     */
    public boolean deleteImageFile(Context context, String imagePathString) {
        ContextWrapper cw = new ContextWrapper(context);
        boolean isDeleted = false;
        try {
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            // myPath 은 내부저장소의 imageDir 밑에 존재하는 image 경로
            File myPath=new File(directory, imagePathString);
            isDeleted = myPath.delete();
        } catch (NullPointerException e) {
            // No image path: nothing to delete
        }
        return isDeleted;
    }

    /**
     * Resolves the stored file name against imageDir and decodes it. Any exception, such as a
     * missing file or a null name, is logged and gives null, as does data that BitmapFactory
     * cannot decode.
     */
    public Bitmap getImageBitmapFromInternalStorage(Context context, String imagePathString) {
        Bitmap bitmap;
        ContextWrapper cw = new ContextWrapper(context);
        try {
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

            File myPath=new File(directory, imagePathString);

            try (FileInputStream fis = new FileInputStream(myPath)) {
                bitmap = BitmapFactory.decodeStream(fis);
            }
        } catch (Exception e) {
            AbxLog.d("getImageBitmapFromInternalStorage exception: " + e, true);
            return null;
        }
        return bitmap;
    }

    // Get in-app message from orientation condition
    @SuppressLint("Range")
    public DfnInAppMessage getInAppMessage(String campaignId, boolean isPortrait) {
        // Returns null when no InAppMessage row matches the campaign with the requested
        // orientation flag set to 1. Only the image for the current orientation is loaded, through
        // getImageInfo with isFirstShow true, which clears that row's IsFirstShow as it reads; the
        // other orientation's image fields stay null. triggers is always an empty list here.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        DfnInAppMessage inAppMessage = null;
        String type;
        String layout;
        String backGroundColor;
        String overlayColor;
        String contentsText;
        String contentsButtons;
        String defaultCloseButtonColor;
        String defaultCloseButtonBgColor;
        String stickyBannerOption;
        String scrollableImageOption;
        long startDateTime;
        long endDateTime;
        String externalAttr;
        String extConfig;
        ArrayList<DfnIAMTrigger> triggers;

        // PortraitAvailable and LandscapeAvailable hold 1 or 0 as written by
        // insertApiResponseToTable, so matching the argument 1 selects only campaigns enabled for
        // the current orientation.
        String selection = isPortrait ?
                "CampaignId = ? AND PortraitAvailable = ? "
                : "CampaignId = ? AND LandscapeAvailable = ? ";
        String[] args = {campaignId, Integer.toString(1)};

        Cursor cursor = db.query("InAppMessage",
                new String[]{"Type",
                        "Layout",
                        "BgStyleBgColor",
                        "BgStyleOverlayColor",
                        "ContentsText",
                        "ContentsButtons",
                        "DefaultCloseButtonColor",
                        "DefaultCloseButtonBgColor",
                        "StickyBannerOption",
                        "ScrollableImageOption",
                        "StartDateTime",
                        "EndDateTime",
                        "ExternalAttr",
                        "ExtConfig"},
                selection,
                args,
                null,
                null,
                null);

        // Only the first matching row is read.
        if(cursor.moveToNext()){
            type = cursor.getString(cursor.getColumnIndex("Type"));
            layout = cursor.getString(cursor.getColumnIndex("Layout"));
            backGroundColor = cursor.getString(cursor.getColumnIndex("BgStyleBgColor"));
            overlayColor = cursor.getString(cursor.getColumnIndex("BgStyleOverlayColor"));
            contentsText = cursor.getString(cursor.getColumnIndex("ContentsText"));
            contentsButtons = cursor.getString(cursor.getColumnIndex("ContentsButtons"));
            defaultCloseButtonColor = cursor.getString(cursor.getColumnIndex("DefaultCloseButtonColor"));
            defaultCloseButtonBgColor = cursor.getString(cursor.getColumnIndex("DefaultCloseButtonBgColor"));
            stickyBannerOption = cursor.getString(cursor.getColumnIndex("StickyBannerOption"));
            scrollableImageOption = cursor.getString(cursor.getColumnIndex("ScrollableImageOption"));
            startDateTime = cursor.getLong(cursor.getColumnIndex("StartDateTime"));
            endDateTime = cursor.getLong(cursor.getColumnIndex("EndDateTime"));
            externalAttr = cursor.getString(cursor.getColumnIndex("ExternalAttr"));
            extConfig = cursor.getString(cursor.getColumnIndex("ExtConfig"));
            triggers = new ArrayList<>();
            HashMap<String, Object> portraitImageInfo = null;
            HashMap<String, Object> landscapeImageInfo = null;
            String clickAction = null;

            // A missing Image row leaves clickAction and the image fields null, but the message is
            // still built. getImageInfo can also return a map whose bitmap is null.
            if (isPortrait) {
                portraitImageInfo = getImageInfo(campaignId, "portrait", true);
                if (portraitImageInfo != null) {
                    clickAction = (String) portraitImageInfo.get("clickAction");
                }
            }
            else {
                landscapeImageInfo = getImageInfo(campaignId, "landscape", true);
                if (landscapeImageInfo != null) {
                    clickAction = (String) landscapeImageInfo.get("clickAction");
                }
            }

            // The Boolean casts rely on getImageInfo storing isDownLoaded as a boolean; each
            // ternary passes null for the orientation that was not loaded.
            inAppMessage = new DfnInAppMessage(
                    campaignId,
                    type,
                    layout,
                    portraitImageInfo == null ? null : (Bitmap) portraitImageInfo.get("imageBitmap"),
                    portraitImageInfo == null ? null : (String) portraitImageInfo.get("imageURL"),
                    portraitImageInfo == null ? null : (Boolean) portraitImageInfo.get("isDownLoaded"),
                    landscapeImageInfo == null ? null : (Bitmap) landscapeImageInfo.get("imageBitmap"),
                    landscapeImageInfo == null ? null : (String) landscapeImageInfo.get("imageURL"),
                    landscapeImageInfo == null ? null : (Boolean) landscapeImageInfo.get("isDownLoaded"),
                    clickAction,
                    backGroundColor,
                    overlayColor,
                    contentsText,
                    contentsButtons,
                    defaultCloseButtonColor,
                    defaultCloseButtonBgColor,
                    stickyBannerOption,
                    scrollableImageOption,
                    startDateTime,
                    endDateTime,
                    externalAttr,
                    extConfig,
                    triggers);
        }
        // Closed on both paths, after the image lookups, which open their own cursors.
        cursor.close();
        return inAppMessage;
    }

    /**
     * Returns a new list of the map's keys. Example: {A:(2,100), B:(5,50), C:(2,300)} gives B, C,
     * A. B has the highest priority, and A and C tie at 2, so C's newer time 300 puts it before A.
     */
    public ArrayList<String> sortCampaignIdsByValue(HashMap<String, Pair<Long, Long>> triggerEventMap) {
        ArrayList<String> campaignIds = new ArrayList<>(triggerEventMap.keySet());
        // Descending by priority, then by last updated time
        Collections.sort(campaignIds, (a, b) -> {
            Pair<Long, Long> first = triggerEventMap.get(a);
            Pair<Long, Long> second = triggerEventMap.get(b);
            int sortResult;
            if (first == null || second == null) {
                AbxLog.e("sorMapByValue null value error", true);
                return 1;
            }
            // Long.equals compares values; == on boxed Long would compare references for values
            // outside the small-value cache.
            if (first.first.equals(second.first)) {
                // The arguments are swapped so that the larger update time comes first.
                sortResult = Long.compare(second.second, first.second);
            }
            else sortResult = first.first < second.first ? 1 : -1;
            return sortResult;
        });
        return campaignIds;
    }

    /**
     * Picks the message for an in-app event. It collects the campaigns with an inappevent trigger
     * for eventName, sorts them, and returns the first one that passes the date, weekday, minute,
     * one-day-close and frequency checks. It also has side effects: it clears close marks that no
     * longer apply, deletes ended campaigns and those at their per-user cap, and raises the
     * winner's counters. Returns null when no campaign passes.
     */
    @SuppressLint("Range")
    public DfnInAppMessage getInAppMessageByEventName(String eventName, boolean isPortrait) {
        String campaignId;
        DfnInAppMessage message = null;
        boolean isTimeAvailable;
        boolean isFrequencyAvailable;
        HashMap<String, Pair<Long, Long>> eventTable = new HashMap<>();
        SQLiteDatabase db;
        long priority;
        long lastUpdatedTime;
        String query;
        String currentTimeMinutesStr;
        long currentTimeMillis;
        long startDateTime;
        long endDateTime;
        String timezoneType;
        int timezoneOffset;
        String unavailableTimeString;
        long unavailableTimeLong;

        //Get CampaignId by desc ordered to priority
        db = dbHelper.getReadableDatabase();
        // The join drops triggers whose campaign has no InAppMessage row. Keying the HashMap by
        // CampaignId keeps one entry per campaign, so when a campaign has several matching
        // triggers, the row read last sets its priority.
        query = "SELECT Triggers.CampaignId"
                + ", Triggers.Priority"
                + ", InAppMessage.LastUpdatedTime"
                + " FROM Triggers"
                + " JOIN InAppMessage"
                + " ON Triggers.CampaignId"
                + " = InAppMessage.CampaignId"
                + " WHERE Triggers.EventName = ?"
                + " AND Triggers.Type = 'inappevent'";
        AbxLog.d("getCampaignIdHashMapFromTriggerEvent query:" + query, true);
        Cursor cursor = db.rawQuery(query, new String[]{eventName});
        while (cursor.moveToNext()) {
            campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
            priority = cursor.getLong(cursor.getColumnIndex("Priority"));
            lastUpdatedTime = cursor.getLong(cursor.getColumnIndex("LastUpdatedTime"));
            eventTable.put(campaignId, new Pair<>(priority, lastUpdatedTime));
        }
        cursor.close();

        ArrayList<String> sortedCampaignIdsList = sortCampaignIdsByValue(eventTable);
        Iterator<String> it = sortedCampaignIdsList.iterator();

        //Loop campaignId list by desc
        while (it.hasNext()) {

            // Reset for each campaign so a result from the previous pass cannot carry over.
            isTimeAvailable = false;

            //Get Campaign Now
            campaignId = it.next();

            //Row which include campaignId

            db = dbHelper.getReadableDatabase();
            query = "SELECT TimezoneOffset"
                    + ", TimezoneType"
                    + ", StartDateTime"
                    + ", EndDateTime"
                    + ", UnavailableDay"
                    + ", UnavailableTime"
                    + " FROM InAppMessage"
                    + " WHERE CampaignId = ?";
            Cursor pCursor = db.rawQuery(query, new String[]{campaignId});

            // pCursor is closed on every path below, including each continue.
            if (pCursor.moveToNext()) {
                startDateTime = pCursor.getLong(pCursor.getColumnIndex("StartDateTime"));
                endDateTime = pCursor.getLong(pCursor.getColumnIndex("EndDateTime"));
                timezoneType = pCursor.getString(pCursor.getColumnIndex("TimezoneType"));
                timezoneOffset = pCursor.getInt(pCursor.getColumnIndex("TimezoneOffset"));
                unavailableTimeString = pCursor.getString(pCursor.getColumnIndex("UnavailableDay"));
                unavailableTimeLong = pCursor.getLong(pCursor.getColumnIndex("UnavailableTime"));

                String currentWeekDay;
                // Global campaigns take the weekday and the minute of day from UTC shifted by
                // TimezoneOffset hours. Local campaigns use the device time zone. Any other type
                // is logged and skipped.
                if(timezoneType.equals("Global")) {
                    Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.ENGLISH);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    currentTimeMillis = System.currentTimeMillis();
                    // Hours become milliseconds in int arithmetic. For example, offset 9 adds
                    // 32,400,000 ms before the UTC weekday is formatted, so the weekday rolls over
                    // at the shifted midnight.
                    currentWeekDay = sdf.format(System.currentTimeMillis() + timezoneOffset * 3600 * 1000);
                    // Example with offset -5 at 02:30 UTC: (2 - 5) * 60 + 30 = -150, -150 % 1440 =
                    // -150, adding 1440 gives 1290, and 1290 % 1440 stays 1290, which is 21:30 on
                    // the previous day.
                    int currentTimeMinutes = currentTime.get(Calendar.MINUTE);
                    // Wrap into 0..1439 also for negative offsets
                    currentTimeMinutesStr = Integer.toString((((currentTime.get(Calendar.HOUR_OF_DAY) + timezoneOffset) * 60 + currentTimeMinutes) % 1440 + 1440) % 1440);
                } else if(timezoneType.equals("Local")) {
                    Calendar currentTime = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.ENGLISH);
                    currentTimeMillis = System.currentTimeMillis();
                    // Uses the device's default time zone for both the weekday and the minute of
                    // day; TimezoneOffset is not used on this path.
                    currentWeekDay = sdf.format(System.currentTimeMillis());
                    int currentTimeMinutes = currentTime.get(Calendar.MINUTE);
                    currentTimeMinutesStr = Integer.toString((currentTime.get(Calendar.HOUR_OF_DAY) * 60 + currentTimeMinutes));
                } else {
                    AbxLog.d("isCampaignIdTimeAvailable: invalid timezoneOffset: " + timezoneOffset, true);
                    pCursor.close();
                    continue;
                }

                // check one day close
                if (currentWeekDay.equals(unavailableTimeString) && unavailableTimeLong + 2 * 86400000 > currentTimeMillis) {
                    // A campaign is closed when today's weekday text equals the stored
                    // UnavailableDay and the stored time is less than two days (2 * 86400000 ms)
                    // old. Example: a mark of Mon at time T skips the campaign on a Monday until T
                    // plus 48 hours. The int product 172,800,000 fits in an int before it is added
                    // to the long.
                    AbxLog.d("isCampaignIdTimeAvailable: one day close ", true);
                    pCursor.close();
                    continue;
                }
                else {
                    // Every candidate that is not closed gets its mark cleared, including
                    // campaigns that never had one, so this write runs on each pass that reaches
                    // here.
                    updateUnavailableTime(campaignId, "", 0);
                }

                // StartDateTime and EndDateTime are epoch milliseconds, and an EndDateTime of 0
                // means no end date, as the next check shows.
                if (currentTimeMillis < startDateTime) {
                    AbxLog.d("isCampaignIdTimeAvailable: currentTimeMillis is earlier than startDateTime", true);
                    pCursor.close();
                    continue;
                }
                // An ended campaign is removed from all five tables and its image files are
                // deleted, so later events no longer find it.
                if (endDateTime < currentTimeMillis && endDateTime != 0) {
                    AbxLog.d("isCampaignIdTimeAvailable: currentTimeMillis over endDateTime", true);
                    deleteCampaign(campaignId);
                    pCursor.close();
                    continue;
                }

                // Stored days use "Thur" for Thursday
                if (currentWeekDay.equals("Thu")) currentWeekDay = "Thur";
                AbxLog.d("currentDay: " + currentWeekDay + ", currentMin: " + currentTimeMinutesStr, true);

                // Matches either a row for today's weekday whose StartMin to EndMin range includes
                // the current minute, both ends inclusive, or an all row. AND binds tighter than
                // OR, so an all row needs no minute match. Example: a Mon row 540..1020 matches
                // from 09:00 (540) through 17:00 (1020).
                String selectQuery = "SELECT * FROM AvailableTime"
                        + " WHERE AvailableTime.CampaignId = ? "
                        + " AND " + "("
                        + "AvailableTime.Day = '" + currentWeekDay + "'"
                        + " AND AvailableTime.StartMin <= " + currentTimeMinutesStr
                        + " AND AvailableTime.EndMin >= " + currentTimeMinutesStr
                        + " OR AvailableTime.Day = '" + "all" + "')";

                Cursor tCursor = db.rawQuery(selectQuery, new String[]{campaignId});

                // AvailableTimeTable에 저장되어 있는 해당 event의 캠페인 아이디가 픽스가 있고, 현재 시간이 DB에 저장되어 있는 해당 캠페인의 픽스의 시간대와 겹치면, 해당 IAM 정보 return
                isTimeAvailable = tCursor.moveToNext();

                pCursor.close();
                tCursor.close();
            }
            else {
                // No InAppMessage row for this id leaves isTimeAvailable false, so the campaign is
                // skipped.
                String text = "isCampaignIdTimeAvailable: campaignId dateTime inAvailable";
                AbxLog.d(text, true);
                pCursor.close();
            }

            isFrequencyAvailable = false;

            if (isTimeAvailable) {
                // Frequency check
                message = getInAppMessage(campaignId, isPortrait);
                if (message == null) {
                    AbxLog.d("getInAppMessageByCampaignId Fail, campaignId = " + campaignId, true);
                    continue;
                }
                db = dbHelper.getReadableDatabase();

                // The join returns a row only when the per-session count is below
                // FrequencyCapPerSession or that cap is 0, which means no session limit. No row
                // means the session cap has been reached.
                query = "SELECT FrequencyLastGroupCount"
                        + ", FrequencyLastGroupStartTime"
                        + ", CurrentFrequencyCapPerSession"
                        + ", CurrentFrequencyCapPerUser"
                        + ", FrequencyCapForPeriodInMinutes"
                        + ", FrequencyCapForPeriodPerPeriod"
                        + ", FrequencyCapPerUser"
                        + ", CurrentFrequencyCapPerUser"
                        + " FROM CurrentFrequency"
                        + " JOIN InAppMessage"
                        + " ON CurrentFrequency.CampaignId"
                        + " = InAppMessage.CampaignId"
                        + " WHERE CurrentFrequency.CampaignId = ? "
                        + " AND " + "("
                        + "CurrentFrequency.CurrentFrequencyCapPerSession  < InAppMessage.FrequencyCapPerSession"
                        + " OR InAppMessage.FrequencyCapPerSession = 0 )";

                AbxLog.d("isCampaignIdFrequencyAvailableQuery: " + query, true);
                cursor = db.rawQuery(query, new String[]{campaignId});
                long startTimeMillis;
                int currentFrequencyCapPerSession;
                int currentFrequencyCapPerUser;
                int groupCount;
                int frequencyCapForPeriodInMinutes;
                int frequencyCapForPeriodPerPeriod;
                int frequencyCapPerUser;
                long startTime;
                int frequencyLastGroupCount;
                // Reads the stored counters together with the caps from the joined InAppMessage
                // row.
                if (cursor.moveToNext()) {
                    startTime = cursor.getLong(cursor.getColumnIndex("FrequencyLastGroupStartTime"));
                    frequencyLastGroupCount = cursor.getInt(cursor.getColumnIndex("FrequencyLastGroupCount"));
                    currentFrequencyCapPerSession = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerSession"));
                    currentFrequencyCapPerUser = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerUser"));
                    // groupCount is read from the CurrentFrequencyCapPerUser column, so it equals
                    // currentFrequencyCapPerUser and the per-user check compares the total number
                    // of shows.
                    groupCount = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerUser"));
                    frequencyCapForPeriodInMinutes = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodInMinutes"));
                    frequencyCapForPeriodPerPeriod = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodPerPeriod"));
                    frequencyCapPerUser = cursor.getInt(cursor.getColumnIndex("FrequencyCapPerUser"));
                    // Now becomes the new group start only when a period window has run out;
                    // inside a window the old start is kept.
                    startTimeMillis = System.currentTimeMillis();
                    cursor.close();

                    // When a nonzero per-user cap is reached, the campaign is removed from the
                    // message, time, trigger and image tables. Its CurrentFrequency row stays, so
                    // if a later response lists it again, its counters still hold the cap.
                    if (frequencyCapPerUser != 0 && groupCount >= frequencyCapPerUser) {
                        AbxLog.d("isCampaignIdFrequencyAvailable: frequency perUser is invalid", true);

                        deleteInAppMessageTable(campaignId);
                        deleteAvailableTimeTable(campaignId);
                        deleteTriggersTable(campaignId);
                        deleteImageTable(campaignId);

                        isFrequencyAvailable = false;
                    } else if (frequencyCapForPeriodPerPeriod == 0) {
                        insertCurrentFrequency(campaignId, currentFrequencyCapPerSession + 1, currentFrequencyCapPerUser + 1, startTimeMillis, frequencyLastGroupCount + 1);
                        AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);

                        isFrequencyAvailable = true;
                    } else if (startTime + (long)frequencyCapForPeriodInMinutes * 60 * 1000 < startTimeMillis) {
                        insertCurrentFrequency(campaignId, currentFrequencyCapPerSession + 1, currentFrequencyCapPerUser + 1, startTimeMillis, 1);
                        AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);

                        isFrequencyAvailable = true;
                    } else if (frequencyLastGroupCount < frequencyCapForPeriodPerPeriod) {
                        insertCurrentFrequency(campaignId, currentFrequencyCapPerSession + 1, currentFrequencyCapPerUser + 1, startTime, frequencyLastGroupCount + 1);
                        AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);

                        isFrequencyAvailable = true;
                    } else {
                        AbxLog.d("isCampaignIdFrequencyAvailable: frequency period is invalid", true);
                        isFrequencyAvailable = false;
                    }
                } else {
                    // A campaign without a CurrentFrequency row also ends here.
                    // insertApiResponseToTable creates that row with zero counters for each
                    // campaign it stores.
                    cursor.close();
                    AbxLog.d("isCampaignIdFrequencyAvailable: frequency perSession is invalid", true);
                    isFrequencyAvailable = false;
                }
            }

            // Returns the first qualifying campaign in sorted order. Later candidates are not
            // checked, and their counters stay unchanged.
            if (isFrequencyAvailable) {
                AbxLog.d("getInAppMessageByCampaignId Success, campaignId = " + campaignId, true);
                return message;
            }
        }

        AbxLog.d("getInAppMessageByCampaignId Fail, No Valid InAppMessage", true);

        return null;
    }

    /**
     * Returns the ImagePathString of the first Image row for the campaign and orientation. That
     * can be no_image for an image not yet downloaded, or null when no row exists or the stored
     * value is null.
     */
    @SuppressLint("Range")
    public String getImagePathString(String campaignId, String orientation) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String imagePathStringType = "ImagePathString";
        String selection = "CampaignId = ? AND Orientation = ? ";
        String[] args = {campaignId, orientation};

        Cursor cursor = db.query("Image",
                new String[]{imagePathStringType},
                selection,
                args,
                null,
                null,
                null);

        if(cursor.moveToNext()){
            int columnIndex = cursor.getColumnIndex(imagePathStringType);
            String result = cursor.getString(columnIndex);
            cursor.close();
            return result;
        }
        cursor.close();

        return null;
    }

    /**
     * Overwrites every column of the Image row for this campaign and orientation. Unlike
     * insertImage it never creates a row, so a return of 0 means no row matched, and only a log
     * line records it. Synchronized with the other image writers on this DAO.
     */
    public synchronized void updateImageTable(String campaignId, String orientation, String imageUrl, String imageFilePath, String clickActionString, boolean isFirstShow) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("Orientation", orientation);
        values.put("Url", imageUrl);
        values.put("ImagePathString", imageFilePath);
        values.put("ClickAction", clickActionString);
        values.put("IsFirstShow", isFirstShow ? 1 : 0);
        String selection = "CampaignId = ? AND Orientation = ?";
        String[] args = {campaignId, orientation};

        long rtn = db.update("Image", values, selection, args);
        if (rtn == 0) {
            AbxLog.d("updateImageTable Fail", true);
        }
    }

    /**
     * Returns the stored Url, or an empty string when there is no row or the Url is null. The
     * empty string lets insertApiResponseToTable compare with equals without a null check, and any
     * nonempty new URL then counts as changed.
     */
    public String getImageUrl(String campaignId, String orientation) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String url;
        String selection = "CampaignId = ? AND Orientation = ? ";
        String[] args = {campaignId, orientation};

        Cursor cursor = db.query("Image",
                new String[]{"Url"},
                selection,
                args,
                null,
                null,
                null);
        if(cursor.moveToNext()) {
            url = cursor.getString(cursor.getColumnIndex("Url"));
            if (url != null) {
                cursor.close();
                return url;
            }
        }
        cursor.close();
        return "";
    }

    /**
     * Removes every InAppMessage row. Image and CurrentFrequency rows and the files stay, which
     * lets unchanged images and counters survive a full refresh.
     */
    public void deleteAllInAppMessages() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int row = db.delete("InAppMessage", null, null);
        AbxLog.d("deleteAllInAppMessageTable: Deleted row count = " + row, true);
    }

    /**
     * Reads both orientation paths before the rows are deleted, because the file names live in
     * those rows. deleteImageFile returns false for an orientation without a row.
     */
    public void deleteImageTable(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String portraitImagePathString = getImagePathString(campaignId, "portrait");
        String landscapeImagePathString = getImagePathString(campaignId, "landscape");
        // Delete image
        deleteImageFile(context, portraitImagePathString);
        deleteImageFile(context, landscapeImagePathString);

        int row = db.delete("Image", "CampaignId"
                + "= ?", new String[]{campaignId});
        AbxLog.d("deleteImageTable: Deleted row count = " + row, true);
    }

    /**
     * Clears every trigger. insertApiResponseToTable calls this before writing the triggers of the
     * new response.
     */
    public void deleteAllTriggers() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int row = db.delete("Triggers", null, null);
        AbxLog.d("deleteAllTriggersTable: Deleted row count = " + row, true);
    }

    /**
     * Removes only the campaign's InAppMessage row, which is enough to keep getInAppMessage and
     * the event lookup from finding it.
     */
    public void deleteInAppMessageTable(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int row = db.delete("InAppMessage",
                "CampaignId= ?",
                new String[]{campaignId});
        AbxLog.d("deleteInAppMessageTable: Deleted row count = " + row, true);
    }

    /**
     * Collects every ImagePathString in the Image table, no_image entries included, into a new
     * queue that deleteAllImageFiles drains.
     */
    public Queue<String> getImagePathQueue() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("Image",
                new String[]{"ImagePathString"}, //The name of the column in the table that contains the data of this type
                null, //column name
                null, //value of column
                null,
                null,
                null);

        Queue<String> ret = new ConcurrentLinkedQueue<String>();

        while(cursor.moveToNext()){
            int columnIndex = cursor.getColumnIndex("ImagePathString");
            ret.add(cursor.getString(columnIndex));
        }
        cursor.close();

        return ret;
    }

    /**
     * Removes a campaign from all five tables and deletes its image files. deleteImageTable reads
     * the file names from the Image rows before deleting them, so no other step here touches that
     * table.
     */
    public void deleteCampaign(String campaignId) {
        deleteInAppMessageTable(campaignId);
        deleteAvailableTimeTable(campaignId);
        deleteTriggersTable(campaignId);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int row = db.delete("CurrentFrequency",
                "CampaignId= ?",
                new String[]{campaignId});
        AbxLog.d("deleteCurrentFrequencyCapTable: Deleted row count = " + row, true);
        deleteImageTable(campaignId);
    }

    /**
     * Deletes every file named in the Image table but keeps the rows. Any failure while reading
     * the table is rethrown as a plain Exception with a fixed message, without the original cause.
     */
    public void deleteAllImageFiles() throws Exception {
        Queue<String> fileQueue;
        try {
             fileQueue = getImagePathQueue();
        } catch (Exception e) {
            throw new Exception("InAppMessage DB is already deleted");
        }
        String fileName;

        // Names with no file on disk, such as no_image, just make deleteImageFile return false.
        while (!fileQueue.isEmpty()) {
            fileName = fileQueue.poll();
            deleteImageFile(context, fileName);
        }
    }

    /**
     * Builds one DfnIAMTrigger per Triggers row of the campaign;
     * CommonUtils.convertNullStringToNull normalizes the event name. The finally block closes the
     * cursor on every path, including after an exception ends the reading early.
     */
    public List<DfnIAMTrigger> getTriggers(String campaignId) {
        ArrayList<DfnIAMTrigger> listReturn = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String query = "SELECT Triggers.Type"
                + ", Triggers.EventName"
                + ", Triggers.Priority"
                + " FROM Triggers"
                + " WHERE Triggers.CampaignId = ?";
        AbxLog.d("getTriggersQuery query:" + query, true);

        try {
            cursor = db.rawQuery(query, new String[]{campaignId});

            while (cursor.moveToNext()) {
                int priority = cursor.getInt(cursor.getColumnIndex("Priority"));
                String eventName = cursor.getString(cursor.getColumnIndex("EventName"));
                String type = cursor.getString(cursor.getColumnIndex("Type"));
                eventName = CommonUtils.convertNullStringToNull(eventName);
                DfnIAMTrigger dIAMTrigger = new DfnIAMTrigger(type, eventName, priority);
                listReturn.add(dIAMTrigger);
            }
        } catch (Exception e) {
            // Return the triggers read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return listReturn;
    }

    /**
     * Removes all triggers of one campaign, so the event lookup no longer reaches it.
     */
    public void deleteTriggersTable(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int row = db.delete("Triggers", "CampaignId= ?", new String[]{campaignId});
        AbxLog.d("deleteTriggersTable: Deleted row count = " + row, true);
    }

    /**
     * Works like getAndSaveImageInfo without the download. It reads the Image row and the saved
     * file and returns the same four keys, and returns null only when the row is missing. A
     * missing or unreadable file, or a path still at no_image, gives a map whose imageBitmap is
     * null. isDownLoaded reports the flag as stored before this call.
     */
    @SuppressLint("Range")
    public HashMap<String, Object>  getImageInfo(String campaignId, String orientation, boolean isFirstShow) {
        // Writable, because a first-show read rewrites IsFirstShow.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        HashMap<String, Object> returnHashMap = new HashMap<String, Object>();
        String imageUrl;
        String imageFilePath;
        String clickActionString;
        Bitmap bitmap;
        String selectQuery = "SELECT ImagePathString, ClickAction, Url, IsFirstShow"
                + " FROM Image"
                + " WHERE CampaignId = ?"
                + " AND Orientation = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{campaignId, orientation});
        boolean getFirstShowState;
        if(cursor.moveToNext()) {
            imageFilePath = cursor.getString(cursor.getColumnIndex("ImagePathString"));
            clickActionString = cursor.getString(cursor.getColumnIndex("ClickAction"));
            imageUrl = cursor.getString(cursor.getColumnIndex("Url"));
            getFirstShowState = cursor.getInt(cursor.getColumnIndex("IsFirstShow")) == 1;
            cursor.close();

            // The flag is cleared before the file is read, so it is reset even when the file
            // cannot be decoded.
            if (getFirstShowState && isFirstShow) {
                updateImageTable(
                        campaignId,
                        orientation,
                        imageUrl,
                        imageFilePath,
                        clickActionString,
                        false
                );
            }

            bitmap = getImageBitmapFromInternalStorage(context, imageFilePath);
            if (bitmap == null) {
                AbxLog.d("InAppMessage getImageInfo : can not get image from internal storage", true);
            }
        }
        else {
            AbxLog.d("InAppMessage No image with campaignId = " + campaignId + ", orientation = " + orientation, true);
            cursor.close();
            return null;
        }
        returnHashMap.put("imageBitmap", bitmap);
        returnHashMap.put("imageURL", imageUrl);
        returnHashMap.put("isDownLoaded", getFirstShowState);
        returnHashMap.put("clickAction", clickActionString);

        return returnHashMap;
    }

    /**
     * Applies a campaign list response. "unchanged" only refreshes the stored checksum, expiry and
     * response time. Any other response, the no-active-campaign one too, replaces the message,
     * trigger and time tables and queues image downloads.
     */
    public void insertApiResponseToTable(String jsonString) throws JSONException {
        // imageDownloadTaskQueue collects download work so that it is submitted only after all
        // tables are written and cleaned. activeCampaignIds lists the ids whose counters and
        // images the cleanup keeps.
        String queueKey;
        ConcurrentLinkedQueue<Runnable> imageDownloadTaskQueue = new ConcurrentLinkedQueue<Runnable>();
        ArrayList<String> activeCampaignIds = new ArrayList<>();

        // getJSONObject throws JSONException when data is missing, and that reaches the caller
        // before any table or registry value changes.
        JSONObject data = new JSONObject(jsonString).getJSONObject("data");
        JSONObject jsonContents;
        JSONObject jsonFrequencyCap;
        JSONObject jsonExtConfig;
        JSONArray jsonTriggers;
        JSONArray jsonAvailableTimes;
        JSONArray inAppMessages;
        String campaignId;
        String timezoneType;
        String type;
        String layout;
        String externalAttributes;
        String backgroundColor;
        String overlayColor;
        String contentsText;
        String contentsButtons;
        String defaultCloseButtonColor;
        String defaultCloseButtonBackgroundColor;
        String stickyBannerOption;
        String scrollableImageOption;
        String portraitImageUrl;
        String landscapeImageUrl;
        String portraitClickAction;
        String landscapeClickAction;
        String extConfig;
        int portraitAvailable;
        int landscapeAvailable;
        Integer timezoneOffset;
        int perSession;
        int perUser;
        int perPeriodPeriodInMinutes = 0;
        int perPeriodPerPeriod = 0;
        long startDateTime;
        long endDateTime;
        long lastUpdatedDateTimeLong;
        String unavailableTimeString = "";
        int startMin;
        int endMin;
        String eventName;
        String type_triggers;
        int priority;

        boolean result;

        String status = data.optString("status");
        String checksum = data.optString("checksum");
        // optString and optInt give empty text and 0 for missing keys, so a response without them
        // stores an empty checksum and an expiry of 0.
        int minutesToExpiry = data.optInt("minutes_to_expiry");
        // The local tables are left as they are in this branch. With no active campaign the list
        // is empty, so the other branch drops every stored campaign.
        if ("unchanged".equals(status)) {
            AbxLog.d("insertApiResponse2Table: inAppMessage Campaign unchanged", true);
            // The same three registry writes run at the end of the other branch, so both paths
            // refresh the same keys.
            dataRegistry.put(new DataUnit(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, InAppMessageDao.class.getName(), true));
            dataRegistry.put(new DataUnit(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, InAppMessageDao.class.getName(), true));
            dataRegistry.put(new DataUnit(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, InAppMessageDao.class.getName(), true));
        }
        else {
            // TryCall.getOrFallback supplies an empty array when getJSONArray throws, so a
            // response without the key counts as an empty campaign list.
            inAppMessages = TryCall.getOrFallback(
                        () -> data.getJSONArray("in_app_messages"),
                        () -> new JSONArray());
            // Messages, triggers and windows are rebuilt from scratch. Image and CurrentFrequency
            // rows are kept, so unchanged images are not downloaded again and counters carry over.
            deleteAllInAppMessages();
            deleteAllTriggers();
            deleteAllAvailableTimes();

            for (int i = 0; i < inAppMessages.length(); i++) {
                JSONObject currentJsonObject = inAppMessages.optJSONObject(i);
                // Each nested part falls back to an empty object or array when it is missing, so
                // the opt lookups below return defaults instead of throwing.
                jsonContents = TryCall.getOrFallback(
                        () -> currentJsonObject.getJSONObject("contents"),
                        () -> new JSONObject());
                jsonFrequencyCap = TryCall.getOrFallback(
                        () -> currentJsonObject.getJSONObject("frequency_cap"),
                        () -> new JSONObject());
                jsonTriggers = TryCall.getOrFallback(
                        () -> currentJsonObject.getJSONArray("triggers"),
                        () -> new JSONArray());
                jsonAvailableTimes = TryCall.getOrFallback(
                        () -> currentJsonObject.getJSONArray("available_time"),
                        () -> new JSONArray());
                jsonExtConfig = currentJsonObject.optJSONObject("ext_config");

                // The check below treats a start of 0 or an end of -1 from these parsers as a
                // parse failure.
                startDateTime = SelvedexUtils.parseStartDateTime(currentJsonObject.optString("start_datetime"));
                endDateTime = SelvedexUtils.parseEndDateTime(currentJsonObject.optString("end_datetime"));
                String lastUpdatedDateTime = currentJsonObject.optString("last_updated_datetime");

                // The pattern quotes Z as literal text and sets no time zone, so the text is read
                // in the device's default zone. In this class the value only orders campaigns by
                // how recently they were updated.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                Date lastUpdatedDate;

                try {
                    // The fraction has seven digits; S reads them all as milliseconds, so only the
                    // first three are parsed.
                    lastUpdatedDate = dateFormat.parse(lastUpdatedDateTime.replaceFirst("(\\.\\d{3})\\d+", "$1"));
                    lastUpdatedDateTimeLong = lastUpdatedDate == null? 0 : lastUpdatedDate.getTime();
                } catch (ParseException e) {
                    AbxLog.w("getLastUpdatedDateTimeLong: parse Error", true);
                    lastUpdatedDateTimeLong = 0;
                }

                // The id is recorded before the date check, so the frequency cleanup below keeps
                // this campaign's counters and images.
                activeCampaignIds.add(currentJsonObject.optString("campaign_id"));

                // A skipped campaign is gone from InAppMessage, which was cleared above, so the
                // event lookup cannot return it.
                if(startDateTime == 0 || endDateTime == -1 || lastUpdatedDateTimeLong == 0) {
                    AbxLog.d("insertApiResponse2Table: DateTime Parse Error", true);
                    // An unparsable date skips only this campaign.
                    continue;
                }

                campaignId = currentJsonObject.optString("campaign_id");

                // An empty campaign_id stores nothing, although the empty id was still added to
                // activeCampaignIds.
                if (!campaignId.equals("")) {
                    // The search runs on the array's JSON text, so any element containing portrait
                    // as a substring sets the flag. A missing array gives 0.
                    portraitAvailable = TryCall.attempt(() -> currentJsonObject.getJSONArray("page_orientation"))
                            .map(JSONArray::toString)
                            .map(orientations -> orientations.contains("portrait"))
                            .orElse(false)
                            ? 1 : 0;
                    landscapeAvailable = TryCall.attempt(() -> currentJsonObject.getJSONArray("page_orientation"))
                            .map(JSONArray::toString)
                            .map(orientations -> orientations.contains("landscape"))
                            .orElse(false)
                            ? 1 : 0;
                    // Absent objects become null, and those columns get NULL. After the null
                    // checks the getJSONObject calls succeed, but getString on bg_color or
                    // overlay_color throws JSONException when that key is absent, which ends the
                    // whole call.
                    externalAttributes = currentJsonObject.optJSONObject("ext_attr") != null
                            ? currentJsonObject.getJSONObject("ext_attr").toString() : null;
                    // optInt gives 0 when timezone_offset is missing, which the Global path then
                    // treats as plain UTC.
                    timezoneOffset = currentJsonObject.optInt("timezone_offset");
                    timezoneType = currentJsonObject.optString("timezone_type");
                    type = currentJsonObject.optString("type");
                    layout = currentJsonObject.optString("layout");

                    backgroundColor = jsonContents.optJSONObject("bg_style") != null ?
                            jsonContents.getJSONObject("bg_style").getString("bg_color") : null;
                    overlayColor = jsonContents.optJSONObject("bg_style") != null ?
                            jsonContents.getJSONObject("bg_style").getString("overlay_color") : null;
                    contentsText = jsonContents.optJSONObject("text") != null ?
                            jsonContents.getJSONObject("text").toString() : null;
                    contentsButtons = jsonContents.optJSONArray("buttons") != null ?
                            jsonContents.getJSONArray("buttons").toString() : null;
                    defaultCloseButtonColor = jsonContents.optJSONObject("default_close_button") != null ?
                            jsonContents.getJSONObject("default_close_button").optString("color", null) : null;
                    defaultCloseButtonBackgroundColor = jsonContents.optJSONObject("default_close_button") != null ?
                            jsonContents.getJSONObject("default_close_button").optString("bg_color", null) : null;
                    stickyBannerOption = jsonContents.optJSONObject("sticky_banner_option") != null ?
                            jsonContents.getJSONObject("sticky_banner_option").toString() : null;
                    scrollableImageOption = jsonContents.optJSONObject("scrollable_image_option") != null ?
                            jsonContents.getJSONObject("scrollable_image_option").toString() : null;

                    // Missing caps read as 0, and getInAppMessageByEventName treats a 0
                    // per-session, per-user or per-period cap as no limit.
                    perSession = jsonFrequencyCap.optInt("per_session");
                    perUser = jsonFrequencyCap.optInt("per_user");
                    // When per_period is present it must carry both period_in_minutes and
                    // per_period, because getInt throws for either one missing.
                    if (jsonFrequencyCap.optJSONObject("per_period") != null) {
                        perPeriodPeriodInMinutes = jsonFrequencyCap.getJSONObject("per_period").getInt("period_in_minutes");
                        perPeriodPerPeriod = jsonFrequencyCap.getJSONObject("per_period").getInt("per_period");
                    } else {
                        perPeriodPeriodInMinutes = 0;
                        perPeriodPerPeriod = 0;
                    }
                    // ext_config is stored as its JSON text, or NULL when it is absent or not an
                    // object.
                    extConfig = jsonExtConfig != null ? jsonExtConfig.toString() : null;

                    //insert campaignId to InAppMessageTable
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("CampaignId", campaignId);
                    values.put("PortraitAvailable", portraitAvailable);
                    values.put("LandscapeAvailable", landscapeAvailable);
                    values.put("ExternalAttr", externalAttributes);
                    values.put("TimezoneOffset", timezoneOffset);
                    values.put("TimezoneType", timezoneType);
                    values.put("Type", type);
                    values.put("Layout", layout);
                    values.put("BgStyleBgColor", backgroundColor);
                    values.put("BgStyleOverlayColor", overlayColor);
                    values.put("ContentsText", contentsText);
                    values.put("ContentsButtons", contentsButtons);
                    values.put("DefaultCloseButtonColor", defaultCloseButtonColor);
                    values.put("DefaultCloseButtonBgColor", defaultCloseButtonBackgroundColor);
                    values.put("StickyBannerOption", stickyBannerOption);
                    values.put("ScrollableImageOption", scrollableImageOption);
                    values.put("FrequencyCapPerSession", perSession);
                    values.put("FrequencyCapPerUser", perUser);
                    values.put("FrequencyCapForPeriodInMinutes", perPeriodPeriodInMinutes);
                    values.put("FrequencyCapForPeriodPerPeriod", perPeriodPerPeriod);
                    values.put("StartDateTime", startDateTime);
                    values.put("EndDateTime", endDateTime);
                    values.put("LastUpdatedTime", lastUpdatedDateTimeLong);
                    // New rows start without a one-day close: an empty UnavailableDay and time 0.
                    values.put("UnavailableDay", unavailableTimeString);
                    values.put("UnavailableTime", 0);
                    values.put("ExtConfig", extConfig);

                    // With CONFLICT_REPLACE, a campaign_id that appears twice in one response
                    // overwrites the earlier entry when CampaignId is a unique key.
                    long newRowId = db.insertWithOnConflict("InAppMessage", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    String text = newRowId == -1 ? "Insert to InAppMessageTable fail" : "Insert Success, newRowId in InAppMessageTable : " + newRowId;
                    AbxLog.d(text, true);

                    //insert triggers to TriggerTable
                    for (int k = 0; k < jsonTriggers.length(); k++) {
                        JSONObject triggerJson = jsonTriggers.getJSONObject(k);
                        eventName = triggerJson.optString("evt");
                        type_triggers = triggerJson.optString("type");
                        priority = triggerJson.optInt("priority");

                        db = dbHelper.getWritableDatabase();
                        values = new ContentValues();
                        values.put("CampaignId", campaignId);
                        values.put("Type", type_triggers);
                        values.put("EventName", eventName);
                        values.put("Priority", priority);

                        newRowId = db.insertWithOnConflict("Triggers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        text = newRowId == -1 ? "Insert to TriggersTable fail" : "Insert Success, newRowId in TriggersTable : " + newRowId;
                        AbxLog.d(text, true);
                    }

                    //insert availableTimes to AvailableTimeTable
                    if (jsonAvailableTimes.length() == 0) {
                        insertAvailableTime(campaignId, "all", 0, 0);
                    }
                    else {
                        // Each entry becomes one row per listed day, all with the entry's
                        // start_min and end_min. Example: days [Mon, Tue] with 540..1020 give two
                        // rows. getJSONArray and getInt throw when days or either bound is
                        // missing.
                        for (int k = 0; k < jsonAvailableTimes.length(); k++) {
                            JSONObject availableTimeJson = jsonAvailableTimes.getJSONObject(k);
                            JSONArray daysArray = availableTimeJson.getJSONArray("days");
                            for (int id = 0; id < daysArray.length(); id++) {
                                String currentDay = daysArray.getString(id);
                                startMin = availableTimeJson.getInt("start_min");
                                endMin = availableTimeJson.getInt("end_min");
                                insertAvailableTime(campaignId, currentDay, startMin, endMin);
                            }
                        }
                    }

                    // insert currentFrequencyCap to CurrentFrequencyCapTable
                    String frequencyCampaignId = currentJsonObject.getString("campaign_id");
                    db = dbHelper.getReadableDatabase();
                    String campaignIdSelectQuery = "SELECT * FROM CurrentFrequency"
                            + " WHERE CampaignId = ?";
                    AbxLog.d("isCurrentFrequencyExistQuery: " + campaignIdSelectQuery, true);
                    Cursor cursor = db.rawQuery(campaignIdSelectQuery, new String[]{frequencyCampaignId});
                    result = cursor.moveToNext();
                    cursor.close();
                    if (!result) {
                        insertCurrentFrequency(campaignId, 0, 0, 0, 0);
                    }

                    //insert imageInfo to ImageTable
                    if (portraitAvailable != 0 && jsonContents.optJSONObject("image") != null) {
                        portraitImageUrl = jsonContents.getJSONObject("image").getJSONObject("url").getString("portrait");
                        // An equal stored URL keeps the row and the saved file as they are, with
                        // no new download. A different or absent URL replaces the row and the file
                        // and queues a download.
                        if (
                                !getImageUrl(
                                        currentJsonObject.getString("campaign_id"),
                                        "portrait"
                                ).equals(portraitImageUrl)
                        ) {
                            deleteImageTableWithOrientation(
                                    currentJsonObject.getString("campaign_id"),
                                    "portrait"
                            );
                            portraitClickAction =
                                    jsonContents.getJSONObject("image")
                                            .optJSONObject("click_action") == null ? null :
                                            jsonContents.getJSONObject("image")
                                                    .getJSONObject("click_action")
                                                    .toString();
                            // The path no_image and IsFirstShow 0 mark the row as waiting for
                            // download; the queued task later saves the file and sets IsFirstShow
                            // to 1.
                            insertImage(campaignId, "portrait", portraitImageUrl, "no_image", portraitClickAction, false);
                            // campaignId changes on each pass of the loop, so it is copied into an
                            // effectively final local for the lambda to capture.
                            String finalCampaignId = campaignId;
                            imageDownloadTaskQueue.add(() -> loadPortraitImage(finalCampaignId));
                        }
                    }
                    // The same steps as the portrait block, for the landscape URL and row.
                    if (landscapeAvailable != 0 && jsonContents.optJSONObject("image") != null) {
                        landscapeImageUrl = jsonContents.getJSONObject("image").getJSONObject("url").getString("landscape");
                        if (
                                !getImageUrl(
                                        currentJsonObject.getString("campaign_id"),
                                        "landscape"
                                ).equals(landscapeImageUrl)
                        ) {
                            deleteImageTableWithOrientation(
                                    currentJsonObject.getString("campaign_id"),
                                    "landscape"
                            );
                            landscapeClickAction =
                                    jsonContents.getJSONObject("image")
                                            .optJSONObject("click_action") == null ? null :
                                            jsonContents.getJSONObject("image")
                                                    .getJSONObject("click_action")
                                                    .toString();
                            insertImage(campaignId, "landscape", landscapeImageUrl, "no_image", landscapeClickAction, false);
                            String finalCampaignId = campaignId;
                            imageDownloadTaskQueue.add(() -> loadLandscapeImage(finalCampaignId));
                        }
                    }
                }
            }

            // Reached only when nothing above threw, so the stored checksum, expiry and response
            // time describe tables that were fully written.
            dataRegistry.put(new DataUnit(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, InAppMessageDao.class.getName(), true));
            dataRegistry.put(new DataUnit(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, InAppMessageDao.class.getName(), true));
            dataRegistry.put(new DataUnit(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, InAppMessageDao.class.getName(), true));

            //delete Campaign in current frequency table if campaignId is not in response
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Every CurrentFrequency id missing from activeCampaignIds goes through
            // deleteCampaign, which also deletes its Image rows and files. Each campaign stored
            // from a response gets a CurrentFrequency row, so this sweep also reaches images of
            // campaigns the server dropped.
            Cursor cursor = db.rawQuery("SELECT CampaignId FROM CurrentFrequency", null);
            while (cursor.moveToNext()) {
                queueKey = cursor.getString(cursor.getColumnIndex("CampaignId"));
                if (!activeCampaignIds.contains(queueKey)) { // if response does not contain query key
                    deleteCampaign(queueKey);
                }
            }
            cursor.close();

            // Downloads start only after the cleanup, so none runs for a campaign deleted in this
            // same call. The single-thread executor runs them one at a time, in queue order.
            while (!imageDownloadTaskQueue.isEmpty()) {
                Runnable imageDownloadTask = imageDownloadTaskQueue.poll();
                executor.submit(imageDownloadTask);
            }
        }
    }

    /**
     * Passes false, so the downloaded row is stored with IsFirstShow 1 until the first display
     * clears it.
     */
    private void loadPortraitImage(String campaignId) {
        getAndSaveImageInfo(campaignId, "portrait", false);
    }

    /**
     * Same as loadPortraitImage, for the landscape row.
     */
    private void loadLandscapeImage(String campaignId) {
        getAndSaveImageInfo(campaignId, "landscape", false);
    }

}
