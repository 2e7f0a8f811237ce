package com.kakao.sdk.link;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.link.model.LinkResult;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

/**
 * Stand-in for the Kakao SDK's LinkClient (sharing is not rebuilt): KakaoTalk sharing is there
 * when an app on the device handles kakaolink://send, and a custom-template share hands back the
 * kakaolink intent that carries the template id and its arguments, on the main thread.
 */
public final class LinkClient {
    private static final LinkClient INSTANCE = new LinkClient();

    public static LinkClient getInstance() {
        return INSTANCE;
    }

    public boolean isKakaoLinkAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaolink://send"));
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    public void customTemplate(Context context, long templateId, Map<String, String> templateArgs,
            Function2<? super LinkResult, ? super Throwable, Unit> callback) {
        Uri uri = new Uri.Builder().scheme("kakaolink").authority("send")
                .appendQueryParameter("appkey", KakaoSdk.getAppKey())
                .appendQueryParameter("linkver", "4.0")
                .appendQueryParameter("template_id", String.valueOf(templateId))
                .appendQueryParameter("template_args", new JSONObject(templateArgs).toString())
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Built without Kakao's server validating the template, so both message maps are always
        // empty, unlike the SDK.
        LinkResult result = new LinkResult(intent, new HashMap<>(), new HashMap<>());
        new Handler(Looper.getMainLooper()).post(() -> callback.invoke(result, null));
    }
}
