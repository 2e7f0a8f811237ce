/*
 * Assembles a CommonModel of device identifiers, hardware details and app metadata. Almost every
 * value is read from the DataRegistry, with null, false or 0 as the default for an absent key.
 * buildCommon calls the collector's collectState before any read. It then adds two live values: a
 * GAID from the manifest metadata, which overrides the stored one, and the current notification
 * state. Working out that state normally also pushes it to every observer registered on
 * OsPushEnableObservable, so a buildCommon call notifies those observers.
 */
package io.selvedex.sdk.inapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.selvedex.sdk.device.DynamicInfoCollector;
import io.selvedex.sdk.connection.OsPushEnableObservable;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.CommonModel;
import io.selvedex.sdk.domain.model.HardwareInfo;
import io.selvedex.sdk.domain.model.DeviceIds;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

import static io.selvedex.sdk.data.DataKey.*;

public class CommonModelProvider {
    public Context context;
    public DynamicInfoCollector info;
    public DataRegistry store;

    public CommonModelProvider(DataRegistry store, Context context, DynamicInfoCollector info) {
        this.store = store;
        this.context = context;
        this.info = info;
    }

    public CommonModel buildCommon() {
        info.collectState();

        DeviceIds deviceIds;
        // The last argument is the live notification state, separate from the stored
        // BOOLEAN_IS_PUSH_ENABLE flag read just before it.
        deviceIds = new DeviceIds(
            store.getString(STRING_ADID, null),
            this.readGaidFromMetadata(context) != null ? this.readGaidFromMetadata(context) :store.getString(STRING_GAID, null),
            store.getString(STRING_UUID, null),
            store.getString(STRING_IDFA, null),
            store.getString(STRING_IDFV, null),
            store.getString(STRING_IGAW_ID, null),
            store.getString(STRING_DFN_ID, null),
            store.getBoolean(BOOLEAN_AD_ID_OPT_OUT, false),
            store.getString(STRING_DEVICE_ID, null),
            store.getString(STRING_REGISTRATION_ID, null),
            store.getBoolean(BOOLEAN_IS_PUSH_ENABLE, false),
            isNotificationsEnabled(context)
        );


        // Absent integer keys read as 0, so a stored time zone offset of 0 and a missing one look
        // the same.
        HardwareInfo hardwareInfo = new HardwareInfo(
                store.getString(STRING_OS, null),
                store.getString(STRING_MODEL, null),
                store.getString(STRING_VENDOR, null),
                store.getString(STRING_RESOLUTION, null),
                store.getString(STRING_PLATFORM, null),
                store.getString(STRING_CARRIER, null),
                store.getInt(INT_TIME_ZONE_OFFSET, 0),
                store.getInt(INT_DEVICE_TIME_TYPE, 0),
                store.getBoolean(BOOLEAN_IS_WIFI_ONLY, false),
                store.getBoolean(BOOLEAN_IS_PORTRAIT, false),
                store.getString(STRING_NETWORK, null),
                store.getString(STRING_LANGUAGE, null),
                store.getString(STRING_COUNTRY, null),
                store.getInt(INT_BATT_L, 0),
                store.getBoolean(BOOLEAN_BATT_C, false)
        );

        // The creation time is taken now, at build time, not from the store.
        return new CommonModel(
                CommonUtils.getCurrentUTCInDBFormat(),
                deviceIds,
                hardwareInfo,
                store.getString(STRING_PACKAGE_NAME, null),
                store.getString(STRING_APPKEY, null),
                store.getString(STRING_API_VERSION, null),
                store.getString(STRING_SDK_VERSION, null),
                store.getString(STRING_INSTALLER, null),
                store.getString(STRING_APP_VERSION, null),
                store.getString(STRING_BUILD_ID, null)
        );
    }

    /**
     * The result depends on the platform level. From API 26 the app-wide setting must be on and,
     * if the push channel exists, its importance must not be IMPORTANCE_NONE. On API 24 and 25
     * only the app-wide setting counts, and below that the answer is true. Any exception is logged
     * and the current value is returned. That value is still the initial true when the failure
     * comes before an assignment, for example with a null NotificationManager.
     */
    public final boolean isNotificationsEnabled(Context context) {
        boolean areNotificationsEnabled = true;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                String pushChannelId = "com.igaworks.v2.core.pushservice";

                NotificationChannel selvedexChannel = notificationManager.getNotificationChannel(pushChannelId);

                boolean systemNotificationsEnabled = notificationManager.areNotificationsEnabled();

                // without the push channel the app's system setting alone decides
                if (selvedexChannel != null)
                    areNotificationsEnabled = systemNotificationsEnabled
                            && selvedexChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                else
                    areNotificationsEnabled = systemNotificationsEnabled;
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                areNotificationsEnabled = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
            } else {
                areNotificationsEnabled = true;
            }

            // Observers are told only on the normal path; if one of them throws, the catch block
            // still returns the computed value.
            for(IObserver<Boolean> observer : OsPushEnableObservable.Holder.INSTANCE.observers){
                observer.update(areNotificationsEnabled);
            }

            return areNotificationsEnabled;
        } catch (Exception e) {
            AbxLog.e(
                    "ERROR :: Can't get NotificationManagerCompat... please check your project library" + " :: Msg : " + e.getMessage(), false);
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return areNotificationsEnabled;
        }
    }

    /**
     * Reads a string from the application's manifest metadata; a missing package, a null metadata
     * bundle (NullPointerException) or any other exception yields null.
     */
    public final String readGaidFromMetadata(Context context) {
        try {
            Bundle bundle = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return bundle.getString("SelvedexQaGaid");
        } catch (Exception e) {
            return null;
        }

    }
}
