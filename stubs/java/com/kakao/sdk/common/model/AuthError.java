package com.kakao.sdk.common.model;

/** Stand-in for the Kakao SDK's AuthError: a refused token refresh. */
public final class AuthError extends KakaoSdkError {
    private final AuthErrorCause reason;

    public AuthError(AuthErrorCause reason, String message) {
        super(message);
        this.reason = reason;
    }

    public AuthErrorCause getReason() {
        return reason;
    }
}
