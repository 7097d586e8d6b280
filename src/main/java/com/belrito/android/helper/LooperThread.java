package com.belrito.android.helper;

import android.os.Looper;

/**
 * A simple thread class which creates a {@link Looper} to receive and process messages.
 */
public class LooperThread extends Thread {

	private Looper looper;

	public LooperThread(String aName) {
		super(aName);
	}

	@Override
	public void run() {
		Looper.prepare();
		// Publish the looper under the lock and wake any thread blocked in getLooper.
		synchronized (this) {
			looper = Looper.myLooper();
			notifyAll();
		}
		Looper.loop();
	}

	/**
	 * Blocks until run has prepared the looper, so only call after start; interrupts are swallowed
	 * and waiting continues.
	 */
	public Looper getLooper() {
		synchronized (this) {
			while (looper == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					// ignore exception
				}
			}
			return looper;
		}
	}

}
