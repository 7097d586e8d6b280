package org.belrito.iris.http;

/**
 * Callback carrying an integer result.
 */
public interface ResultCallback2 {
	/**
	 * Called when the result becomes available.
	 * 
	 * @param result
	 *            the result.
	 */
	public void onResult(int result);
}
