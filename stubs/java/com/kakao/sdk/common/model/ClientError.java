package com.kakao.sdk.common.model;

/** Stand-in for the Kakao SDK's ClientError: a client-side failure (cancelled, not supported). */
public final class ClientError extends KakaoSdkError {
    private final ClientErrorCause reason;

    public ClientError(ClientErrorCause reason, String message) {
        super(message);
        this.reason = reason;
    }

    public ClientErrorCause getReason() {
        return reason;
    }
}
