package com.belrito.android.xsilibrary.exception;

/**
 * A request that failed at the HTTP / transport level: the error code and the response text.
 */
public class HttpXsiException extends XsiException {
    private final int errorCode;
    private final String errorMessage;

    public HttpXsiException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Same stored code as getErrorCode.
     */
    public int getStatusCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Same text as getErrorMessage. It may be null, as UnauthorizedXsiException passes none.
     */
    public String getResponseMessage() {
        return errorMessage;
    }
}
