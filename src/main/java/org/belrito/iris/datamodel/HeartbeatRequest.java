package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

/**
 * Body posted to the hub heartbeat URL; carries the hub login token.
 */
public class HeartbeatRequest {

    /**
     * Gson writes this field under the key "hubLoginToken" in the request body.
     */
    @SerializedName("hubLoginToken")
    private String hubToken;

    public void setHubToken(String hubToken) {
        this.hubToken = hubToken;
    }
}
