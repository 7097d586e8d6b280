package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * Serializable value object for one contact detail; every field is nullable and no constructor or
 * setter validates its input.
 */
public class ContactDetail2 implements Serializable {

    private String address;
    private String number;
    private String pin1;
    private String pin2;
    private Integer source;
    private Integer type;
    private Boolean isDefault;
    private String sourceNote;
    private String contactId;

    public ContactDetail2() {
        super();
    }

    /**
     * Assigns every field as given, so a contactId of null here stays null in the object.
     */
    public ContactDetail2(String address, String number, String pin1, String pin2,
                          Integer source, Integer type, Boolean isDefault, String sourceNote,
                          String contactId) {
        super();
        this.address = address;
        this.number = number;
        this.pin1 = pin1;
        this.pin2 = pin2;
        this.source = source;
        this.type = type;
        this.isDefault = isDefault;
        this.sourceNote = sourceNote;
        this.contactId = contactId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * @return the pin1
     */
    public String getPin1() {
        return pin1;
    }

    /**
     * @param pin1 the pin1 to set
     */
    public void setPin1(String pin1) {
        this.pin1 = pin1;
    }

    /**
     * @return the pin2
     */
    public String getPin2() {
        return pin2;
    }

    /**
     * @param pin2 the pin2 to set
     */
    public void setPin2(String pin2) {
        this.pin2 = pin2;
    }

    /**
     * @return the source
     */
    public Integer getSource() {
        return source;
    }

    /**
     * @param source the source to set
     */
    public void setSource(Integer source) {
        this.source = source;
    }

    /**
     * @return the type
     */
    public Integer getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * @return the isDefault
     */
    public Boolean getIsDefault() {
        return isDefault;
    }

    /**
     * @param isDefault the isDefault to set
     */
    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * @return the sourceNote
     */
    public String getSourceNote() {
        return sourceNote;
    }

    /**
     * @param sourceNote the sourceNote to set
     */
    public void setSourceNote(String sourceNote) {
        this.sourceNote = sourceNote;
    }

    /**
     * @return the contactId
     */
    public String getContactId() {
        return contactId;
    }

    /**
     * @param contactId the contactId to set
     */
    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /** The room id of a room bridge entry (type 3) is kept in pin1. */
    public String getRoomId() {
        return pin1;
    }

    /**
     * This will get the type as String
     */
    public String getTypeName() {
        // Switching on a null Integer type throws NullPointerException during unboxing, so callers
        // must set type before asking for the name.
        switch (type) {
            case 0 :
                return "home_phone";
            case 1 :
                return "jid";
            case 2 :
                return "work_phone";
            case 4 :
                return "extension_number";
            case 5 :
                return "bw_userid";
            case 8 :
                return "mobile_phone";
            case 9 :
                return "pager";
        }
        // Codes 3, 6, 7 and anything outside the listed cases fall through to null, so callers
        // must handle a missing name.
        return null;
    }

}
