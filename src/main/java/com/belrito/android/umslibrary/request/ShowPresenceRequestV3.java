/*
 * Extends ShowPresenceRequest with an expiration date string, a ringsplash flag and an xfernumber
 * string. The flag defaults to false and the strings to null until set.
 */
package com.belrito.android.umslibrary.request;

public class ShowPresenceRequestV3 extends ShowPresenceRequest{

	private String expirationDate;
	private boolean ringsplash;
	private String xfernumber;
	
	public String getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}
	public boolean isRingsplash() {
		return ringsplash;
	}
	public void setRingsplash(boolean ringsplash) {
		this.ringsplash = ringsplash;
	}
	public String getXfernumber() {
		return xfernumber;
	}
	public void setXfernumber(String xfernumber) {
		this.xfernumber = xfernumber;
	}
	
}
