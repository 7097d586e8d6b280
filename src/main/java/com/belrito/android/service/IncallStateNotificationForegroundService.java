/*
 * A foreground service that keeps an ongoing-call notification posted. onCreate posts a generic
 * notification. Each onStartCommand replaces it with one built for the call whose id is in the
 * intent's call_id_extra, and falls back to the generic one when the intent is null or no call
 * matches. Both paths use the same notification id, so each update replaces the one before.
 * onDestroy removes the notification, and binding is not supported.
 */
package com.belrito.android.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.notifications.OngoingCallNotification;
import com.belrito.android.log.AppLogger;

public class IncallStateNotificationForegroundService extends Service {

    private static final String TAG = AppLogger.buildCcTag(IncallStateNotificationForegroundService.class);

    @Override
    public void onCreate() {
        AppLogger.logDebug(TAG, "[maintenance]  onCreate");
        super.onCreate();

        startForegroundNotification();
    }

    private void startForegroundNotification() {
        // The generic notification is posted only on Android O and later, and on older releases
        // this does nothing; the per-call branch in updateForeground posts on any release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = OngoingCallNotification.buildOngoingCallNotification(this);
            startForeground(8202213, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.logDebug(TAG, "[maintenance]  onStartCommand");
        updateForeground(intent);
        // Returns the base Service result, so restart after the process is killed follows the
        // framework default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "[maintenance]  onDestroy");
        // true also removes the notification that startForeground posted.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shows the notification for the call named in the intent, or the generic one when there is no such call.
     *
     * @param intent the start intent, may be null
     */
    private void updateForeground(Intent intent) {
        if (intent == null) {
            startForegroundNotification();
        } else {
            // -1 is the default when the extra is missing; it is passed to getCall like any other
            // id, and a null result takes the generic path.
            int callId = intent.getIntExtra("call_id_extra", -1);
            Call call = CallController.getInstance().getCall(callId);

            if (call == null) {
                startForegroundNotification();
            } else {
                Notification notification = OngoingCallNotification.buildOngoingCallNotification(this, call);
                startForeground(8202213, notification);
            }
        }
    }

}
