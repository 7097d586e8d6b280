/*
 * Holds one conference room in two steps. The constructor sets the bridge and the listing data
 * (id, title, type, active flag, start time, URI). The two pin setters fill the pins later from a
 * second request, so a fresh instance has null pins until that result is applied.
 */
package com.belrito.android.xsilibrary.conference;

/**
 * A Meet-Me conference room of a bridge, as listed by the bridge's userConference entries; the
 * pins are filled in by a second request.
 */
public class ConferenceRoomData {
    /**
     * The bridge the room was listed under, so a room can be traced back to its bridge.
     */
    private ConferenceBridge bridge;
    private String roomId;
    private String title;
    private String type;
    private boolean active;
    private String startTime;
    private String roomUri;
    private String moderatorPin;
    private String securityPin;

    public ConferenceRoomData(ConferenceBridge bridge, String roomId, String title, String type,
                              boolean active, String startTime, String roomUri) {
        this.bridge = bridge;
        this.roomId = roomId;
        this.title = title;
        this.type = type;
        this.active = active;
        this.startTime = startTime;
        this.roomUri = roomUri;
    }

    public ConferenceBridge getBridge() {
        return bridge;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getTitle() {
        return title;
    }

    public String getRoomUri() {
        return roomUri;
    }

    /**
     * Stores the pin as given; this class does no cleaning of its own.
     */
    public void setModeratorPin(String moderatorPin) {
        this.moderatorPin = moderatorPin;
    }

    public void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }
}
