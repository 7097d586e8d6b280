/*
 * An error code paired with its message, set only through the constructor and read through
 * getters; no method changes them afterwards.
 */
package com.belrito.android.xsilibrary.core;

public class ServiceError {
     private int errorCode;
     private String errorMessage;

     public ServiceError(int errorCode, String errorMessage) {
         this.errorCode = errorCode;
         this.errorMessage = errorMessage;
     }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
