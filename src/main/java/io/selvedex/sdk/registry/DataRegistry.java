/*
 * Keeps typed data units in memory by key and persists them as one JSON string in a key-value
 * store. The constructor loads the stored JSON. put accepts a unit only if its priority is at
 * least the stored one's, may notify listeners for that key, and marks the registry dirty for
 * persistent units. save writes the whole map back when dirty. The typed getters read under a read
 * lock and fall back to the caller's default on any failure.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataType;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.connection.MessageLogger;
import io.selvedex.sdk.storage.KeyValueStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 데이터 항목(DataUnit)을 키별로 불러오고 저장하는 클래스
 *
 */
public class DataRegistry {
    /**
     * Set by put when an accepted unit is persistent and cleared by save; while false, save writes
     * nothing.
     */
    public boolean dirty = false;

    /**
     * Each key holds at most one unit; put decides replacement by priority.
     */
    public ConcurrentHashMap<DataKey, DataUnit> entries = new ConcurrentHashMap<>();
    public final KeyValueStore storage;
    public final MessageLogger logger;
    /**
     * Off by default, so listeners registered with addListener are not called until this is set to
     * true.
     */
    public boolean notifyOnChange = false;
    /**
     * Listener lists per key, which put calls in registration order.
     */
    public HashMap<DataKey, List<DataChangeListener>> listeners;
    /**
     * Guards entries for the typed getters and put; a thread holding the write lock may still take
     * the read lock, so a listener can call the getters.
     */
    public final ReentrantReadWriteLock lock;

    /*
     * 처음 데이터를 불러오는 작업을 담당하는 로직
     */
    public DataRegistry(KeyValueStore storage, MessageLogger logger) {
        this.storage = storage;
        this.logger = logger;
        listeners = new HashMap<>();
        lock = new ReentrantReadWriteLock();

        // With no stored string the registry starts empty. Otherwise loadFromJson fills entries
        // directly, bypassing put, so no priorities are compared, dirty stays false and no
        // listener runs.
        String jsonString = storage.getString("abx_data_registry_v1");
        if (jsonString == null) {
            logger.logDebug("DataRegistry 데이터가 없습니다. 앱을 최초 실행했거나, 사용자가 데이터를 삭제할경우 발생합니다.");
        } else {
            loadFromJson(jsonString);
        }
    }

