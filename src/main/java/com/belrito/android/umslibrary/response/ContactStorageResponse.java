package com.belrito.android.umslibrary.response;

/**
 * Contact storage reply: the storage XML (plain or base64) and its timestamp. The storage is
 * absent when nothing changed since the requested timestamp.
 */
public class ContactStorageResponse extends UMSResponse {

    private String contactStorage;
    /**
     * A primitive long, so a missing timestamp reads as 0, not null.
     */
    private long timestamp;

    public String getContactStorage() {
        return contactStorage;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
