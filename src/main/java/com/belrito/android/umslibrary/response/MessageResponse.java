package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.Message;

import java.util.List;

/**
 * Message history or change log since a timestamp, with the server time to continue from.
 */
public class MessageResponse extends UMSResponse {

    private List<Message> messages;
    /**
     * A primitive long: 0 when the reply has none. It is the server time the next request
     * continues from.
     */
    private long timestamp;

    public List<Message> getMessages() {
        return messages;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
