package org.belrito.iris.callback;

/**
 * Callback when a string becomes available.
 */
public interface StringCallback {
	/**
	 * Called when a string is acquired.
	 * 
	 * @param text
	 *            the string.
	 */
	public void onTextReceived(String text);
}
