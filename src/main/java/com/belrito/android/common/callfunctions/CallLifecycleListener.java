package com.belrito.android.common.callfunctions;

/**
 * Interface used to handle call lifecycle events
 * 
 *
 */
public interface CallLifecycleListener {

	/**
	 * Handle event where call started
	 */
	public void onCallStarted();

	/**
	 * Handle event where call started with a specific call id
	 */
	public void onCallStartedWithId(String arg);	
	
	/**
	 * Handle event where call ended
	 */
	public void onCallEnded();

	/**
	 * Handle event where call has been placed on hold, or resumed from hold
	 */
	public void onCallHeld();
}
