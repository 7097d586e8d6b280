/*
 * Declares the callbacks a listener implements to follow a call's progress: setup, ringing, hold
 * and resume, swaps, waiting calls, conferences, transfers, video upgrades and handover. Every
 * method returns void, so an implementer can react only through side effects.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

public interface SipCallListener {

    void onDowngradedToAudio();

    void onMobileCallEnded();

    void onEarlyMediaReceived(Call call);

    void onNewOutgoingCall(Call call);

    void onNewIncomingCall(Call call);

    void onCallQualityChanged(int quality);

    void onCallInfoGathered(Call call);

    void onVideoInviteAnswered(
            Call call,
            boolean accepted
    );

    void onClearVideoInvite();

    void askForVideoUpgrade(Call call,
                            SipVideoRequest videoRequest);

    void onCreateConferenceFailed();

    void onCreateConferenceSuccess();

    void onRemoteResume();

    void onRemoteHold();

    void onExecuteCurrentCallHold();

    void onExecuteCurrentCallResume();

    /**
     * The connection-failure flag comes first and the affected call second.
     */
    void onCallTerminated(boolean wasConnectionFailure, Call call);

    void onSwapFailed();

    /**
     * Here the active call comes before the second call. onAcceptWaitingCallSuccess takes them the
     * other way round, so check argument order for each method.
     */
    void onSwapSuccess(Call activeCall,
                       Call secondCall);

    void onCallAdded(Call call,
                     Call activeCall);

    void onAcceptWaitingCallSuccess(Call secondCall,
                                    Call activecall);

    void onAcceptWaitingCallFailed();

    void onCallUpdated(Call call);

    void onStartHandover();

    void onHandoverCompleted();

    void onAddConferenceParticipantSuccess();

    void onAddConferenceParticipantFailed();

    void onCallRinging();

    void onCallEstablished(Call call);

    void onTransferFailed();

    void onVideoCallChangeDebugText(String text);
}
