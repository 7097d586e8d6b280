/*
 * Holds a location as longitude, latitude, label and type strings, which Gson reads and writes
 * under the JSON keys long, lat, label and type.
 */
package com.belrito.android.umslibrary.model.attachment;

import com.google.gson.annotations.SerializedName;

public class Location2 {
	
	@SerializedName("long")
	private String longitude;
	
	@SerializedName("lat")
	private String latitude;
	
	@SerializedName("label")
	private String label;
	
	@SerializedName("type")
	private String type;
	
	public Location2(){}
	
	/**
	 * Longitude comes before latitude in the argument list, so passing the latitude first swaps
	 * the two.
	 */
	public Location2(String lng, String lat, String label, String type){
		this.longitude = lng;
		this.latitude = lat;
		this.label = label;
		this.type = type;
	}
	
	/**
	 * Copies all four strings from the source location.
	 */
	public Location2(Location2 locationBean){
		this.longitude = locationBean.getLongitude();
		this.latitude = locationBean.getLatitude();
		this.label = locationBean.getLabel();
		this.type = locationBean.getType();
	}
	
	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String lng) {
		this.longitude = lng;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String lat) {
		this.latitude = lat;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
