/*
 * Holds one MUC queue entry as plain fields, each with a getter; only mucInfoType, timeout and
 * participants have setters. One constructor sets just the room id. The other sets every field
 * except participants, which only setParticipants fills. Nothing here checks the values, so a
 * field the creator gave no value for is null, or 0 for errorCode.
 */
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

/**
 * One MUC queue entry (own room event, guest join, invite or access request) as received from UMS
 * and stored in the MUCINFO table; mucInfoType tells which kind it is.
 */
public class MUCBaseInfo implements Serializable {
    private String roomJid;
    private Integer mucInfoType;
    private String participantNick;
    private String firstName;
    private String lastName;
    private String role;
    private String phoneId;
    private String action;
    private String pnId;
    private String guestJID;
    /**
     * A boxed Long, so null can mean "no value", which a primitive could not express. The same
     * holds for createdTs and for the boxed mucInfoType.
     */
    private Long timeout;
    private String iqId;
    private String inviterJid;
    private String participant;
    private Long createdTs;
    private String status;
    /**
     * Primitive, so it is never null: it reads 0 when the entry is built with the room-id-only
     * constructor.
     */
    private int errorCode;
    private String errorType;
    private String mucKey;
    private String participants;

    /**
     * Sets only roomJid. Every other field starts as null, or 0 for errorCode, and only the three
     * setters can change that afterwards.
     */
    public MUCBaseInfo(String roomJid) {
        this.roomJid = roomJid;
    }

    /**
     * Arguments follow the field order above, without participants. Most neighbouring arguments
     * are Strings, so swapped arguments still compile; callers must keep this exact order.
     */
    public MUCBaseInfo(String roomJid,
                       Integer mucInfoType,
                       String participantNick,
                       String firstName,
                       String lastName,
                       String role,
                       String phoneId,
                       String action,
                       String pnId,
                       String guestJID,
                       Long timeout,
                       String iqId,
                       String inviterJid,
                       String participant,
                       Long createdTs,
                       String status,
                       int errorCode,
                       String errorType,
                       String mucKey) {
        this.roomJid = roomJid;
        this.mucInfoType = mucInfoType;
        this.participantNick = participantNick;
        this.firstName = firstName;
        this.lastName = lastName;
        this.role = role;
        this.phoneId = phoneId;
        this.action = action;
        this.pnId = pnId;
        this.guestJID = guestJID;
        this.timeout = timeout;
        this.iqId = iqId;
        this.inviterJid = inviterJid;
        this.participant = participant;
        this.createdTs = createdTs;
        this.status = status;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.mucKey = mucKey;
    }

    public String getRoomJid() {
        return roomJid;
    }

    public Integer getMucInfoType() {
        return mucInfoType;
    }

    public void setMucInfoType(Integer mucInfoType) {
        this.mucInfoType = mucInfoType;
    }

    public String getParticipantNick() {
        return participantNick;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getRole() {
        return role;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public String getAction() {
        return action;
    }

    public String getPnId() {
        return pnId;
    }

    public String getGuestJID() {
        return guestJID;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public String getIqId() {
        return iqId;
    }

    public String getInviterJid() {
        return inviterJid;
    }

    public String getParticipant() {
        return participant;
    }

    public Long getCreatedTs() {
        return createdTs;
    }

    public String getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getMucKey() {
        return mucKey;
    }

    public String getParticipants() {
        return participants;
    }

    /**
     * participants is a single String, not a list, and no constructor sets it.
     */
    public void setParticipants(String participants) {
        this.participants = participants;
    }
}
