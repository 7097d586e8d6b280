package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

/**
 * Receives changes to the active SIP calls, for the screens that show them.
 */
public interface ActiveCallsUpdateListener {
	void onCallInfoUpdated(Call call);

	void onIncomingCallTerminated();

	void onWaitingCallTerminated();

	/**
	 * IncomingCallActivity handles these two by clicking its own answer and decline views.
	 */
	void onAnswerCallViaBluetooth();

	void onDeclineCallViaBluetooth();

	void updateCurrentCalls();

	void showChatTab();

	void showDialpadTab();

	void hideDialpadTab();
}
