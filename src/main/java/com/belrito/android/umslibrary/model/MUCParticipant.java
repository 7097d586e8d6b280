/*
 * Holds one room participant's names, affiliation and guest flag. Only nickname has a setter, so
 * the other fields keep their defaults (null, or false for guest) unless they are filled by
 * field-level mapping.
 */
package com.belrito.android.umslibrary.model;

/**
 * A participant of a chat room as listed by the room participants call.
 */
public class MUCParticipant {

    private String nickname;
    private String firstName;
    private String lastName;
    private String affiliation;
    private boolean guest;

    public MUCParticipant() {
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public boolean isGuest() {
        return guest;
    }
}
