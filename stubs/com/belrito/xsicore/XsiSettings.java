// Stand-in for the XSI core library's connection settings (com.belrito.xsicore, native).
package com.belrito.xsicore;

public class XsiSettings {
	String xsiDomain;
	String xsiActionsPath = "/com.belrito.xsi-actions/";
	String xsiEventsPath = "/com.belrito.xsi-events/";
	String userName;
	String password;
	/** 0 basic, 2 token (sent as a bearer token in place of the password). */
	int authentication;
	String userAgent;
	int heartbeatTimeout = 10000;
	boolean ignoreSslErrors;
	int requestTimeout = 30000;

	public void setXsiDomain(String xsiDomain) {
		this.xsiDomain = xsiDomain;
	}

	public void setXsiActionsPath(String xsiActionsPath) {
		this.xsiActionsPath = xsiActionsPath;
	}

	public void setXsiEventsPath(String xsiEventsPath) {
		this.xsiEventsPath = xsiEventsPath;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAuthentication(int authentication) {
		this.authentication = authentication;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setHeartbeatTimeout(int heartbeatTimeout) {
		this.heartbeatTimeout = heartbeatTimeout;
	}

	public void setIgnoreSslErrors(boolean ignoreSslErrors) {
		this.ignoreSslErrors = ignoreSslErrors;
	}

	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}
}
