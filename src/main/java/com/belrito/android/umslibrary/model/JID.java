package com.belrito.android.umslibrary.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One chat member address, written as {"jid": "..."} in message member lists.
 */
public class JID implements Serializable {

    /**
     * SerializedName fixes the JSON key as "jid" whatever the field is called.
     */
    @SerializedName("jid")
    private String jid;

    public JID(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
