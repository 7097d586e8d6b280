/*
 * Carries the ServiceError parsed from the server's error reply and takes the exception message
 * from that error.
 */
package com.belrito.android.xsilibrary.exception;

import com.belrito.android.xsilibrary.core.ServiceError;

/**
 * The server answered with an XSI ErrorInfo document.
 */
public class XsiRequestException extends XsiException {
    private final ServiceError serviceError;

    public XsiRequestException(ServiceError serviceError) {
        // A null error gives a null message instead of failing.
        super(serviceError != null ? serviceError.getErrorMessage() : null);
        this.serviceError = serviceError;
    }

    public ServiceError getServiceError() {
        return serviceError;
    }

    /**
     * Returns the same object as getServiceError and getXsiError.
     */
    public ServiceError getError() {
        return serviceError;
    }

    public ServiceError getXsiError() {
        return serviceError;
    }
}
