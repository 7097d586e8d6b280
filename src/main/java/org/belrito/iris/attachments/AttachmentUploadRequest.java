package org.belrito.iris.attachments;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belrito.android.log.AppLogger;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents a file upload request.
 */
@SuppressWarnings("all")
public class AttachmentUploadRequest {

    @SerializedName("filename")
    private String fileName;

    @SerializedName("mimetype")
    private String mimeType;

    /**
     * Transient, so Gson leaves the local file location out of the JSON body.
     */
    private transient Uri uri;

    @SerializedName("token")
    private String token;

    @SerializedName("allowedusers")
    private List<String> allowedUsers;

    @SerializedName("xsp")
    String serverUrl;

    @SerializedName("bwuserid")
    String userId;

    /**
     * Every request is sent with a "permanent" lifecycle; no setter changes it.
     */
    @SerializedName("lifecycle")
    private String lifecycle;

    /**
     * Sent as a JSON number. setContentLength() takes an int, so lengths are limited to the int
     * range.
     */
    @SerializedName("contentlength")
    private long contentLength;

    public AttachmentUploadRequest(String filename, Uri uri, String token, String mimeType) {
        try {

            this.uri = uri;
            this.mimeType = mimeType;
            this.fileName = filename;
            this.token = token;
            this.lifecycle = "permanent";
        } catch (Exception e) {
            AppLogger.logException("AttachmentUploadRequest", e.getMessage(), e);
        }
    }

    /**
     * Tries to find the file type using the Uri, if not found, returns image/*
     *
     * @param uri
     * @return
     */
    public static String getMimeTypeFromUri(Uri uri) {

        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        if (TextUtils.isEmpty(mimeType)) {
            return "image/*";
        } else {
            return mimeType;
        }

    }

    /**
     * Set the allowed users to access this file on the server
     *
     * @param allowedUsers
     */
    public void setAllowedUsers(List<String> allowedUsers) {

        // Stored by reference and serialized as "allowedusers"; a null list is left out of the
        // JSON by Gson's defaults.
        this.allowedUsers = allowedUsers;

    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Changes the generated token to the newly fetched one
     *
     * @param token
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getFileName() {
        return fileName;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Sets the content length of the file to be uploaded
     *
     * @param length
     */
    public void setContentLength(int length) {
        this.contentLength = length;
    }



}
