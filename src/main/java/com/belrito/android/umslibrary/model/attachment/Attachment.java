/*
 * Holds one media attachment: a title, group, thumbnail and its type, tags, a location, and two
 * AttachmentData entries for the original and low-resolution files. With Gson, the tag list,
 * location and resolution fields use the JSON keys tags, loc, original and lowRes. The other
 * fields keep their field names as keys.
 */
package com.belrito.android.umslibrary.model.attachment;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Attachment {
	
	private String thumbnail;
	
	private String thumbnail_type;
	
	@com.belrito.android.umslibrary.annotation.SerializationHint
    @SerializedName("tags")
	private List<String> tagList;
	
	private String group;
	
	private String title;
	
	@com.belrito.android.umslibrary.annotation.SerializationHint
    @SerializedName("loc")
	private Location2 location;
	
	@com.belrito.android.umslibrary.annotation.SerializationHint
    @SerializedName("original")
	private AttachmentData originalResolution;
	
	@com.belrito.android.umslibrary.annotation.SerializationHint
    @SerializedName("lowRes")
	private AttachmentData lowResolution;
	
	public Attachment(){}
	
	/**
	 * Copies only title, group, thumbnail, thumbnail type and location, so tags and both
	 * resolution entries stay null. The Location2 object is shared with the source, not copied.
	 */
	public Attachment(Attachment attachmentBean){
		this.title = attachmentBean.getTitle();
		this.group = attachmentBean.getGroup();
		this.thumbnail_type = attachmentBean.getThumbnail_type();
		this.thumbnail = attachmentBean.getThumbnail();
		this.location = attachmentBean.getLocation();
	}
	
    /**
     * Sets only title, thumbnail and media type; every other field stays null.
     */
    public Attachment(String title, String thumbnailUrl, String mediaType) {
        this.title = title;
        this.thumbnail = thumbnailUrl;
        this.thumbnail_type = mediaType;
    }

    public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getThumbnail_type() {
		return thumbnail_type;
	}

	public void setThumbnail_type(String thumbnail_type) {
		this.thumbnail_type = thumbnail_type;
	}

	/**
	 * Returns the stored list itself, so changes made through it affect this attachment.
	 */
	public List<String> getTagsList() {
		return tagList;
	}

	public void setTagsList(List<String> tags) {
		this.tagList = tags;
	}

	public Location2 getLocation() {
		return location;
	}

	public void setLocation(Location2 loc) {
		this.location = loc;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

    public AttachmentData getOriginalResolution() {
        return originalResolution;
    }

    public void setOriginalResolution(AttachmentData originalResolution) {
        this.originalResolution = originalResolution;
    }

    public AttachmentData getLowResolution() {
        return lowResolution;
    }

    public void setLowResolution(AttachmentData lowResolution) {
        this.lowResolution = lowResolution;
    }
	
}
