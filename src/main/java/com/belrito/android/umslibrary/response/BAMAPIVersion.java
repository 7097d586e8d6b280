package com.belrito.android.umslibrary.response;

/**
 * Version reported by the client service.
 */
public class BAMAPIVersion {

    /**
     * A String in whatever format the service sends; nothing here parses or compares it.
     */
    private String version;

    public String getVersion() {
        return version;
    }
}
