/*
 * Turns the VoIP client's sign-in, sign-out, forced sign-out, connectivity, incoming-call and
 * missed-call events into calls on the CallController singleton. It adds these to the call events
 * that the base class already handles. It keeps no state of its own. Each callback looks up the
 * controller and the relevant manager again, so all ordering and state live in those managers.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.AppLogger;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPDelegate;

/**
 * Because it extends VoipEventHandler, one instance answers both the connection callbacks declared
 * here and every call callback it inherits from the base class.
 */
public class ConnectionEventHandler extends VoipEventHandler implements
        IVoIPDelegate.AllSignInOutHandler, IVoIPDelegate.CallReceivedHandler,
        IVoIPDelegate.ConnectivityChangedHandler, IVoIPDelegate.MissedCallHandler {

    @Override
    public void onSignIn(IVoIPClient client) {
        CallController.getInstance().getSipConnectionManager().onSipConnected();
    }

    @Override
    public void onSignInFailed(IVoIPClient client, int reason) {
        // The failure reason is passed on unchanged; nothing is mapped here.
        CallController.getInstance().getSipConnectionManager()
                .onSipConnectionFailed(reason);
    }

    @Override
    public void onSignOut(IVoIPClient client) {
        CallController.getInstance().getSipConnectionManager().onSipDisconnected();
    }

    @Override
    public void onForcedSignOut(IVoIPClient client, int reason) {
        String reasonMessage;

        // Only reasons 0 and 1 get their own text, and any other value takes the default. The
        // message is only logged at debug level, and every branch ends in the same forced logout
        // below.
        switch (reason) {
            case 0:
                reasonMessage = "Forced sign out";
                break;
            case 1:
                reasonMessage = "You have reached the maximum number of registered applications." +
                        "This application will be unregistered.";
                break;

            default:
                reasonMessage = "Forced sign out - reason uknknown";
                break;
        }
        AppLogger.logDebug("VoipHandler", reasonMessage);

        CallController.getInstance().onForceLogout();
    }

    @Override
    public void onCallReceived(IVoIPCall call, boolean isVideoCall) {
        CallController.getInstance().getSipCallManager().onIncomingCall(call, isVideoCall);
    }

    @Override
    public void onMissedCall(IUri uri) {
        // Only the display name from the missed caller's URI reaches the notification.
        CallController.getInstance().getAppNotificationManager()
                .showMissedCallsNotification(uri.getDisplayName());
    }

    @Override
    public void onConnectivityChanged(IVoIPClient client, boolean available) {
        // Connectivity changes reuse the sign-in and sign-out callbacks, so the connection manager
        // gets the same signal for regained connectivity as for a successful sign-in.
        if (available) {
            CallController.getInstance().getSipConnectionManager().onSipConnected();
        } else {
            CallController.getInstance().getSipConnectionManager().onSipDisconnected();
        }
    }
}
