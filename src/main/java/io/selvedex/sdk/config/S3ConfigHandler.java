/*
 * Holds the remote configuration the SDK reads from its DataRegistry. loadConfig copies each
 * stored setting into a public field and uses a default whenever the registry returns its -1 or
 * null not-found value; other code reads those fields directly or through isEventBlocked and
 * getHashedValue. One shared instance lives in InstanceHolder and is created the first time that
 * holder class is used. Fields keep their initializer values until loadConfig runs, and it must
 * run again after the registry changes before new values take effect.
 */
package io.selvedex.sdk.config;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.helper.SelvedexUtils;
import io.selvedex.sdk.registry.DataRegistry;
import logging.ErrorLogger;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S3ConfigHandler {

    private static final String DELIM                           = ":";
    private static final String PROPERTY_TYPE_ABX               = "abx";
    private static final String PROPERTY_TYPE_CUSTOM            = "custom";
    /**
     * Serves both as the field's starting value and as loadConfig's fallback when no SK_IP_PORT
     * string is stored.
     */
    private static final String DEFAULT_SK_IP_PORT              = "12700000000104200";

    public JSONArray blockedEvents;             //  banned event list | BLOCKED_EVT_LIST
    /**
     * Empty object when nothing is stored; when the stored string fails to parse, it keeps
     * whatever it held before.
     */
    public JSONObject eventSamplings;
    public int        propertyMaxSize     = 100;      // The default value is 100 count. | PROPERTY_MAX
    public boolean    selvedexPaused;               // set to TRUE to pause selvedex. | SELVEDEX_PAUSE
    public boolean    selvedexAllStopped;           // set to TRUE to stop all selvedex functions; also forces selvedexPaused | SELVEDEX_ALL_STOP
    public String     skIpPort                = DEFAULT_SK_IP_PORT;  // Change the default ip port based on the S3 config  | SK_INFO
    public int        skPingVersion           = 1;
    /**
     * Holds 300 only until loadConfig runs; after that it is the stored seconds times 1000, for
     * example 300000 when nothing is stored.
     */
    public int        skPingPeriodMillis      = 300;
    public boolean    inAppMessageActive      = false;
    public boolean    tvAttributionActive     = false;

    /**
     * The nested holder class delays creating the instance until InstanceHolder.instance is first
     * read.
     */
    public static class InstanceHolder {
        public static final S3ConfigHandler instance = new S3ConfigHandler();
    }

    // Returns the number mapped to the hash of the string stored under key, or -1 if absent or unknown.
    public final int getHashedValue(JSONObject jsonObject, String key) {
        // has is checked first, so a missing key returns -1 without entering the try block.
        if (jsonObject.has(key)) {
            try {
                Object value = jsonObject.get(key);
                // Only String values are hashed as they are; values of any other type are not
                // converted with toString.
                String hash = SelvedexUtils.md5Hex(value instanceof String ? (String) value : "");
                // containsKey comes before get because get returns null for an absent digest, and
                // unboxing that null into the int return would throw.
                if (HashValueMap.valuesByHash.containsKey(hash)) {
                    return HashValueMap.valuesByHash.get(hash);
                }
            } catch (JSONException e) {
                ErrorLogger.log(e, true);
            }
        }
        // Reached for a missing key, a digest with no table entry, or a JSONException.
        return -1;
    }

    public void loadConfig(DataRegistry dataRegistry) {
        // A missing list clears blockedEvents; a stored string that fails to parse leaves the
        // previous list in place.
        String blockedlist = dataRegistry.getString(DataKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, null);
        if (blockedlist != null) {
            try {
                blockedEvents = new JSONArray(blockedlist);
            } catch (JSONException e) {
                ErrorLogger.log(e, true);
            }
        } else {
            blockedEvents = null;
        }




        /** not used */
        final long appScanPeriod = dataRegistry.getLong(DataKey.LONG_S3_CONFIG_APP_SCAN_PERIOD, -1);
        final long appScanStop   = dataRegistry.getLong(DataKey.LONG_S3_CONFIG_APP_SCAN_STOP, -1);




        // -1 is the registry's not-found default and maps to 100; any other long is narrowed with
        // an int cast, so values outside int range wrap.
        long propertyMax = dataRegistry.getLong(DataKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, -1);
        if (propertyMax == -1) {
            propertyMaxSize = 100;
        } else {
            propertyMaxSize = (int) propertyMax;
        }

        // Only a stored 1 pauses; 0, 2 or a missing entry all leave the flag false.
        long adbrixpause = dataRegistry.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, -1);
        if (adbrixpause == -1) {
            selvedexPaused = false;
        } else {
            selvedexPaused = (adbrixpause == 1);
        }

        long adbrixallstop = dataRegistry.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, -1);
        if (adbrixallstop == -1) {
            selvedexAllStopped = false;
        } else {
            selvedexAllStopped = (adbrixallstop == 1);
        }

        // Runs after both flags are read, so all-stop wins over the pause setting: pause 0 with
        // all-stop 1 ends with selvedexPaused true.
        if(selvedexAllStopped){
            selvedexPaused = true;
        }

        String skipport = dataRegistry.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, null);
        skIpPort = (skipport == null) ? DEFAULT_SK_IP_PORT : skipport;

        // getInt's result is widened to long so the same -1 check works as for the other settings;
        // a stored -1 looks the same as a missing entry.
        long pingVersion = dataRegistry.getInt(DataKey.INT_S3_CONFIG_SK_PING_VERSION, -1);
        skPingVersion = (pingVersion == -1) ? 1 : (int)pingVersion;

        long pingPeriodSecond = dataRegistry.getInt(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, -1);
        // The stored value is in seconds, so 60 becomes 60000. The cast applies before the
        // multiplication, which is done in int, so anything above 2147483 seconds overflows.
        skPingPeriodMillis = (pingPeriodSecond == -1) ? 300*1000 : (int)pingPeriodSecond*1000;

        long inAppMessage = dataRegistry.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1);
        inAppMessageActive = (inAppMessage == -1) ? false : (inAppMessage == 1);

        String samplingConfig = dataRegistry.getString(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, null);
        if(samplingConfig != null) {
            try {
                // On a parse error eventSamplings keeps its previous value, which is null on a
                // first load.
                eventSamplings = new JSONObject(samplingConfig);
            } catch (JSONException e) {
                ErrorLogger.log(e, true);
            }
        }else{
            // After a load with nothing stored, eventSamplings is therefore never null.
            eventSamplings = new JSONObject();
        }

        long tvAttribution = dataRegistry.getLong(DataKey.LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE, -1);
        tvAttributionActive = (tvAttribution == -1) ? false : (tvAttribution == 1);

        AbxLog.d("Initialized default value - selvedex pause       : " + selvedexPaused, true);
        AbxLog.d("Initialized default value - banned event list  : " + blockedEvents, true);
        AbxLog.d("Initialized default value - property max size  : " + propertyMaxSize, true);
        AbxLog.d("Initialized default value - selvedex all stop    : " + selvedexAllStopped, true);
        AbxLog.d("Initialized default value - sk ip port         : " + skIpPort, true);
        AbxLog.d("Initialized default value - sk ping version    : " + skPingVersion, true);
        // Divided back to seconds so the log shows the stored unit.
        AbxLog.d("Initialized default value - sk ping period sec : " + skPingPeriodMillis/1000, true);
        AbxLog.d("Initialized default value - inAppMessage active : " + inAppMessageActive, true);
        AbxLog.d("Initialized default value - eventSamplings : " + eventSamplings, true);
        AbxLog.d("Initialized default value - TVAttribution active : " + tvAttributionActive, true);
    }

    /**
     * eventGroup must be "abx" or "custom"; entries have the form "type:name", for example
     * "custom:my_event" blocks only a custom event named my_event. Entries with more or fewer than
     * one colon are ignored.
     */
    public boolean isEventBlocked(String eventName, String eventGroup) {
        // A null or empty list means nothing is blocked.
        if (blockedEvents != null && blockedEvents.length() != 0) {

            for (int i = 0; i < blockedEvents.length(); i++) {
                try {
                    // split drops trailing empty strings, so "custom:" gives one part and is
                    // skipped, and "custom:a:b" gives three and is skipped as well.
                    String[] entryParts = blockedEvents.getString(i).split(DELIM);

                    // eventGroup has equals called on it, so it must not be null. A block applies
                    // only when both the prefix and the group match: "abx:purchase" does not block
                    // a custom event named purchase.
                    if (entryParts.length == 2 && (entryParts[0].equals(PROPERTY_TYPE_ABX) ||
                            entryParts[0].equals(PROPERTY_TYPE_CUSTOM))) {
                        if (eventGroup.equals(PROPERTY_TYPE_CUSTOM) && entryParts[0].equals(PROPERTY_TYPE_CUSTOM) ) {
                            if (entryParts[1].equals(eventName)) {
                                AbxLog.d("S3ConfigHandler :: custom event is blocked ! : " + eventName, true);
                                return true;
                            }
                        } else if (eventGroup.equals(PROPERTY_TYPE_ABX) && entryParts[0].equals(PROPERTY_TYPE_ABX)) {
                            if(entryParts[1].equals(eventName)){
                                AbxLog.d("S3ConfigHandler :: ABX event is blocked ! : " + eventName, true);
                                return true;
                            }
                        }
                    }

                } catch (JSONException e) {
                    // An entry that getString rejects is logged and skipped, and the loop moves on
                    // to the next entry.
                    AbxLog.d("Blocked Event Exception " + e.getMessage(), true);
                    AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                }

            }
            return false;
        }

        return false;
    }

}
