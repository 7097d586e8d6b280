package com.belrito.android.umslibrary.response;

import com.google.gson.annotations.SerializedName;

/**
 * Client-service authentication reply with the access token and the token that renews it.
 */
public class AuthenticateSubscriberResponse {

    /**
     * Both keys differ from the field names, so the annotations must stay if the fields are
     * renamed.
     */
    @SerializedName("ucaas_auth_token")
    private String authToken;

    @SerializedName("ucaas_refresh_token")
    private String refreshToken;

    public String getAuthToken() {
        return authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
