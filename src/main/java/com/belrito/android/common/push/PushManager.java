package com.belrito.android.common.push;

import com.belrito.android.common.calls.controller.CallController;

/**
 * Keeps the call push registration in line with the calling mode.
 */
public class PushManager {

    /**
     * Registers the push token again after the calling mode changed, when pushes are configured.
     */
    public static void refresh() {
        // With push notifications off, nothing is registered and any stored registration stays as
        // it is.
        if (CallController.getInstance().getUCConfiguration().isPushNotificationEnabled()) {
            PushTokenManager.refreshToken();
        }
    }
}
