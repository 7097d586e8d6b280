package com.belrito.android.common.calls;

/**
 * Receives the caller details found for a call's number.
 */
public interface CallInfoUpdateListener {
	/**
	 * The remote name and the first and last names arrive separately, and the listener chooses how
	 * to show them.
	 */
	void onCallInfoUpdated(String remoteName, String firstName, String lastName);
}
