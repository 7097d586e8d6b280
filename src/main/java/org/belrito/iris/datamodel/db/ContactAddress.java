/*
 * Holds one postal address of a contact, linked to it by contactId, as a plain serializable bean.
 * Besides its getters and setters it has getStreet, which merges the two street lines.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
public class ContactAddress implements Serializable {

    private String city;

    private String country;

    private String postalCode;

    private String region;

    /**
     * Boxed, so an unset source stays null rather than 0.
     */
    private Integer source;

    private String street1;

    private String street2;

    /**
     * Contact.getContactAddress loads this row by the contact's contactId, and
     * Contact.setContactAddress copies this value onto the contact.
     */
    private String contactId;


    private String state;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public ContactAddress() {
    }

    public ContactAddress(String city, String country, String postalCode, String region, Integer source, String street1, String street2, String contactId, String state) {
        this.city = city;
        this.country = country;
        this.postalCode = postalCode;
        this.region = region;
        this.source = source;
        this.street1 = street1;
        this.street2 = street2;
        this.contactId = contactId;
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }


    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /** Both street lines, joined by a blank when both are set. */
    public String getStreet() {
        // A null or empty second line yields street1 as is, which may itself be null or empty; for
        // example, "1 Main St" with street2 "" gives "1 Main St".
        if (street2 == null || street2.isEmpty()) {
            return street1;
        }
        // With both lines set, "1 Main St" and "Apt 4" give "1 Main St Apt 4". With only street2
        // set, the result is "Apt 4".
        return street1 == null || street1.isEmpty() ? street2 : street1 + " " + street2;
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}
