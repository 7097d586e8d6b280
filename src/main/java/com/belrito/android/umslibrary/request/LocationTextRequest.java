package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body for a labelled presence location, using the location keys "loctext" and "tz".
 */
public class LocationTextRequest {

    /**
     * The field names differ from the keys; only the annotations give "loctext" and "tz", so keep
     * them on a rename.
     */
    @SerializedName("loctext")
    private String text;

    @SerializedName("tz")
    private String timeZone;

    public void setText(String text) {
        this.text = text;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
