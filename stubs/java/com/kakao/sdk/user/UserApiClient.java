package com.kakao.sdk.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kakao.sdk.auth.TokenManager;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.common.model.ApiError;
import com.kakao.sdk.common.model.ApiErrorCause;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.link.LinkClient;
import com.kakao.sdk.user.model.AccessTokenInfo;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Stand-in for the Kakao SDK's UserApiClient (sign-in is not rebuilt): a login hands back a new
 * token and stores it, the token-info call checks the stored token's expiry, and KakaoTalk login
 * needs KakaoTalk on the device. Results reach the callback on the main thread.
 */
public final class UserApiClient {
    private static final UserApiClient INSTANCE = new UserApiClient();
    private static final long TOKEN_LIFETIME_MS = 12 * 60 * 60 * 1000L;
    private final Handler main = new Handler(Looper.getMainLooper());

    public static UserApiClient getInstance() {
        return INSTANCE;
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        return LinkClient.getInstance().isKakaoLinkAvailable(context);
    }

    public void loginWithKakaoTalk(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        if (!isKakaoTalkLoginAvailable(context)) {
            main.post(() -> callback.invoke(null,
                    new ClientError(ClientErrorCause.NotSupported, "KakaoTalk is not installed.")));
            return;
        }
        login(callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    private void login(Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        KakaoSdk.getAppKey();
        // The token is made here with no sign-in screen or server call, unlike the Kakao SDK,
        // where Kakao's server issues it.
        OAuthToken token = new OAuthToken(UUID.randomUUID().toString().replace("-", ""),
                System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        TokenManager.getInstance().setToken(token);
        main.post(() -> callback.invoke(token, null));
    }

    public void accessTokenInfo(Function2<? super AccessTokenInfo, ? super Throwable, Unit> callback) {
        OAuthToken token = TokenManager.getInstance().getToken();
        long left = token == null ? -1 : token.expiresAt - System.currentTimeMillis();
        main.post(() -> {
            if (left <= 0) {
                callback.invoke(null, new ApiError(ApiErrorCause.InvalidToken,
                        "The access token is missing or expired."));
            } else {
                callback.invoke(new AccessTokenInfo(left / 1000), null);
            }
        });
    }
}
