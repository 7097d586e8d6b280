/*
 * Extends the library's location with the id of the attachment it belongs to.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.attachment.Location2;

public class LocationEntity extends Location2 {

	private String attachmentId;
	
	public LocationEntity() {
	}

	/**
	 * Copies the inherited fields from the given location; attachmentId stays null.
	 */
	public LocationEntity(Location2 locationBean) {
		super(locationBean);
	}
	
	public LocationEntity(String attachmentId, String longLoc, String latLoc, String label, String type) {
		super(longLoc, latLoc, label, type);
		this.attachmentId = attachmentId;
	}

	public String getAttachmentId() { return attachmentId; }
	public void setAttachmentId(String attachmentId) { this.attachmentId = attachmentId; }
	
}
