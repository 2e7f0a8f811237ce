/*
 * Static helpers for the SDK: deeplink handling, stop, pause and GDPR flags read from a
 * DataRegistry, UTC and local date formatting and parsing, MD5 hex digests, and a network check.
 * The deeplink methods share one pattern. They decode the URI and escape # as %23 so that query
 * parameters stay readable. They strip abx_tid and abx_tracker_id from the decoded string, and
 * they mark links on the SDK's own hosts (isSelvedexLink) with is_used_abx_applink=true. The flag
 * methods treat only a stored 1 as set. getDrState combines two boolean flags, and
 * handleSdkStopped merges the GDPR, deletion and pause checks into one stop answer. The class
 * holds no fields.
 */
package io.selvedex.sdk.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DrState;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class SelvedexUtils
{
    /**
     * Widens a signed byte to its 0-255 value; for example, byte -1 (0xFF) becomes 255 rather than
     * -1.
     */
    public static long toUnsignedLong(byte x) {
        return ((long) x) & 0xffL;
    }

    /**
     * Returns the activity's intent data, decoded and reparsed, or null when the activity, its
     * intent or its data is null; no parameters are removed here.
     */
    public static Uri getDeeplinkUri(Activity activity) {
        if (activity != null && activity.getIntent() != null && activity.getIntent().getData() != null) {
            Uri uri = Uri.parse(Uri.decode(activity.getIntent().getData().toString()));
            return uri;
        }
        return null;
    }

    /**
     * Returns the decoded deeplink with abx_tid and abx_tracker_id removed and, for the SDK's own
     * link hosts, is_used_abx_applink=true appended. Parameters are read from newUri, which has #
     * escaped, but they are removed from deeplinkUrl, the decoded original text. A
     * non-hierarchical link such as mailto: comes back decoded but otherwise unchanged.
     */
    public static Uri cleanDeeplink(Uri deeplink, DataRegistry dataRegistry)
    {
        Uri newUri = deeplink;
        newUri = Uri.parse(Uri.decode(deeplink.toString()));
        if (newUri.toString().indexOf("#") != -1) {
            // A fragment would hide query parameters after it, so # is escaped as %23 before the
            // query is read, and the values read keep it.
            newUri = Uri.parse(newUri.toString().replaceAll("\\#" , "%23"));
        }
        // All removals edit this decoded string, which still holds any # unescaped.
        String deeplinkUrl = Uri.decode(deeplink.toString());
        String removeTarget = null;

        if (newUri != null && newUri.isHierarchical())
        {
            if (null != newUri.getQueryParameter("abx_tid"))
            {
                // The removal text depends on where the parameter sits. With ?a=1&abx_tid=42 the
                // target abx_tid=42 ends the string, so &abx_tid=42 is removed, leaving ?a=1. With
                // ?abx_tid=42&a=1 the form with a trailing & is removed, again leaving ?a=1. With
                // ?abx_tid=42 alone, the ? is removed too.
                removeTarget = new StringBuilder().append("abx_tid=").append(newUri.getQueryParameter("abx_tid")).toString();

                // If the parameter is the whole query, the leading ? goes too.
                if (newUri.getQuery().length() == removeTarget.length()) {
                    removeTarget = new StringBuilder().append("?").append(removeTarget).toString();
                } else if (deeplinkUrl != null && deeplinkUrl.length()-removeTarget.length() == deeplinkUrl.indexOf(removeTarget))
                {
                    removeTarget = new StringBuilder().append("&").append(removeTarget).toString();
                } else {
                    removeTarget = new StringBuilder().append(removeTarget).append("&").toString();
                }

                if (! CommonUtils.isNullOrEmpty(deeplinkUrl)) {
                    // Quoted, since replaceFirst takes a regex and the parameter value may hold
                    // metacharacters.
                    deeplinkUrl = deeplinkUrl.replaceFirst(Pattern.quote(removeTarget), "");
                }
            }
            else {
                AbxLog.d("abx_tid doesn't exist", true);
            }
            // Follows the same rules as abx_tid, but the end-of-string test now runs on the text
            // that has already lost abx_tid, and removeTarget is rebuilt from scratch.
            if (null != newUri.getQueryParameter("abx_tracker_id"))
            {
                removeTarget = "abx_tracker_id=" + newUri.getQueryParameter("abx_tracker_id");
                if (newUri.getQuery().length() == removeTarget.length()) {
                    removeTarget = "?" + removeTarget;
                } else if (deeplinkUrl != null && deeplinkUrl.length()-removeTarget.length() == deeplinkUrl.indexOf(removeTarget))
                {
                    removeTarget = "&" + removeTarget;
                } else {
                    removeTarget = removeTarget + "&";
                }

                if (!CommonUtils.isNullOrEmpty(deeplinkUrl)) {
                    deeplinkUrl = deeplinkUrl.replaceFirst(Pattern.quote(removeTarget), "");
                }
            }
            else {
                AbxLog.d("abx_tracker_id doesn't exist", true);
            }
            // A null appKey makes isSelvedexLink throw, so the registry must already hold the app
            // key.
            String appKey = dataRegistry.getString(DataKey.STRING_APPKEY, null);
            // The marker is added at most once: it is skipped when newUri already carries
            // is_used_abx_applink, and it is appended through the Uri builder onto the cleaned
            // string.
            if (isSelvedexLink(newUri, appKey) &&
                    !CommonUtils.isNullOrEmpty(deeplinkUrl) && newUri.getQueryParameter("is_used_abx_applink") == null
            ) {
                deeplinkUrl = Uri.parse(deeplinkUrl)
                        .buildUpon()
                        .appendQueryParameter("is_used_abx_applink", "true")
                        .build()
                        .toString();
            }

            // Both branches return the same cleaned link; the else branch only logs that no
            // tracking parameter or own-host link was found.
            if (newUri.getQueryParameter("abx_tid") != null || newUri.getQueryParameter("abx_tracker_id") != null ||
                    isSelvedexLink(newUri, appKey))
            {
                return Uri.parse(deeplinkUrl);
            }
            else {
                AbxLog.e("Check Tracko Parameters :: There is no Deeplink information in Activity!", true);
                return Uri.parse(deeplinkUrl);
            }
        }
        // Reached for non-hierarchical links, giving the decoded input with nothing removed.
        return Uri.parse(deeplinkUrl);
    }

    /**
     * Maps two stored flags to a DrState. A null registry or an unset stopped flag gives NORMAL,
     * and a missing server-sync flag counts as false.
     */
    public static DrState getDrState(DataRegistry dataRegistry)
    {
        if (null == dataRegistry) {
            AbxLog.d("DRSTATE :: Cannot get DRState before initialized!", true);
            return DrState.NORMAL;
        }

        Boolean isSDKStopped = dataRegistry.getBooleanOrNull(DataKey.BOOLEAN_IS_SDK_STOPPED);
        if (null == isSDKStopped) {
            return DrState.NORMAL;
        }
        boolean isSDKStoppedServerSync = dataRegistry.getBoolean(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, false);

        // stopped flag is the high bit, server sync flag the low bit
        int key = (isSDKStopped?1:0) * 2 + (isSDKStoppedServerSync?1:0);
        // For example, stopped=true and synced=false give 1*2+0 = 2, DELETE_NOT_SYNCED;
        // stopped=false and synced=true give 1, INIT_RESTART_NOT_SYNCED.
        switch( key ) {
            case 0: return DrState.INIT_RESTART_SYNCED;
            case 1: return DrState.INIT_RESTART_NOT_SYNCED;
            case 2: return DrState.DELETE_NOT_SYNCED;
            case 3: return DrState.DELETE_SYNCED;
            default: return DrState.NORMAL;
        }
    }

    /**
     * Locale.US keeps digits and names in ASCII whatever the device locale, and GMT+0 pins output
     * to UTC. SimpleDateFormat is not thread-safe, so a returned instance belongs to one thread.
     */
    public static SimpleDateFormat createUtcFormat(String format)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format,
                Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return simpleDateFormat;
    }

    /**
     * Does in place what cleanDeeplink does: the same removal and marking steps run on the
     * activity's intent data. The intent's data is replaced only when a tracking parameter or
     * own-host link was found; otherwise the intent is left as it was. Non-hierarchical data is
     * never touched, and dataRegistry is read only for hierarchical data.
     */
    public static void cleanActivityDeeplink(Activity activity, DataRegistry dataRegistry)
    {
        if (activity != null && activity.getIntent() != null && activity.getIntent().getData() != null)
        {
            Uri newUri = Uri.parse(Uri.decode(activity.getIntent().getData().toString()));
            if (newUri.toString().indexOf("#") != -1) {
                newUri = Uri.parse(newUri.toString().replaceAll("\\#" , "%23"));
            }
            // This is the same URI as the intent data, taken as text; removals happen on this
            // decoded copy.
            String deeplink = Uri.decode(activity.getIntent().getDataString());
            String removeTarget = null;

            if (newUri != null && newUri.isHierarchical())
            {
                if (null != newUri.getQueryParameter("abx_tid"))
                {
                    removeTarget = new StringBuilder().append("abx_tid=").append(newUri.getQueryParameter("abx_tid")).toString();

                    if (newUri.getQuery().length() == removeTarget.length()) {
                        removeTarget = new StringBuilder().append("?").append(removeTarget).toString();
                    } else if (deeplink != null && deeplink.length()-removeTarget.length() == deeplink.indexOf(removeTarget))
                    {
                        removeTarget = new StringBuilder().append("&").append(removeTarget).toString();
                    } else {
                        removeTarget = new StringBuilder().append(removeTarget).append("&").toString();
                    }

                    if (!CommonUtils.isNullOrEmpty(deeplink)) {
                        deeplink = deeplink.replaceFirst(Pattern.quote(removeTarget), "");
                    }
                }
                else {
                    AbxLog.d("abx_tid doesn't exist", true);
                }

                if (null != newUri.getQueryParameter("abx_tracker_id"))
                {
                    removeTarget = "abx_tracker_id=" + newUri.getQueryParameter("abx_tracker_id");
                    if (newUri.getQuery().length() == removeTarget.length()) {
                        removeTarget = "?" + removeTarget;
                    } else if (deeplink != null && deeplink.length()-removeTarget.length() == deeplink.indexOf(removeTarget))
                    {
                        removeTarget = "&" + removeTarget;
                    } else {
                        removeTarget = removeTarget + "&";
                    }

                    if (!CommonUtils.isNullOrEmpty(deeplink)) {
                        deeplink = deeplink.replaceFirst(Pattern.quote(removeTarget), "");
                    }
                }
                else {
                    AbxLog.d("abx_tracker_id doesn't exist", true);
                }


                String appKey = dataRegistry.getString(DataKey.STRING_APPKEY, null);
                if (isSelvedexLink(newUri, appKey) &&
                        !CommonUtils.isNullOrEmpty(deeplink) && newUri.getQueryParameter("is_used_abx_applink") == null
                ) {
                    deeplink = Uri.parse(deeplink)
                            .buildUpon()
                            .appendQueryParameter("is_used_abx_applink", "true")
                            .build()
                            .toString();
                }

                if (newUri.getQueryParameter("abx_tid") != null || newUri.getQueryParameter("abx_tracker_id") != null ||
                        isSelvedexLink(newUri, appKey))
                {
                    Uri uri = Uri.parse(deeplink);
                    // Overwrites the intent's data, so later reads of getIntent().getData() see
                    // the cleaned link.
                    activity.getIntent().setData(uri);
                } else {
                    AbxLog.e("Check Tracko Parameters :: There is no Deeplink information in Activity!", true);
                }
            }
        }
    }

    /**
     * Synchronized because it is a static method; it locks the SelvedexUtils class.
     */
    public static synchronized boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Before Android M the NetworkInfo connected state decides. From M on, only an active
        // network with Wi-Fi or cellular transport counts, so Ethernet or other transports alone
        // return false. Both paths need the ACCESS_NETWORK_STATE permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        else {
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            if (networkCapabilities == null) {
                return false;
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the intent's data is hierarchical and carries abx_tid or abx_tracker_id or points
     * at an own link host. A null intent or null data returns false before the registry is read.
     */
    public static boolean hasDeeplink(final Intent intent, final DataRegistry dataRegistry)
    {
        if (null == intent || null == intent.getData()) {
            return false;
        }
        Uri u = intent.getData();
        if (u != null && u.isHierarchical())
        {
            String appKey = dataRegistry.getString(DataKey.STRING_APPKEY, null);
            // The || short-circuits, so isSelvedexLink, and with it the app key, is used only when
            // neither tracking parameter is present.
            if (u.getQueryParameter("abx_tid") != null || u.getQueryParameter("abx_tracker_id") != null ||
                    isSelvedexLink(u, appKey))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isSelvedexLink(final Uri uri, final String appKey) {
        return uri.toString()
                .toLowerCase(Locale.ENGLISH)
                .startsWith(new StringBuilder()
                        .append("https://").append(appKey.toLowerCase(Locale.ENGLISH)).append(".links.alpha.example")
                        .toString()) ||

                uri.toString()
                        .toLowerCase(Locale.ENGLISH)
                        .startsWith(new StringBuilder()
                                .append("https://").append(appKey.toLowerCase(Locale.ENGLISH)).append(".links-stage.alpha.example")
                                .toString()) ||
                uri.toString()
                        .toLowerCase(Locale.ENGLISH)
                        .startsWith(new StringBuilder()
                                .append("https://").append(appKey.toLowerCase(Locale.ENGLISH)).append(".links-qa.alpha.example")
                                .toString()) ||
                uri.toString()
                        .toLowerCase(Locale.ENGLISH)
                        .startsWith(new StringBuilder()
                                .append("https://").append(appKey.toLowerCase(Locale.ENGLISH)).append(".ap2.links.beta.example")
                                .toString()) ||
                uri.toString()
                        .toLowerCase(Locale.ENGLISH)
                        .startsWith(new StringBuilder()
                                .append("https://").append(appKey.toLowerCase(Locale.ENGLISH)).append(".ap2.links-stage.beta.example")
                                .toString()) ||
                uri.toString()
                        .toLowerCase(Locale.ENGLISH)
                        .startsWith(new StringBuilder()
                                .append("https://").append(appKey.toLowerCase(Locale.ENGLISH)).append(".ap2.links-qa.beta.example")
                                .toString()) ||
                uri.toString()
                        .toLowerCase(Locale.ENGLISH)
                        .startsWith(new StringBuilder()
                                .append("https://").append(appKey.toLowerCase(Locale.ENGLISH)).append(".ap1.links.beta.example")
                                .toString()) ||

                uri.toString()
                        .toLowerCase(Locale.ENGLISH)
                        .startsWith(new StringBuilder()
                                .append("https://").append(appKey.toLowerCase(Locale.ENGLISH)).append(".ap1.links-stage.beta.example")
                                .toString()) ||

                uri.toString()
                        .toLowerCase(Locale.ENGLISH)
                        .startsWith(new StringBuilder()
                                .append("https://").append(appKey.toLowerCase(Locale.ENGLISH)).append(".ap1.links-qa.beta.example")
                                .toString())
                        ;
    }

    /**
     * Returns true when event work must stop. That covers a null registry, a GDPR forget request
     * (which may first fire the subscriber), either DELETE DrState, or the pause flag. It returns
     * false only when none of these hold.
     */
    public static boolean handleSdkStopped(DataRegistry dataRegistry, Runnable gdprForgetEventRequestSubscriber)
    {
        if (dataRegistry == null) {
            AbxLog.e("dataRegistry is null", true);
            return true;
        }

        // Runs first because it may fire the GDPR request; when it returns true, the DrState and
        // pause checks are skipped.
        boolean handled = handleGdprForget(dataRegistry, gdprForgetEventRequestSubscriber);

        if (!handled) {
            boolean stopped = false;
            final DrState drState = getDrState(dataRegistry);
            stopped = DrState.DELETE_NOT_SYNCED == drState || DrState.DELETE_SYNCED == drState;

            if (!stopped && !isPaused(dataRegistry)) {
                return false;
            }
        }

        AbxLog.d("Tracko Disabled : true", true);
        return true;
    }

    /**
     * Gives the lowercase 32-digit hex MD5 of the string's bytes in the platform default charset;
     * if MD5 is unavailable, the input itself is returned.
     */
    public static String md5Hex(String value)
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(value.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            // %02X pads each byte to two digits, and 0xFF & first turns a negative byte into
            // 0-255, so -1 becomes FF.
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(String.format("%02X", 0xFF & messageDigest[i]));
            return hexString.toString().toLowerCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException e) {
            AbxLog.w("md5 error: "+e.getMessage(), true);
        }
        return value;
    }

    /**
     * Applies the same test as hasDeeplink to the activity's current intent.
     */
    public static boolean hasDeeplinkInActivity(final Activity activity, final DataRegistry dataRegistry)
    {
        if (null == activity || null == activity.getIntent() || null == activity.getIntent().getData()) {
            return false;
        }
        Uri u = activity.getIntent().getData();
        if (u != null && u.isHierarchical())
        {
            String appKey = dataRegistry.getString(DataKey.STRING_APPKEY, null);
            if (u.getQueryParameter("abx_tid") != null || u.getQueryParameter("abx_tracker_id") != null ||
                    isSelvedexLink(u, appKey))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a stored 1 counts; a missing key reads as 0, and a null registry gives false.
     */
    public static boolean isAllStopped(DataRegistry dataRegistry)
    {
        if (dataRegistry == null) {
            return false;
        }
        long isAllStopped = dataRegistry.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 0);
        return isAllStopped == 1L;
    }

    /**
     * Returns true whenever the forget flag is 1, whether or not the request runs. The subscriber
     * runs only while the server-sync flag is not 1, and it must be non-null in that case.
     */
    public static boolean handleGdprForget(DataRegistry dataRegistry, Runnable gdprForgetEventRequestSubscriber)
    {
        if (dataRegistry == null) {
            return false;
        }

        boolean needGdprForget = (dataRegistry.getLong(DataKey.LONG_GDPR_FORGETME, 0) == 1);
        if (needGdprForget)
        {
            boolean isGdprForgetServerSynced = isGdprForgetServerSynced(dataRegistry);
            if (! isGdprForgetServerSynced) {
                gdprForgetEventRequestSubscriber.run();
            }
            return true;
        }
        return false;
    }

    public static String formatCurrentZoneTime (String format) {
        // The device's zone by its id; its short name (KST, say) is often no zone id, or names
        // another zone.
        String timezoneId = TimeZone.getDefault().getID();
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone(timezoneId));
        return df.format(new Date());
    }

    /**
     * True if either the pause flag or the all-stop flag is 1; a null registry gives false.
     */
    public static boolean isPausedOrStopped(DataRegistry dataRegistry)
    {
        return isPaused(dataRegistry) || isAllStopped(dataRegistry);
    }

    /**
     * Applies the same rule as isAllStopped, read from the pause key.
     */
    public static boolean isPaused(DataRegistry dataRegistry)
    {
        if (dataRegistry == null) {
            return false;
        }
        long isPaused = dataRegistry.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 0);
        return isPaused == 1L;
    }

    /**
     * Builds event attributes from a link. The decoded, #-escaped link goes under
     * abx:deeplink_payload. abx:deeplink_adkey and abx:abx_tracker_id are added only when those
     * parameters are non-empty. A non-hierarchical link gives an empty map, not null.
     */
    public static Map<String, Object> parseDeeplinkPayload(String deepLink)
    {
        Uri u = Uri.parse(Uri.decode(deepLink));
        if (u != null && u.isHierarchical()) {
            if (u.toString().contains("#")) {
                u = Uri.parse(u.toString().replaceAll("\\#" , "%23"));
            }
            Map<String, Object> rtnMap = new HashMap<>();
            rtnMap.put("abx:deeplink_payload", u.toString());
            String deeplinkAdkey = u.getQueryParameter("abx_tid");
            String abxTrackerId = u.getQueryParameter("abx_tracker_id");

            if (! CommonUtils.isNullOrEmpty(deeplinkAdkey)) {
                rtnMap.put("abx:deeplink_adkey", deeplinkAdkey);
            }
            if (! CommonUtils.isNullOrEmpty(abxTrackerId)) {
                rtnMap.put("abx:abx_tracker_id", abxTrackerId);
            }
            return rtnMap;
        } else {
            AbxLog.e("ERROR :: Uri is null or parameter doesn't exist in ...", true);
            return new HashMap<>();
        }
    }

    /**
     * Only a stored 1 means synced. A missing key or null registry gives false, which
     * handleGdprForget treats as still needing the request.
     */
    public static boolean isGdprForgetServerSynced(DataRegistry dataRegistry)
    {
        if (dataRegistry == null) {
            return false;
        }
        long isServerSynced = dataRegistry.getLong(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0);
        return isServerSynced == 1L;
    }

    /**
     * Parses a UTC timestamp with milliseconds and falls back to one without. It returns 0 for
     * null or the text "null", -1 when neither pattern fits, and epoch milliseconds otherwise.
     * Text after a matched pattern, such as a trailing Z, is ignored, because
     * DateFormat.parse(String) need not consume the whole string.
     */
    public static long parseEndDateTime(final String endDate) {

        if (null == endDate || endDate.equals("null")) {
            return 0;
        }
        SimpleDateFormat endDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        endDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat endDateFormatWithoutSSS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        endDateFormatWithoutSSS.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date endDateDate = null;
        try {
            endDateDate = endDateFormat.parse(endDate);
        }
        catch (ParseException e) {
            try {
                endDateDate = endDateFormatWithoutSSS.parse(endDate);
            }
            catch (ParseException e2) {
                AbxLog.w("getEndDateTimeLong: parse Error", true);
                return -1;
            }
        }
        return (endDateDate != null ? endDateDate.getTime() : 0);

    }

    /**
     * Only logs. A null registry is reported as the normal state, because getDrState returns
     * NORMAL for it.
     */
    public static void logSdkStoppedState(DataRegistry dataRegistry)
    {
        final DrState drState = getDrState(dataRegistry);
        String drStateDesc = "normal state!";

        switch( drState ) {
            case INIT_RESTART_SYNCED:
                drStateDesc = "SDK restarted by user, also  synced!";
                break;
            case INIT_RESTART_NOT_SYNCED:
                drStateDesc = "SDK restarted by user, but not synced!";
                break;
            case DELETE_NOT_SYNCED:
                drStateDesc = "Deleting user data requested, but not synced!";
                break;
            case DELETE_SYNCED:
                drStateDesc = "Deleting user data requested, also synced!";
                break;
            default:
                drStateDesc = "normal state!";
                break;
        }

        AbxLog.d("SDK STOPPED STATE :: "+drStateDesc, true);
    }

    /**
     * Uses the same two UTC patterns as parseEndDateTime, but a parse failure gives 0 rather than
     * -1.
     */
    public static long parseStartDateTime(final String startDate) {

        SimpleDateFormat startDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        startDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat startDateFormatWithoutSSS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        startDateFormatWithoutSSS.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date startDateDate = null;
        try {
            startDateDate = startDateFormat.parse(startDate);
        }
        catch (ParseException e) {
            try {
                startDateDate = startDateFormatWithoutSSS.parse(startDate);
            }
            catch (ParseException e2) {
                AbxLog.w("getStartDateTimeLong: parse Error", true);
                return 0;
            }
        }
        return (startDateDate != null ? startDateDate.getTime() : 0);
    }

    /**
     * Computes the same MD5 of default-charset bytes as md5Hex, but returns null when MD5 is
     * unavailable.
     */
    public static String md5HexOrNull(String value) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(value.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int p=0; p<messageDigest.length; p++) {
                // Pads each byte to two lowercase digits by adding 0x100 and dropping the leading
                // 1: byte 0x0A gives 266, hex 10a, kept as 0a.
                String hex = Integer.toString((0xFF & messageDigest[p]) + 0x100, 16).substring(1);
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        return null;
    }
}
