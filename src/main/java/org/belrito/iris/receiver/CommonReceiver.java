/*
 * On the boot-completed broadcast, decides whether the foreground notification service starts in
 * signed-in or signed-out mode. The user counts as signed out only when the app reports no login
 * and either the stored user name or the saved password is empty. In that case the call-control
 * notification preference is switched off before the service is told to sign out.
 */
package org.belrito.iris.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belrito.android.log.AppLogger;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Broadcast receiver class to get the boot complete message.
 * 
 */
public class CommonReceiver extends BroadcastReceiver {

    public static final String TAG = CommonReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.logDebug(TAG, "OnReceiveCalled");
        // An empty or null action is ignored, which also keeps the getAction() calls below from
        // returning null.
        if (!TextUtils.isEmpty(intent.getAction())) {

            // When Device Boot completed.
            if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
                AppLogger.logDebug(TAG, "BootCompletedCalled");
                String userName = PreferenceUtil.getGlobalString("uName", null);
                String password = PreferenceUtil.getSavedPassword();
                boolean isUserLoggedIn = ((IrisApp) context.getApplicationContext()).isLoggedIn();
                if (!isUserLoggedIn && (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password))) {
                    PreferenceUtil.putUserBoolean("call_control_notification", false);
                    IrisUtils.startNotificationService(context, "notification_signout");
                } else {
                    IrisUtils.startNotificationService(context, "notification_signin");
                }
            }
        }
    }
}
