package com.kakao.sdk.common.model;

/** Stand-in for the Kakao SDK's KakaoSdkError: the base of the errors its calls hand back. */
public abstract class KakaoSdkError extends RuntimeException {
    protected KakaoSdkError(String message) {
        super(message);
    }
}
