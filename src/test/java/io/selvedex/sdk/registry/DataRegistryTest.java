package io.selvedex.sdk.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.storage.SharedPrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataRegistryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new component on the same application context, so a second registry reads
     * what save() stored.
     */
    private DataRegistry open() throws Exception {
        AbxComponentImpl component = new AbxComponentImpl();
        component.context = context;
        return component.getDataRegistry();
    }

    private static DataUnit unit(DataKey key, Object value, int priority, boolean persistent) {
        return new DataUnit(key, value, priority, "test", persistent);
    }

    @Test
    public void valuesOfEveryTypeSurviveSaveAndReload() throws Exception {
        DataRegistry registry = open();
        registry.put(unit(DataKey.STRING_APPKEY, "0123456789abcdefghijkl", 5, true));
        registry.put(unit(DataKey.LONG_SESSION_ORDER_NO, 41L, 5, true));
        registry.put(unit(DataKey.INT_TIME_ZONE_OFFSET, 9, 5, true));
        registry.put(unit(DataKey.BOOLEAN_IS_PUSH_ENABLE, true, 5, true));
        registry.put(unit(DataKey.DOUBLE_LOCATION_LAT, 37.5665, 5, true));
        // increment returns the new value, 41 to 42, and the reload below shows that the
        // incremented value is saved.
        assertEquals(42L, registry.increment(DataKey.LONG_SESSION_ORDER_NO));
        registry.save();

        DataRegistry reloaded = open();
        assertEquals("0123456789abcdefghijkl", reloaded.getString(DataKey.STRING_APPKEY, null));
        assertEquals(42L, reloaded.getLong(DataKey.LONG_SESSION_ORDER_NO, 0));
        assertEquals(9, reloaded.getInt(DataKey.INT_TIME_ZONE_OFFSET, 0));
        assertEquals(Boolean.TRUE, reloaded.getBooleanOrNull(DataKey.BOOLEAN_IS_PUSH_ENABLE));
        assertEquals(37.5665, reloaded.getDouble(DataKey.DOUBLE_LOCATION_LAT, 0), 0);
        // A getter of another type than the key's gives the default.
        assertEquals(-1, reloaded.getInt(DataKey.STRING_APPKEY, -1));
        // A key that was never put reads as null.
        assertNull(reloaded.getBooleanOrNull(DataKey.BOOLEAN_IS_SDK_STOPPED));
    }

    @Test
    public void lowerPriorityLosesAndOnlyPersistentChangesAreSaved() throws Exception {
        DataRegistry registry = open();
        registry.put(unit(DataKey.STRING_ADID, "first", 5, false));
        // Priority 4 is below the held 5, so this put is dropped; an equal priority replaces the
        // value.
        registry.put(unit(DataKey.STRING_ADID, "lower", 4, false));
        assertEquals("first", registry.getString(DataKey.STRING_ADID, null));
        registry.put(unit(DataKey.STRING_ADID, "equal", 5, false));
        assertEquals("equal", registry.getString(DataKey.STRING_ADID, null));

        registry.save();
        // Every unit here was put with persistent false, so save() writes none of them.
        assertNull(open().getString(DataKey.STRING_ADID, null));
    }

    @Test
    public void listenersHearChangesOnlyWhileNotifying() throws Exception {
        DataRegistry registry = open();
        List<String> heard = new ArrayList<>();
        registry.addListener(DataKey.STRING_SDK_VERSION, (prior, next) ->
                heard.add((prior == null ? null : prior.value) + ">" + next.value));

        // This put happens while notifyOnChange is false, so the listener is not told, but the
        // value becomes the prior one.
        registry.put(unit(DataKey.STRING_SDK_VERSION, "2.2.0.0", 5, true));
        registry.notifyOnChange = true;
        registry.put(unit(DataKey.STRING_SDK_VERSION, "2.3.1.2", 5, true));
        // Priority 1 loses to 5, and a change to another key never reaches this listener.
        registry.put(unit(DataKey.STRING_SDK_VERSION, "1.0.0.0", 1, true));
        registry.put(unit(DataKey.STRING_DFN_ID, "other key", 5, true));

        assertEquals(1, heard.size());
        assertEquals("2.2.0.0>2.3.1.2", heard.get(0));
    }

    @Test
    public void unreadableSavedDataStartsEmpty() throws Exception {
        SharedPrefsStore store = new SharedPrefsStore(context);
        store.putString("abx_data_registry_v1", "{not json");
        // Text that is not JSON under the registry's store key leaves the registry empty instead
        // of failing.
        DataRegistry registry = open();
        assertTrue(registry.entries.isEmpty());
        assertFalse(registry.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE, false));
    }
}
