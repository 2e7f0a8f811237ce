package com.kakao.sdk.common.model;

/** Stand-in for the Kakao SDK's ApiError: an API call refused by the server. */
public final class ApiError extends KakaoSdkError {
    private final ApiErrorCause reason;

    public ApiError(ApiErrorCause reason, String message) {
        super(message);
        this.reason = reason;
    }

    public ApiErrorCause getReason() {
        return reason;
    }
}
