package com.belrito.android.xsilibrary.exception;

/**
 * Base of every failure reported by the XSI library.
 */
public class XsiException extends Exception {

    /**
     * Checked exception, so every library failure must be caught or declared.
     */
    public XsiException() {
        super();
    }

    public XsiException(String message) {
        super(message);
    }
}
