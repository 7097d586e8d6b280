package com.belrito.android.common.activity;

import com.belrito.android.common.calls.Call;

/**
 * The classes that use the CallSurfaceController should implement this interface.
 *
 */
public interface CallActivityListener {
	void showCall(Call call, boolean activeCall);
	void showDialpad();
	
	void hideDialpad();
	void showXsiCall();
	void showChatTab();
	void showMissedCalls();
	void refreshCalls();
}
