package com.belrito.android.common.calls.controller;

/**
 * Told when the calls change and when the last call has ended.
 */
public interface CommunicationEventsListener {
	void onCallsUpdated();

	/**
	 * Separate from onCallsUpdated, which reports changes while calls remain.
	 */
	void onCallEnded();
}
