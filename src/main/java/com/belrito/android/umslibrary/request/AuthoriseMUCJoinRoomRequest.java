package com.belrito.android.umslibrary.request;

/**
 * Body asking a room owner for access: the owner, the requester's names and how long, in seconds,
 * the request stays open.
 */
public class AuthoriseMUCJoinRoomRequest {

    /**
     * All fields stay null until their setters run; nothing checks that they were set.
     */
    private String owner;
    private String firstName;
    private String lastName;
    /**
     * Text, not a number, so the seconds are passed as a string such as "60".
     */
    private String timeout;

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }
}
