package io.selvedex.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.registry.DataRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class S3ConfigHandlerTest {

    /**
     * Each call builds a new component, so each test gets its own registry.
     */
    private static DataRegistry registry() throws Exception {
        AbxComponentImpl component = new AbxComponentImpl();
        component.context = RuntimeEnvironment.getApplication();
        return component.getDataRegistry();
    }

    private static void put(DataRegistry registry, DataKey key, Object value) {
        registry.put(new DataUnit(key, value, 5, "test", true));
    }

    @Test
    public void loadsStoredConfigAndFallsBackToDefaults() throws Exception {
        DataRegistry registry = registry();
        S3ConfigHandler config = new S3ConfigHandler();
        // Defaults with nothing stored: 100, not paused, a 300000 ms ping period, no block list
        // and an empty sampling.
        config.loadConfig(registry);
        assertEquals(100, config.propertyMaxSize);
        assertFalse(config.selvedexPaused);
        assertEquals(300000, config.skPingPeriodMillis);
        assertNull(config.blockedEvents);
        assertEquals(0, config.eventSamplings.length());

        put(registry, DataKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, 20L);
        put(registry, DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 1L);
        // Stored in seconds and held in milliseconds: 60 becomes 60000.
        put(registry, DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, 60);
        put(registry, DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, 1L);
        // Entries are "group:name". "bad" has no group and blocks nothing.
        put(registry, DataKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, "[\"custom:my_event\",\"abx:login\",\"bad\"]");
        put(registry, DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, "{\"type\":0}");
        config.loadConfig(registry);
        assertEquals(20, config.propertyMaxSize);
        // All-stop implies pause.
        assertTrue(config.selvedexAllStopped);
        assertTrue(config.selvedexPaused);
        assertEquals(60000, config.skPingPeriodMillis);
        assertTrue(config.inAppMessageActive);
        assertEquals(0, config.eventSamplings.getInt("type"));

        // The group has to match too: my_event is blocked only under custom.
        assertTrue(config.isEventBlocked("my_event", "custom"));
        assertFalse(config.isEventBlocked("my_event", "abx"));
        assertTrue(config.isEventBlocked("login", "abx"));
        assertFalse(config.isEventBlocked("bad", "custom"));
    }

    @Test
    public void aMalformedStoredSamplingOnTheFirstLoadIsLeftUnset() throws Exception {
        DataRegistry registry = registry();
        // Unlike the empty default with nothing stored, a stored value that does not parse leaves
        // the field null.
        put(registry, DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, "{bad");
        S3ConfigHandler config = new S3ConfigHandler();
        config.loadConfig(registry);
        assertNull(config.eventSamplings);
    }

    @Test
    public void unknownOrMissingHashedValueIsMinusOne() throws Exception {
        S3ConfigHandler config = new S3ConfigHandler();
        org.json.JSONObject json = new org.json.JSONObject("{\"red\":\"not a known value\"}");
        // An unknown value and a missing key both give -1.
        assertEquals(-1, config.getHashedValue(json, "red"));
        assertEquals(-1, config.getHashedValue(json, "blue"));
    }
}
