package org.belrito.iris.callback;

/**
 * The callback invoked when a state is toggled.
 */
public interface BooleanCallback {
	/**
	 * Called when the state is changed.
	 * 
	 * @param enabled
	 *            the new state.
	 */
	public void onToggled(boolean enabled);
}
