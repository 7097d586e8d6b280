/*
 * Mutable record of a contact's card data (SIP URI, conference and chat addresses, avatar with its
 * MIME type, raw vcard text, platform choice and meeting links) keyed by contactId. Identity is
 * contactId alone: equals and hashCode read only that field. A bean whose contactId changes while
 * it sits in a HashSet or HashMap is no longer found under its new hash.
 */
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

public class VCardBean implements Serializable {

    public static final String UCONE_ROOM = "ucone";
    public static final String WEBEX_ROOM = "webex";

    private String sipURI;
    private String confCall;
    private String avatar;
    private String mimeType;
    private String chat;
    /**
     * Boxed, so it stays null until set; callers unboxing it must check for null.
     */
    private Long ts;
    private String contactId;
    private String vcard;
    private String jid;
    private String prodId;
    private String platformSelection;
	private String webexMeetingsUrl;
	private String webexMeetingsSipUrl;

    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    /**
     * Boxed like ts and null until set; the full constructor does not touch it.
     */
    private Long status;

    /**
     * Leaves every field null, including contactId, so hashCode returns 0 until an id is set.
     */
    public VCardBean(){
    }

    /**
     * Returns false instead of throwing for null, a non-VCardBean, or a null contactId on the
     * other object. hashCode is derived from contactId, so hash-based collections honour this
     * equality.
     */
    @Override
    public boolean equals(Object obj){
        // Only contactId is compared; two beans with the same id but different avatars or URIs
        // count as equal.
        boolean result=false;
        try {
            result =  (((VCardBean)obj).getContactId().equals(this.contactId));
        }catch (Exception e){}
        return result;
    }

    @Override
    public int hashCode(){
        // A null contactId hashes to 0; otherwise the String hash is used, consistent with equals
        // comparing ids with String.equals.
        return contactId == null ? 0 : contactId.hashCode();
    }

    public VCardBean(String contactId) {
        this.contactId = contactId;
    }

    /**
     * jid, vcard, prodId and status are not among the arguments and stay null until their setters
     * are called.
     */
    public VCardBean(String sipURI, String confCall, String avatar, String mimeType, String chat, Long ts, String contactId, String platformSelection,
					 String webexMeetingsUrl, String webexMeetingsSipUrl) {
        this.sipURI = sipURI;
        this.confCall = confCall;
        this.avatar = avatar;
        this.mimeType = mimeType;
        this.chat = chat;
        this.ts = ts;
        this.contactId = contactId;
		this.platformSelection = platformSelection;
		this.webexMeetingsUrl = webexMeetingsUrl;
		this.webexMeetingsSipUrl = webexMeetingsSipUrl;
    }

    public String getSipURI() {
        return sipURI;
    }

    public void setSipURI(String sipURI) {
        this.sipURI = sipURI;
    }

    public String getConfCall() {
        return confCall;
    }

    public void setConfCall(String confCall) {
        this.confCall = confCall;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getVcard() {
        return vcard;
    }

    public void setVcard(String vcard) {
        this.vcard = vcard;
    }

	public String getPlatformSelection() {
		return platformSelection;
	}

	public void setPlatformSelection(String platformSelection) {
		this.platformSelection = platformSelection;
	}

	public String getWebexMeetingsUrl() {
		return webexMeetingsUrl;
	}

	public void setWebexMeetingsUrl(String webexMeetingsUrl) {
		this.webexMeetingsUrl = webexMeetingsUrl;
	}

	public String getWebexMeetingsSipUrl() {
		return webexMeetingsSipUrl;
	}

	public void setWebexMeetingsSipUrl(String webexMeetingsSipUrl) {
		this.webexMeetingsSipUrl = webexMeetingsSipUrl;
	}
}
