/*
 * A mutable holder for a room's type, id and name. Only the id can be read back; type and name
 * have setters only.
 */
package com.belrito.android.xsilibrary.core;

public class Room {

    private String
        roomType,
        roomId,
        roomName;

    public void setRoomType(String roomType) {
        this.roomType = roomType;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }
}
