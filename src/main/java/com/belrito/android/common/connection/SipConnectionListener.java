package com.belrito.android.common.connection;

/**
 * Receives the SIP login and logout results and whether calls can be made.
 */
public interface SipConnectionListener
{
	void onSipLoginCompleted();

	void onSipQuickLoginCompleted();

	void onSipLogoutCompleted();

	/**
	 * Call availability is reported apart from the login and logout results.
	 */
	void onCallFunctionalityAvailable();

	void onCallFunctionalityUnavailable();
}
