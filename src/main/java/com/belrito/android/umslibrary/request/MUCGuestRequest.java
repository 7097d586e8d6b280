package com.belrito.android.umslibrary.request;

/**
 * Body of the accept and reject calls for room guests and subscribers; carries the id of the
 * request being answered.
 */
public class MUCGuestRequest {

    /**
     * Stays null until setIqId runs; nothing here checks that it was called.
     */
    private String iqId;

    public void setIqId(String iqId) {
        this.iqId = iqId;
    }
}
