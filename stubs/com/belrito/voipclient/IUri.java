// Stand-in for the native VoIP engine's SIP URI type (com.belrito.voipclient, not available as source or from a registry).
package com.belrito.voipclient;

public interface IUri {
	String getUriString();

	String getDisplayName();

	String getUserName();

	String getDomain();
}
