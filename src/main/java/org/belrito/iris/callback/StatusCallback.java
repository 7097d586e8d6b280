package org.belrito.iris.callback;

/**
 * Callback for when a task performed in the background succeeds or fails.
 */
public interface StatusCallback {
	/**
	 * Called when a task complete in the background with some status.
	 * 
	 * @param status
	 *            the status code indicating success or failure.
	 * @param serverRequest
	 * 			  whether the request was to server or not.
	 * @param data
	 *            any data associated with the callback.
	 */
	public void onStatus(int status, boolean serverRequest, Object data);
}
