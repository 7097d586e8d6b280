/*
 * Holds the directory details of a contact, such as department, title, location and the hiragana
 * name readings. It is a serializable bean with an all-argument constructor and plain getters and
 * setters, and contactId ties it to the owning contact.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
public class ContactDetail implements Serializable {

    private String department;

    private String hiraganaFirstName;

    private String hiraganaLastName;

    /**
     * Boxed Boolean, so besides true and false it is null when never set, and callers that unbox
     * it must check for null first.
     */
    private Boolean isEnterprise;

    private String location;

    private String spEntId;

    private String title;

    /**
     * A separate field from contactId; the two are set independently.
     */
    private String userId;

    private String web;

    /**
     * Contact.getContactDetail loads this row by the contact's contactId, and
     * Contact.setContactDetail copies this value onto the contact. A null here therefore leaves
     * that contact with a null contactId.
     */
    private String contactId;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public ContactDetail() {
    }

    /**
     * Arguments follow field declaration order, ending with userId, web and contactId.
     */
    public ContactDetail(String department, String hiraganaFirstName, String hiraganaLastName, Boolean isEnterprise, String location, String spEntId, String title, String userId, String web, String contactId) {
        this.department = department;
        this.hiraganaFirstName = hiraganaFirstName;
        this.hiraganaLastName = hiraganaLastName;
        this.isEnterprise = isEnterprise;
        this.location = location;
        this.spEntId = spEntId;
        this.title = title;
        this.userId = userId;
        this.web = web;
        this.contactId = contactId;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getHiraganaFirstName() {
        return hiraganaFirstName;
    }

    public void setHiraganaFirstName(String hiraganaFirstName) {
        this.hiraganaFirstName = hiraganaFirstName;
    }

    public String getHiraganaLastName() {
        return hiraganaLastName;
    }

    public void setHiraganaLastName(String hiraganaLastName) {
        this.hiraganaLastName = hiraganaLastName;
    }

    public Boolean getIsEnterprise() {
        return isEnterprise;
    }

    public void setIsEnterprise(Boolean isEnterprise) {
        this.isEnterprise = isEnterprise;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSpEntId() {
        return spEntId;
    }

    public void setSpEntId(String spEntId) {
        this.spEntId = spEntId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}
