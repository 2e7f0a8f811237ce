/*
 * Holds the SDK's fixed endpoint addresses and reserved property key lists as public static
 * fields, initialized in textual order. Several addresses carry %s placeholders for values that
 * must be substituted before use.
 */
package io.selvedex.sdk.api;

import java.util.Arrays;
import java.util.List;

public class ApiEndpoints {
    /**
     * Arrays.asList gives fixed-size lists, so add or remove throws UnsupportedOperationException.
     */
    public static final List<String> reservedKeys = Arrays.asList("age", "gender", "user_id", "user_id_hash");
    public static final List<String> kakaoReservedKeys = Arrays.asList("kakao_id");

    static public String configUrlTemplate = "https://config.example/prod/sdk.config/%s/config.json";
    static public String campaignsUrl = "https://inapp-api.example/api/v6/inappmessage/campaigns/get";

    static public String eventBaseUrl = "https://events.example";
    /**
     * Derived at class initialization, so reassigning eventBaseUrl later leaves these concatenated
     * URLs unchanged.
     */
    static public String deferredDeeplinkUrl = eventBaseUrl + "/api/v6/deferred-deeplink/%s";
    static public String eventBulkUrl = eventBaseUrl + "/api/v6/event/bulk/%s";
    static public String drworksUrl = eventBaseUrl + "/api/v6/drworks/%s";

    static public String gdprBaseUrl = "https://privacy.example";
    static public String gdprRequestUrl = gdprBaseUrl + "/api/opengdpr_requests";

    static public String webApiBaseUrl = "https://history-api.example";
    static public String actionHistoryListUrl = webApiBaseUrl + "/api/v6/ActionHistory/List";
    static public String deviceActionHistoryUrl = webApiBaseUrl + "/api/v6/actionhistory/%s/device/%s";
    static public String userActionHistoryUrl = webApiBaseUrl + "/api/v6/actionhistory/%s/user/%s";

    static public String idsPath = "/api/v1/dfn/ids";
    static public String idsUrl = eventBaseUrl + idsPath;
}
