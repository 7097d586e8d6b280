/*
 * Lists message ids under the JSON key readMessages together with a from value. Each id is wrapped
 * in a MessageId so that it serializes as an object with the key msgid.
 */
package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageListRequest {
    
    
    @SerializedName("readMessages")
    private List<MessageId> messages;
    
    @SerializedName("from")
    private String from;
    
    public List<MessageId> getMessages() {
        return messages;
    }
    
    public void setMessages(List<MessageId> messages) {
        this.messages = messages;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }


    /**
     * Static nested, so it can be created without a MessageListRequest instance, for example new
     * MessageId(id).
     */
    public static class MessageId{
        @SerializedName("msgid")
        private String msgId;
        
        public MessageId(String id){
            this.msgId = id;
        }
        
        public String getMsgId() {
            return msgId;
        }
        
        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }
    }
    
}
