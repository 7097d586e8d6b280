package org.belrito.iris.attachments;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to an upload request: the id of the new attachment, its path on the attachment server,
 * the URL to upload the file to and when that URL expires (UTC, yyyy-MM-dd'T'HH:mm:ss.SSS'Z').
 * Keys are lowercase like those of AttachmentUploadRequest.
 */
public class StartUploadResponse {

    /**
     * Gson fills these fields by reflection, so only the serialized names have to match the
     * server's keys.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("path")
    private String path;

    @SerializedName("uploadurl")
    private String uploadUrl;

    /**
     * Kept as the raw string in the format above; nothing here parses or checks it.
     */
    @SerializedName("expirydate")
    private String expiryDate;

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getExpiryDate() {
        return expiryDate;
    }
}
