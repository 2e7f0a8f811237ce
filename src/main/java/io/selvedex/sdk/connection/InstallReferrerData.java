/*
 * Holds the install referrer string, the abx_tid tracking id and two timestamps in seconds, which
 * ReferrerListener fills in. logSetupResult logs the name of a setup response code.
 */
package io.selvedex.sdk.connection;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;

import io.selvedex.sdk.component.AbxLog;

public class InstallReferrerData {
    public String referrer;
    public String trackingId;
    /**
     * The -1 values mean no timestamp was reported, because ReferrerListener only overwrites them
     * with nonzero values.
     */
    public long referrerClickTimestamp = -1L;
    public long installBeginTimestamp = -1L;

    public Context context;

    public InstallReferrerData(Context context) {
        this.context = context;
    }

    public static void logSetupResult(InstallReferrerData data, int responseCode) {
        // A code that matches none of these five cases logs nothing.
        switch (responseCode) {
            case InstallReferrerResponse.OK:
                AbxLog.d("InstallReferrerResponse : OK", true);
                break;
            case InstallReferrerResponse.DEVELOPER_ERROR:
                AbxLog.d("InstallReferrerResponse : DEVELOPER_ERROR", true);
                break;
            case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                AbxLog.d("InstallReferrerResponse : FEATURE_NOT_SUPPORTED", true);
                break;
            case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                AbxLog.d("InstallReferrerResponse : SERVICE_UNAVAILABLE", true);
                break;
            case InstallReferrerResponse.SERVICE_DISCONNECTED:
                AbxLog.d("InstallReferrerResponse : SERVICE_DISCONNECTED", true);
                break;
        }
    }
}
