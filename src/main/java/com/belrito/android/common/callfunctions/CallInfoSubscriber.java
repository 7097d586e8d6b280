package com.belrito.android.common.callfunctions;

import com.belrito.android.common.calls.CallInfoUpdateListener;

/**
 * Interface that can be used to allow interested call screen views to monitor
 * and react whenever new information becomes available for a specific call
 * 
 * @see CallInfoUpdateListener
 */
public interface CallInfoSubscriber {

	/**
	 * Subscribe to receive updates for the specified call and such updates will
	 * be sent as callbacks to the {@link CallInfoUpdateListener} if new caller
	 * information becomes available.
	 * 
	 * @param callId
	 *            the call id of the call to receive updates for
	 * @param listener
	 *            the listener that wants to receive updates
	 */
	void subscribe(String callId, CallInfoUpdateListener listener);
}
