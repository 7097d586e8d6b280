package com.belrito.android.xsilibrary.core;

/**
 * Answer to a call start request: the server's call id and external tracking id.
 */
public class CallStartData {
    private String callId;
    private String externalTrackingId;

    /**
     * Both ids are stored as text, exactly as the server returned them.
     */
    public CallStartData(String callId, String externalTrackingId) {
        this.callId = callId;
        this.externalTrackingId = externalTrackingId;
    }
}
