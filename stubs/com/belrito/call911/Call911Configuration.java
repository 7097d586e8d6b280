// Stand-in for the emergency-location (E911) library's settings (com.belrito.call911).
package com.belrito.call911;

public class Call911Configuration {
	String userAgent;
	String username;
	String password;
	String sessionRequestURL;
	/** seconds */
	int expirationTimeout;

	// the stand-in always checks certificates
	public void setIgnoreSslErrors(boolean ignoreSslErrors) {
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSessionRequestURL(String sessionRequestURL) {
		this.sessionRequestURL = sessionRequestURL;
	}

	public void setExpirationTimeout(int expirationTimeout) {
		this.expirationTimeout = expirationTimeout;
	}
}
