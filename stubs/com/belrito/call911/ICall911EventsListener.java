// Stand-in for the emergency-location (E911) library's listener (com.belrito.call911; not available
// from a registry).
package com.belrito.call911;

public interface ICall911EventsListener {
	void onVerificationSuccessful();

	void onVerificationFailed(int status);

	void onRedirectUrl(String redirectUrl);

	void onWaitingForStatus();
}
