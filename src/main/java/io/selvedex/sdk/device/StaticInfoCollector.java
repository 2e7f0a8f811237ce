/*
 * Records device and app values that stay fixed while the app runs into the shared DataRegistry:
 * Android ID, OS release, model, manufacturer, platform tag, Wi-Fi-only flag, carrier name,
 * package name, the fixed API and SDK version strings, installer, app version name and build ID.
 * It also stores a random UUID the first time. All collection happens in start(), while handle()
 * only signals the job. The UUID written here is what DynamicInfoCollector reads for its ADID and
 * IGAW fallbacks.
 */
package io.selvedex.sdk.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import io.selvedex.sdk.component.AbxLog;

import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.Arrays;
import java.util.UUID;

public class StaticInfoCollector extends BaseHandler {

    public Context context;

    public StaticInfoCollector(DataRegistry store, Context context) {
        super(store);
        this.context = context;
    }

    @Override
    public void start() {
        // The IDFA and IDFV keys are written as null here, so the keys exist without a value.
        store.put(new DataUnit(DataKey.STRING_IDFA, null, 5, StaticInfoCollector.class.getName(), true));
        store.put(new DataUnit(DataKey.STRING_IDFV, null, 5, StaticInfoCollector.class.getName(), true));

        // device ID
        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        store.put(new DataUnit(DataKey.STRING_DEVICE_ID, deviceID, 5, StaticInfoCollector.class.getName(), true));

        // OS version
        String osVersion = android.os.Build.VERSION.RELEASE;
        store.put(new DataUnit(DataKey.STRING_OS, osVersion, 5, StaticInfoCollector.class.getName(), true));

        // Model
        String model = android.os.Build.MODEL;
        store.put(new DataUnit(DataKey.STRING_MODEL, model, 5, StaticInfoCollector.class.getName(), true));

        // Vendor
        String vendor = android.os.Build.MANUFACTURER;
        store.put(new DataUnit(DataKey.STRING_VENDOR, vendor, 5, StaticInfoCollector.class.getName(), true));

        // Platform
        String platform = "and";
        store.put(new DataUnit(DataKey.STRING_PLATFORM, platform, 5, StaticInfoCollector.class.getName(), true));

        // Wi-Fi only
        boolean isWifiOnly = !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // A device without the telephony feature counts as Wi-Fi only.
        recordBoolean(DataKey.BOOLEAN_IS_WIFI_ONLY, isWifiOnly, 5, true);

        // Carrier
        String carrier = null;
        // Any failure getting the operator name, such as a missing telephony service, is logged
        // and leaves carrier null.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            carrier = telephonyManager.getNetworkOperatorName();

        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        store.put(new DataUnit(DataKey.STRING_CARRIER, carrier, 5, StaticInfoCollector.class.getName(), true));

        // store package name
        String packageName = context.getPackageName();
        store.put(new DataUnit(DataKey.STRING_PACKAGE_NAME, packageName, 5, StaticInfoCollector.class.getName(), true));

        // store API version
        store.put(new DataUnit(DataKey.STRING_API_VERSION, "6.0.0", 5, StaticInfoCollector.class.getName(), true));

        // store SDK version
        store.put(new DataUnit(DataKey.STRING_SDK_VERSION, "2.3.1.2", 5, StaticInfoCollector.class.getName(), true));

        // store Installer
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A null installer name is stored as an empty string, so this key is never null.
        if (installer == null) {
            installer = "";
        }
        store.put(new DataUnit(DataKey.STRING_INSTALLER, installer, 5, StaticInfoCollector.class.getName(), true));

        // store App version
        String versionName;
        // If the package lookup fails, the app version is stored as null.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            versionName = null;
        }

        store.put(new DataUnit(DataKey.STRING_APP_VERSION, versionName, 5, StaticInfoCollector.class.getName(), true));

        // Build ID
        String buildID = Build.ID;
        store.put(new DataUnit(DataKey.STRING_BUILD_ID, buildID, 5, StaticInfoCollector.class.getName(), true));

        // UUID
        if (store.getString(DataKey.STRING_UUID, null) == null) {
            // A UUID is created only when none is stored, so this method never replaces a stored
            // one and later runs reuse it.
            String uuid = UUID.randomUUID().toString();
            store.put(new DataUnit(DataKey.STRING_UUID, uuid, 5, StaticInfoCollector.class.getName(), true));
        }

    }

    /**
     * Tells the job that the values are collected; start() collects them.
     */
    @Override
    public void handle(Job job) {
        job.onInitSuccess();
    }
}
