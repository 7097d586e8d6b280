/*
 * A plain mutable holder for one bridge's id, address, extension and participant limit, together
 * with the Room objects that belong to it.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class Bridge {

    private String bridgeId;
    private String bridgeAddress;
    private String bridgeExtension;
    private int maxParticipants;

    /**
     * Starts as an empty list, so getUserRooms returns null only after setUserRooms(null). The
     * getter returns this same list, so callers that change it change the bridge.
     */
    private ArrayList<Room> userRooms = new ArrayList<>();

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getBridgeAddress() {
        return bridgeAddress;
    }

    public void setBridgeAddress(String bridgeAddress) {
        this.bridgeAddress = bridgeAddress;
    }

    public String getBridgeExtension() {
        return bridgeExtension;
    }

    public void setBridgeExtension(String bridgeExtension) {
        this.bridgeExtension = bridgeExtension;
    }

    public ArrayList<Room> getUserRooms() {
        return userRooms;
    }

    public void setUserRooms(ArrayList<Room> userRooms) {
        this.userRooms = userRooms;
    }

    /**
     * maxParticipants can only be written; no getter reads it.
     */
    public void setMaxParticipants(int maxParticipants) {
        this.maxParticipants = maxParticipants;
    }
}
