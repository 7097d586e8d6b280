package com.belrito.android.umslibrary.request;

/**
 * Body of the vCard upload, holding the encoded vCard under "vcard".
 */
public class SetVCardRequest {

    /**
     * Holds the vCard already encoded; nothing in this class encodes it.
     */
    private String vcard;

    public SetVCardRequest(String vcard) {
        this.vcard = vcard;
    }
}
