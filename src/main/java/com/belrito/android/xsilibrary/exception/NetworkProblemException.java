package com.belrito.android.xsilibrary.exception;

/**
 * No response arrived, or the response could not be read.
 */
public class NetworkProblemException extends XsiException {

    /**
     * Carries no message or cause, so getMessage returns null.
     */
    public NetworkProblemException() {
        super();
    }
}
