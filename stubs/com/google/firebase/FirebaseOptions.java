// Stand-in for Firebase's FirebaseOptions (com.google.firebase:firebase-common, not served here).
// It only holds what IrisApp sets; nothing is sent anywhere.
package com.google.firebase;

public final class FirebaseOptions {
    private final String gcmSenderId;
    private final String applicationId;

    private FirebaseOptions(String gcmSenderId, String applicationId) {
        this.gcmSenderId = gcmSenderId;
        this.applicationId = applicationId;
    }

    public static final class Builder {
        private String gcmSenderId;
        private String applicationId;

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * This accepts a null or empty applicationId. Firebase's builder throws when it is not
         * set.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(gcmSenderId, applicationId);
        }
    }
}
