package com.belrito.android.umslibrary.request;

/**
 * Body of the room join call: the joiner's names and phone, and the access key of a locked room.
 */
public class MUCJoinRoomRequest {

    private String firstName;
    private String lastName;
    /**
     * Each field stays null until its setter runs, so unset fields are simply absent or null in
     * the body.
     */
    private String phoneId;
    /**
     * Set only when the room is locked.
     */
    private String mucKey;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public void setMucKey(String mucKey) {
        this.mucKey = mucKey;
    }
}
