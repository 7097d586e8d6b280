package com.belrito.android.common.calls;

/**
 * Receives the call clock text each time it ticks.
 */
public interface CallTimerListener {
	/**
	 * CallTimerTask calls this on its Timer thread, so UI work must be posted by the listener.
	 */
	void onTimeChanged(String clockTime);
}
