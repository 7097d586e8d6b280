/*
 * Mutable holder pairing a contact id with a favorite sequence number; the no-arg constructor
 * leaves both null, and the sequence is a boxed Integer, so callers unboxing it must handle null.
 */
package com.belrito.android.umslibrary.model;

public class ContactFavorite {

    private String contactId;

    private Integer favoriteSequence;

    public ContactFavorite() {}

    public ContactFavorite(String contactId, Integer favoriteSequence) {
        this.contactId = contactId;
        this.favoriteSequence = favoriteSequence;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public Integer getFavoriteSequence() {
        return favoriteSequence;
    }

    public void setFavoriteSequence(Integer favoriteSequence) {
        this.favoriteSequence = favoriteSequence;
    }
}
