/*
 * Holds a subscriber's mobility setup: the mobile number, a phones-to-ring string, on/off flags
 * for activation, click-to-dial and group paging alerts, call control, diversion inhibitor, answer
 * confirmation and call anchoring, and a list of mobile numbers to alert. All fields start null or
 * false. SubscriberSettings creates one by default and reads isActive through it, and the object
 * can be duplicated with clone.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class MobilityConfig implements Cloneable {
    private String mobilePhoneNumber;
    /**
     * A free-form string that this class neither parses nor restricts.
     */
    private String phonesToRing;
    private boolean active;
    private boolean alertClickToDialCalls;
    private boolean alertGroupPagingCalls;
    private boolean hasCallControl;
    private boolean useDiversionInhibitor;
    private boolean hasAnswerConfirmation;
    private boolean hasCallAnchoring;
    /**
     * Starts null and is replaced by reference in setMobileNumbersAlertList, so the caller's list
     * is shared, not copied.
     */
    private ArrayList<String> mobileNumbersAlertList;

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public String getPhonesToRing() {
        return phonesToRing;
    }

    public void setPhonesToRing(String phonesToRing) {
        this.phonesToRing = phonesToRing;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    public boolean isAlertClickToDialCalls() {
        return alertClickToDialCalls;
    }

    public void setAlertClickToDialCalls(boolean toAlertClickToDialCalls) {
        this.alertClickToDialCalls = toAlertClickToDialCalls;
    }

    public boolean isAlertGroupPagingCalls() {
        return alertGroupPagingCalls;
    }

    public void setAlertGroupPagingCalls(boolean toAlertGroupPagingCalls) {
        this.alertGroupPagingCalls = toAlertGroupPagingCalls;
    }

    public boolean hasCallControl() {
        return hasCallControl;
    }

    public void setHasCallControl(boolean hasCallControl) {
        this.hasCallControl = hasCallControl;
    }

    public boolean isUseDiversionInhibitor() {
        return useDiversionInhibitor;
    }

    public void setUseDiversionInhibitor(boolean toUseDiversionInhibitor) {
        this.useDiversionInhibitor = toUseDiversionInhibitor;
    }

    public boolean hasAnswerConfirmation() {
        return hasAnswerConfirmation;
    }

    public void setHasAnswerConfirmation(boolean hasAnswerConfirmation) {
        this.hasAnswerConfirmation = hasAnswerConfirmation;
    }

    public void setHasCallAnchoring(boolean hasCallAnchoring) {
        this.hasCallAnchoring = hasCallAnchoring;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy: the strings and flags are independent, but
        // mobileNumbersAlertList is the same list in both copies, so editing it through one shows
        // in the other. Implementing Cloneable keeps Object.clone from throwing
        // CloneNotSupportedException.
        return super.clone();
    }

    public void setMobileNumbersAlertList(ArrayList<String> mobileNumbersAlertList) {
        this.mobileNumbersAlertList = mobileNumbersAlertList;
    }

}
