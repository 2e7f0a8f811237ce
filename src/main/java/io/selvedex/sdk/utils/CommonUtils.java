package io.selvedex.sdk.utils;

import android.content.Context;

import io.selvedex.sdk.helper.SelvedexUtils;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import logging.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    /**
     * One shared SecureRandom supplies the low 64 bits of every UUID made here.
     */
    private static final SecureRandom random = new SecureRandom();
    public static final int MAX_VALUE_LENGTH = 1024;

    /**
     * How parseValueWithDataType marks a value's type: PREFIX writes "long:5", "string:a", ...
     */
    public enum FixType {
        PREFIX
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String getCurrentUTCInDBFormat() {
        return getCurrentUTCInDBFormat(System.currentTimeMillis());
    }

    /**
     * The time in UTC as "yyyy-MM-dd HH:mm:ss.SSS".
     */
    public static String getCurrentUTCInDBFormat(long time) {
        return SelvedexUtils.createUtcFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
    }

    /**
     * A random UUID whose high 64 bits are the given time, so ids made later sort later.
     */
    public static String randomUUIDWithCurrentTime(long time) {
        // The high bits of the time fill the first three groups, e.g. time 1 gives an id starting
        // "00000000-0000-0001-".
        return new UUID(time, random.nextLong()).toString();
    }

    /**
     * The literal text "null", as a null column can read back, becomes a real null.
     */
    public static String convertNullStringToNull(String s) {
        // Only the exact lowercase text changes; "NULL" or "Null" is returned unchanged.
        return "null".equals(s) ? null : s;
    }

    public static Object replaceWithJSONNull(Object o) {
        return o == null ? JSONObject.NULL : o;
    }

    /**
     * The language tag of the configured locale, e.g. "ko-KR".
     */
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.toLanguageTag();
    }

    /**
     * Copies the top-level keys; nested objects and arrays are kept as they are and JSON null
     * becomes null.
     */
    public static Map<String, Object> getMapFromJSONObject(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            // JSON null is stored as a Java null, so containsKey is true but get returns null.
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    /**
     * Writes each value with its type in front: "string:", "long:" (whole numbers), "double:" or
     * "boolean:"; objects and arrays are treated the same way inside, null stays null.
     */
    public static JSONObject parseValueWithDataType(JSONObject json, FixType fixType) {
        JSONObject result = new JSONObject();
        try {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, typed(json.opt(key), fixType));
            }
        } catch (JSONException e) {
            // A failed put is logged, and the keys copied so far are returned; no exception
            // reaches the caller.
            ErrorLogger.log(e, true);
        }
        return result;
    }

    /**
     * A copy whose string values are cut to MAX_VALUE_LENGTH characters; other values stay.
     */
    public static JSONObject truncate(JSONObject json) {
        JSONObject result = new JSONObject();
        try {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.opt(key);
                // A 1500-character string keeps its first 1024 characters; strings inside nested
                // objects or arrays are not cut.
                if (value instanceof String && ((String) value).length() > MAX_VALUE_LENGTH) {
                    value = ((String) value).substring(0, MAX_VALUE_LENGTH);
                }
                result.put(key, value);
            }
        } catch (JSONException e) {
            ErrorLogger.log(e, true);
        }
        return result;
    }

    /**
     * Map form of the same typing. Nested JSONObject and JSONArray values are typed too, but a
     * nested Map falls through to "string:" with its toString.
     */
    public static Map<String, Object> parseValueWithDataType(Map<String, Object> map, FixType fixType) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), typed(entry.getValue(), fixType));
        }
        return result;
    }

    /**
     * fixType is passed down but never read here; every value gets the same prefix form.
     */
    private static Object typed(Object value, FixType fixType) {
        // Java null and JSON null come back as they are, with no prefix.
        if (value == null || value == JSONObject.NULL) {
            return value;
        } else if (value instanceof JSONObject) {
            return parseValueWithDataType((JSONObject) value, fixType);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray result = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                // Elements are typed one by one, e.g. [1, "a"] becomes ["long:1", "string:a"].
                result.put(typed(array.opt(i), fixType));
            }
            return result;
        } else if (value instanceof Boolean) {
            return "boolean:" + value;
        } else if (value instanceof Float || value instanceof Double) {
            // Float and Double are checked before Number, so 1.5 becomes "double:1.5", not
            // "long:1.5".
            return "double:" + value;
        } else if (value instanceof Number) {
            // Integer, Long and the other Number types land here, e.g. 5 becomes "long:5".
            return "long:" + value;
        } else {
            // Anything else uses its toString, so the text "5" becomes "string:5".
            return "string:" + value;
        }
    }
}
