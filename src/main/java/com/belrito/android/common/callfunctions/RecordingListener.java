package com.belrito.android.common.callfunctions;

/**
 * Interface used to handle call recording events
 *
 */
public interface RecordingListener {

	/**
	 * Handle call recording start event
	 */
	public void onRecordingStarted();

	/**
	 * Handle call recording stop event
	 */
	public void onRecordingStopped();
	
	/**
	 * Handle call recording pause event
	 */
	public void onRecordingPaused();
}
