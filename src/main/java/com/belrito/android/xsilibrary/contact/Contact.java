/*
 * Holds a directory contact's names, phone numbers, identifiers and postal and work details,
 * mostly through plain getters and setters. getPreferredNumber chooses which number to dial, and
 * reads the embedded local PhoneNumber for contacts of type 2. equals and hashCode both use the
 * same six fields and treat null and "" alike. Natural ordering goes by display name only.
 */
package com.belrito.android.xsilibrary.contact;

import android.text.TextUtils;

import com.belrito.android.log.UriFormatter;

import java.io.Serializable;
import java.util.ArrayList;

public class Contact implements Serializable, Cloneable, Comparable {
    private static final long serialVersionUID = 5920747593737545025L;

    private String id;

    private String groupId;

    private String roomId;

    private String bridgeId;

    private String firstName;

    private String lastName;

    private String displayName;

    private String number;

    private String extension;

    private String mobile;

    private String personalNumber;

    private String pager;

    private String impId;

    private String emailAddress;

    /**
     * Only the value 2 changes behavior here: it marks the contact as local, so getPreferredNumber
     * reads localNumber. The field defaults to 0.
     */
    private int type;

    private String photoUri;

    // Device local number
    private PhoneNumber localNumber = new PhoneNumber();

    private String addressLine1;

    private String addressLine2;

    private String state;

    private String zip;

    private String country;

    private String city;

    private String title;

    private String location;

    private String department;

    private String hgFirstName;

    private String hgLastName;

    private String yahooId;

    private ArrayList<Object> emailAddressList;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    /**
     * Returns the held instance itself, so changes made through it change this contact.
     */
    public PhoneNumber getLocalNumber() {
        return localNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getExtension() {
        return extension;
    }

    public String getMobile() {
        return mobile;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    public void setPersonalNumber(String personalNumber) {
        this.personalNumber = personalNumber;
    }

    /**
     * Checks sources in a fixed order: the local number for type 2, then number, extension and
     * mobile, and returns "" when all of them are null or empty. With number empty, extension
     * "1234" and mobile "5551234", it returns "1234", passed through UriFormatter.formatUri when
     * formattedNumber is true. The local number is returned as stored, whatever the flag.
     */
    public String getPreferredNumber(boolean formattedNumber) {
        if (isLocalType()) {
            return localNumber.getNumber();
        } else if (!TextUtils.isEmpty(number)) {
            return formattedNumber ? UriFormatter.formatUri(number) : number;
        } else if (!TextUtils.isEmpty(extension)) {
            return formattedNumber ? UriFormatter.formatUri(extension) : extension;
        } else if (!TextUtils.isEmpty(mobile)) {
            return formattedNumber ? UriFormatter.formatUri(mobile) : mobile;
        } else {
            return "";
        }
    }

    public String getFormattedNumber() {
        return getPreferredNumber(true);
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public boolean isLocalType() {
        return type == 2;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * getId and getUserId return the same field, so setId changes both.
     */
    public String getId() {
        return id;
    }

    /**
     * The directory userId is kept as the id.
     */
    public String getUserId() {
        return id;
    }

    /**
     * The IM&P id is the contact's JID.
     */
    public String getJid() {
        return impId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHgFirstName() {
        return hgFirstName;
    }

    public void setHgFirstName(String hgFirstName) {
        this.hgFirstName = hgFirstName;
    }

    public String getHgLastName() {
        return hgLastName;
    }

    public void setHgLastName(String hgLastName) {
        this.hgLastName = hgLastName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setYahooId(String yahooId) {
        this.yahooId = yahooId;
    }

    public String getPager() {
        return pager;
    }

    public void setPager(String pager) {
        this.pager = pager;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String uri) {
        this.photoUri = uri;
    }

    @Override
    public boolean equals(Object other) {
        // Starts true and drops to false when any field differs. Identity short-circuits first,
        // and the instanceof test also rejects null. Only displayName, extension, id, impId,
        // number and mobile are compared, so contacts that differ in first or last name, address
        // or type can still be equal.
        boolean result = true;
        if (this == other) {
            return true;
        }

        if (!(other instanceof Contact)) {
            return false;
        }

        Contact anotherContact = (Contact) other;

        if (!isSameField(displayName, anotherContact.displayName)
                || !isSameField(extension, anotherContact.extension) || !isSameField(id, anotherContact.id)
                || !isSameField(impId, anotherContact.impId) || !isSameField(number, anotherContact.number)
                || !isSameField(mobile, anotherContact.mobile)) {
            result = false;
        }

        return result;
    }

    /**
     * Counts null and "" as equal; otherwise an exact, case-sensitive match is needed, so "Ann"
     * and "ann" differ.
     */
    private boolean isSameField(String thisField, String otherField) {
        if (TextUtils.isEmpty(thisField) && TextUtils.isEmpty(otherField)) {
            return true;
        } else if (!TextUtils.isEmpty(thisField) && thisField.equals(otherField)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same six fields as equals; hashField skips both null and "", so a null field and an empty
     * one still hash alike.
     */
    @Override
    public int hashCode() {
        int result = 71;

        result = hashField(result, displayName);
        result = hashField(result, extension);
        result = hashField(result, mobile);
        result = hashField(result, id);
        result = hashField(result, impId);
        result = hashField(result, number);

        return result;
    }

    /**
     * Folds a non-empty field in as result*31 + hash, so the order of calls in hashCode matters; a
     * contact with only displayName "A" hashes to 71*31+65 = 2266.
     */
    private int hashField(int result, String field) {
        if (!TextUtils.isEmpty(field)) {
            result = result * 31 + field.hashCode();
        }

        return result;
    }

    /**
     * Compares two contacts by their display names.
     * 
     * @param another
     *            the contact to compare against.
     * @return a negative value if this contact's display name is less than
     *         <code>another</code>'s, a positive value if this contact's
     *         display name is greater than <code>another</code>'s, or 0 if the
     *         two are equal.
     */
    public int compareDisplayName(Contact another) {
        // Counts a null name as "", so a contact without a display name sorts before any named
        // one; String.compareTo is case-sensitive, so "Zed" sorts before "adam".
        String thisDisplayName = displayName != null ? displayName : "";
        String anotherDisplayName = another.displayName != null ? another.displayName : "";

        return thisDisplayName.compareTo(anotherDisplayName);
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same localNumber and email list
     * objects with the original; since Contact is Cloneable, no exception is thrown here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Casts to Contact, so comparing against any other type throws ClassCastException; it returns
     * 0 for two contacts with the same display name even when equals is false.
     */
    @Override
    public int compareTo(Object another) {
        return compareDisplayName((Contact) another);
    }

}
