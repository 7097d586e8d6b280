package com.belrito.android.common.sip;

/**
 * The user's answer to the other side's request to add video to a call.
 */
public abstract class SipVideoRequest {

    public abstract void onAccept();

    public abstract void onReject();

    /**
     * The upgrade callbacks only pass through to onAccept and onReject.
     */
    public void onVideoUpgradeAccepted() {
        onAccept();
    }

    public void onVideoUpgradeDeclined() {
        onReject();
    }
}
