// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common, not served here).
// Initialising only keeps the options; no Firebase service is contacted.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    /**
     * Each call gives a new app. Firebase throws if the default app already exists.
     */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        return new FirebaseApp(options);
    }
}
