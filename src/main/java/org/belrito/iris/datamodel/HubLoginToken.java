package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

/**
 * Hub login token reply: the token and how long, in seconds, it may be kept (-1: do not keep).
 */
public class HubLoginToken {

    @SerializedName("token")
    private String token;

    /**
     * Read from the hyphenated "max-age" key. It stays 0 when the reply leaves it out.
     */
    @SerializedName("max-age")
    private long maxAge;

    public String getToken() {
        return token;
    }

    public long getMaxAge() {
        return maxAge;
    }
}
