/*
 * Groups the anywhere on/off switch, the alert-all-locations flag and the list of locations, where
 * the list starts empty rather than null.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class AnywhereSettings {
    private boolean enabled;
    private boolean alertAllLocations;
    private ArrayList<AnywhereLocation> anywhereLocations = new ArrayList<AnywhereLocation>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public boolean isAlertAllLocations() {
        return alertAllLocations;
    }

    public void setAlertAllLocations(boolean toAlertAllLocations) {
        this.alertAllLocations = toAlertAllLocations;
    }

    /**
     * Returns the live list, so adding or removing entries through it changes these settings
     * directly.
     */
    public ArrayList<AnywhereLocation> getAnywhereLocations() {
        return anywhereLocations;
    }

    /**
     * Stores the given reference as is; passing null makes later getAnywhereLocations calls return
     * null.
     */
    public void setAnywhereLocations(ArrayList<AnywhereLocation> bwAnywhereLocations) {
        this.anywhereLocations = bwAnywhereLocations;
    }

}
