// Stand-in for the native VoIP engine's ring-splash details (com.belrito.voipclient).
package com.belrito.voipclient;

public class RingSplashInfo {
	public final String user;
	public final boolean privacy;
	public final String from;
	public final String passertedIdentity;
	public final IUri callingNumber;

	public RingSplashInfo(String user, boolean privacy, String from, String passertedIdentity, IUri callingNumber) {
		this.user = user;
		this.privacy = privacy;
		this.from = from;
		this.passertedIdentity = passertedIdentity;
		this.callingNumber = callingNumber;
	}
}
