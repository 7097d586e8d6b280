/*
 * Holds a chat message as mutable fields with getters and setters. Gson maps msgId and windowId to
 * the keys "msgid" and "thread_id". The transient fields, attachmentsList and balloonPosition, are
 * left out of both Gson output and Java serialization. The copy constructor chains to the
 * fourteen-argument constructor and then copies the remaining fields, sharing the same list
 * objects with its source. getContactId and getSender fall back to to or from when their own field
 * is unset.
 */
package com.belrito.android.umslibrary.model;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.attachment.Attachment;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One chat message as exchanged with UMS and stored in the MESSAGE table. The read flag is kept in
 * msgStatus: 1 unread, 2 read (8 failed and 16 pending are used for outgoing messages).
 */
public class Message implements Serializable {

    @SerializedName("msgid")
    private String msgId;
    @SerializedName("thread_id")
    private String windowId;
    private String type;
    private String customType;
    private String to;
    private String from;
    private String lang;
    private String body;
    private String participant;
    private Integer msgStatus;
    /**
     * Boxed, so an absent value stays null; isSender() reads null as false.
     */
    private Boolean isSender;
    private String guestFirst;
    private String guestLast;
    private Long createdTs;
    private Long updatedTs;
    private List<JID> members;
    /**
     * Not written by Gson or by Java serialization, so a deserialized message has a null list
     * until setAttachmentsList is called.
     */
    private transient List<Attachment> attachmentsList;
    private String contactId;
    private String domain;
    /**
     * Transient, so it resets to 0 after deserialization.
     */
    private transient int balloonPosition;

    public Message() {
    }

    /**
     * Shallow copy: members and attachmentsList point at the same lists as the source, so changing
     * their contents shows in both messages. A null argument throws NullPointerException.
     */
    public Message(Message message) {
        this(message.msgId, message.windowId, message.type, message.to, message.from, message.lang,
                message.body, message.participant, message.msgStatus, message.isSender,
                message.guestFirst, message.guestLast, message.createdTs, message.updatedTs);
        // These six fields are not constructor arguments, so they are copied after the chained
        // call. A field added to the class has to be added here as well, or copies will drop it.
        this.customType = message.customType;
        this.members = message.members;
        this.attachmentsList = message.attachmentsList;
        this.contactId = message.contactId;
        this.domain = message.domain;
        this.balloonPosition = message.balloonPosition;
    }

    public Message(String msgId, String windowId, String type, String to, String from, String lang, String body,
                   String participant, Integer msgStatus, Boolean isSender, String guestFirst, String guestLast,
                   Long createdTs, Long updatedTs) {
        this.msgId = msgId;
        this.windowId = windowId;
        this.type = type;
        this.to = to;
        this.from = from;
        this.lang = lang;
        this.body = body;
        this.participant = participant;
        this.msgStatus = msgStatus;
        this.isSender = isSender;
        this.guestFirst = guestFirst;
        this.guestLast = guestLast;
        this.createdTs = createdTs;
        this.updatedTs = updatedTs;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getWindowId() {
        return windowId;
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getParticipant() {
        return participant;
    }

    public void setParticipant(String participant) {
        this.participant = participant;
    }

    public Integer getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(Integer msgStatus) {
        this.msgStatus = msgStatus;
    }

    /** Maps the server's read flag onto msgStatus (2 read, 1 unread). */
    public void setRead(boolean read) {
        // Any other status, such as 8 or 16, is overwritten.
        this.msgStatus = read ? 2 : 1;
    }

    public boolean isSender() {
        // Unboxing a null isSender would throw, so null is treated as false.
        return isSender != null && isSender;
    }

    public void setIsSender(Boolean isSender) {
        this.isSender = isSender;
    }

    public String getGuestFirst() {
        return guestFirst;
    }

    public void setGuestFirst(String guestFirst) {
        this.guestFirst = guestFirst;
    }

    public String getGuestLast() {
        return guestLast;
    }

    public void setGuestLast(String guestLast) {
        this.guestLast = guestLast;
    }

    public Long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(Long createdTs) {
        this.createdTs = createdTs;
    }

    public Long getUpdatedTs() {
        return updatedTs;
    }

    public void setUpdatedTs(Long updatedTs) {
        this.updatedTs = updatedTs;
    }

    public List<JID> getMembers() {
        return members;
    }

    public void setMembers(List<JID> members) {
        this.members = members;
    }

    public List<Attachment> getAttachmentsList() {
        return attachmentsList;
    }

    public void setAttachmentsList(List<Attachment> attachmentsList) {
        this.attachmentsList = attachmentsList;
    }

    /** The other party of the conversation when none was set: "to" for sent messages, else "from". */
    public String getContactId() {
        // An explicit contactId wins. Otherwise a sent message with to "bob" gives "bob", and a
        // received one, or one whose isSender is null, gives its from.
        if (contactId == null) {
            return isSender() ? to : from;
        }
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getBalloonPosition() {
        return balloonPosition;
    }

    public void setBalloonPosition(int balloonPosition) {
        this.balloonPosition = balloonPosition;
    }

    /** Who wrote the message: the participant in a room, otherwise "from". */
    public String getSender() {
        // Both a null and an empty participant fall back to from. For example, participant "anna"
        // in a room message gives "anna".
        return TextUtils.isEmpty(participant) ? from : participant;
    }
}
