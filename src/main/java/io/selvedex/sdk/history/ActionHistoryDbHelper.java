/*
 * Owns a one-table SQLite database, ActionHistory.db at schema version 1, holding action history
 * rows keyed by a unique HistoryId. Readers filter rows by a list of action types, with or without
 * LIMIT and OFFSET paging, and map each row to an ActionHistory. Writers insert with
 * replace-on-conflict and delete rows according to the IsServerSynced flag. Rows flagged 1 are
 * removed one at a time by id and timestamp, while rows flagged 0 are removed in bulk by age.
 * Every method opens the database through getReadableDatabase or getWritableDatabase, which runs
 * onCreate on first use.
 */
package io.selvedex.sdk.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class ActionHistoryDbHelper extends SQLiteOpenHelper {
    /**
     * Every statement here builds its SQL from these names.
     * ActionHistoryRepository.clearSyncedActions repeats the table name and IsServerSynced as
     * literals, so a rename must be made there as well.
     */
    public static class SchemaHolder {
        public static final String TABLE_NAME = "ActionHistory";
        public static final String HISTORY_ID = "HistoryId";
        public static final String ACTION_TYPE = "ActionType";
        public static final String CONTENTS = "Contents";
        public static final String TIME_STAMP = "TimeStamp";
        public static final String CAMPAIGN_ID = "CampaignId";
        public static final String CAMPAIGN_REVISION_NO = "CampaignRevisionNO";
        public static final String STEP_ID = "StepId";
        public static final String CYCLE_TIME = "CycleTime";
        public static final String GROUP_CODE = "GroupCode";
        public static final String IS_SERVER_SYNCED = "IsServerSynced";
        public static final String IS_READ = "IsRead";
    }
    
    public SchemaHolder schema = new SchemaHolder();
    
    public ActionHistoryDbHelper(@Nullable Context context) {
        super(context, "ActionHistory.db",
                null, 1);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // HistoryId is UNIQUE, which is what lets insertActionHistory replace an existing row with
        // the same id. Both flags default to 0 when an insert omits them.
        final String createStatement = "CREATE TABLE IF NOT EXISTS " + schema.TABLE_NAME
                + " (" + schema.HISTORY_ID + " TEXT UNIQUE, "
                + schema.ACTION_TYPE + " TEXT ,"
                + schema.TIME_STAMP + " INT, "
                + schema.STEP_ID + " TEXT, "
                + schema.CYCLE_TIME + " TEXT, "
                + schema.CONTENTS + " TEXT, "
                + schema.CAMPAIGN_REVISION_NO + " INT, "
                + schema.CAMPAIGN_ID + " TEXT, "
                + schema.GROUP_CODE + " TEXT, "
                + schema.IS_SERVER_SYNCED + " INT DEFAULT 0, "
                + schema.IS_READ + " INT DEFAULT 0)";
        db.execSQL(createStatement);
        AbxLog.d("ActionHistory Database onCreate", true);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all stored history and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + schema.TABLE_NAME);
        onCreate(db);
        AbxLog.d("ActionHistory Database onUpgrade", true);
    }
    
    /**
     * The empty body replaces SQLiteOpenHelper's default, which throws on a downgrade, so opening
     * with a lower version keeps the existing table unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    
    }
    
    //Queries
    public List<ActionHistory> queryActionHistoryPage(int offset, int limit, List<String>allowedTypes){
        // Returns at most limit rows of the allowed types, skipping the first offset matches. No
        // ORDER BY is given, so rows come in SQLite's scan order.
        SQLiteDatabase db = this.getReadableDatabase();
        
        StringBuilder actionTypes = new StringBuilder();
        List<ActionHistory> actionHistoryItems = new ArrayList<>();
        // Action types are bound as query arguments
        String[] typeArgs = new String[allowedTypes.size()];
        
        // Builds one ? placeholder per type, separated by commas: ["push", "inbox"] gives "?, ?"
        // with typeArgs {"push", "inbox"}. A null entry is bound as the text "null".
        for (int i = 0; i < allowedTypes.size(); i++) {
            String type = allowedTypes.get(i);
            typeArgs[i] = String.valueOf(type);
            actionTypes.append("?");
            if (i < allowedTypes.size() - 1) {
                actionTypes.append(", ");
            }
        }
        
        // limit and offset are ints and are concatenated directly; limit 20 with offset 40 returns
        // matches 41 to 60.
        String query = "SELECT * FROM " + schema.TABLE_NAME + " WHERE " + schema.ACTION_TYPE + " IN (" + actionTypes.toString() + ") LIMIT " + limit + " OFFSET " + offset;
        AbxLog.d("getActionHistoryQuery: " + query, true);
        try (Cursor cursor = db.rawQuery(query, typeArgs)) {
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so the column order of SELECT * does not matter.
                // The campaign, revision, step and cycle columns are stored but not read into
                // ActionHistory.
                String historyIdVal = cursor.getString(cursor.getColumnIndex(schema.HISTORY_ID));
                String actionTypeVal = cursor.getString(cursor.getColumnIndex(schema.ACTION_TYPE));
                String contentsVal = cursor.getString(cursor.getColumnIndex(schema.CONTENTS));
                long timeStampVal = cursor.getLong(cursor.getColumnIndex(schema.TIME_STAMP));
                String groupCodeVal = cursor.getString(cursor.getColumnIndex(schema.GROUP_CODE));
                // Only a stored 1 counts as true; 0 or any other number reads as false.
                boolean isServerSyncedVal = cursor.getInt(cursor.getColumnIndex(schema.IS_SERVER_SYNCED)) == 1 ? true : false;
                boolean isReadVal = cursor.getInt(cursor.getColumnIndex(schema.IS_READ)) == 1 ? true : false;
    
                ActionHistory actionHistory = new ActionHistory(historyIdVal, actionTypeVal, contentsVal, timeStampVal, CommonUtils.convertNullStringToNull(groupCodeVal),
                        isServerSyncedVal, isReadVal);
                actionHistoryItems.add(actionHistory);
            }
        }
        return actionHistoryItems;
    }
    
    /**
     * Uses the same type filter and row mapping as queryActionHistoryPage, but returns every
     * matching row.
     */
    public List<ActionHistory> queryActionHistoryByTypes(List<String> allowedTypes) {
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder actionTypes = new StringBuilder();
        
        List<ActionHistory> actionHistoryItems = new ArrayList<>();
        // Action types are bound as query arguments
        String[] typeArgs = new String[allowedTypes.size()];
        
        for (int i = 0; i < allowedTypes.size(); i++) {
            String type = allowedTypes.get(i);
            typeArgs[i] = String.valueOf(type);
            actionTypes.append("?");
            if (i < allowedTypes.size() - 1) {
                actionTypes.append(", ");
            }
        }
        
        String query = "SELECT * FROM " + schema.TABLE_NAME + " WHERE " + schema.ACTION_TYPE + " IN (" + actionTypes.toString() + ")";
        AbxLog.d("getActionHistoryQuery: " + query, true);
        
        try (Cursor cursor = db.rawQuery(query, typeArgs)) {
            while (cursor.moveToNext()) {
                String historyIdVal = cursor.getString(cursor.getColumnIndex(schema.HISTORY_ID));
                String actionTypeVal = cursor.getString(cursor.getColumnIndex(schema.ACTION_TYPE));
                String contentsVal = cursor.getString(cursor.getColumnIndex(schema.CONTENTS));
                long timeStampVal = cursor.getLong(cursor.getColumnIndex(schema.TIME_STAMP));
                String groupCodeVal = cursor.getString(cursor.getColumnIndex(schema.GROUP_CODE));
                boolean isServerSyncedVal = cursor.getInt(cursor.getColumnIndex(schema.IS_SERVER_SYNCED)) == 1;
                boolean isReadVal = cursor.getInt(cursor.getColumnIndex(schema.IS_READ)) == 1;
                ActionHistory actionHistory = new ActionHistory(historyIdVal, actionTypeVal, contentsVal, timeStampVal, CommonUtils.convertNullStringToNull(groupCodeVal), isServerSyncedVal, isReadVal);
                actionHistoryItems.add(actionHistory);
            }
        }
        return actionHistoryItems;
    }
    
    public long getLastServerTimestamp() {
        SQLiteDatabase db = this.getReadableDatabase();
        // With no GROUP BY, the aggregate yields exactly one row: the largest timestamp among rows
        // flagged as synced.
        String query = "SELECT MAX(" + schema.TIME_STAMP + ") FROM " + schema.TABLE_NAME + " WHERE " + schema.IS_SERVER_SYNCED + " = 1";
        AbxLog.d("getLastServerTimeStampQuery: " + query, true);
    
        try (Cursor cursor = db.rawQuery(query, null)) {
            if (cursor != null) {
                cursor.moveToFirst();
                return cursor.getLong(0);
            }
        }
        return 0;
    }
    
    public void deleteActionHistory(String historyId, long timeStamp) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes a row only when it is flagged synced and both the id and the exact timestamp
        // match; unsynced rows are never touched here. The id is bound as an argument, while the
        // timestamp is concatenated as a number.
        int deletedRows = db.delete(schema.TABLE_NAME, schema.HISTORY_ID + " = ? AND " + schema.TIME_STAMP + " = " + timeStamp + " AND " + schema.IS_SERVER_SYNCED  + " = 1",
                new String[]{String.valueOf(historyId)});
        AbxLog.d("deleteActionHistory: Deleted row count = " + deletedRows, true);
    }
    
    public void deleteOutdatedPushData(long outdatedTime) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes only unsynced rows strictly older than outdatedTime. With 1000, a row stamped
        // 999 is deleted and one stamped 1000 stays.
        int deletedRows = db.delete(schema.TABLE_NAME, schema.IS_SERVER_SYNCED + " = 0 AND " + schema.TIME_STAMP + " < " + outdatedTime, null);
        AbxLog.d("deleteOutdatedPushData: Deleted row count = " + deletedRows, true);
    }
    
    public void insertActionHistory(String historyIdVal, String actionTypeVal, String contentsVal,
                                    long timeStampVal, String campaignIdVal, int campaignRevisionNOVal, String stepIdVal, String cycleTimeVal,
                                    String groupCodeVal, boolean isServerSyncedVal, boolean isReadVal) throws Exception {
            SQLiteDatabase db = this.getWritableDatabase();
        
            ContentValues values = new ContentValues();
            values.put(schema.HISTORY_ID, historyIdVal);
            values.put(schema.ACTION_TYPE, actionTypeVal);
            values.put(schema.CONTENTS, contentsVal);
            values.put(schema.TIME_STAMP, timeStampVal);
            values.put(schema.CAMPAIGN_ID, campaignIdVal);
            values.put(schema.CAMPAIGN_REVISION_NO, campaignRevisionNOVal);
            values.put(schema.STEP_ID, stepIdVal);
            values.put(schema.CYCLE_TIME, cycleTimeVal);
            values.put(schema.GROUP_CODE, groupCodeVal);
            // ContentValues stores the booleans as 1 or 0, which is what the == 1 checks in the
            // readers expect.
            values.put(schema.IS_SERVER_SYNCED, isServerSyncedVal);
            values.put(schema.IS_READ, isReadVal);
        
            // Because of CONFLICT_REPLACE, an insert with an existing HistoryId deletes the old
            // row and inserts the new one. Saving the same id twice therefore leaves one row with
            // the latest values.
            long newRowId = db.insertWithOnConflict(schema.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // -1 marks a failed insert. It is turned into an exception so that callers can count
            // the entry as failed.
            if (newRowId == -1) {
                AbxLog.d("Insert to " + schema.TABLE_NAME + "Table fail", true);
                throw new Exception("Insert to " + schema.TABLE_NAME + "Table fail");
            } else {
                AbxLog.d("Insert Success, newRowId in " + schema.TABLE_NAME + "Table : " + newRowId, true);
            }
    }
}
