/*
 * Holds one conference bridge's identity, dialing details and active flag, which the constructor
 * sets once and getters read back; getDisplayNumber picks the number to show.
 */
package com.belrito.android.xsilibrary.conference;

import android.text.TextUtils;

public class ConferenceBridge {

    private String bridgeId;

    private String name;

    private String number;

    private String extension;
    
    private String bridgeUri;
    
    private boolean active;

    public ConferenceBridge(String bridgeId, String name, String number, String extension, String bridgeUri, boolean isActive) {

        this.bridgeId = bridgeId;
        this.name = name;
        this.number = number;
        this.extension = extension;
        this.active = isActive;
        this.bridgeUri = bridgeUri;
    }

    public String getBridgeId() {

        return bridgeId;
    }

    /**
     * Falls back to the extension when number is null or empty, so a bridge with only extension
     * "1234" shows "1234".
     */
    public String getDisplayNumber() {

        if (!TextUtils.isEmpty(number)) {
            return number;
        }

        return getExtension();
    }

    public String getExtension() {

        return extension;
    }
    
    public String getBridgeUri()
    {
    	return bridgeUri;
    }

    public boolean isActive() {

        return active;
    }

}
