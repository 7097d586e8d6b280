/*
 * Bundles the contact list, the favorites list and the group list so they can be passed or
 * returned as one object. Each setter stores the list reference it is given, and each getter
 * returns null until its setter has been called.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.ContactFavorite;

import java.util.List;

public class ContactsHolder {

    private List<Contact> contacts;
    private List<ContactFavorite> favorites;
    private List<Group> groups;

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> mContactArrayList) {
        this.contacts = mContactArrayList;
    }

    public List<ContactFavorite> getFavorites() {
        return favorites;
    }

    public void setFavorites(List<ContactFavorite> mFavoriteBeanArrayList) {
        this.favorites = mFavoriteBeanArrayList;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> mGroupsArrayList) {
        this.groups = mGroupsArrayList;
    }
}
