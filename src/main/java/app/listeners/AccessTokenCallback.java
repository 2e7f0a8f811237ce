/*
 * A Kotlin two-argument callback for a Kakao access-token check. On success it sends the Kakao
 * link through MainActivity. On a Kakao error showing the token can no longer be used, it starts
 * Kakao login instead. Any other error is ignored, including a throwable that is not a
 * KakaoSdkError.
 */
package app.listeners;

import com.kakao.sdk.common.model.ApiError;
import com.kakao.sdk.common.model.ApiErrorCause;
import com.kakao.sdk.common.model.AuthError;
import com.kakao.sdk.common.model.AuthErrorCause;
import com.kakao.sdk.common.model.KakaoSdkError;
import com.kakao.sdk.user.model.AccessTokenInfo;
import com.belrivio.bibles.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class AccessTokenCallback extends Lambda implements Function2 {

    public final MainActivity activity;

    /**
     * Casts the untyped arguments and returns Unit, because a Kotlin Function2 must return a
     * value.
     */
    @Override
    public Object invoke(final Object p1, final Object p2) {
        handleResult((AccessTokenInfo) p1, (Throwable) p2);
        return Unit.INSTANCE;
    }

    public AccessTokenCallback(final MainActivity activity) {
        // Declares an arity of 2 to the Kotlin Lambda base class.
        super(2);
        this.activity = activity;
    }

    private void handleResult(final AccessTokenInfo accessTokenInfo, final Throwable throwable) {
        if (throwable != null) {
            /**
             * Login
             */
            if (throwable instanceof KakaoSdkError) {
                KakaoSdkError error = (KakaoSdkError) throwable;
                // True only for an AuthError with InvalidGrant or an ApiError with InvalidToken;
                // any other KakaoSdkError gives false, and nothing happens.
                boolean tokenInvalid = error instanceof AuthError ?
                        (((AuthError) error).getReason() == AuthErrorCause.InvalidGrant)
                        : (!(error instanceof ApiError) || ((ApiError) error).getReason() != ApiErrorCause.InvalidToken ? false : true);
                if(tokenInvalid) activity.loginKakao();
            }
        } else {
            /** Send message */
            activity.sendKakaoLink();
        }
    }
}
