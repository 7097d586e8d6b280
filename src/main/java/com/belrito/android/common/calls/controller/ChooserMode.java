/*
 * Holds a pending number-chooser request as a call type, request type and call id; a call type of
 * 0 means no chooser is active.
 */
package com.belrito.android.common.calls.controller;

import java.io.Serializable;

public class ChooserMode implements ICallRequestMode, Serializable {

    private static final long serialVersionUID = -3845236737987778144L;
    private int callType; // 0 - no chooser mode
    private int requestType;
    private int callId;

    public ChooserMode() {
        // A call id of -1 means the request is tied to no particular call; the two-argument setter
        // stores it too.
        callId = -1;
        callType = 0;
    }

    /**
     * Copy constructor; modeChooser must be non-null, since its getters are called directly.
     */
    public ChooserMode(ChooserMode modeChooser) {
        setModeChooser(modeChooser.getCallType(), modeChooser.getRequestType(), modeChooser.getCallId());
    }

    public boolean isModeChooser() {
        return (callType != 0);
    }

    public int getCallId() {
        return callId;
    }

    public int getCallType() {
        return callType;
    }

    public int getRequestType() {
        return requestType;
    }

    /**
     * Clears only the call type; the request type and call id keep their values until the next
     * setModeChooser.
     */
    public void resetModeChooser() {
        this.callType = 0;
    }

    public void setModeChooser(int callType, int requestType) {
        setModeChooser(callType, requestType, -1);
    }

    public void setModeChooser(int callType, int requestType, int callId) {
        this.callType = callType;
        this.requestType = requestType;
        this.callId = callId;
    }

}
