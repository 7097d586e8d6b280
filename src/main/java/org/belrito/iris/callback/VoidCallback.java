package org.belrito.iris.callback;

/**
 * Callback without arguments.
 */
public interface VoidCallback {
	/**
	 * The single callback method; it takes no arguments and returns nothing.
	 */
	public void onDismissed();
}
