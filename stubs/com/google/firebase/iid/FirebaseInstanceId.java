// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid 17, not served here).
// No push service is rebuilt. Until the push service's side issues this device a token (issue(),
// e.g. a test playing FCM), getToken fails with an IOException, which the callers log, and no
// token is registered with the server.
package com.google.firebase.iid;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static volatile String issuedToken;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The push service's side: the registration token it has issued to this device (null: none). */
    public static void issue(String token) {
        issuedToken = token;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (issuedToken == null) {
            throw new IOException("No push service in this build: no token for " + authorizedEntity + "/" + scope);
        }
        return issuedToken;
    }
}
