/*
 * SQLite-backed store of reserved push notifications, kept in one table whose rows hold an event
 * ID, reserved time, stacked flag, title and content. createInstance creates one helper per
 * normalized instance name and getInstance looks it up, each name mapping to its own database
 * file. Every read and write method is synchronized on the instance, opens the database and closes
 * the helper in finally. On SQLiteException or StackOverflowError the database file is deleted and
 * the call returns the array gathered so far or -1, so the next open starts from a fresh table via
 * onCreate.
 */
package com.igaworks.v2.core.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushEventDatabase extends SQLiteOpenHelper {
	
	public static final String DEFAULT_INSTANCE_NAME = "default_instance";
	public static final String DATABASE_NAME = "abrix.v2.sql";
	public static final int DATABASE_VERSION = 2;
	public static final String TABLE_NAME = "push_store";

    //columns
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_EVENT_ID = "event_id";
    private static final String COLUMN_IS_STACKED = "is_stacked";
    private static final String COLUMN_RESERVED_TIME = "reserved_time";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_CONTENT = "content";

    private File databaseFile;
	
	private static final String CREATE_TABLE_SQL = 
    		    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
    		    + " (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
    		    + "event_id INTEGER,"
                + "reserved_time INTEGER,"
                + "is_stacked INTEGER,"
                + "title TEXT,"
                + "content TEXT);";
		
	/**
	 * Registry keyed by lower-cased instance name; it is read and written only inside the
	 * class-synchronized createInstance and getInstance.
	 */
	public static final Map<String, PushEventDatabase> INSTANCES = 
			new HashMap<String, PushEventDatabase>();	
	
	/**
	 * Maps the default or an empty name to the base file name and any other name to a suffixed
	 * one, e.g. "promo" gives "abrix.v2.sql_promo".
	 */
	private static String getDatabaseFileName(String instanceName) {
		if (CommonUtils.isNullOrEmpty(instanceName) || instanceName.equals(DEFAULT_INSTANCE_NAME)) {
			return DATABASE_NAME;
		} else {
			return DATABASE_NAME + '_' + instanceName;
		}
	}

	/**
	 * Null or empty becomes the default name, and lower-casing with a fixed English locale makes
	 * "Promo" and "PROMO" share one registry entry and one file on any device locale.
	 */
	private static String normalizeInstanceName(String instanceName) {
		if (CommonUtils.isNullOrEmpty(instanceName))
			instanceName = DEFAULT_INSTANCE_NAME;
		return instanceName.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * The helper is closed before the file is deleted; a SecurityException is only logged, and the
	 * file stays in place.
	 */
	private void deleteDatabaseFile() {
		
		try {
			this.close();
			databaseFile.delete();
		} catch (SecurityException e) {
			AbxLog.w (new StringBuilder("delete failed: ").append(e.getMessage()).toString(), true);
		}
	}
	
	public PushEventDatabase(Context context, String instanceName) {
		super(context, getDatabaseFileName(instanceName), null, DATABASE_VERSION);
		// Kept so deleteDatabaseFile removes the same file the helper opens.
		databaseFile = context.getDatabasePath( getDatabaseFileName(instanceName) );
	}
	
	public static synchronized void createInstance(Context context, String instanceName) {
		String normalizedInstanceName = normalizeInstanceName(instanceName);
		PushEventDatabase instance = INSTANCES.get(normalizedInstanceName);
		
		// A second call for the same name keeps the first instance and ignores the new context.
		if (instance == null) {
			instance = new PushEventDatabase(context.getApplicationContext(), normalizedInstanceName);

			INSTANCES.put(normalizedInstanceName, instance);
		}
	}

	/**
	 * Returns null unless createInstance has already run for a name that normalizes the same way.
	 */
	public static synchronized PushEventDatabase getInstance(String instanceName) {
		String normalizedInstanceName = normalizeInstanceName(instanceName);
		return INSTANCES.get(normalizedInstanceName);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A downgrade, and any upgrade to a version above 1, drops and recreates the table, so all
		// stored events are lost; with version 2 every upgrade takes the second branch.
		if (oldVersion > newVersion) {
			
			AbxLog.e ("onUpgrade() with invalid oldVersion and newVersion", true);
			
			recreateTable(db);
			
		} else if (newVersion > 1) {
			
			recreateTable(db);
		}
	}
	
	private void recreateTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Turns cursor window allocation failures into CursorWindowException, which callers can catch
	 * separately; every other runtime exception is rethrown as is.
	 */
	private static void handleCursorException(RuntimeException e) {
		String message = e.getMessage();

		if (!CommonUtils.isNullOrEmpty(message) && message.startsWith("Cursor window allocation of")) {
			throw new CursorWindowException(message);
		}

		throw e;
	}

	private synchronized JSONArray queryAllEvents(String tableName) throws JSONException {
		return queryEvents(tableName, 0);
	}
	/**
	 * Option 1 skips rows whose is_stacked is 0, and any other option returns every row. Rows come
	 * in ascending id order and map to JSON with keys id, eventId, notification_time, title and
	 * content; the stacked flag itself is not included.
	 */
	private synchronized JSONArray queryEvents(String tableName, int option) throws JSONException {
		JSONArray retValue = new JSONArray();

		Cursor cursor = null;
		try {
		    SQLiteDatabase db = this.getReadableDatabase();

			cursor = db.query(tableName, new String[]{ COLUMN_ID, COLUMN_EVENT_ID, COLUMN_RESERVED_TIME, COLUMN_TITLE, COLUMN_CONTENT, COLUMN_IS_STACKED }, null, null, null, null, "id ASC", null);

			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				int eventId = cursor.getInt(1);
				long reserved_time = cursor.getLong(2);
				String title = cursor.getString(3);
				String content = cursor.getString(4);
				int is_stacked = cursor.getInt(5);

				if( option == 1 && is_stacked == 0 )
				    continue;

				JSONObject event = new JSONObject();

				event.put(COLUMN_ID, id);
                event.put("eventId", eventId);
                event.put("notification_time", reserved_time);
                event.put(COLUMN_TITLE, title);
                event.put(COLUMN_CONTENT, content);

				retValue.put(event);
			}

		} catch (SQLiteException e) {
			AbxLog.w(String.format("getEvents from %s failed: %s", tableName, e.getMessage()), true);

			this.deleteDatabaseFile();

		} catch (StackOverflowError e) {
			AbxLog.w(String.format("getEvents from %s failed: %s", tableName, e.getMessage()), true);

			this.deleteDatabaseFile();

		} catch(RuntimeException e) {
			handleCursorException(e);

		} finally {
			if (cursor != null) cursor.close();
			this.close();
		}

		return retValue;
	}

	/**
	 * Matches on the row id, not on event_id; the result is the number of updated rows, 0 when no
	 * row has that id.
	 */
	private synchronized long updateEventStacked(String tableName, int id, boolean is_stacked) {
		long retValue = -1;

		try {

			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cValues = new ContentValues();

			cValues.put(COLUMN_IS_STACKED, is_stacked ? 1 : 0);
			retValue = db.update(tableName, cValues, "id="+id, null);

			if (retValue == -1) {

				AbxLog.w ("insertOrReplacePushEventToTable Failed", true);
			}

		} catch (SQLiteException e) {

			AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", tableName, e.getMessage()), true);

			this.deleteDatabaseFile();

		} catch (StackOverflowError e) {

			AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", tableName, e.getMessage()), true);

			this.deleteDatabaseFile();

		} finally {

			this.close();
		}

		return retValue;
	}


	/**
	 * Deletes every row with this event_id, since event_id is not unique, and returns that count,
	 * 0 when none match.
	 */
	private synchronized long deleteEventFromTable(String tableName, int eventId) {
		long retValue = -1;

		try {

			SQLiteDatabase db = this.getWritableDatabase();
			retValue = db.delete(tableName, "event_id=?", new String[]{String.valueOf(eventId)});

		} catch (SQLiteException e) {

			AbxLog.w(String.format("deletePushEvent from %s failed: %s", tableName, e.getMessage()), true);

			this.deleteDatabaseFile();

		} catch (StackOverflowError e) {

			AbxLog.w(String.format("deletePushEvent from %s failed: %s", tableName, e.getMessage()), true);

			this.deleteDatabaseFile();

		} finally {

			this.close();
		}

		return retValue;
	}
	
	public synchronized long insertEvent(String title, String content, int eventId, long reservedTime, int is_stacked) {
		long retValue = -1;
		// A null title returns -1 without opening the database.
		if( title == null )
			return retValue;
		
		
		try {
			
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cValues = new ContentValues();
			
			cValues.put(COLUMN_EVENT_ID, eventId);
			cValues.put(COLUMN_RESERVED_TIME, reservedTime);
            cValues.put(COLUMN_TITLE, title);		
            cValues.put(COLUMN_CONTENT, content);
            cValues.put(COLUMN_IS_STACKED, is_stacked);

			// The replace policy acts only on a key conflict, and the only key is the
			// autoincrement id, which is not supplied here. So each call adds a new row even when
			// the eventId is already stored.
			retValue = db.insertWithOnConflict(TABLE_NAME, null, cValues, SQLiteDatabase.CONFLICT_REPLACE);
			
			if (retValue == -1) {
				
				AbxLog.w ("insertOrReplacePushEventToTable Failed", true);
			}
			
		} catch (SQLiteException e) {
			
			AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", TABLE_NAME, e.getMessage()), true);
			
			this.deleteDatabaseFile();
			
		} catch (StackOverflowError e) {
			
			AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", TABLE_NAME, e.getMessage()), true);
			
			this.deleteDatabaseFile();
			
		} finally {
			
			this.close();
		}
		
		return retValue;
	}
	public synchronized JSONArray getAllEvents() throws JSONException{ return queryAllEvents(TABLE_NAME); }
	public synchronized JSONArray getEvents(int option) throws JSONException{ return queryEvents(TABLE_NAME, option); }
	public synchronized long updateStacked(int id, boolean is_stacked) { return updateEventStacked(TABLE_NAME, id, is_stacked); }
	public synchronized long deleteEvent(int eventId) { return deleteEventFromTable(TABLE_NAME, eventId); }

	/**
	 * Unchecked exception raised on the read path when the cursor window cannot be allocated.
	 */
	public static class CursorWindowException extends RuntimeException {
		public CursorWindowException(String error) {
			super(error);
		}
	}

}
