package com.kakao.sdk.link;

import android.net.Uri;
import android.os.Build;

import com.kakao.sdk.common.KakaoSdk;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Kakao SDK's WebSharerClient (sharing is not rebuilt): the web sharer's
 * easylink address for a custom template, with the template id and its arguments.
 */
public final class WebSharerClient {
    private static final String SHARER_HOST = "sharer.kakao.com";
    private static final WebSharerClient INSTANCE = new WebSharerClient();

    public static WebSharerClient getInstance() {
        return INSTANCE;
    }

    public Uri customTemplateUri(long templateId, Map<String, String> templateArgs) {
        JSONObject validationParams = new JSONObject();
        try {
            validationParams.put("template_id", templateId);
            validationParams.put("template_args", new JSONObject(templateArgs));
            validationParams.put("link_ver", "4.0");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new Uri.Builder().scheme("https").authority(SHARER_HOST)
                .path("talk/friends/picker/easylink")
                .appendQueryParameter("app_key", KakaoSdk.getAppKey())
                .appendQueryParameter("ka", "sdk/stand-in os/android-" + Build.VERSION.SDK_INT)
                .appendQueryParameter("validation_action", "custom")
                .appendQueryParameter("validation_params", validationParams.toString())
                .build();
    }
}
