package com.kakao.sdk.auth;

import com.kakao.sdk.auth.model.OAuthToken;

/** Stand-in for the Kakao SDK's token store: the token of the last login, kept in memory. */
public final class TokenManager {
    private static final TokenManager INSTANCE = new TokenManager();
    private OAuthToken token;

    public static TokenManager getInstance() {
        return INSTANCE;
    }

    public synchronized OAuthToken getToken() {
        return token;
    }

    public synchronized void setToken(OAuthToken token) {
        this.token = token;
    }
}
