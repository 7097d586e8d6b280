// Stand-in for Firebase's RemoteMessage (com.google.firebase:firebase-messaging 17, not served
// here): a push message built by a local sender from the sender id and the data map.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new HashMap<String, String>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }
}
