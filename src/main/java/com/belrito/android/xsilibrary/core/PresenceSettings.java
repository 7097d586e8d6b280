/*
 * Holds presence options: a presence string; flags for expiration time, transfer to attendant and
 * ring splash; and a number and a time, both kept as strings. It supports clone for copying.
 */
package com.belrito.android.xsilibrary.core;

public class PresenceSettings implements Cloneable {

    private String presence;
    private boolean expirationTimeEnabled;
    private boolean transferToAttendantEnabled;
    private boolean ringSplashEnabled;
    private String number;
    /**
     * Kept as a raw string; nothing here parses or validates it.
     */
    private String time;

    public PresenceSettings() {

    }

    public void setPresence(String mPresence) {
        presence = mPresence;
    }

    public void setExpirationTimeEnabled(boolean isExpirationTimeEnabled) {
        expirationTimeEnabled = isExpirationTimeEnabled;
    }

    public void setTransferToAttendantEnabled(boolean isTransferToAttendantEnabled) {
        transferToAttendantEnabled = isTransferToAttendantEnabled;
    }

    public boolean isRingSplashEnabled() {
        return ringSplashEnabled;
    }

    public void setRingSplashEnabled(boolean isRingSplashEnabled) {
        ringSplashEnabled = isRingSplashEnabled;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy via Object.clone. Since every field is a String or a boolean, the copy
        // shares no mutable state with the original.
        return super.clone();
    }
}
