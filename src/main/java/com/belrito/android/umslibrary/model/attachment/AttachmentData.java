/*
 * Describes one stored file of an attachment: its URL, URL expiry, key, type, size and checksum.
 * Each is kept as a string and mapped by Gson to the JSON keys url, url_expiry, key, type, size
 * and checksum.
 */
package com.belrito.android.umslibrary.model.attachment;

import com.google.gson.annotations.SerializedName;

public class AttachmentData {

	@SerializedName("url")
	private String url;
	
	@SerializedName("url_expiry")
	private String url_expiry;
	
	@SerializedName("key")
	private String key;
	
	@SerializedName("type")
	private String type;
	
	@SerializedName("size")
	private String size;
	
	@SerializedName("checksum")
	private String checksum;
	
	public AttachmentData(){}
	
	/**
	 * Arguments are taken in field order, and the expiry is stored as given with no date parsing.
	 */
	public AttachmentData(String url, String urlExpiryDate, String key, String type, String size, String checksum){
		this.url = url;
		this.url_expiry = urlExpiryDate;
		this.key = key;
		this.type = type;
		this.size = size;
		this.checksum = checksum;
	}
	
	/**
	 * Copies all six values from the source; since they are strings, the copy shares no mutable
	 * state with it.
	 */
	public AttachmentData(AttachmentData attachmentDataBean){
		this.url = attachmentDataBean.getUrl();
		this.url_expiry = attachmentDataBean.getUrlExpiry();
		this.key = attachmentDataBean.getKey();
		this.type = attachmentDataBean.getType();
		this.size = attachmentDataBean.getSize();
		this.checksum = attachmentDataBean.getChecksum();
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	

	/**
	 * The accessor names differ from the field: getUrlExpiry and setUrlExpiry read and write
	 * url_expiry.
	 */
	public String getUrlExpiry() {
		return url_expiry;
	}

	public void setUrlExpiry(String url_expiry) {
		this.url_expiry = url_expiry;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	
}
