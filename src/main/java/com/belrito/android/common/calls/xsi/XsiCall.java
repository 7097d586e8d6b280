package com.belrito.android.common.calls.xsi;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helper.AppUtils;

import com.ikusicloud.SmartParrot.R;

/** The Class XsiCall. */
public class XsiCall {

    /** The Constant CALL_STATE_ACTIVE. */
    private static final String CALL_STATE_ACTIVE = "active";

    /** The Constant CALL_STATE_ALERTING. */
    private static final String CALL_STATE_ALERTING = "alerting";

    /** The Constant CALL_STATE_HELD. */
    private static final String CALL_STATE_HELD = "held";

    /** The Constant CALL_STATE_REMOTE_HELD. */
    private static final String CALL_STATE_REMOTE_HELD = "remote held";

    /** The Constant ACTIVE. */
    private static final int ACTIVE = 1;

    /** The Constant HELD. */
    private static final int HELD = 2;

    /** The Constant REMOTE_HOLD. */
    private static final int REMOTE_HOLD = 3;

    /** The Constant ALERTING. */
    private static final int ALERTING = 4;

    /** The Constant WAITING. */
    private static final int WAITING = 5;

    /** The call id. */
    private String callId = "";

    /** The name. */
    private String name = "";

    /** The address. */
    private String address = "";

    /** The display name. */
    private String displayName = "";

    /** The display number. */
    private String displayNumber = "";

    /** The answer time. */
    private long answerTime = Long.MAX_VALUE;

    /** The state. */
    private int state = ACTIVE;

    /** The is call control. */
    private boolean hasCallControl;

    /**
     * Instantiates a new XsiCall.
     * 
     * @param callId
     *            the call id
     */
    public XsiCall(String callId) {
        // The call id is the call's only identity: equals and hashCode compare nothing else.
        this.callId = callId;
    }

    /**
     * Sets the name.
     * 
     * @param name
     *            the new name
     */
    public void setName(String name) {
        this.name = name;
        // Both setters rebuild the display fields from the current name and address, so the order
        // of setName and setAddress does not matter.
        updateDisplayInfo(name, address);
    }

    /**
     * Sets the address.
     * 
     * @param address
     *            the new address
     */
    public void setAddress(String address) {
        this.address = address;
        updateDisplayInfo(name, address);
    }

    /**
     * Update display info.
     * 
     * @param name_
     *            the name_
     * @param address_
     *            the address_
     */
    private void updateDisplayInfo(String name_, String address_) {
        String nameToDisplay = name_;
        String numberToDisplay = address_;

        // For a conference the number line becomes the localized conference string, whatever the
        // address is.
        if (isConference()) {
            numberToDisplay = CallController.getInstance().getContext().getString(R.string.conference);
        }

        // Fallback order: name with number, then the number used as the name with an empty number
        // line, then the localized unknown-call string. Example: name "" and address "1234" give a
        // display name built from "1234" and a display number of "".
        if (!TextUtils.isEmpty(nameToDisplay)) {
            displayName = AppUtils.stripUriParams(nameToDisplay);
            displayNumber = AppUtils.stripUriParams(numberToDisplay);
        } else if (!TextUtils.isEmpty(numberToDisplay)) {
            displayName = AppUtils.stripUriParams(numberToDisplay);
            displayNumber = "";
        } else {
            displayName = CallController.getInstance().getContext().getString(R.string.call_unknown);
            displayNumber = "";
        }
    }

    /**
     * Gets the display name.
     * 
     * @return the display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Gets the display number.
     * 
     * @return the display number
     */
    public String getDisplayNumber() {
        return displayNumber;
    }

    /**
     * Sets the state.
     * 
     * @param state
     *            the new state
     */
    public void setState(String state) {
        // Matching ignores case. A null or unrecognized state leaves the current state unchanged.
        // WAITING can only be set through waiting(), never from a state string.
        if (CALL_STATE_ACTIVE.equalsIgnoreCase(state)) {
            resume();
        } else if (CALL_STATE_HELD.equalsIgnoreCase(state)) {
            hold();
        } else if (CALL_STATE_REMOTE_HELD.equalsIgnoreCase(state)) {
            remoteHold();
        } else if (CALL_STATE_ALERTING.equalsIgnoreCase(state)) {
            alerting();
        }
    }

    /**
     * Gets the answer time.
     * 
     * @return the answer time
     */
    public long getAnswerTime() {
        // This is Long.MAX_VALUE until setAnswerTime is called.
        return answerTime;
    }

    /**
     * Sets the answer time.
     * 
     * @param answerTime_
     *            the new answer time
     */
    public void setAnswerTime(long answerTime_) {
        this.answerTime = answerTime_;
    }

    /**
     * Gets the call id.
     * 
     * @return the call id
     */
    public String getCallId() {
        return callId;
    }

    /**
     * Checks if is held.
     * 
     * @return true, if is held
     */
    public boolean isHeld() {
        // This is true for both local and remote hold.
        return this.state == REMOTE_HOLD || this.state == HELD;
    }

    /**
     * Checks if is remotely held.
     * 
     * @return true, if is remotely held
     */
    public boolean isRemotelyHeld() {
        return this.state == REMOTE_HOLD;
    }

    /**
     * Checks if is alerting.
     * 
     * @return true, if is alerting
     */
    public boolean isAlerting() {
        return this.state == ALERTING;
    }

    /**
     * Checks if is active.
     * 
     * @return true, if is active
     */
    public boolean isActive() {
        return this.state == ACTIVE;
    }

    /**
     * Checks if is waiting.
     * 
     * @return true, if is waiting
     */
    public boolean isWaiting() {
        return this.state == WAITING;
    }

    /** Sets the state to Hold. */
    public void hold() {
        this.state = HELD;
    }

    /** Sets the state to Active. */
    public void resume() {
        this.state = ACTIVE;
    }

    /** Sets the state to Alerting. */
    public void alerting() {
        this.state = ALERTING;
    }

    /** Sets the state to Remote Held. */
    public void remoteHold() {
        this.state = REMOTE_HOLD;
    }

    /** Sets the state to Waiting. */
    public void waiting() {
        this.state = WAITING;
    }

    /**
     * Checks if this is conference.
     * 
     * @return true, if is conference
     */
    public boolean isConference() {
        // A plain call is never a conference. XsiConference overrides this.
        return false;
    }

    /**
     * Sets the call control.
     * 
     * @param hasCallControl
     *            the new call control
     */
    public void setCallControl(boolean hasCallControl) {
        this.hasCallControl = hasCallControl;
    }

    /**
     * Checks for call control.
     * 
     * @return true, if call control allowed
     */
    public boolean hasCallControl() {
        return hasCallControl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof XsiCall)) {
            return false;
        }
        XsiCall lhs = (XsiCall) o;
        // Only callId is compared. Name, address, state and call control are ignored.
        return isFieldEqual(this.callId, lhs.callId);
    }

    private boolean isFieldEqual(String thisField, String otherField) {
        // A null id and an empty id count as equal to each other.
        return (TextUtils.isEmpty(thisField) && TextUtils.isEmpty(otherField)) || (!TextUtils.isEmpty(thisField) && thisField.equals(otherField));
    }

    @Override
    public int hashCode() {
        int hashcode = 6887;
        // This calls callId.hashCode(), so callId must be non-null when the call is hashed.
        return hashcode + this.callId.hashCode();
    }
}
