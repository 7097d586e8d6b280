/*
 * Represents one call log or voicemail entry filled in through setters, with a numeric kind code,
 * raw server fields, display helpers, equality and ordering. equals and hashCode both use name,
 * number, id, time and type, and treat null and empty strings alike. compareTo and compareByTime
 * order entries newest first, which CallLogList uses to sort. Display helpers turn missing values
 * into "" and pass numbers through UriFormatter, and for enhanced missed entries they switch to
 * the called directory name and the dialed number.
 */
package com.belrito.android.xsilibrary.core;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrito.android.log.UriFormatter;

import java.io.Serializable;
import java.util.Date;

/**
 * One call log or voicemail entry. XsiResponseParser stamps entries of the received section 64,
 * of the placed section 128 and of the missed section 32; isPlaced() tests 32 and isMissed() 128,
 * and CallHistoryAdapter shows them as missed and outgoing calls. New entries default to 32.
 */
public class CallLogEntry implements Serializable, Comparable {

    /**
     * Fixed so that entries serialized earlier still deserialize; changing it makes those entries
     * fail to load.
     */
    private static final long serialVersionUID = -5367813610606410330L;
    private String name;
    private String number;
    /**
     * Kind code tested by isPlaced, isReceived and isMissed; any value other than 32, 64 or 128
     * matches none of them.
     */
    private int type;
    private Date time;
    private String id;
    private boolean read;
    private boolean urgent;
    private boolean confidential;
    private long vmDuration;
    private String subscriberType;
    private String dialedNumber;
    private String calledNumber;
    private String calledDirectoryName;
    private String calledGroupId;
    private String connectedNumber;
    private String connectedName;
    private String basicCallType;
    /**
     * startTime, answerTime and releaseTime are millisecond stamps, since getFormattedDuration
     * divides their difference by 1000. That method treats 0 as not set.
     */
    private long startTime;
    private long answerTime;
    private long releaseTime;
    private String securityClassification;
    private String redirectingNumber;
    private String redirectingName;
    private String redirectingReason;
    private String userId;

    /*
     * Enterprise call log extension
     */
    private boolean isEnhanced = false;

    /**
     * -1 means no contact, and getContactId turns it into null.
     */
    private int contactId = -1;

    public CallLogEntry() {

        this.type = 32;
        read = false;
        urgent = false;
        confidential = false;
    }

