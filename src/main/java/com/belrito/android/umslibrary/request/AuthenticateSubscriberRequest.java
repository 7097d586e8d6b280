/*
 * Carries a subscriber authentication request: a code sent under the JSON key spcode, plus a user
 * id and token that keep their field names as keys.
 */
package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

public class AuthenticateSubscriberRequest {

    @SerializedName("spcode")
    private String spCode;

    private String bwuserid;
    private String bwauthtoken;

    public AuthenticateSubscriberRequest(){}

    public AuthenticateSubscriberRequest(String spcode) {
        this.spCode = spcode;
    }

    public void setBwuserid(String bwuserid) {
        this.bwuserid = bwuserid;
    }

    public void setBwauthtoken(String bwauthtoken) {
        this.bwauthtoken = bwauthtoken;
    }
}
