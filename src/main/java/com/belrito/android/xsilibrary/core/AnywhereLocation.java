/*
 * Holds one anywhere location as a plain bean: a phone number, a description, and four flags for
 * being active, call control, diversion inhibitor use and answer confirmation. Every field starts
 * null or false, and each setter stores its argument unchanged, with no validation.
 */
package com.belrito.android.xsilibrary.core;

public class AnywhereLocation {
    private String phoneNumber;
    private String description;
    private boolean active;
    private boolean hasCallControl;
    private boolean useDiversionInhibitor;
    private boolean hasAnswerConfirmation;

    public AnywhereLocation() {

    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String telephoneNumber) {
        this.phoneNumber = telephoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    public boolean hasCallControl() {
        return hasCallControl;
    }

    public void setHasCallControl(boolean hasCallControl) {
        this.hasCallControl = hasCallControl;
    }

    /**
     * Reads the flag stored by setUsingDiversionInhibitor. Unlike MobilityConfig, this accessor
     * pair is named isUsing/setUsing rather than isUse/setUse.
     */
    public boolean isUsingDiversionInhibitor() {
        return useDiversionInhibitor;
    }

    public void setUsingDiversionInhibitor(boolean toUseDiversionInhibitor) {
        this.useDiversionInhibitor = toUseDiversionInhibitor;
    }

    public boolean hasAnswerConfirmation() {
        return hasAnswerConfirmation;
    }

    public void setHasAnswerConfirmation(boolean hasAnswerConfirmation) {
        this.hasAnswerConfirmation = hasAnswerConfirmation;
    }

}
