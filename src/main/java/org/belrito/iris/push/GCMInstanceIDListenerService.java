/*
 * Reacts to a Firebase instance ID refresh by fetching a token for the app's configured sender ID
 * with the "FCM" scope. It then starts a TokenRegistrationThread with that token. If the fetch
 * throws an IOException, it is logged and nothing is registered.
 */
package org.belrito.iris.push;

import com.belrito.android.log.AppLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ikusicloud.SmartParrot.R;

import java.io.IOException;

public class GCMInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        try {
            String token = FirebaseInstanceId.getInstance().getToken(getString(R.string.gcm_defaultSenderId), "FCM");
            new TokenRegistrationThread(token).start();
        } catch (IOException e) {
            AppLogger.logException("GCMInstanceIDListenerService", e.getMessage(), e);
        }
    }
}
