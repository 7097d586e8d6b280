/*
 * Receives the VoIP client's per-call and client-wide callbacks and forwards each one to the
 * CallController singleton, one of its managers, or the CallRecordingManager singleton. Most call
 * events are reduced to the call's ID before forwarding. Accepted calls are the exception and pass
 * the whole call object. Numeric close causes, recording states and message-waiting types are
 * mapped to separate manager methods here, and values outside the handled sets are dropped. The
 * class has no fields, so any state or ordering lives in the managers it calls.
 */
package com.belrito.android.common.sip;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.callfunctions.CallRecordingManager;
import com.belrito.android.log.AppLogger;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPDelegate;

/**
 * Implementing every handler interface on one class lets a single object cover all these
 * call-level events; ConnectionEventHandler extends it with connection events.
 */
public class VoipEventHandler implements IVoIPDelegate.CallClosedHandler,
        IVoIPDelegate.CallHandoverHandler, IVoIPDelegate.CallHasBeenHeldByTheOtherSideHandler,
        IVoIPDelegate.CallHasBeenResumedByTheOtherSideHandler, IVoIPDelegate.CallInfoUpdatedHandler,
        IVoIPDelegate.CallRecordingModeChangedHandler, IVoIPDelegate.CallStartedHandler,
        IVoIPDelegate.ConferenceHandler, IVoIPDelegate.DebugHandler, IVoIPDelegate.DowngradedToAudioHandler,
        IVoIPDelegate.EarlyMediaHandler, IVoIPDelegate.InCallRecordingStateChangedHandler,
        IVoIPDelegate.InCallSecurityClassificationChangedHandler,
        IVoIPDelegate.IncomingVideoStreamHandler, IVoIPDelegate.MessageWaitingIndicationHandler,
        IVoIPDelegate.NetworkChangeHandler, IVoIPDelegate.RingBackHandler, IVoIPDelegate.RingHandler,
        IVoIPDelegate.SecurityClassificationDisabledHandler,
        IVoIPDelegate.SecurityClassificationIndicationFailedHandler,
        IVoIPDelegate.SecurityClassificationUpdatedHandler, IVoIPDelegate.TransferHandler,
        IVoIPDelegate.UpgradeToVideoRequestedHandler, IVoIPDelegate.UpgradedToVideoHandler,
        IVoIPDelegate.VideoRatioChangedHandler {

    @Override
    public void onUpgradeToVideoRequested(IVoIPCall call) {
        // Only the call ID is passed on; the call object itself is not kept.
        CallController.getInstance().getSipCallManager()
                .requestVideoUpgrade(call.getCallID());
    }

    @Override
    public void onUpgradedToVideo(IVoIPCall call) {
        CallController.getInstance().getSipCallManager()
                .onVideoUpgradeAccepted(call.getCallID());
    }

    @Override
    public void onDowngradedToAudio(IVoIPCall call) {
        // A downgrade to audio is reported through the call manager's video-invite-response
        // method, again by call ID only.
        CallController.getInstance().getSipCallManager()
                .onVideoInviteResponse(call.getCallID());
    }

    @Override
    public void onVideoRatioChanged(IVoIPCall call, boolean isLocal, float ratio) {
        // The isLocal flag picks which ratio changes: true sets the local ratio, false the remote
        // one. The ratio value itself is passed through as given.
        if (isLocal) {
            CallController.getInstance().getSipCallManager()
                    .setLocalVideoAspectRatio(ratio);
        } else {
            CallController.getInstance().getSipCallManager()
                    .setRemoteVideoAspectRatio(ratio);
        }
    }

    @Override
    public void onCallHandoverStarted(com.belrito.voipclient.IVoIPClient client) {
        CallController.getInstance().onCallHandoverStarted();
    }

    @Override
    public void onCallHandoverCompleted(
            com.belrito.voipclient.IVoIPClient client,
            boolean callsAvailable) {
        // The callsAvailable flag is passed on unchanged; the client argument is not used.
        CallController.getInstance().onCallHandoverCompleted(callsAvailable);
    }

    @Override
    public void onCallHasBeenHeldByTheOtherSide(IVoIPCall call) {
        CallController.getInstance().getSipCallManager()
                .onRemoteHold(call.getCallID());
    }

    @Override
    public void onCallHasBeenResumedByTheOtherSide(IVoIPCall call) {
        CallController.getInstance().getSipCallManager()
                .onRemoteResume(call.getCallID());
    }

    @Override
    public void onIncomingCallAccepted(IVoIPCall call) {
        // Unlike most handlers here, accepted calls give the manager the full IVoIPCall. An
        // accepted incoming call goes to onCallStarted, while an accepted outgoing call has its
        // own method.
        CallController.getInstance().getSipCallManager().onCallStarted(call);
    }

    @Override
    public void onOutgoingCallAccepted(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onOutgoingCallAccepted(call);
    }

    @Override
    public void onCallStarted(com.belrito.voipclient.IVoIPCall call) {
    }

    /**
     * Message-waiting types other than 0 are ignored, and only the newMessages count from the info
     * object is passed on.
     */
    @Override
    public void onMessageWaitingIndication(
            com.belrito.voipclient.IVoIPClient client, int type,
            com.belrito.voipclient.MWIMessagesInfo messageInfo) {

        // type 0 is the voice mail indication
        if (type == 0)
            CallController.getInstance().notifyVoiceMailMessageCountChanged(
                    messageInfo.newMessages);
    }

    @Override
    public void onCallClosed(IVoIPCall call, int cause) {

        // Causes 0 and 1 both end as a normal termination, 2 reports busy, and 3, 4 and 5 all map
        // to rejection. Any other cause matches no case, so nothing is passed on.
        switch (cause) {
            case 0:
            case 1:
                CallController.getInstance().getSipCallManager()
                        .onCallTerminated(call.getCallID());
                break;
            case 2:
                CallController.getInstance().getSipCallManager()
                        .onOutgoingCallBusy(call.getCallID());
                break;
            case 3:
                CallController.getInstance().getSipCallManager()
                        .onOutgoingCallRejected(call.getCallID());
                break;
            case 4:
                CallController.getInstance().getSipCallManager()
                        .onOutgoingCallRejected(call.getCallID());
                break;
            case 5:
                CallController.getInstance().getSipCallManager()
                        .onOutgoingCallRejected(call.getCallID());
                break;
        }
    }

    @Override
    public void onConferenceCallHasBeenCreated(
            com.belrito.voipclient.IVoIPConferenceCall conferenceCall) {
        CallController.getInstance().getSipCallManager()
                .onConferenceCreated(conferenceCall.getCallID());
    }

    @Override
    public void onConferenceCallHasFailed(
            com.belrito.voipclient.IVoIPConferenceCall conferenceCall) {
        // Failure is reported without the conference call's ID, unlike the creation callback
        // above.
        CallController.getInstance().getSipCallManager().onConferenceCreateFailed();
    }

    @Override
    public void onConferenceCallParticipantHasBeenAdded(
            com.belrito.voipclient.IVoIPConferenceCall conferenceCall,
            com.belrito.voipclient.IUri participantUri) {
        // On success neither the conference nor the participant URI is passed on. The failure path
        // below passes the participant's user name.
        CallController.getInstance().getSipCallManager().onConferenceParticipantAdded();
    }

    @Override
    public void onConferenceCallParticipantHasFailedToBeAdded(
            com.belrito.voipclient.IVoIPConferenceCall conferenceCall,
            com.belrito.voipclient.IUri participantUri) {
        CallController.getInstance().getSipCallManager()
                .onConferenceParticipantAddFailed(participantUri.getUserName());
    }

    @Override
    public void onVoipCallHasBeenTransferred(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onTransferSucceeded();
    }

    @Override
    public void onVoipCallHasNotBeenTransferred(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onTransferFailed();
    }

    @Override
    public void onEarlyMediaReceived(com.belrito.voipclient.IVoIPCall call) {
        CallController.getInstance().getSipCallManager()
                .handleEarlyMedia(call.getCallID());
    }

    @Override
    public void onCallInfoUpdated(IVoIPCall call, String newName,
                                  String newDisplayName, String domain) {

        String logString = "[voipmanager] Call info updated for call with ID=%d, newName=%s, newDisplayName=%s, domain=%s";
        AppLogger.logDebug("VoipHandler", String.format(logString,
                call.getCallID(), newName, newDisplayName, domain));

        String formattedId = null;
        if (!TextUtils.isEmpty(newName)) {
            if (TextUtils.isEmpty(domain)) {
                formattedId = newName;
            } else {
                formattedId = newName + "@" + domain;
            }
        }
        CallController.getInstance().getSipCallManager()
                .updateRemoteParty(call.getCallID(), formattedId, newDisplayName);
    }

    @Override
    public void onVideoCallDebugTextChanged(String text) {
        CallController.getInstance().getSipCallManager()
                .setVideoDebugText(text);
    }

    @Override
    public void onSignalLevelChanged(
            com.belrito.voipclient.IVoIPCall call,
            int level) {

        // The call argument is ignored. The signal level is logged and then reported as call
        // quality without any call ID.
        AppLogger.logDebug("VoipHandler", "Signal level changed. level=" + level);
        CallController.getInstance().getSipCallManager().onCallQualityChanged(level);
    }

    @Override
    public void onIncomingVideoStreamStarted(
            com.belrito.voipclient.IVoIPCall call) {

        // Video stream start and stop go to the controller itself, not the call manager, and carry
        // no call ID.
        CallController.getInstance().onVideoStarted();
    }

    @Override
    public void onIncomingVideoStreamStopped(
            com.belrito.voipclient.IVoIPCall call) {

        CallController.getInstance().onVideoStopped();
    }

    @Override
    public void onStartRingBack(com.belrito.voipclient.IVoIPClient client) {

        // Ring-back and ring events are client-wide, so the controller gets them with no call
        // reference and the client argument is unused.
        CallController.getInstance().startRingBack();
    }

    @Override
    public void onStopRingBack(com.belrito.voipclient.IVoIPClient client) {

        CallController.getInstance().stopRingBack();
    }

    @Override
    public void onStartRing(com.belrito.voipclient.IVoIPClient client) {

        CallController.getInstance().startRingtoneAndVibration();
    }

    @Override
    public void onStopRing(com.belrito.voipclient.IVoIPClient client) {

        CallController.getInstance().stopRingtone();
    }

    @Override
    public void onInCallRecordingStateChanged(
            IVoIPCall voipCall) {

        // Recording changes for any call other than the current one are ignored.
        if (CallController.getInstance().isCurrentCall(voipCall.getCallID())) {
            int recordingState = voipCall.getCallRecordingState();
            CallRecordingManager callRecordingManager = CallRecordingManager
                    .getInstance();
            // States 0, 1 and 2 all count as stopped, 3 as started and 4 as paused. Any other
            // value leaves the recording manager untouched.
            switch (recordingState) {
                case 0:
                case 1:
                case 2:
                    callRecordingManager.onRecordingStopped();
                    break;
                case 3:
                    callRecordingManager.onRecordingStarted();
                    break;
                case 4:
                    callRecordingManager.onRecordingPaused();
                    break;
            }
        }
    }

    @Override
    public void onCallRecordingModeChanged(int callRecordingNotificationMode) {
        // The notification mode number is passed straight through as the recording manager's mode
        // index.
        CallRecordingManager.getInstance().setModeIndex(
                callRecordingNotificationMode);
    }

    @Override
    public void onNetworkAvailabilityChanged(int[] networkTypes,
                                             String[] accessRoutes) {

        // Both network arrays are ignored; the connection manager is only told that a change
        // happened.
        CallController.getInstance().getSipConnectionManager().onNetworkStateChange();
    }

    @Override
    public void onInCallSecurityClassificationChanged(
            com.belrito.voipclient.IVoIPCall call) {
        // The security level is read from the call when the event arrives and stored under the
        // call's ID.
        CallController.getInstance().getSipCallManager()
                .setCallSecurityLevel(call.getCallID(), call.getSecurityLevel());
    }

    @Override
    public void onSecurityClassificationUpdated() {
        // Both the allowed levels and the current level are read from the VoIP manager at the
        // moment of the event and applied together in one call.
        String[] allowedLevels = CallController.getInstance().getVoipManager()
                .getSecurityClassificationAllowedLevels();
        String overridedDefaultLevel = CallController.getInstance()
                .getVoipManager().getSecurityClassificationLevel();
        CallController.getInstance().getSecurityClassificationManager()
                .applyLevels(allowedLevels, overridedDefaultLevel);
    }

    @Override
    public void onSecurityClassificationDisabled() {
        // Disabling only calls reset; nothing is read from the VoIP manager.
        CallController.getInstance().getSecurityClassificationManager().reset();
    }

    @Override
    public void onSecurityClassificationIndicationFailed() {
        // On indication failure nothing is read from the VoIP manager; only a levels-updated
        // notification is triggered.
        CallController.getInstance().getSecurityClassificationManager().notifyLevelsUpdated();
    }
}
