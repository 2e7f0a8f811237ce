package io.selvedex.sdk.connection;

import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import installreferrer.ReferrerClient;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;
import referrer.InstallReferrerResponse;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Handles install-referrer connection callbacks, fills InstallReferrerData and releases the latch
 * so a waiting thread can continue.
 */
public class ReferrerListener {
    public final ReferrerClient referrerClient;
    public final InstallReferrerData referrerData;
    public final CountDownLatch latch;

    public ReferrerListener(InstallReferrerData referrerData, ReferrerClient referrerClient, CountDownLatch latch) {
        this.referrerData = referrerData;
        this.referrerClient = referrerClient;
        this.latch = latch;
    }

    public void onInstallReferrerSetupFinished(int responseCode) {

        // A nonzero code is only logged, and the data keeps its defaults.
        if (responseCode != 0) {
            InstallReferrerData.logSetupResult(referrerData, responseCode);
        } else {
            try {
                InstallReferrerResponse response = referrerClient.getResponse();
                referrerData.referrer = ((Bundle) response.bundle).getString("install_referrer");

                if (!CommonUtils.isNullOrEmpty(referrerData.referrer)) {
                    try {
                        // The referrer is a bare query string, so a URL base is prefixed for Uri
                        // to parse it. For example, "utm_source=x&abx_tid=abc" gives trackingId
                        // "abc".
                        String trackingId = Uri.parse("http://referrer.example?" + referrerData.referrer)
                                .getQueryParameter("abx_tid");
                        if (!CommonUtils.isNullOrEmpty(trackingId)) {
                            referrerData.trackingId = trackingId;
                        }
                    } catch (Exception e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }
                }

                // Bundle.getLong returns 0 for a missing key, so 0 counts as absent and the -1
                // default stays.
                long referrerClickTimestamp = ((Bundle) response.bundle).getLong("referrer_click_timestamp_seconds");
                if (referrerClickTimestamp != 0) {
                    referrerData.referrerClickTimestamp = referrerClickTimestamp;
                }

                long installBeginTimestamp = ((Bundle) response.bundle).getLong("install_begin_timestamp_seconds");
                if (installBeginTimestamp != 0) {
                    referrerData.installBeginTimestamp = installBeginTimestamp;
                }
            } catch (RemoteException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }
        // Runs after success and after error codes alike, so a waiter is released either way.
        referrerClient.disconnect();
        latch.countDown();
    }

    /**
     * Logs the disconnect as code -1 and still counts down so a waiter is released.
     */
    public void onInstallReferrerServiceDisconnected() {

        InstallReferrerData.logSetupResult(referrerData, -1);
        latch.countDown();
    }

}
