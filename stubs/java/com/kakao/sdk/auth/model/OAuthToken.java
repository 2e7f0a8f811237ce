package com.kakao.sdk.auth.model;

/** Stand-in for the Kakao SDK's OAuthToken: an access token and when it expires. */
public final class OAuthToken {
    private final String accessToken;
    public final long expiresAt;

    public OAuthToken(String accessToken, long expiresAt) {
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
