package com.belrito.android.xsilibrary.exception;

/**
 * The server refused the credentials (HTTP 401).
 */
public class UnauthorizedXsiException extends HttpXsiException {

    public UnauthorizedXsiException() {
        // Fixed code 401 with no response text, so both message getters return null.
        super(401, null);
    }
}
