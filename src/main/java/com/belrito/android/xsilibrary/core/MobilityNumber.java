/*
 * Describes one mobile number with its identity URI and an alerting flag, all fixed by the
 * constructor; only the mobility calling line id flag can change later.
 */
package com.belrito.android.xsilibrary.core;

public class MobilityNumber {
    /**
     * Not set by the constructor, so it starts false until setUseMobilityCallingLineId is called.
     */
    private boolean useMobilityCallingLineId;
    private String mobileNumber;
    private String identityUri;
    private boolean alerting;

    public MobilityNumber(String mobileNumber, String identityUri, boolean enableAlerting) {
        this.mobileNumber = mobileNumber;
        this.identityUri = identityUri;
        this.alerting = enableAlerting;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getIdentityUri() {
        return identityUri;
    }

    public boolean isAlerting() {
        return alerting;
    }

    public void setUseMobilityCallingLineId(boolean useMobilityCallingLineID) {
        useMobilityCallingLineId = useMobilityCallingLineID;
    }

    public boolean isUseMobilityCallingLineId() {
        return useMobilityCallingLineId;
    }
}
