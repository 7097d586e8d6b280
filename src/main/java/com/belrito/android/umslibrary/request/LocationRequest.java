/*
 * Copies city, country, region and timezone from a PresenceBean.Location2 into four final fields
 * that are set once at construction.
 */
package com.belrito.android.umslibrary.request;

import com.belrito.android.umslibrary.model.PresenceBean;

public class LocationRequest {

	private final String cnty;
	private final String lclt;
	private final String reg;
	private final String tz;
	
	public LocationRequest(PresenceBean.Location2 loc){
		this.lclt = loc.getCity();
		this.cnty = loc.getCountry();
		this.reg = loc.getRegion();
		this.tz = loc.getTimezone();
	}
}
