package com.belrito.android.umslibrary.request;

import com.belrito.android.umslibrary.model.Message;

/**
 * Body of the message send call, holding the message under "message".
 */
public class SendMessageRequest {

    /**
     * The field name itself is the key "message", so renaming it changes the body.
     */
    private Message message;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
