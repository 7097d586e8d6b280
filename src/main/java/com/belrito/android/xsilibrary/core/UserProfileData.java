/*
 * Mutable holder of the signed-in user's profile. It is built with the no-argument constructor,
 * then filled one field at a time through setters and read back through getters. Some fields
 * (group, service provider, enterprise flag, country code, national prefix) have only a setter
 * here. getName is the only value derived from other fields.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The user's XSI profile. Stored as JSON (PROFILE_DATA), so it keeps plain fields.
 */
public class UserProfileData {
    private String userId;
    private String firstName;
    private String lastName;
    private String ownPhoneNumber;
    private String groupId;
    private String serviceProvider;
    /**
     * Starts false and changes only through setEnterprise.
     */
    private boolean enterprise;
    /**
     * Kept as text; nothing here parses it as a number, so callers must cope with null or
     * non-numeric values.
     */
    private String passwordExpiresDays;
    private String countryCode;
    private String extension;
    private String emailAddress;
    /**
     * LeftMenuAdapter's header uses this as the key for loading the own avatar image; a null or
     * empty value makes it skip that load.
     */
    private String impId;
    private String nationalPrefix;
    private String portalPasswordChange;
    private String fac;
    private String registrations;

    /**
     * Leaves every String field null and enterprise false until the setters run.
     */
    public UserProfileData() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Joins the two parts with a single space, so first name "A" and last name "B" give "A B"; no
     * trimming or other formatting is applied.
     */
    public String getName() {
        return firstName + " " + lastName;
    }

    public String getOwnPhoneNumber() {
        return ownPhoneNumber;
    }

    public void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public void setEnterprise(boolean enterprise) {
        this.enterprise = enterprise;
    }

    public String getPasswordExpiresDays() {
        return passwordExpiresDays;
    }

    public void setPasswordExpiresDays(String passwordExpiresDays) {
        this.passwordExpiresDays = passwordExpiresDays;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public void setNationalPrefix(String nationalPrefix) {
        this.nationalPrefix = nationalPrefix;
    }

    public String getPortalPasswordChange() {
        return portalPasswordChange;
    }

    public void setPortalPasswordChange(String portalPasswordChange) {
        this.portalPasswordChange = portalPasswordChange;
    }

    public String getFac() {
        return fac;
    }

    public void setFac(String fac) {
        this.fac = fac;
    }

    public String getRegistrations() {
        return registrations;
    }

    public void setRegistrations(String registrations) {
        this.registrations = registrations;
    }
}
