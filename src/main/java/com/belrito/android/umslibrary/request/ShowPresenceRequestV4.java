/*
 * Extends ShowPresenceRequest with the same three fields as ShowPresenceRequestV3 plus an
 * AlertMeFirst setting. It is not a subclass of ShowPresenceRequestV3, so a check for that type
 * does not match it.
 */
package com.belrito.android.umslibrary.request;

public class ShowPresenceRequestV4 extends ShowPresenceRequest{

	private String expirationDate;
	private boolean ringsplash;
	private String xfernumber;
	private AlertMeFirst alertMeFirst;
	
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

	public AlertMeFirst getAlertMeFirst() {
		return alertMeFirst;
	}

	/**
	 * Stores the given object itself, so later changes to that object show up here.
	 */
	public void setAlertMeFirst(AlertMeFirst alertMeFirst) {
		this.alertMeFirst = alertMeFirst;
	}

	
}
