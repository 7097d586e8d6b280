/*
 * Holds one PSTN access number as four plain string fields (description, number, locale and
 * contact id), with a getter and setter for each and no validation. UCaaSSubscriberDetails returns
 * lists of these from its lazy access-number lookup.
 */
package org.belrito.iris.datamodel.db;

/**
 * Class to represent a UCaaS PSTN Access Number.
 */
public class PstnAccessNumber {

    private String description;

    private String number;

    private String locale;

    private String contactId;

    public PstnAccessNumber() {
    }

    /**
     * Assigns the four values in parameter order; the no-argument constructor leaves every field
     * null.
     */
    public PstnAccessNumber(String description, String number, String locale, String contactId) {
        this.description = description;
        this.number = number;
        this.locale = locale;
        this.contactId = contactId;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getContactId() {
        return this.contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

}
