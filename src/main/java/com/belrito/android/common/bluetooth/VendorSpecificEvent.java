/*
 * Parses the argument array of a vendor-specific headset broadcast and maps it to
 * MediaButtonReceiver's action codes; element 0 is the event name, and for BUTTON events elements
 * 1 and 2 are the button id and press type.
 */
package com.belrito.android.common.bluetooth;

import java.util.HashMap;
import java.util.Map;

class VendorSpecificEvent {
    private static String BUTTON_TYPE = "BUTTON";
    private String eventName;
    private Map<String, Object> parameters = new HashMap<String, Object>();

    VendorSpecificEvent(Object[] args) {
        // A non-String name or a too-short array throws here; MediaButtonReceiver catches it and
        // drops the event.
        this.eventName = (String) args[0];
        if (BUTTON_TYPE.equals(this.eventName)) {
            parameters.put("buttonId", args[1]);
            parameters.put("pressType", args[2]);
        }
    }

    /**
     * Returns 1 for connect, 2 for disconnect, 3 or 4 for button ids 4 and 5, 7 or 8 for button 2
     * with press type 1 or 2, and -1 otherwise, for example button 2 with press type 3.
     */
    public int toActionCode() {
        if ("HEADSET_CONNECTED".equals(eventName) ||
                "DON".equals(eventName) || "CONNECTED".equals(eventName)) {
            return 1;
        }
        if ("HEADSET_DISCONNECTED".equals(eventName) ||
                "DOFF".equals(eventName)) {
            return 2;
        }
        if (BUTTON_TYPE.equals(eventName)) {
            // Casting Object to int unboxes an Integer; any other type throws ClassCastException.
            int buttonId = (int) parameters.get("buttonId");
            int pressType = (int) parameters.get("pressType");
            if (4 == buttonId) {
                return 3;
            }
            if (5 == buttonId) {
                return 4;
            }
            // call button
            if (2 == buttonId) {
                // short call
                if (1 == pressType) {
                    return 7;
                }
                // long call
                if (2 == pressType) {
                    return 8;
                }
            }
        }
        return -1;
    }

    public String toString() {
        return "PlantronicsEvent " + eventName;
    }

}
