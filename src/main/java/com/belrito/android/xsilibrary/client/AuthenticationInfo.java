/*
 * Carries the authentication schemes a server advertised: XsiHttpClient.fetchAuthInfo sets both
 * flags from the www-authenticate response header, and each stays false when that header is
 * absent.
 */
package com.belrito.android.xsilibrary.client;

/***
 * Holds information from authentication exchange
 */
public class AuthenticationInfo {
    private boolean bearerSupported;
    private boolean broadWorksSsoSupported;

    public boolean getBearerSupported() {
        return bearerSupported;
    }

    public void setBearerSupported(boolean hasBearer) {
        this.bearerSupported = hasBearer;
    }

    public boolean getBroadWorksSsoSupported() {
        return this.broadWorksSsoSupported;
    }

    public void setBroadWorksSsoSupported(boolean hasBroadWorksSSO) {
        this.broadWorksSsoSupported = hasBroadWorksSSO;
    }
}
