package com.belrito.android.umslibrary.request;

/**
 * Body of the contact storage upload: the storage timestamp and the storage XML.
 */
public class SetContactStorageRequest {

    /**
     * Text here, while ContactStorageResponse gives the timestamp as a long.
     */
    private String timestamp;
    private String contactStorage;

    public SetContactStorageRequest(String timestamp, String contactStorage) {
        this.timestamp = timestamp;
        this.contactStorage = contactStorage;
    }
}
