/*
 * Gathers a subscriber's remote office and voice mail flags together with its mobility and
 * anywhere settings, and answers mobility and anywhere queries by delegating to those objects.
 * Both objects start as fresh instances.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class SubscriberSettings {
    private boolean hasRemoteOffice;
    private MobilityConfig mobilityData = new MobilityConfig();
    private boolean hasVoiceMail;
    private AnywhereSettings anywhereData = new AnywhereSettings();

    public boolean hasRemoteOffice() {
        return hasRemoteOffice;
    }

    public void setHasRemoteOffice(boolean hasRemoteOffice) {
        this.hasRemoteOffice = hasRemoteOffice;
    }

    public boolean isMobilityActive() {
        return mobilityData.isActive();
    }

    /**
     * Accepts null, after which isMobilityActive throws NullPointerException.
     */
    public void setMobilityData(MobilityConfig mobilityData) {
        this.mobilityData = mobilityData;
    }

    public MobilityConfig getMobilityData() {
        return this.mobilityData;
    }

    public boolean hasVoiceMail() {
        return hasVoiceMail;
    }

    public void setHasVoiceMail(boolean hasVoiceMail) {
        this.hasVoiceMail = hasVoiceMail;
    }

    public boolean isAnywhereEnabled() {
        return anywhereData.isEnabled();
    }

    public void setAnywhereData(AnywhereSettings anywhereData) {
        // A null argument is ignored and the current settings are kept, so anywhereData stays
        // non-null through this setter.
        if (anywhereData != null) {
            this.anywhereData = anywhereData;
        }
    }

    public boolean hasAnywhereLocations() {
        // An empty list gives false; a list set to null inside AnywhereSettings makes this throw
        // NullPointerException.
        return !anywhereData.getAnywhereLocations().isEmpty();
    }

    public ArrayList<AnywhereLocation> getAnywhereLocations() {
        return anywhereData.getAnywhereLocations();
    }

}
