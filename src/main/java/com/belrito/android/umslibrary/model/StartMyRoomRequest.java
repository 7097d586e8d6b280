package com.belrito.android.umslibrary.model;

/**
 * Body of the my-room start call: the room owner whose room is started and the number the
 * service should call to bring this user into it.
 */
public class StartMyRoomRequest {

    /**
     * No field is read in Java; the fields exist only to be serialized, so their names are the
     * body's keys.
     */
    private String bwuserid;
    private String impid;
    private String number;

    public StartMyRoomRequest(String bwuserid, String impid, String number) {
        this.bwuserid = bwuserid;
        this.impid = impid;
        this.number = number;
    }
}
