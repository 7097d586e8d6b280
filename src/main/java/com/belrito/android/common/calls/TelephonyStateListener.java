package com.belrito.android.common.calls;

/**
 * Receives the native phone call state (TelephonyManager.CALL_STATE_*) and the number involved.
 */
public interface TelephonyStateListener {
	/**
	 * The state and the number are passed on together for each change.
	 */
	void onCallStateChanged(int state, String number);
}
