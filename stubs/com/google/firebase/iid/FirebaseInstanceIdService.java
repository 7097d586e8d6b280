// Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase:firebase-iid 17, not served
// here). A plain service; with no push service, onTokenRefresh is only called by whoever starts it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
