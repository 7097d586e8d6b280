// Stand-in for Firebase's FirebaseMessagingService (com.google.firebase:firebase-messaging 17, not
// served here). No push service is rebuilt: a local sender (e.g. a test) hands a message to the
// app's service by calling onMessageReceived(new RemoteMessage(from, data)) on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
