package io.selvedex.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One value of the DataRegistry. The value is kept as text, so it reads back the same after a
 * save and reload; its type always comes from the key.
 */
public class DataUnit {
    public final DataKey key;
    public final String value;
    public final DataType type;
    public final int priority;
    public final String provider;
    public final boolean persistent;

    public DataUnit(DataKey key, Object value, int priority, String provider, boolean persistent) {
        this.key = key;
        // For example, an INT key with the Integer 5 stores "5", and getInt parses it back to 5.
        this.value = (value == null) ? null : value.toString();
        this.type = (key == null) ? null : key.type;
        this.priority = priority;
        this.provider = provider;
        this.persistent = persistent;
    }

    public int getInt() throws DataTypeException {
        checkType(DataType.INT);
        // A null or non-numeric value makes parseInt throw NumberFormatException after the type
        // check passes.
        return Integer.parseInt(value);
    }

    public long getLong() throws DataTypeException {
        checkType(DataType.LONG);
        return Long.parseLong(value);
    }

    public String getString() throws DataTypeException {
        checkType(DataType.STRING);
        return value;
    }

    private void checkType(DataType expected) throws DataTypeException {
        // A unit built with a null key has a null type, so every getter throws.
        if (type != expected) {
            throw new DataTypeException();
        }
    }

    /**
     * The saved form that DataRegistry.loadFromJson reads back; a null value leaves src_value out.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The key must be non-null here, unlike in the constructor.
        json.put("key", key.code);
        json.put("src_value", value);
        json.put("priority", priority);
        json.put("provider", provider);
        json.put("is_persistence", persistent);
        return json;
    }

    public static class DataTypeException extends Exception {
    }
}
