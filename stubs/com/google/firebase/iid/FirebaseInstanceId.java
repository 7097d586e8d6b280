// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid 17, not served here).
// No push service is rebuilt, so no push token can be issued: getToken fails with an IOException,
// which the callers log, and no token is registered with the server.
package com.google.firebase.iid;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        throw new IOException("No push service in this build: no token for " + authorizedEntity + "/" + scope);
    }
}
