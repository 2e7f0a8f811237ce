/*
 * Handles the result of connecting an InstallReferrerClient. On OK it copies the referrer string,
 * its abx_tid value and any nonzero timestamps into InstallReferrerData. Any other code is only
 * logged. Both callbacks count down the latch, so a thread waiting on it can continue once the
 * referrer data is filled or given up.
 */
package io.selvedex.sdk.connection;

import android.net.Uri;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class ReferrerListener implements InstallReferrerStateListener {
    public final InstallReferrerClient referrerClient;
    public final InstallReferrerData referrerData;
    public final CountDownLatch latch;

    public ReferrerListener(InstallReferrerData referrerData, InstallReferrerClient referrerClient, CountDownLatch latch) {
        this.referrerData = referrerData;
        this.referrerClient = referrerClient;
        this.latch = latch;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {

        if (responseCode != InstallReferrerResponse.OK) {
            InstallReferrerData.logSetupResult(referrerData, responseCode);
        } else {
            try {
                // A RemoteException from here or a later call leaves the remaining fields
                // unchanged. The connection is still ended and the latch still counted down
                // afterwards.
                ReferrerDetails response = referrerClient.getInstallReferrer();
                referrerData.referrer = response.getInstallReferrer();

                if (!CommonUtils.isNullOrEmpty(referrerData.referrer)) {
                    try {
                        // The referrer is a bare query string, so a fixed URL prefix lets
                        // Uri.parse read its parameters. Example: "utm_source=x&abx_tid=abc" gives
                        // the tracking id "abc".
                        String trackingId = Uri.parse("http://referrer.example?" + referrerData.referrer)
                                .getQueryParameter("abx_tid");
                        if (!CommonUtils.isNullOrEmpty(trackingId)) {
                            referrerData.trackingId = trackingId;
                        }
                    } catch (Exception e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }
                }

                long referrerClickTimestamp = response.getReferrerClickTimestampSeconds();
                // A value of 0 means no timestamp, so the field keeps its -1 default.
                if (referrerClickTimestamp != 0) {
                    referrerData.referrerClickTimestamp = referrerClickTimestamp;
                }

                long installBeginTimestamp = response.getInstallBeginTimestampSeconds();
                if (installBeginTimestamp != 0) {
                    referrerData.installBeginTimestamp = installBeginTimestamp;
                }
            } catch (RemoteException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }
        // This runs on both the OK path and the error path, and before the count-down.
        referrerClient.endConnection();
        latch.countDown();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {

        InstallReferrerData.logSetupResult(referrerData, InstallReferrerResponse.SERVICE_DISCONNECTED);
        // This path counts down without calling endConnection.
        latch.countDown();
    }

}
