package io.selvedex.sdk.connection;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.domain.model.IdType;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.event.ProbabilityConfig;
import io.selvedex.sdk.functional.MapConsumer;
import io.selvedex.sdk.helper.SelvedexUtils;
import io.selvedex.sdk.registry.DataRegistry;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides whether an event is dropped, using per-key sampling probabilities from stored config.
 */
public class EventSampler {
    public final DataRegistry storage;
    public final HashSet<String> alwaysAllowed;
    public ProbabilityConfig samplingConfig;

    public EventSampler(DataRegistry storage) {
        this.storage = storage;

        // load config from storage
        String probabilityString = storage.getString(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, "");
        JSONObject json;
        try {
            json = new JSONObject(probabilityString);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        samplingConfig = ProbabilityConfig.fromJson(json);

        // add config change callback
        storage.addListener(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, this::onSamplingDataChanged);

        /*
         * Events that should not be sampled.
         * */
        alwaysAllowed = new HashSet<>();
        // Keys in this set bypass sampling whatever probability is configured.
        alwaysAllowed.add("abx:first_open");
        alwaysAllowed.add("abx:deeplink_open");
        alwaysAllowed.add("abx:daily_first_open");
        alwaysAllowed.add("abx:set_push");
        alwaysAllowed.add("abx:login");
        alwaysAllowed.add("abx:user_property_changed");
    }

    public void onSamplingDataChanged(DataUnit oldUnit, DataUnit newUnit) {
        // load & update config
        try {
            // A null old unit compares as "", so the first non-null value is always
            // applied. A parse failure keeps the previous config.
            String oldStr = oldUnit != null ? oldUnit.getString() : "";
            String newStr = newUnit.getString();
            if (newStr != null && !newStr.equals(oldStr)) {
                samplingConfig = ProbabilityConfig.fromJson(new JSONObject(newStr));
            }
        } catch (DataUnit.DataTypeException | JSONException e) {
            e.printStackTrace();
        }
    }

    public static String buildKey(EventRecord record, String openType) {
        return record.group + ":" + openType;
    }

    public static String getOpenType(Map attrs) {
        return (String) attrs.get("abx:open_type");
    }

    public static String stripStringPrefix(String s) {
        return s.replace("string:", "");
    }

    /**
     * For start_session events the key is group plus ":" plus abx:open_type without its
     * "string:" prefix. So "string:push" gives "<group>:push". Missing attributes or open type
     * give "". Other events use group:name.
     */
    public final String resolveEventKey(EventRecord record) {
        if ("start_session".equals(record.name)) {
            Optional key = Optional.of(record.attributes)
                    .map((MapConsumer) attributes -> getOpenType((Map) attributes))
                    .map((MapConsumer) openType -> stripStringPrefix((String) openType))
                    .map((MapConsumer) openType -> buildKey(record, (String) openType));
            return (String) key.orElse("");
        } else {
            return record.group + ":" + record.name;
        }
    }

    /**
     * Returns true if the given event key is blocked by the sampling filter.
     * */
    public boolean isSampledOut(String key) {
        if (alwaysAllowed.contains(key)) {
            AbxLog.d(key + " should not be blocked by sampling filter!", true);
            return false;
        }

        // A key absent from the config is never sampled out.
        int probability = samplingConfig.probabilities
                .optInt(key, -1);

        // -1 means probability was not set.
        if (probability == -1) {
            return false;
        }

        // Only ADID-based configs filter. Any other type never blocks.
        if (samplingConfig.type == IdType.ADID) {
            String adid = storage.getString(DataKey.STRING_ADID, null);
            if (adid == null) {
                return false;
            }
            // An empty ADID, or a failed hash, gives -1, which a probability of 0 or more never
            // reaches.
            int remainder = adid.isEmpty() ? -1 : hashRemainder(adid);

            // If the remainder is not less than probability,
            // the event should be filtered out.
            if (probability <= remainder) {
                AbxLog.d(String.format(Locale.US, "%s is blocked by sampling filter! " +
                        "(remainder = %d%%, probability = %d%%)", key, remainder, probability), true);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the first four SHA-256 bytes little-endian as an unsigned 32-bit value, then reduces
     * it to 0 to 99. Returns -1 if SHA-256 is unavailable.
     */
    static int hashRemainder(String s) {
        int remainder = -1; // -1 means "invalid"

        // get the first 4 bytes from the SHA-256 hash of the input string.
        byte[] digest;

        try {
            MessageDigest digester;
            digester = MessageDigest.getInstance("SHA-256");
            digester.update(s.getBytes(Charset.forName("UTF-8")));
            digest = digester.digest();
        } catch (NoSuchAlgorithmException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return remainder;
        }

        // convert the bytes to an integer,
        // and take the remainder of dividing by 10^7
        long digest32b = SelvedexUtils.toUnsignedLong(digest[0])
                | SelvedexUtils.toUnsignedLong(digest[1]) << 8
                | SelvedexUtils.toUnsignedLong(digest[2]) << 16
                | SelvedexUtils.toUnsignedLong(digest[3]) << 24;

        // 10^7 is a multiple of 100, so both steps together equal value % 100. For example,
        // 1234567890 becomes 4567890, then 90.
        remainder = (int) (digest32b % Math.pow(10, 7));
        remainder = remainder % 100; // to make the result a percentage

        return remainder;
    }
}
