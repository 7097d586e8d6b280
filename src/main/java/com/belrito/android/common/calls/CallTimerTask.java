package com.belrito.android.common.calls;

import android.text.format.DateUtils;

import java.util.TimerTask;

/**
 * Call clock: scheduled every second, it counts the seconds and reports them as "MM:SS" or
 * "H:MM:SS".
 */
public class CallTimerTask extends TimerTask {

	private final CallTimerListener listener;
	private int currentCount = 0;

	public CallTimerTask(CallTimerListener listener) {
		this.listener = listener;
	}

	/**
	 * Restarts the count from the given number of seconds.
	 */
	public synchronized void resetCurrentCount(int seconds) {
		currentCount = seconds;
	}

	@Override
	public void run() {
		int seconds;
		// The lock keeps the read and the increment together against resetCurrentCount on another
		// thread.
		synchronized (this) {
			// Post-increment reports the value before counting on. After a reset to 65 the next
			// run shows "01:05", then "01:06".
			seconds = currentCount++;
		}
		// Called outside the lock, so a slow listener does not hold up a reset.
		listener.onTimeChanged(DateUtils.formatElapsedTime(seconds));
	}
}
