package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.ServicePreferences;
import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.XsiCredentials;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.iris.core.XsiSessionManager;

/**
 * Registers this device's push token for call push notifications with the XSI server and keeps
 * the registration id that incoming call pushes are matched against.
 */
public class PushTokenManager {

    private static final String TAG = "PushTokenManager";

    /**
     * Registers the current push token on a background thread and reports the result to the call
     * controller. Without a token the registration fails.
     */
    public static void refreshToken() {
        // Registration is a network request, so it runs off the caller's thread. The outcome comes
        // back only through onPNRegisterSuccesfull or onPNRegisterFailed, called on this
        // background thread.
        new Thread() {
            @Override
            public void run() {
                CallController controller = CallController.getInstance();
                String token = controller.getCallPushToken();
                if (TextUtils.isEmpty(token)) {
                    AppLogger.logDebug(TAG, "No push token to register");
                    controller.onPNRegisterFailed();
                    return;
                }
                try {
                    XsiSessionManager session = XsiSessionManager.getInstance();
                    session.restoreCredentials();
                    XsiCredentials credentials = session.getLoginCredentials();
                    XsiClient client = session.createRequestManager(credentials);
                    // The parts are joined with single slashes, so none of them should carry its
                    // own leading or trailing slash.
                    String url = credentials.getServerUrl() + "/" + credentials.getActionsPath()
                            + "/v2.0/user/" + credentials.getUserId() + "/profile/PushNotificationRegistrations";
                    String registrationId = parseRegistrationId(client.registerDevice(url, token));
                    if (TextUtils.isEmpty(registrationId)) {
                        controller.onPNRegisterFailed();
                    } else {
                        // Token and id are stored only once a non-empty id was parsed, so a failed
                        // attempt keeps the previous registration.
                        ServicePreferences.setPushToken(token);
                        ServicePreferences.setPushRegistrationId(registrationId);
                        controller.onPNRegisterSuccesfull();
                    }
                } catch (Exception e) {
                    AppLogger.logException(TAG, "Push registration failed", e);
                    controller.onPNRegisterFailed();
                }
            }
        }.start();
    }

    /**
     * Forgets the token and registration id, so pushes for the old registration are ignored.
     */
    public static void unregisterToken() {
        ServicePreferences.setPushToken(null);
        ServicePreferences.setPushRegistrationId(null);
    }

    private static String parseRegistrationId(String response) {
        if (response == null) {
            return null;
        }
        // Takes the first registrationId element, trimmed, so "<registrationId> abc
        // </registrationId>" gives "abc". Since the dot skips line breaks, an element spanning
        // lines is not found and the result is null.
        Matcher matcher = Pattern.compile("<registrationId>\\s*(.*?)\\s*</registrationId>").matcher(response);
        return matcher.find() ? matcher.group(1) : null;
    }
}
