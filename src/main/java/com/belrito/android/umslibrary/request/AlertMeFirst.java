/*
 * Carries an on/off flag and a ring count under the JSON keys isActive and numberOfRings; an
 * instance left unset serializes as false and 0.
 */
package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

public class AlertMeFirst {

    @SerializedName("isActive")
    private boolean isActive;

    @SerializedName("numberOfRings")
    private int numberOfRings;

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public int getNumberOfRings() {
        return numberOfRings;
    }

    public void setNumberOfRings(int numberOfRings) {
        this.numberOfRings = numberOfRings;
    }
}