    @Override
    public int compareTo(Object another) {
        // Raw Comparable, so the argument is cast: comparing with anything but a CallLogEntry
        // throws ClassCastException, and a null argument throws NullPointerException when
        // compareByTime reads another.time.
        return compareByTime((CallLogEntry) another);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public void setConfidential(boolean confidential) {
        this.confidential = confidential;
    }

    public void setVmDuration(long duration) {
        this.vmDuration = duration;
    }

    public boolean isPlaced() {
        return type == 32;
    }

    public boolean isReceived() {
        return type == 64;
    }

    public boolean isMissed() {
        return type == 128;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public boolean isConfidential() {
        return confidential;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public long getVmDuration() {
        return vmDuration;
    }

    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;

        if (this == object) {
            isEqual = true;
        } else if (object instanceof CallLogEntry) {
            CallLogEntry callLog = (CallLogEntry) object;
            // String fields go through isSameField, so null and "" match. Time uses Date.equals on
            // this entry's time, which must be non-null, and type must match exactly.
            if (isSameField(name, callLog.name) && isSameField(id, callLog.id) && isSameField(number, callLog.number)
                    && time.equals(callLog.time) && type == callLog.type) {
                isEqual = true;
            }

        }

        return isEqual;
    }

    /**
     * Helper method for comparing CallLog fields.
     *
     * @param field1 first String to compare
     * @param field2 second String to compare
     * @return boolean true if both fields are empty, or if they are non-empty and equal.
     */
    private boolean isSameField(String field1, String field2) {
        boolean same;
        boolean isBothEmpty = TextUtils.isEmpty(field1) && TextUtils.isEmpty(field2);
        if (isBothEmpty) {
            same = true;
        } else {
            // Reached only when at least one side is non-empty: "a" against null fails at equals,
            // and null against "a" fails the emptiness check before equals is called.
            same = !TextUtils.isEmpty(field1) && field1.equals(field2);
        }
        return same;
    }

    /**
     * Throws on a null time. A null name, number or id hashes the same as "", matching equals.
     */
    @Override
    public int hashCode() {
        int hashCode = 17; // prime number 17
        hashCode = hashCode * 37 + (name == null ? 0 : name.hashCode());
        hashCode *= 37; // prime number 37
        hashCode += (number == null ? 0 : number.hashCode());
        hashCode *= 37;
        hashCode += time.hashCode();
        hashCode *= 37;
        hashCode += (id == null ? 0 : id.hashCode());
        hashCode *= 37;
        hashCode += type;

        return hashCode;
    }

    public String getDisplayName() {
        // Never null: a null or empty name becomes "".
        return TextUtils.isEmpty(name) ? "" : name;
    }

    public String getFormattedNumber() {
        return formatPhoneNumber(number);
    }

    public String getNumber() {
        return number;
    }

    private String formatPhoneNumber(String phoneNumber) {
        // A null or empty number returns "" without calling UriFormatter.
        return TextUtils.isEmpty(phoneNumber) ? "" : UriFormatter.formatUri(phoneNumber);
    }

    public Date getTime() {
        return time;
    }

    public void setSubscriberType(String type) {
        subscriberType = type;
    }

    public String getDialedNumber() {
        return dialedNumber;
    }

    public void setDialedNumber(String number) {
        this.dialedNumber = number;
    }

    public void setCalledNumber(String number) {
        calledNumber = number;
    }

    public String getCalledDirectoryName() {
        return calledDirectoryName;
    }

    public void setCalledDirectoryName(String calledDirectoryName) {
        this.calledDirectoryName = calledDirectoryName;
    }

    public void setCalledGroupId(String calledGroupId) {
        this.calledGroupId = calledGroupId;
    }

    public void setConnectedNumber(String connectedNumber) {
        this.connectedNumber = connectedNumber;
    }

    public void setConnectedName(String connectedName) {
        this.connectedName = connectedName;
    }

    public void setBasicCallType(String basicCallType) {
        this.basicCallType = basicCallType;
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }

    public void setAnswerTime(long time) {
        this.answerTime = time;
    }

    public void setReleaseTime(long time) {
        this.releaseTime = time;
    }

    public String getFormattedDuration() {
        // Needs both stamps to be non-zero, otherwise the result is "". For example, answerTime
        // 1000 and releaseTime 66000 differ by 65 seconds, which formatElapsedTime renders as
        // "01:05".
        return answerTime != 0 && releaseTime != 0 ? DateUtils.formatElapsedTime((releaseTime - answerTime) / 1000) : "";
    }

    public void setSecurityClassification(String classification) {
        this.securityClassification = classification;
    }

    public void setRedirectingNumber(String redirectingNumber) {
        this.redirectingNumber = redirectingNumber;
    }

    public String getRedirectingName() {
        return redirectingName;
    }

    public void setRedirectingName(String redirectingName) {
        this.redirectingName = redirectingName;
    }

    public void setRedirectingReason(String redirectingReason) {
        this.redirectingReason = redirectingReason;
    }

    public boolean isEnhanced() {
        return isEnhanced;
    }

    public void setEnhanced(boolean isEnhanced) {
        this.isEnhanced = isEnhanced;
    }

    public boolean isHuntGroupRedirect() {
        // The literal comes first, so a null reason gives false instead of throwing.
        return "hunt-group".equals(redirectingReason);
    }

    public String getCallerDisplayName() {
        // Enhanced missed entries show the called directory name, which is returned unfiltered and
        // so may be null. Every other entry gets getDisplayName, which is never null.
        String displayName = (isEnhanced() && isMissed()) ? getCalledDirectoryName() : getDisplayName();
        return displayName;
    }

    public String getCallerDisplayNumber() {
        // Same switch as getCallerDisplayName but using the dialed number. Both branches format
        // through formatPhoneNumber, so the result is never null.
        String displayNumber = (isEnhanced() && isMissed()) ? formatPhoneNumber(getDialedNumber()) : getFormattedNumber();
        return displayNumber;
    }

    public int compareByTime(CallLogEntry another) {
        int compare;
        Date time1 = this.time;
        Date time2 = another.time;
        if (time2 != null) {
            // Reversed operands give newest first: if this entry is at 10:00 and the other at
            // 09:00, the result is negative, so this one sorts ahead. this.time must be non-null
            // whenever another.time is set, because Date.compareTo reads it.
            compare = time2.compareTo(time1);
        } else {
            // When the other entry has no time, this returns -1, placing this entry ahead of it.
            compare = -1;
        }
        return compare;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContactId() {
        return contactId != -1 ? String.valueOf(contactId) : null;
    }

    public boolean hasRedirect() {
        // True only for a non-empty redirecting number, which getRedirectTarget returns as stored.
        return !TextUtils.isEmpty(redirectingNumber);
    }

    public String getRedirectTarget() {
        return redirectingNumber;
    }
}
