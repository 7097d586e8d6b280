package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body carrying the presence free text under "text", the key presence entries use for it.
 */
public class FreeTextRequest {

    /**
     * The annotation fixes the key, so the field can be renamed without changing the body.
     */
    @SerializedName("text")
    private String text;

    public FreeTextRequest(String text) {
        this.text = text;
    }
}
