/*
 * Reads device state that can change between runs (advertising ID and its opt-out flag, screen
 * size and orientation, network type, battery, language, country, time zone offset and the
 * automatic-time setting) and writes each value into the shared DataRegistry. start() and handle()
 * both run collectState(), and handle() then tells the job. The advertising ID is compared with
 * the GAID stored on the last run. A change is sent as an "adid_changed" EventRecord to every
 * registered observer before the new GAID overwrites the old one. The ADID and IGAW fallbacks read
 * the UUID that StaticInfoCollector.start writes.
 */
package io.selvedex.sdk.device;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.utils.CommonUtils;

import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.helper.SelvedexUtils;
import io.selvedex.sdk.registry.DataRegistry;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DynamicInfoCollector extends BaseHandler {
    /**
     * Pairs the advertising ID, which may be null, with its limit-tracking flag, so that one
     * source is chosen once and then read by every later step.
     */
    public static class AdIdResult {
        public final String adId;
        public final boolean limitAdTracking;

        public AdIdResult(String adId, boolean limitAdTracking) {
            this.adId = adId;
            this.limitAdTracking = limitAdTracking;
        }
    }

    /**
     * Each observer receives the adid_changed event synchronously, in list order; nothing in this
     * class adds to the list.
     */
    public List<IObserver<EventRecord>> observers = new ArrayList<>();
    public Context context;

    public DynamicInfoCollector(DataRegistry store, Context context) {
        super(store);
        this.context = context;
    }

    @Override
    public void start() {
        collectState();
    }

    /**
     * Collects the values, then tells the job.
     */
    @Override
    public void handle(Job job) {
        // Collection finishes before onInitSuccess, so the job is told only after every value is
        // in the store.
        collectState();
        job.onInitSuccess();
    }

    public void collectState() {
        // ADID + ADID opt out
        AdIdResult adIdResult;
        AdvertisingIdClient.Info adIdInfo = null;
        // Any failure from the Play services lookup is logged and leaves adIdInfo null, which
        // sends the code to the fallbacks below.
        try {
            adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        }
        // Sources are tried in order. The first is the Play services ID, if it is non-empty. Next,
        // on the manufacturer checked below, the ID and opt-out come from secure settings, where
        // limit_ad_tracking 1 means opted out and a missing setting counts as 0. Otherwise there
        // is no ID and tracking is limited.
        if (adIdInfo != null && !CommonUtils.isNullOrEmpty(adIdInfo.getId())) {
            adIdResult = new AdIdResult(adIdInfo.getId(), adIdInfo.isLimitAdTrackingEnabled());
        } else if ("Amazon".equals(Build.MANUFACTURER)) {
            ContentResolver resolver = context.getContentResolver();
            String adId = Settings.Secure.getString(resolver, "advertising_id");
            boolean limitAdTracking = Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) == 1;
            adIdResult = new AdIdResult(adId, limitAdTracking);
        } else {
            adIdResult = new AdIdResult(null, true);
        }

        // check ADID change
        String previousGaid = this.store.getString(DataKey.STRING_GAID, null);
        // True when the stored GAID and the new ID differ in either direction: for example, stored
        // null with a new value, or a stored value with a new null. Two nulls or equal strings
        // send nothing. This check must run before the GAID is overwritten below, or it would
        // compare the new ID with itself.
        if ((previousGaid != null && !previousGaid.equals(adIdResult.adId) || previousGaid == null && adIdResult.adId != null)) {
            HashMap<String, Object> message = new HashMap<>();
            message.put("prev_gaid", previousGaid);
            message.put("curr_gaid", adIdResult.adId);

            EventRecord eventRecord = new EventRecord("abx", "adid_changed", CommonUtils.parseValueWithDataType(message, CommonUtils.FixType.PREFIX), 0L, 0L);
            for (IObserver<EventRecord> obs : observers) {
                obs.update(eventRecord);
            }
        }

        // ADID
        if (store.getString(DataKey.STRING_ADID, null) == null) {
            // ADID is written only when the store has none, so the first value decided here is
            // kept on later runs. A null or all-zero ID is replaced by the stored UUID with a
            // "uuid:" prefix, or by null if no UUID is stored yet.
            String adid;
            if (adIdResult.adId == null || adIdResult.adId.equals("00000000-0000-0000-0000-000000000000")) {
                String uuid = store.getString(DataKey.STRING_UUID, null);
                adid = (uuid == null) ? null : "uuid:" + uuid;
            } else {
                adid = adIdResult.adId;
            }
            store.put(new DataUnit(DataKey.STRING_ADID, adid, 5, DynamicInfoCollector.class.getName(), true));
        }

        // GAID
        String gaid = adIdResult.adId;
        // Unlike ADID, GAID is rewritten on every run, and a null or all-zero ID is stored as an
        // empty string rather than null.
        if (gaid == null || gaid.equals("00000000-0000-0000-0000-000000000000")) {
            gaid = "";
        }
        store.put(new DataUnit(DataKey.STRING_GAID, gaid, 5, DynamicInfoCollector.class.getName(), true));
        recordBoolean(DataKey.BOOLEAN_AD_ID_OPT_OUT, adIdResult.limitAdTracking, 5, true);

        // IGAWID
        String igawSrc;
        // The input to md5HexOrNull is the advertising ID with a fixed suffix or, when there is no
        // ID, the stored UUID with the same suffix; the hex result gets an "iga:" prefix.
        if (null == adIdResult.adId) {
            igawSrc = store.getString(DataKey.STRING_UUID, null);
            igawSrc = "iga:" + SelvedexUtils.md5HexOrNull(igawSrc + "!gaWrk");
        } else {
            igawSrc = "iga:" + SelvedexUtils.md5HexOrNull(adIdResult.adId + "!gaWrk");
        }
        store.put(new DataUnit(DataKey.STRING_IGAW_ID, igawSrc, 5, DynamicInfoCollector.class.getName(), true));

        // Resolution
        String resolution;
        // A missing WindowManager leaves resolution null, which is stored as is.
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (window == null) {
            resolution = null;
        } else {
            Display display = window.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // The two sizes are ordered by orientation: a landscape size of 1920 by 1080 is stored
            // as "1080x1920", the same string as the portrait size.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                resolution = size.x + "x" + size.y;
            } else {
                resolution = size.y + "x" + size.x;
            }
        }

        store.put(new DataUnit(DataKey.STRING_RESOLUTION, resolution, 5, DynamicInfoCollector.class.getName(), false));
        recordBoolean(DataKey.BOOLEAN_IS_PORTRAIT,
                context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT,
                5, false);

        // Network
        String network = "unknown";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            network = "unknown";
        } else {
            // API 23 and later read the active network's transports. Wi-Fi is checked before
            // cellular, and a network with neither, or no active network, stays "unknown".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network nw = connectivityManager.getActiveNetwork();
                if (nw == null) {
                    network = "unknown";
                } else {
                    NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
                    if (actNw == null) {
                        network = "unknown";
                    } else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        network = "wifi";
                    } else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        network = "mobile";
                    }
                }
            } else {
                // Older releases check mobile first, so a device with both mobile and Wi-Fi
                // connected or connecting reports "mobile". Any exception reports "unknown".
                try {
                    NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    if (mobile != null &&
                            (mobile.getState() == NetworkInfo.State.CONNECTED || mobile.getState() == NetworkInfo.State.CONNECTING)) {
                        network = "mobile";
                    } else if (wifi == null) {
                        network = "unknown";
                    } else if (wifi.getState() == NetworkInfo.State.CONNECTED || wifi.getState() == NetworkInfo.State.CONNECTING) {
                        network = "wifi";
                    } else {
                        network = "unknown";
                    }
                } catch (Exception e) {
                    AbxLog.w(Arrays.toString(e.getStackTrace()), true);
                    network = "unknown";
                }
            }
        }
        store.put(new DataUnit(DataKey.STRING_NETWORK, network, 5, DynamicInfoCollector.class.getName(), false));

        // Battery level
        int level = -1, scale = -1;
        // Registering a null receiver for the sticky battery intent returns the last broadcast
        // without subscribing. A null intent leaves level and scale at -1.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        // The percent is level over scale times 100, truncated: level 45 with scale 100 gives 45.
        recordInteger(DataKey.INT_BATT_L, (int) (((float) level / (float) scale) * 100.0f), 5, false);

        // Battery charging
        int chargePlug = -1;
        Intent bs = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (bs != null) {
            chargePlug = bs.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        // Only the USB, AC and wireless plug values count as charging; unplugged or a missing
        // extra gives false.
        boolean USBCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean ACCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        boolean WCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        recordBoolean(DataKey.BOOLEAN_BATT_C, USBCharge || ACCharge || WCharge, 5, false);

        // Language
        String language = "";
        // Language falls back from the first configuration locale to the default locale, then to
        // "unknown". It is upper-cased with Locale.US so the result does not depend on the device
        // locale: "ko" becomes "KO". The locale list needs API 24, so older releases use only the
        // default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                if (context != null && context.getResources() != null &&
                        context.getResources().getConfiguration() != null &&
                        context.getResources().getConfiguration().getLocales().size() > 0) {

                    language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
                }

                if (!CommonUtils.isNullOrEmpty(language)) {
                    language = language.toUpperCase(Locale.US);
                } else {
                    language = Locale.getDefault().getLanguage();
                    if (!CommonUtils.isNullOrEmpty(language)) {
                        language = language.toUpperCase(Locale.US);
                    } else {
                        language = "unknown";
                    }
                }
            } catch (Exception ignored) {
                language = Locale.getDefault().getLanguage();
                if (!CommonUtils.isNullOrEmpty(language)) {
                    language = language.toUpperCase(Locale.US);
                } else {
                    language = "unknown";
                }
            }
        } else {
            language = Locale.getDefault().getLanguage();
            if (!CommonUtils.isNullOrEmpty(language)) {
                language = language.toUpperCase(Locale.US);
            } else {
                language = "unknown";
            }
        }
        store.put(new DataUnit(DataKey.STRING_LANGUAGE, language, 5, DynamicInfoCollector.class.getName(), false));

        // Country
        String country = "";
        try {
            TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            // The network country is used only with a ready SIM on a non-CDMA phone. Otherwise, if
            // the ISO is empty, or if any call throws (as when the service is absent), the default
            // locale's country is stored as returned, without upper-casing.
            if (manager.getSimState() == TelephonyManager.SIM_STATE_READY && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                country = manager.getNetworkCountryIso();
                if (!CommonUtils.isNullOrEmpty(country)) {
                    country = country.toUpperCase(Locale.US);
                } else {
                    country = Locale.getDefault().getCountry();
                }
            } else {
                country = Locale.getDefault().getCountry();
            }
        } catch (Exception ignored) {
            country = Locale.getDefault().getCountry();
        }
        store.put(new DataUnit(DataKey.STRING_COUNTRY, country, 5, DynamicInfoCollector.class.getName(), true));



        // TIME ZONE OFFSET (분단위)
        int timeZoneOffset = 0;
        try {
            TimeZone timeZone = TimeZone.getDefault();
            // The short display name, in its daylight form when daylight time is in effect now, is
            // parsed when it has nine characters. For example, "GMT-05:30" gives 5*60+30 = 330,
            // then -330 because the fourth character is not '+'.
            String tzName = timeZone.getDisplayName(timeZone.inDaylightTime(new Date()), TimeZone.SHORT);

            if (!CommonUtils.isNullOrEmpty(tzName)) {
                // remove GMT from GMT+09:00
                if (tzName.length() == 9) { // if valid
                    String offsetStr = tzName.substring(4);

                    String[] split = offsetStr.split(":");
                    timeZoneOffset = Integer.valueOf(split[0]) * 60 + Integer.valueOf(split[1]);
                    if (tzName.charAt(3) != '+') { // reverse sign
                        timeZoneOffset = timeZoneOffset * -1;
                    }
                } else { // an abbreviation such as KST or EST: the zone's own offset now
                    timeZoneOffset = timeZone.getOffset(System.currentTimeMillis()) / 60000;
                }
            }
        } catch (AssertionError|Exception e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        }
        recordInteger(DataKey.INT_TIME_ZONE_OFFSET, timeZoneOffset, 5, true);

        int deviceTimeType = 0;
        // AUTO_TIME maps 1 (automatic) to 1 and 0 (manual) to 2. A missing setting, read as -1, or
        // any other value maps to 0.
        deviceTimeType = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, -1);

        if(deviceTimeType == 1) {
            deviceTimeType = 1;
        }
        else if (deviceTimeType == 0){
            deviceTimeType = 2;
        }
        else{
            deviceTimeType = 0; // unknown
        }
        recordInteger(DataKey.INT_DEVICE_TIME_TYPE, deviceTimeType, 5, true);

    }
}
