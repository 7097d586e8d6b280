package com.belrito.android.common.activity;

/**
 * Receives the id of the call function the user picked on the call screen.
 */
public interface CallIdListener {
	/**
	 * The picked id is passed on as the call screen gives it, with no check here.
	 */
	void onCallIdSelected(int id);
}
