package com.belrito.android.xsilibrary.model;

import java.io.Serializable;

/**
 * An SSO identity provider offered by the XSI token service: its type name and login URL.
 */
public class SsoIdp implements Serializable {
    /**
     * Both fields are Strings, so default Java serialization covers the whole object. Both stay
     * null until set.
     */
    private String name;
    private String url;

    public SsoIdp() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
