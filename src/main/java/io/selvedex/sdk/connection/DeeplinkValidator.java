/*
 * Decides whether an incoming deeplink must be ignored as used or expired, and records accepted ad
 * keys. checkDeeplink tests, in order, the in-memory set of keys this instance accepted, the last
 * accepted key held in the DataRegistry, and an is_used_abx_applink=true query flag on the payload
 * URI. It then checks the age of the key's embedded millisecond timestamp against 168 hours.
 */
package io.selvedex.sdk.connection;

import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * deeplink 를 처리하는 로직
 */
public class DeeplinkValidator {

    public DataRegistry storage;

    /**
     * Lives only as long as this instance, while the registry keeps just the latest accepted key.
     */
    public HashSet<String> usedAdKeys = new HashSet<>();

    public DeeplinkValidator(DataRegistry storage) {
        this.storage = storage;
    }

    /**
     * deeplink param 을 검증하여로컬에 저장함.
     * @param params deeplink 파라미터
     * @return 이미 사용되었거나 만료되었으면 true, 아니면 false
     */
    public boolean checkDeeplink(Map<String, Object> params) {
        String adKey = (String) params.get("abx:deeplink_adkey");
        String lastAdKey = storage.getString(DataKey.STRING_LAST_ABX_TID, null);
        String applink = (String) params.get("abx:deeplink_payload");
        boolean isDuplicate = false;

        if(adKey != null && usedAdKeys.contains(adKey)) {
            AbxLog.d("deeplink_adkey : " + adKey + " is already used!", true);
            isDuplicate = true;
            return isDuplicate;
        }

        // lastAdKey 와 동일한 경우
        if(lastAdKey != null && adKey != null && lastAdKey.equals(adKey)) {
            AbxLog.d("deeplink_adkey : " + adKey + " is already used!", true);
            isDuplicate = true;
            return isDuplicate;
        }

        // applink 인데 QueryParam 이 있는 경우
        if(!CommonUtils.isNullOrEmpty(applink)
                && Uri.parse(applink).getQueryParameter("is_used_abx_applink") != null
                && Boolean.valueOf(Uri.parse(applink).getQueryParameter("is_used_abx_applink"))) {
            AbxLog.d("applink : " + applink + " is already used!", true);
            isDuplicate = true;
            return isDuplicate;
        }
        // 유효하지 않은 adKey 라면 return
        if(adKey == null) {
            return isDuplicate;
        }

        long millis = System.currentTimeMillis();
        long issued = 0L;
        // For keys starting with "ncpi" the timestamp is the second ":"-separated segment,
        // otherwise the first. A key without ":" keeps issued at 0, so its age is the whole
        // current time and it counts as expired. A non-numeric segment makes Long.valueOf throw
        // NumberFormatException out of this method.
        if(adKey.contains(":")) {
            boolean isNcpi = adKey.startsWith("ncpi");
            String[] splitStr = adKey.split(":");
            issued = Long.valueOf(isNcpi? splitStr[1] : splitStr[0]);
        }
        long gap = millis - issued;
        // The conversion truncates: an age of 168 hours 59 minutes gives 168 and is accepted,
        // while 169 hours is expired.
        long gapHours = TimeUnit.HOURS.convert(gap, TimeUnit.MILLISECONDS);

        // 일주일 (7 * 24 = 168시간)
        if(gapHours <= 168) {
            usedAdKeys.add(adKey);
            DataUnit dataUnit = new DataUnit(DataKey.STRING_LAST_ABX_TID, adKey, 5, DeeplinkValidator.class.getName(), true);
            storage.put(dataUnit);
        } else {
            isDuplicate = true;
            AbxLog.d("deeplink_adkey : " + adKey + " is expired!", true);
        }

        return isDuplicate;
    }
}
