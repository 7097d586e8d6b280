package com.belrito.android.common.calls;

/**
 * Told when the XSI call manager finds calls already in progress, so the XSI call screen can be
 * shown.
 */
public interface TriggerXsiCallControlUiListener {
	/**
	 * Carries no call data, only the signal that existing calls were found.
	 */
	void onExistingXsiCalls();
}
