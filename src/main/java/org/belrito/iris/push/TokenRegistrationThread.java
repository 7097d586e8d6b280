package org.belrito.iris.push;

import android.text.TextUtils;

import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Keeps a refreshed Firebase token and registers it with the messaging server, off the caller's
 * thread.
 */
public class TokenRegistrationThread extends Thread {

    private final String token;

    public TokenRegistrationThread(String token) {
        this.token = token;
    }

    @Override
    public void run() {
        // An empty token is neither stored nor registered. The preference is written before
        // registration is requested.
        if (!TextUtils.isEmpty(token)) {
            PreferenceUtil.putUserString("KEY_GCM_TOKEN", token);
            HttpManager.getInstance().registerFirebaseToken();
        }
    }
}
