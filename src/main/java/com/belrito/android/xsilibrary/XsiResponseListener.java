package com.belrito.android.xsilibrary;

/**
 * Told by the HTTP client when the server refuses the credentials; the session is then signed out.
 */
public abstract class XsiResponseListener {

    public abstract void onSignOut();

    /**
     * By default an unauthorised reply is treated as a sign-out; override to react otherwise.
     */
    public void onUnauthorized() {
        onSignOut();
    }
}
