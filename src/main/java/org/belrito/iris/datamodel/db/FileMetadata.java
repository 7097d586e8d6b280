/*
 * Describes one stored file by key, path, MIME type, size and timestamp, and prints itself as
 * JSON.
 */
package org.belrito.iris.datamodel.db;

import com.google.gson.Gson;

public class FileMetadata {
	
	private String key;
	
	private String path;
	
    // item mime type
	private String mimeType;
	
    // file size
	private Long size;
	
    // timestamp
	private Long timestamp;

	public FileMetadata() {
	}

	/**
	 * Size and timestamp are boxed, so either may be null.
	 */
	public FileMetadata(String key, String path, String mimeType, Long size, Long timestamp) {
		this.key = key;
		this.path = path;
		this.mimeType = mimeType;
		this.size = size;
		this.timestamp = timestamp;
	}

	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getMimeType() {
		return mimeType;
	}
	
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	public Long getSize() {
		return size;
	}
	
	public void setSize(Long size) {
		this.size = size;
	}
	
	public Long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

    @Override
    public String toString() {
    	// Builds a new Gson on each call and serializes the fields by reflection. Gson omits null
    	// fields by default, so an empty instance prints as {}.
    	Gson gson = new Gson();
        return gson.toJson(this);


    }
}
