package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

/**
 * Vibrates for a ringing call, one second on and one second off, until cancelled. Nothing happens
 * while the ringer is silent.
 */
public class Vibration {
	/**
	 * Starts at once, vibrates for 1000 ms, then pauses for 1000 ms.
	 */
	private static final long[] RING_PATTERN = { 0, 1000, 1000 };

	private final Vibrator vibrator;
	private final AudioManager audioManager;

	public Vibration(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void initVibration() {
		// The ringer mode is read only here, so switching to silent during vibration does not stop
		// it.
		if (vibrator != null && vibrator.hasVibrator()
				&& audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
			// Repeat index 0 loops the whole pattern until cancelVibrate.
			vibrator.vibrate(RING_PATTERN, 0);
		}
	}

	public void cancelVibrate() {
		// Can be called when nothing is vibrating.
		if (vibrator != null) {
			vibrator.cancel();
		}
	}
}
