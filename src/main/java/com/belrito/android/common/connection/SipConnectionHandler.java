package com.belrito.android.common.connection;

/**
 * Sets up the SIP connection from a configuration.
 */
public interface SipConnectionHandler
{
	/**
	 * The configuration is passed as one string.
	 */
	void reconnectSip2(String sipConfiguration);
}