    /**
     * Returns defaultValue when the key is absent or on any exception, including a unit whose type
     * is not DOUBLE or a value Double.parseDouble rejects, and logs the stack trace. Example: a
     * DOUBLE unit holding "2.5" yields 2.5.
     */
    public double getDouble(DataKey key, double defaultValue) {
        try {
            lock.readLock().lock();
            DataUnit du = entries.get(key);
            if (du == null) {
                return defaultValue;
            } else if (du.type != DataType.DOUBLE) {
                throw new DataUnit.DataTypeException();
            } else {
                return Double.parseDouble(du.value);
            }
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * An absent key gives defaultValue; otherwise conversion is left to DataUnit.getInt, and any
     * exception it throws also gives defaultValue after logging. getLong and getString follow the
     * same pattern.
     */
    public int getInt(DataKey key, int defaultValue) {
        try {
            lock.readLock().lock();
            DataUnit du = entries.get(key);
            if (du == null) {
                return defaultValue;
            } else {
                return du.getInt();
            }
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    public long getLong(DataKey key, long defaultValue) {
        try {
            lock.readLock().lock();
            DataUnit du = entries.get(key);
            if (du == null) {
                return defaultValue;
            } else {
                return du.getLong();
            }
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getString(DataKey key, String defaultValue) {
        try {
            lock.readLock().lock();
            DataUnit du = entries.get(key);
            if (du == null) {
                return defaultValue;
            } else {
                return du.getString();
            }
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Does nothing unless a persistent unit changed since the last save; a JSON failure still
     * clears dirty, so that change is not retried. Dirty is cleared under the lock before the
     * snapshot, so a put made meanwhile marks it again and is saved next time.
     */
    public void save() {
        if (!dirty) {
            return;
        }

        lock.writeLock().lock();
        dirty = false;
        lock.writeLock().unlock();
        try {
            // toJsonString serializes every entry, persistent or not, under the same store key the
            // constructor reads.
            storage.putString("abx_data_registry_v1", toJsonString());
        } catch (JSONException e) {
            logger.logDebug("DataRegistry 데이터를 저장하지 못했습니다. 이런 경우는 발생해서는 안됩니다.");
        }
    }

    /**
     * Creates the key's list on first registration and appends afterwards, so the same listener
     * added twice is called twice.
     */
    public void addListener(DataKey key, DataChangeListener listener) {
        if (!listeners.containsKey(key)) {
            listeners.put(key, new ArrayList<>(Arrays.asList(listener)));
        } else {
            List<DataChangeListener> listenerList = listeners.get(key);
            if (listenerList == null) {
                return;
            }
            listenerList.add(listener);
        }
    }

    public void put(DataUnit du) {
        lock.writeLock().lock();
        // Null units or keys are ignored; the lock is released here because this return comes
        // before the try whose finally would release it.
        if (du == null || du.key == null) {
            lock.writeLock().unlock();
            return;
        }
        try {
            DataUnit originalDu = entries.get(du.key);

            // Equal priority replaces. With a stored priority of 5, a new unit of priority 5 or 7
            // is stored, while one of priority 3 is dropped without notifying anyone or touching
            // dirty.
            if (originalDu == null || du.priority >= originalDu.priority) {
                entries.put(du.key, du);

                if (notifyOnChange) {
                    List<DataChangeListener> listenerList = listeners.get(du.key);
                    if (listenerList != null) {
                        for (DataChangeListener dcl : listenerList) {
                            // Listeners run synchronously while the write lock is held, so other
                            // threads' reads and writes wait until every listener returns;
                            // originalDu is null for a key's first value.
                            dcl.onChanged(originalDu, du);
                        }
                    }
                }

                // A non-persistent unit never clears dirty, so an earlier persistent change is
                // still saved.
                dirty |= du.persistent;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Any failure outside the inner catch, such as a missing key, priority or is_persistence
     * field, stops the loop and logs the raw JSON; entries read before it stay loaded. Loaded
     * units replace existing ones without a priority check.
     */
    public final void loadFromJson(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            JSONArray jsonArray = jsonObject.getJSONArray("dataUnits");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                String rawValue = null;
                String provider = null;
                try {
                    rawValue = jo.getString("src_value");
                    provider = jo.getString("provider");

                } catch (JSONException jsonException) {
                    // Missing 'src_value' or 'provider': the entry is loaded without a value
                    rawValue = null;
                }
                // DataKey.fromKey maps the stored integer back to a key; it is looked up twice,
                // once for the map key and once for the unit.
                entries.put(DataKey.fromKey(jo.getInt("key")),
                        new DataUnit(DataKey.fromKey(jo.getInt("key")),
                                rawValue,
                                jo.getInt("priority"),
                                provider,
                                jo.getBoolean("is_persistence")));
            }
        } catch (Exception e) {
            logger.logError("DataRegistry에서 전체 항목을 가져오는데 실패했습니다. 원본 JSON : " + jsonString);
        }
    }

    /**
     * Unlike the other getters, this takes no lock and reports problems as exceptions instead of
     * returning a default.
     */
    public boolean getBooleanOrThrow(DataKey key) throws DataUnit.DataTypeException, MissingKeyException {
        if (!entries.containsKey(key)) {
            throw new MissingKeyException();
        }
        final DataUnit du = entries.get(key);
        if (du.type != DataType.BOOLEAN) {
            throw new DataUnit.DataTypeException();
        }
        // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
        // stored text reads as false.
        return Boolean.parseBoolean(du.value);
    }

    /**
     * Applies the same type rule as getBooleanOrThrow, but a missing key, a wrong type or any
     * other error all yield defaultValue.
     */
    public boolean getBoolean(DataKey key, boolean defaultValue) {
        try {
            lock.readLock().lock();
            DataUnit du = entries.get(key);
            if (du == null) {
                return defaultValue;
            } else if (du.type != DataType.BOOLEAN) {
                throw new DataUnit.DataTypeException();
            } else {
                return Boolean.parseBoolean(du.value);
            }
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Null means a missing key or a non-BOOLEAN unit; a stored "false" still returns
     * Boolean.FALSE.
     */
    @Nullable
    public Boolean getBooleanOrNull(DataKey key) {
        try {
            return getBooleanOrThrow(key);
        } catch (DataUnit.DataTypeException | MissingKeyException e) {
            return null;
        }
    }

    /**
     * Produces an object with one "dataUnits" array holding each entry's getJson() in map
     * iteration order, the shape loadFromJson reads back.
     */
    public final String toJsonString() throws JSONException {
        JSONObject resultJsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();


            for (DataUnit du : entries.values()) {
                jsonArray.put(du.getJson());
            }

            resultJsonObject.put("dataUnits", jsonArray);

        } catch (ConcurrentModificationException e) {
            AbxLog.d("DataRegistry." + "toJsonString" + " exception: " + Arrays.toString(e.getStackTrace()), true);
            return resultJsonObject.toString();
        }

        return resultJsonObject.toString();
    }

    /**
     * Calls are serialized, so two concurrent calls give two values. With a stored value of 4 this
     * writes 5 at priority 5 and returns 5.
     */
    public synchronized long increment(DataKey key) {
        // getLong treats a missing key or unreadable value as 0, so the first call yields 1. If
        // the stored unit's priority is above 5, put ignores the new unit, yet newVal is still
        // returned.
        long newVal = this.getLong(key, 0) + 1;
        this.put(new DataUnit(key, newVal, 5, DataRegistry.class.getName(), true));
        return newVal;
    }

    /**
     * Thrown by getBooleanOrThrow when the key has no entry.
     */
    public static class MissingKeyException extends Exception {
    }
}
