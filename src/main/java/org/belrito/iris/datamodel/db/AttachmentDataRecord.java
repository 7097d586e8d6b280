/*
 * Extends the library's attachment data with an attachment id and a resolution type, each mapped
 * by Gson under its own field name. It also adds aliases that store the MIME type, content length
 * and expiry in the inherited type, size and url_expiry fields.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.attachment.AttachmentData;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AttachmentDataRecord extends AttachmentData implements Serializable {

	@SerializedName("attachmentId")
	private String attachmentId;

	@SerializedName("resolutionType")
	private String resolutionType;

	public AttachmentDataRecord() {
	}

	/**
	 * Copies the inherited fields from the given bean; attachmentId and resolutionType stay null.
	 */
	public AttachmentDataRecord(AttachmentData attachmentDataBean) {
		super(attachmentDataBean);
	}
	
	/**
	 * The url, url_expiry, key, type, size and checksum arguments go to the parent in that order,
	 * and the two own fields are set afterwards.
	 */
	public AttachmentDataRecord(String attachmentId, String url, String url_expiry, String key, String type, String size, String checksum, String resolutionType) {
		super(url, url_expiry, key, type, size, checksum);
		this.attachmentId = attachmentId;
		this.resolutionType = resolutionType;
	}

	public String getAttachmentId() { return attachmentId; }
	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}
	
	public String getResolutionType() {
		return resolutionType;
	}

	public void setResolutionType(String resolutionType) {
		this.resolutionType = resolutionType;
	}

	/** The MIME type is kept in the "type" field. */
	public void setMimeType(String mimeType) {
		setType(mimeType);
	}

	/** The content length is kept in the "size" field. */
	public void setContentLength(String contentLength) {
		setSize(contentLength);
	}

	/** Expiry in epoch seconds, kept in the "url_expiry" field. */
	public String getExpiry() {
		return getUrlExpiry();
	}

	public void setExpiry(String expiry) {
		setUrlExpiry(expiry);
	}

}
