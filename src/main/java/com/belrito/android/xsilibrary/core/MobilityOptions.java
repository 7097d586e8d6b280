/*
 * Collects per-number mobility options: the number; alerting and primary flags; agent and group
 * paging alert flags; and calling line id, diversion inhibitor, answer confirmation and call
 * control flags. Every field starts null or false, and each setter stores its value unchanged.
 */
package com.belrito.android.xsilibrary.core;

public class MobilityOptions {
    private String mobilePhoneNumber;
    private boolean alerting;
    private boolean primary;
    private boolean alertAgentCalls;
    private boolean alertGroupPagingCalls;
    private boolean mobilityCallingLineId;
    private boolean useDiversionInhibitor;
    private boolean hasAnswerConfirmation;
    private boolean hasBroadworksCallControl;
    
    /**
     * Leaves every option at its default, so callers must set each option they need before use.
     */
    public MobilityOptions() {
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public void setAlerting(boolean alerting) {
        this.alerting = alerting;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setAlertAgentCalls(boolean toAlertAgentCalls) {
        this.alertAgentCalls = toAlertAgentCalls;
    }

    public void setAlertGroupPagingCalls(boolean toAlertGroupPagingCalls) {
        this.alertGroupPagingCalls = toAlertGroupPagingCalls;
    }

    /**
     * mobilityCallingLineId is the only option this class exposes through a getter; the others can
     * be written but are not read back here.
     */
    public boolean isMobilityCallingLineId() {
        return mobilityCallingLineId;
    }

    public void setMobilityCallingLineId(boolean mobilityCallingLineID) {
        this.mobilityCallingLineId = mobilityCallingLineID;
    }

    public void setUseDiversionInhibitor(boolean toUseDiversionInhibitor) {
        this.useDiversionInhibitor = toUseDiversionInhibitor;
    }

    public void setHasAnswerConfirmation(boolean hasAnswerConfirmation) {
        this.hasAnswerConfirmation = hasAnswerConfirmation;
    }

    public void setHasBroadworksCallControl(boolean hasBroadworksCallControl) {
        this.hasBroadworksCallControl = hasBroadworksCallControl;
    }

}
