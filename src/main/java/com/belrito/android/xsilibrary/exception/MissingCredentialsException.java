package com.belrito.android.xsilibrary.exception;

/**
 * User id, password or server URL is empty, so no request was sent.
 */
public class MissingCredentialsException extends XsiException {

    /**
     * Carries no message or cause, so getMessage returns null.
     */
    public MissingCredentialsException() {
        super();
    }
}
