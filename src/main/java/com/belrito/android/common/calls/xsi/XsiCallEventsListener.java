package com.belrito.android.common.calls.xsi;

/**
 * Receives XSI call changes for the XSI call screen.
 */
public interface XsiCallEventsListener {
	void onTimeChanged(String clockTime);

	void onHoldStateChanged(XsiCall call);

	/**
	 * The current and the background call arrive together in one update.
	 */
	void onCallsUpdated(XsiCall currentCall, XsiCall backgroundCall);

	void onWaitingCallTerminated();
}
