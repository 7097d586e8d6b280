/*
 * Carries a no-answer forwarding setting: whether it is active, the target number, whether ring
 * splash is on, and a ring count. There are no setters, so the values are fixed once the object is
 * built.
 */
package com.belrito.android.xsilibrary.core;

public class CallForwardNoAnswer {
    private boolean active = false;
    private String forwardNumber = null;
    private boolean ringSplash = false;
    private int nbRings = 3; // default value

    /**
     * The constructor overwrites every field initializer, so the initial values, including 3
     * rings, never survive construction. nbRingsInit is stored without a range check, so 0 or a
     * negative value passes through.
     */
    public CallForwardNoAnswer(boolean isActiveInit, String forwardNumberInit, boolean bRingSplashEnabledInit, int nbRingsInit) {
        super();
        this.active = isActiveInit;
        this.forwardNumber = forwardNumberInit;
        this.ringSplash = bRingSplashEnabledInit;
        this.nbRings = nbRingsInit;
    }

    public boolean isActive() {
        return active;
    }

    public String getForwardNumber() {
        return forwardNumber;
    }

    public boolean isRingSplashEnabled() {
        return ringSplash;
    }

    public int getNbRings() {
        return nbRings;
    }

}
