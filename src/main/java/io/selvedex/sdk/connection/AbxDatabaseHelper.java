/*
 * Reads data left in an existing SQLite database and turns its suffix-typed strings back into
 * prefix-tagged form. The constructor opens the database once into database, and the query methods
 * check that field for null first. The lifecycle hooks are empty, so this helper never creates or
 * alters tables. hasTables tells whether string_store or events exists, getStoredValue reads
 * single strings from string_store, and restoreTypedJson walks stored event JSON, converting
 * strings through restoreTypedKey.
 */
package io.selvedex.sdk.connection;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import logging.ErrorLogger;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbxDatabaseHelper extends SQLiteOpenHelper {
    public SQLiteDatabase database;

    public AbxDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, null, version);
        try {
            // A failure to open is logged and leaves database null rather than failing
            // construction.
            database = getReadableDatabase();
        } catch (Exception e) {
            database = null;
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 여기서는 테이블을 만들지 않음
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {}

    /**
     * The empty override replaces SQLiteOpenHelper's default, which throws on downgrade, so
     * opening with a lower version still succeeds.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * string_store 또는 events 테이블이 있는지 확인함.
     * @return 테이블이 있는지 여부(true, false)
     */

    public boolean hasTables() {
        if (database == null) return false;

        String stringStoreTableCheckQuery = "select DISTINCT tbl_name from sqlite_master where tbl_name = 'string_store'";
        String eventsTableCheckQuery = "select DISTINCT tbl_name from sqlite_master where tbl_name = 'events'";

        try (Cursor cursor1 = database.rawQuery(stringStoreTableCheckQuery, null);
             Cursor cursor2 = database.rawQuery(eventsTableCheckQuery, null)) {

            if (cursor1 != null && cursor2 != null) {
                // Either table alone is enough for true.
                return (cursor1.getCount() > 0 || cursor2.getCount() > 0);
            }
        }

        return false;
    }

    public String getStoredValue(String key) {
        String value = null;
        String table = "string_store";

        if (database == null) return value;

        // Gives null when database is null, when no row matches, or when the query throws a
        // RuntimeException or StackOverflowError, which is logged as a warning. Index 1 below is
        // value because the projection lists key first.
        try (Cursor cursor = database.query(table, new String[]{"key", "value"},
                "key = ?", new String[]{key}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(1);
            }
        } catch (StackOverflowError | RuntimeException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", table, e.getMessage()), true);
        }

        return value;
    }

    /**
     * 저장된 json 의 문자열 값을 타입 태그가 붙은 형태로 되돌림.
     *
     * @param jsonObject 저장된 json
     * @return 변환된 json
     */
    public final JSONObject restoreTypedJson(JSONObject jsonObject) {
        JSONObject result = new JSONObject();
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object objForPut = null;
                // Nested objects under these keys are restored recursively, and any non-object
                // value there, JSON null included, becomes JSONObject.NULL.
                if (key.equals("param") || key.equals("user_properties") || key.equals("location")) {
                    if (jsonObject.optJSONObject(key) != null) {
                        objForPut = restoreTypedJson(jsonObject.optJSONObject(key));
                    } else {
                        objForPut = JSONObject.NULL;
                    }
                } else if (key.equals("abx:items")) {
                    // getJSONArray throws if the value is not an array. The catch then ends the
                    // whole walk and returns the keys converted so far.
                    JSONArray abxItemsSource = jsonObject.getJSONArray(key);
                    JSONArray abxItems = new JSONArray();
                    for (int index = 0; index < abxItemsSource.length(); index++) {
                        JSONObject item = abxItemsSource.getJSONObject(index);
                        if (item != null) {
                            abxItems.put(restoreTypedJson((item)));
                        }
                    }
                    objForPut = abxItems;
                } else {
                    // Strings are restored here even though they are values, e.g. {"level":"3_l"}
                    // becomes {"level":"long:3"}. Numbers and booleans pass through unchanged.
                    Object value = jsonObject.get(key);
                    if (value instanceof String) {
                        objForPut = restoreTypedKey((String) value);
                    } else {
                        objForPut = value;
                    }
                }
                result.put(key, objForPut);
            }
        } catch (JSONException jsonException) {
            ErrorLogger.log(jsonException, true);
        }

        return result;
    }
    /**
     * Swaps a trailing "_s", "_l", "_d" or "_b" for a leading "string:", "long:", "double:" or
     * "boolean:" tag. For example, "7_d" drops its last two characters and becomes "double:7". Any
     * other string is returned unchanged.
     */
    public final String restoreTypedKey(String storedKey) {
        String restoredKey = storedKey;
        String tag = "";

        if (storedKey.endsWith("_s")) {
            tag = "string:";
        } else if (storedKey.endsWith("_l")) {
            tag = "long:";
        } else if (storedKey.endsWith("_d")) {
            tag = "double:";
        } else if (storedKey.endsWith("_b")) {
            tag = "boolean:";
        }

        if (!tag.isEmpty()) {
            restoredKey =  tag + storedKey.substring(0, storedKey.length() - 2);
        }

        return restoredKey;
    }
}
