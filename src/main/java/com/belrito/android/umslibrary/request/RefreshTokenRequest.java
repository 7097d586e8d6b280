package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the client-service token refresh: the refresh token from the last authentication.
 */
public class RefreshTokenRequest {

    /**
     * Same key as the refresh token in AuthenticateSubscriberResponse, so that reply's value can
     * be passed straight in.
     */
    @SerializedName("ucaas_refresh_token")
    private String refreshToken;

    public RefreshTokenRequest(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
