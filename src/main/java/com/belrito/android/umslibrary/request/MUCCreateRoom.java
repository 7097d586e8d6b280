package com.belrito.android.umslibrary.request;

/**
 * Body of the room create call; names the owner the room is created for.
 */
public class MUCCreateRoom {

    /**
     * Written once by the constructor and never read in Java; it exists only for the body.
     */
    private String owner;

    public MUCCreateRoom(String owner) {
        this.owner = owner;
    }
}
