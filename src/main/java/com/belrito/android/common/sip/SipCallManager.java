/*
 * Tracks every SIP call the app knows about in a CallInfoHolder and keeps one of them as the
 * current call, identified by currentCallId, which is -1 when there is none. User actions such as
 * dial, accept, hold, swap, transfer, conference and video are sent to VoIPManager. Callbacks from
 * the VoIP stack update the Call objects and are reported to the SipCallListener. Hold-based
 * actions run in two steps: holdCurrentCallWithListener asks the stack to hold the current call,
 * and the follow-up work runs on a new thread once the stack reports a result code. Native phone
 * state changes arrive through an inner TelephonyStateListener and reject, hang up or hold SIP
 * calls. Many methods synchronize on this instance, while contact lookups and hold results can
 * call back on other threads.
 */
package com.belrito.android.common.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallInfoHolder;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.callfunctions.CallInfoSubscriber;
import com.belrito.android.common.callfunctions.CallRecordingManager;
import com.belrito.android.common.callfunctions.SecurityClassificationManager;
import com.belrito.android.common.config.LocalizedNumber;
import com.belrito.android.common.util.DeviceUtils;
import com.belrito.android.helper.AppUtils;
import com.belrito.android.helper.JidUtils;
import com.belrito.android.log.AppLogger;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Class handling SIP call events.
 */
public class SipCallManager {

    public static final String TAG = AppLogger.buildCcTag(SipCallManager.class);

    // state to manage calls
    // calls list contains current call, background calls and waiting/incoming calls
    private CallInfoHolder callInfoHolder = new CallInfoHolder();
    // call identifier of current call
    private int currentCallId = -1;
    /**
     * While true, onPhoneOffhook hangs up the current call instead of holding it, even when that
     * call was already accepted.
     */
    private boolean handoverPending = false;
    /**
     * True when Build.MODEL is one of the models listed in the constructor; onPhoneIdle then
     * cycles the audio mode for the current call.
     */
    private boolean isResetModel = false;

    /**
     * Used to build toasts and to read localized strings.
     */
    private Context context;
    /**
     * Injected controller, used for notifications, security classification and configuration;
     * other checks go through CallController.getInstance() instead.
     */
    private CallController callController;
    private VoIPManager voipManager;
    /**
     * Set to MODE_IN_COMMUNICATION when a call is accepted, started or resumed, and to MODE_NORMAL
     * when a mobile call goes off-hook over an accepted SIP call.
     */
    private AudioManager audioManager;
    /**
     * Resolves caller names asynchronously for lookupContactInfo.
     */
    private CallInfoSubscriber callInfoLoader;

    /**
     * Receives all UI-facing call events; it stays null until setSipEventsListener runs.
     */
    private SipCallListener sipEventsListener;
    /**
     * Receives aspect-ratio updates; set by setVideoViewsListener and cleared by
     * clearVideoListener.
     */
    private VideoViewsAspectRatioListener videoViewsListener;

    /**
     * Constructor receiving required dependencies.
     *
     * @param ctx                context
     * @param controller         call controller
     * @param voipManager        voip manager
     * @param phoneStateMonitor  phone state monitor
     * @param contactInfoFinder  contact info finder
     */
    public SipCallManager(Context ctx, CallController controller, final VoIPManager voipManager, PhoneCallStateHandler phoneStateMonitor, CallInfoSubscriber contactInfoFinder) {
        // Stores the collaborators; the AudioManager is taken from the context's audio system
        // service.
        this.context = ctx;
        this.callController = controller;
        this.callInfoLoader = contactInfoFinder;
        this.voipManager = voipManager;
        this.audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);

        // Registers the inner CallStateListener, so native ringing, off-hook and idle changes
        // reach onPhoneRinging, onPhoneOffhook and onPhoneIdle.
        phoneStateMonitor.addListener(new CallStateListener());

        // Device models whose audio mode is re-initialised after a mobile call ends
        String[] resetModels = new String[] {
                "SM-G870A",
                "SM-G900A",
                "SM-G900F",
                "SM-G900FD",
                "SM-G900H",
                "SM-G900P",
                "SM-G900T",
                "SM-G900V",
                "SM-G900W8",
                "SM-G900S",
                "SM-G906S",
                "SM-G900K",
                "SM-G906K",
                "SM-G900L",
                "SM-G906L",
                "SM-G903F"
        };

        // List.contains uses equals, so the model must match exactly, including case.
        isResetModel = Arrays.asList(resetModels).contains(Build.MODEL);
    }

    /**
     * True whenever the holder lists any call, whatever its state, including incoming and waiting
     * calls that have not been answered.
     */
    public synchronized boolean hasActiveCalls() {
        return !callInfoHolder.getCallsList().isEmpty();
    }

    /**
     * Replaces any previous listener; after null is passed, the notifications that null-check the
     * listener do nothing.
     */
    public void setSipEventsListener(SipCallListener listener) {
        this.sipEventsListener = listener;
    }

    /**
     * Ends call with given id. If ending current call then resets current call id.
     *
     * @param callId call id
     */
    public synchronized void endCall(int callId) {
        // Only accepted or handed-over calls are marked terminated here; other calls, such as
        // unanswered ones, are simply dropped from the holder. When no Call has this id,
        // removeCall is still reached through the else branch.
        Call callObj = getCallById(callId);
        if (callObj != null && callObj.isAcceptedOrHandover()) {
            callObj.terminateCall();
            callInfoHolder.removeCall(callId);
        } else {
            callInfoHolder.removeCall(callId);
        }

        // cleanup current call
        if (currentCallId == callId) {
            // Ending the current call clears any pending video invite, and resetCurrentCallId then
            // promotes the first remaining call, or -1 if none is left. Example: calls [7, 9, 12]
            // with current 9 ended leaves [7, 12] and current 7.
            if (sipEventsListener != null) {
                sipEventsListener.onClearVideoInvite();
            }
            resetCurrentCallId();
        }
    }

    /**
     * Blind transfer of the current call to a dialled number; currentCallId is passed as it
     * stands, with no check that a current call exists.
     */
    public void transferCall(String targetNumber) {
        voipManager.transferCall(currentCallId, targetNumber);
    }

    /**
     * Rejects call for given call id
     */
    public void rejectCall(int callId) {
        // The stack is told first; the local Call is then marked terminated, and removal plus
        // current-call cleanup are left to endCall.
        AppLogger.logDebug(TAG, "2call rejectCall");
        voipManager.rejectCall(callId);
        Call callObj = getCallById(callId);
        if (callObj != null) {
            callObj.terminateCall();
        }
        endCall(callId);
    }

    /**
     * Adds video to current call.
     */
    public void addVideoToCall() {
        // Only the stack is asked here; the Call's video flag changes later, when
        // onVideoUpgradeAccepted runs.
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            voipManager.addVideo(currentCall.getId());
        }
    }

    /**
     * Removes video from current call.
     */
    public void removeVideoFromCall() {
        // Unlike addVideoToCall, the local video flag is cleared before the stack request is sent.
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            disableVideo(currentCallId);
            voipManager.removeVideo(currentCall.getId());
        }
    }

    /**
     * Stops current call.
     */
    public void hangupCurrentCall() {
        // The isTerminated check keeps a repeated hangup from reaching the stack; the Call stays
        // in the holder until endCall removes it, for example from onCallTerminated.
        Call currentCall = getCurrentCall();
        if (currentCall != null && !currentCall.isTerminated()) {
            currentCall.terminateCall();
            voipManager.hangupCall(currentCall.getId());
        }
    }

    /**
     * Hangs up call with given id.
     * @param callId call id
     */
    public void hangupCall(int callId) {
        // Same as hangupCurrentCall, but for any call id, current or background.
        Call callc = getCallById(callId);
        if (callc != null && !callc.isTerminated()) {
            callc.terminateCall();
            voipManager.hangupCall(callId);
        }
    }

    /**
     * Hold/resume current call
     */
    public void toggleHold() {
        // The choice uses the local hold flag, which changes only when the stack's completion
        // callback for the previous hold or resume has run.
        Call callObj = getCurrentCall();
        if (callObj != null) {
            if (callObj.isOnHold()) {
                resumeCurrentCall();
            } else {
                holdCurrentCall();
            }
        }
    }

    /**
     * Asks the stack to hold the current call. Code 0 or 1 marks the local Call held; code 2 marks
     * it resumed again. Both branches look up the current call again when they run, so they act on
     * whichever call is current at that moment.
     */
    private void holdCurrentCall() {
        IVoIPCall.HoldResumeFinish holdListener = new IVoIPCall.HoldResumeFinish() {
                @Override
                public void Complete(int operation) {

                    // 0 and 1 report success, 2 reports failure
                    switch (operation) {
                        case 0:
                        case 1:
                            // The follow-up runs on a new thread rather than on the thread that
                            // delivered the completion.
                            new Thread("ExplicitHoldOperationSuccessThread") {
                                @Override
                                public void run() {
                                    Call currentCall = getCurrentCall();
                                    if (currentCall != null) {
                                        currentCall.holdCall();
                                        if (sipEventsListener != null) {
                                            sipEventsListener.onExecuteCurrentCallHold();
                                        }
                                    }
                                }
                            }.start();
                            break;

                        case 2:
                            new Thread("ExplicitHoldOperationFailedThread") {
                                @Override
                                public void run() {
                                    Call currentCall = getCurrentCall();
                                    if (currentCall != null) {
                                        currentCall.resumeCall();
                                        if (sipEventsListener != null) {
                                            sipEventsListener.onExecuteCurrentCallResume();
                                        }
                                    }
                                }
                            }.start();
                            break;
                        default:
                            break;
                    }

                }
            };

            holdCurrentCallWithListener(holdListener);
    }

    private void resumeCurrentCall() {
        // An active native mobile call blocks resuming: only a toast is shown and the stack is not
        // asked.
        if (CallController.getInstance().isNativeCallInProgress()) {
            ToastUtils.showToast(context, context.getString(R.string.autohold_by_mobile_call_in_progress));
            // do nothing
        } else {

            // Codes mirror holdCurrentCall: 0 and 1 mark the call resumed, 2 marks it held again.
            IVoIPCall.HoldResumeFinish resumeListener = new IVoIPCall.HoldResumeFinish() {
                @Override
                public void Complete(final int operation) {

                    switch (operation) {
                        case 0:
                        case 1:
                            new Thread("ExplicitHoldOperationSuccessThread") {
                                @Override
                                public void run() {
                                    Call currentCall = getCurrentCall();
                                    if (currentCall != null) {
                                        // Audio mode goes back to MODE_IN_COMMUNICATION before the
                                        // Call is marked resumed and the listener is told.
                                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                        currentCall.resumeCall();
                                        if (sipEventsListener != null) {
                                            sipEventsListener.onExecuteCurrentCallResume();
                                        }
                                    }
                                }
                            }.start();
                            break;

                        // When the resume fails, the Call is marked held again so the local flag
                        // follows the call's real state.
                        case 2:
                            new Thread("ExplicitHoldOperationFailedThread") {
                                @Override
                                public void run() {
                                    Call currentCall = getCurrentCall();
                                    if (currentCall != null) {
                                        currentCall.holdCall();
                                        if (sipEventsListener != null) {
                                            sipEventsListener.onExecuteCurrentCallHold();
                                        }
                                    }
                                }
                            }.start();
                            break;
                        default:
                            break;
                    }

                }
            };

            // With no current call, no request is sent, and the listener above is never called.
            Call currentCall = getCurrentCall();
            if (currentCall != null) {
                voipManager.resumeCall(currentCallId, resumeListener);
            }
        }

    }

    /**
     * Mutes current call.
     */
    public void muteCurrentCall() {
        // The local flag changes first, then the stack is asked; no completion is awaited, so the
        // flag does not depend on the stack's result.
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            currentCall.muteCall();
            voipManager.muteCall(currentCallId);
        }
    }

    /**
     * Unmutes current call.
     */
    public void unmuteCurrentCall() {
        // Mirror of muteCurrentCall: local flag first, then the stack.
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            currentCall.unmuteCall();
            voipManager.unmuteCall(currentCallId);
        }
    }

    /**
     * Every action on the current call goes through this lookup, so it always follows
     * currentCallId as that id changes.
     */
    public synchronized Call getCurrentCall() {
        return callInfoHolder.getCall(currentCallId);
    }

    /**
     * Same test as hasAtLeastTwoCalls: more than one call in any state.
     */
    public synchronized boolean hasMultipleCalls() {
        return callInfoHolder.getCallsList().size() > 1;
    }

    /**
     * Compares ids only; while there is no current call, any id other than -1 counts as not
     * current.
     */
    public synchronized boolean isNotCurrentCall(int id) {
        return currentCallId != id;
    }

    public synchronized ArrayList<Call> getCallsList() {
        return callInfoHolder.getCallsList();
    }

    /**
     * Builds a new list of every call except the current one; with no current call, every call
     * counts as background. Example: calls [3, 5, 8] with current 5 give [3, 8].
     */
    public synchronized ArrayList<Call> getBackgroundCalls() {
        ArrayList<Call> backgroundList = new ArrayList<Call>();
        ArrayList<Call> calls = callInfoHolder.getCallsList();
        Call currentCall = getCurrentCall();
        for (Call call : calls) {
            if (currentCall == null || currentCall.getId() != call.getId()) {
                backgroundList.add(call);
            }
        }

        return backgroundList;
    }

    public synchronized boolean hasPendingTransferCall() {

        // A transfer is pending if the current call was itself dialled as a talk-first transfer,
        // or if any other call carries that flag; the loop only runs when there are at least two
        // calls.
        if (getCurrentCall() != null && getCurrentCall().isTransferTalkFirst()) {
            return true;
        }

        boolean isPending = false;

        if (hasMultipleCalls()) {
            ArrayList<Call> calls = callInfoHolder.getCallsList();
            final int size = calls.size();
            for (int i = 0; i < size; i++) {
                Call callIterator = calls.get(i);
                if (callIterator != null && callIterator.getId() != currentCallId && callIterator.isTransferTalkFirst()) {
                    isPending = true;
                    break;
                }
            }
        }
        return isPending;
    }

    // the SIP audio bridge merges audio legs only, so a video call cannot be conferenced
    public synchronized boolean isAudioBridgeEnabled() {
        // Also false when there is no current call.
        Call currentCall = getCurrentCall();
        return currentCall != null && !currentCall.isVideo();
    }

    // while VoIP calls are up, further calls stay on VoIP (no call-through or call-back)
    public synchronized boolean isRestrictedToVoip() {
        return hasActiveCalls();
    }

    /**
     * Returns the first call flagged as a conference, in list order, or null; the conference
     * methods below act on this call rather than on the current one.
     */
    public synchronized Call getConferenceCall() {
        ArrayList<Call> calls = callInfoHolder.getCallsList();
        final int size = calls.size();
        for (int i = 0; i < size; i++) {
            Call callIterator = calls.get(i);
            if (callIterator != null && callIterator.isConference()) {
                return callIterator;
            }
        }
        return null;
    }

    public void acceptIncomingCall(int callId) {
        // The call becomes current before the audio mode and video flag change, so getCurrentCall
        // below returns it.
        AppLogger.logError(TAG, "[videocall] 2call acceptIncoming " + callId);
        CallController.getInstance().notifyInCall();
        currentCallId = callId;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION); //not sure if all needed because it is done in resume method too

        // The call must already be in the holder, where onIncomingCall adds it, for its video flag
        // to be cleared.
        Call current = getCurrentCall();
        if (current != null && current.isVideo()) {
            //call is accepted as audio, so it is no longer a video call
            disableVideo(callId);
        }

        voipManager.acceptIncomingAudioCall(callId);
        AppLogger.logError(TAG, "[videocall] 2call after acceptIncoming ");
    }

    //maybe we don't need methods with both audio and video?
    public void acceptIncomingVideoCall(int callId) {
        // Same steps as acceptIncomingCall, but the video flag is kept and the stack accepts the
        // call with video.
        AppLogger.logDebug(TAG, "[videocall] acceptIncomingVideoCall");
        CallController.getInstance().notifyInCall();
        currentCallId = callId;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION); //not sure if all needed because it is done in resume method too

        voipManager.acceptIncomingVideoCall(callId);
    }

    /**
     * Sends one character per request; ignored when there is no current call.
     */
    public synchronized void sendDtmf(char c) {
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            voipManager.sendDTMF(currentCall.getId(), c);
        }
    }


    /**
     * Rotate camera
     * @param degrees - rotation in degrees.
     * @return true if succeed, false otherwise;
     */
    public boolean rotateCamera(int degrees) {
        // hasCurrentCall is checked first, so getCurrentCall().getId() is only reached when a
        // current call exists; a missing call and a failed rotation both give false.
        return hasCurrentCall() &&  voipManager.rotateCamera(getCurrentCall().getId(), degrees);
    }

    /**
     * Accepting a waiting call first holds the current one, and the accept only happens after the
     * stack reports the hold result; with no current call, no hold is sent and nothing is
     * accepted.
     */
    public void acceptWaitingCall(final boolean accept2UpgradeToVideo, final int acceptCallId) {
        AppLogger.logDebug(TAG, "[videocall] acceptWaitingCall");
        final IVoIPCall.HoldResumeFinish holdResumeFinishListener = new IVoIPCall.HoldResumeFinish() {
            @Override
            public void Complete(final int operation) {

                switch (operation) {
                    // Code 0 marks the old call held locally and then falls through to case 1, so
                    // codes 0 and 1 both go on to accept the waiting call.
                    case 0: {
                            Call currentCall = getCurrentCall();
                            if (currentCall != null) {
                                currentCall.holdCall();
                            }
                        }
                    case 1:
                        new Thread("ExplicitHoldOperationSuccessThread") {
                            @Override
                            public void run() {
                                // The old current call is read before the accept moves
                                // currentCallId to acceptCallId, so the listener receives both
                                // calls.
                                Call oldCall = getCurrentCall();
                                AppLogger.logDebug(TAG, "[videocall] operationSuccessed");
                                if (accept2UpgradeToVideo) {
                                    acceptIncomingVideoCall(acceptCallId);
                                } else {
                                    acceptIncomingCall(acceptCallId);
                                }
                                Call newCurrentCall = getCurrentCall();

                                if(newCurrentCall != null) {
                                    sipEventsListener.onAcceptWaitingCallSuccess(oldCall, newCurrentCall);
                                }
                            }
                        }.start();
                        break;

                    // On a failed hold, the waiting call is left as it is and only the listener is
                    // told.
                    case 2:
                        new Thread("ExplicitHoldOperationFailedThread") {
                            @Override
                            public void run() {
                                sipEventsListener.onAcceptWaitingCallFailed();
                            }
                        }.start();
                        break;
                    default:
                        break;
                }
            }
        };

        holdCurrentCallWithListener(holdResumeFinishListener);
    }

    /**
     * Shared first step for hold, accept-waiting, swap and dial-while-in-call; with no current
     * call the request is skipped and the listener never fires.
     */
    private void holdCurrentCallWithListener(final IVoIPCall.HoldResumeFinish operationListener) {
        final Call currentCall = getCurrentCall();    // hold current call
        if (currentCall != null) {
            voipManager.holdCallWithListener(currentCallId, operationListener);
        }
    }

    /**
     * Holds the current call and, once the hold succeeds, makes newCall the current call.
     */
    public void swapCalls(final Call newCall) {
        IVoIPCall.HoldResumeFinish operationListener = new IVoIPCall.HoldResumeFinish() {

            @Override
            public void Complete(final int operation) {
                switch (operation) {
                // As in acceptWaitingCall, code 0 marks the old call held locally and falls
                // through into the case 1 work.
                case 0:
                    Call currentCallcall = getCurrentCall();
                    if (currentCallcall != null) {
                        currentCallcall.holdCall();
                    }
                case 1:
                    new Thread("ExplicitHoldOperationSuccessThread") {
                        @Override
                        public void run() {
                            AppLogger.logDebug(TAG, "[videocall] operationSuccessed is called holdListener");

                            // newCall may have ended while the hold was in progress; in that case
                            // nothing is swapped and no listener call is made.
                            if (newCall != null && getCallById(newCall.getId()) != null) {

                                Call oldCall = getCurrentCall();
                                // currentCallId moves to newCall before resumeCurrentCall, so the
                                // resume targets newCall and not the call that was just held.
                                currentCallId = newCall.getId();

                                // A call held by the far end becomes current but is not resumed
                                // locally.
                                if (!getCurrentCall().isRemoteHold()) {
                                    resumeCurrentCall();
                                }
                                sipEventsListener.onSwapSuccess(oldCall, newCall);
                                // The new call's security level is sent out only when
                                // classification is enabled.
                                SecurityClassificationManager securClassManager = callController.getSecurityClassificationManager();
                                if (securClassManager.isSecurityClassificationEnabled()) {
                                    securClassManager.notifyLevelChanged(newCall.getSecurityLevel());
                                }
                            }
                        }
                    }.start();
                    break;
                case 2:
                    new Thread("ExplicitHoldOperationFailedThread") {
                        @Override
                        public void run() {
                            AppLogger.logDebug(TAG, "[videocall] onExplicitHoldFail is called");
                            sipEventsListener.onSwapFailed();
                        }
                    }.start();
                    break;
                default:
                    break;
                }
            }
        };

        holdCurrentCallWithListener(operationListener);
    }

    /**
     * Processes incoming call event
     *
     * @param voipCall       call object
     * @param isIncomingVideo flag indicating this is an incoming video call
     */
    public void onIncomingCall(IVoIPCall voipCall, boolean isIncomingVideo) {
        // Without a URI there is no caller to show, and the call is neither added nor rejected
        // here.
        IUri uri = voipCall.callUri();

        if (uri == null) {
            AppLogger.logDebug(TAG, "[videocall] onIncomingCall uri is null no meaningful info to display");
            return;
        }
        // display call screen
        int callId = voipCall.getCallID();

        AppLogger.logDebug(TAG, "[videocall] onIncomingCall " + callId);

        // The display name, user part and domain of the caller URI feed the Call display and the
        // contact lookup.
        String paiName = uri.getDisplayName();
        String address = uri.getUserName();
        String serverHost = uri.getDomain();
        // While SIP is inactive, the call only produces a missed-call notification; it is neither
        // rejected nor added.
        if (!CallController.getInstance().isSipActive()) {  // check if SIP service is in active state
            callController.getAppNotificationManager().showMissedCallsNotification(paiName);
            return;
        }

        // A new call is admitted only if there is no incoming or waiting SIP call, no native
        // mobile call, no XSI call, fewer than two SIP calls, and audio permission. Example: one
        // active call lets the new call in as a waiting call, while two active calls cause it to
        // be rejected.
        final boolean canAddIncoming = !hasIncomingCall() && !hasWaitingCall() && !CallController.getInstance().isNativeCallInProgress() &&
                !CallController.getInstance().getXsiCallManager().hasCall() && !hasAtLeastTwoCalls() && DeviceUtils.hasAudioPermission();

        // first check if there is no call in progress (incoming, waiting, GSM)
        if (canAddIncoming) {
            // The warning toast does not stop the call.
            if (CallController.getInstance().shouldShowVoipCallWarning()) {
                ToastUtils.showToast(context, context.getString(R.string.voip_over_celluar_warn));
            }

            Contact contact = new Contact();
            Call callObject;
            // State 4 is used when a current call exists and 2 otherwise; hasWaitingCall and
            // hasIncomingCall match these same values.
            if (hasCurrentCall()) {
                // waiting call is initial state for call coming when there is another call in progress
                callObject = new Call(callId, contact, 4, isIncomingVideo, callController.getSecurityClassificationManager().getDefaultLevel());
            } else {
                // incoming call is initial state for call coming when there is no call in progress
                callObject = new Call(callId, contact, 2, isIncomingVideo, callController.getSecurityClassificationManager().getDefaultLevel());
                CallRecordingManager.getInstance().resetState(); //when new incoming call allow to start recording
            }

            // Only the add is done under the lock; the display fields are filled in afterwards.
            synchronized (this) {
                callInfoHolder.addCall(callObject);
            }

            callObject.setPaiName(paiName);
            callObject.setPaiNumber(address);
            callObject.updateDisplayInformation();
            if (!TextUtils.isEmpty(address)) {          // look up contact details for the caller
                // The domain is appended when present: user part 200 with domain d gives 200@d,
                // and an empty domain leaves 200.
                String fullAddress;
                if (TextUtils.isEmpty(serverHost)) {
                    fullAddress = address;
                } else {
                    fullAddress = address + "@" + serverHost;
                }
                lookupContactInfo(fullAddress, contact, callId);
            }

            // The listener is told after the Call is in the holder, so it can look the call up
            // through this manager.
            sipEventsListener.onNewIncomingCall(callObject);
            AppLogger.logEvent(TAG, "onIncomingCall()#finished");
        } else {
            // The permission toast explains one possible cause; whichever condition failed, the
            // call is rejected and reported as missed.
            if(!DeviceUtils.hasAudioPermission()) {
                ToastUtils.showToast(context, String.format(context.getString(R.string.permission_error), context.getString(R.string.permission_group_audio)));
            }
            rejectCall(callId);

            callController.getAppNotificationManager().showMissedCallsNotification(paiName);
        }
    }

    /**
     * Only the holder lookup is done under the lock; the Call is updated without it.
     */
    public void updateRemoteParty(int callId, String remoteParty, String remoteDisplayName) {
        Call callObj = null;

        synchronized (this) {
            callObj = callInfoHolder.getCall(callId);
        }

        if (callObj != null) {
            // A non-empty remoteParty replaces both name and number and is reported as an
            // established call; a display name alone only changes the name and reports gathered
            // info. If both are empty, nothing happens.
            final boolean hasRemoteParty = !TextUtils.isEmpty(remoteParty);
            final boolean hasDisplayName = !TextUtils.isEmpty(remoteDisplayName);
            if (hasRemoteParty) {
                callObj.setPaiName(remoteDisplayName);
                callObj.setPaiNumber(remoteParty);

                Contact lookupContact = null;
                // The contact is looked up again only when the call has exactly one remote
                // contact, and its old display name is blanked so the new lookup fills it; calls
                // with no remote contacts or with several skip this lookup.
                if (callObj.getRemoteContactInfosList().size() == 1) {
                    lookupContact = callObj.getCallContactInfo();
                    lookupContact.setDisplayName("");
                }
                callObj.updateDisplayInformation();
                if (sipEventsListener != null) {
                    sipEventsListener.onCallUpdated(callObj);
                    sipEventsListener.onCallEstablished(callObj);
                }

                // The lookup starts after the listener calls, so its refresh arrives later as an
                // onCallInfoGathered event.
                if (lookupContact != null) {
                    lookupContactInfo(remoteParty, lookupContact, callId);
                }
            } else if (hasDisplayName) {
                callObj.setPaiName(remoteDisplayName);
                callObj.updateDisplayInformation();
                if (sipEventsListener != null) {
                    sipEventsListener.onCallInfoGathered(callObj);
                }
            }
        }
    }

    /**
     * Fills the contact from the user part of the address and always ends with refreshCallDisplay
     * for callId. An empty user part sets the localized unknown-caller text as both number and
     * name. A FAC number gets no subscription. Any other number subscribes callInfoLoader, whose
     * callback fills the names and refreshes again, possibly on another thread.
     */
    private void lookupContactInfo(final String address, final Contact contact, final int callId) {
        // fetch contact by telephone number
        String number = AppUtils.getUserPart(address);
        AppLogger.logVerbose(TAG, "[lookup] extract info for number: " + number);
        final boolean isAddressEmpty = TextUtils.isEmpty(number);

        contact.setNumber(number);

        if (isAddressEmpty) {
            number = context.getString(R.string.call_unknown);
            contact.setNumber(number);
            contact.setDisplayName(number);
        } else if (!CallHelper.isFACNumber(number)) {
            callInfoLoader.subscribe(address, new CallInfoUpdateListener() {
                @Override
                public void onCallInfoUpdated(String remoteName, String firstName, String lastName) {
                    contact.setDisplayName(remoteName);
                    contact.setFirstName(firstName);
                    contact.setLastName(lastName);
                    refreshCallDisplay(callId);
                }
            });
        }

        refreshCallDisplay(callId);
    }

    /**
     * Display information is rebuilt under the lock, but the listener is called only after the
     * lock is released.
     */
    private void refreshCallDisplay(int callId) {
        //this may be executed on background threads when contact info is found.
        Call callc = null;
        synchronized (this) {
            callc = callInfoHolder.getCall(callId);
            if (callc != null) {
                callc.updateDisplayInformation();
            } else {        //it is possible that waiting call is received and terminated before we even executed query to find contact.
                return;
            }
        }

        if (sipEventsListener != null) {
            sipEventsListener.onCallInfoGathered(callc);
        }
    }

    public synchronized HashMap<Integer, Call> getCallsMap() {
        return callInfoHolder.getCallsMap();
    }

    public synchronized Call getCallById(int id) {
        return callInfoHolder.getCall(id);
    }

    /**
     * Value 2 is the state onIncomingCall gives a new call when no call is current.
     */
    public synchronized boolean hasIncomingCall() {
        return hasCallOfState(2);
    }

    /**
     * Value 4 is the state given to a new call that arrives while another call is current.
     */
    public synchronized boolean hasWaitingCall() {
        return hasCallOfState(4);
    }

    /**
     * Linear scan of the holder's list, skipping null entries; it stops at the first match.
     */
    private synchronized boolean hasCallOfState(int state2Find) {
        ArrayList<Call> calls = callInfoHolder.getCallsList();
        final int size = calls.size();
        for (int i = 0; i < size; i++) {
            Call call = calls.get(i);
            if (call != null && call.getState() == state2Find) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first call in state 2, or null; the lock is taken inside getCallOfState.
     */
    private Call getIncomingCall() {
        return getCallOfState(2);
    }

    private Call getWaitingCall() {
        return getCallOfState(4);
    }

    /**
     * When several calls share a state, the first one in list order wins.
     */
    private synchronized Call getCallOfState(int state) {
        ArrayList<Call> calls = callInfoHolder.getCallsList();
        final int size = calls.size();
        for (int i = 0; i < size; i++) {
            Call call = calls.get(i);
            if (call != null && call.getState() == state) {
                return call;
            }
        }
        return null;
    }

    public synchronized boolean hasAtLeastTwoCalls() {
        return callInfoHolder.getCallsList().size() >= 2;
    }

    /**
     * Private helper whose locking comes from getCurrentCall.
     */
    private boolean hasCurrentCall() {
        return getCurrentCall() != null;
    }

    /**
     * A plain dial: -1 as transferTalkFirstCallId marks the new call as not being a talk-first
     * transfer.
     */
    public void makeCall(boolean isVideo, String phoneNumber, boolean isFAC, ArrayList<String> dtmfsToSend, boolean isTestCall, String originalNumber) {
        makeCallWithTransferId(isVideo, phoneNumber, -1, isFAC, dtmfsToSend, isTestCall, originalNumber);
    }

    public void makeCallWithTransferId(final boolean isVideo, final String phoneNumber, final int transferTalkFirstCallId, final boolean isFAC, final ArrayList<String> dtmfsToSend, final boolean isTestCall, final String originalNumber) {
        // The warning is shown before any hold, whether or not the dial later succeeds.
        if (CallController.getInstance().shouldShowVoipCallWarning()) {
            ToastUtils.showToast(context, context.getString(R.string.voip_over_celluar_warn));
        }

        // With a call in progress, the new call starts only after that call is held; without one,
        // it starts at once on the caller's thread.
        final Call currentCall = getCurrentCall();
        if (currentCall != null) {
            IVoIPCall.HoldResumeFinish holdResumeFinishListener = new IVoIPCall.HoldResumeFinish() {
                @Override
                public void Complete(final int operation) {
                    switch (operation) {
                        // Code 0 marks the held call locally and falls through; codes 0 and 1 both
                        // go on to dial.
                        case 0:
                            Call currentCallcall = getCurrentCall();
                            if (currentCallcall != null) {
                                currentCallcall.holdCall();
                            }
                        case 1:
                            new Thread("ExplicitHoldOperationSuccessThread") {
                                @Override
                                public void run() {
                                    AppLogger.logDebug(TAG, "[videocall] operationSuccessed is called holdListener");
                                    // currentCall, captured before the hold, is passed so that
                                    // startOutgoingCall reports the dial as an added call.
                                    startOutgoingCall(isVideo, phoneNumber, currentCall, transferTalkFirstCallId, isFAC, dtmfsToSend, isTestCall, originalNumber);
                                }
                            }.start();
                            break;
                        // A failed hold cancels the dial; only a failure toast is shown.
                        case 2:
                            new Thread("ExplicitHoldOperationFailedThread") {
                                @Override
                                public void run() {
                                    AppLogger.logDebug(TAG, "[videocall] onExplicitHoldFail is called");
                                    ToastUtils.showToast(context, context.getString(R.string.call_establish_failure));
                                }
                            }.start();
                            break;
                        default:
                            break;
                    }
                }
            };

            holdCurrentCallWithListener(holdResumeFinishListener);
        } else {
            startOutgoingCall(isVideo, phoneNumber, null, transferTalkFirstCallId, isFAC, dtmfsToSend, isTestCall, originalNumber);
        }
    }

    private synchronized void startOutgoingCall(final boolean isVideo, final String phoneNumber, final Call currCall, final int transferTalkFirstCallId, final boolean isFAC, final ArrayList<String> dtmfsToSend, final boolean isTestCall, final String originalNumber) {

        // The number is turned into a SIP URI before the stack is asked; the whole method runs
        // under the instance lock.
        String calleeAddress = AppUtils.toSipUri(phoneNumber);

        IVoIPCall outgoingCall = voipManager.startOutgoingCall(calleeAddress, isVideo);
        // A null result means no call was started; the controller is told there is no call only
        // when no current call remains, for example when the failed dial would have been the only
        // call.
        if (outgoingCall == null) {
            ToastUtils.showToast(context, context.getString(R.string.call_establish_failure));
            if (!hasCurrentCall()) {
                CallController.getInstance().notifyNoCall();
            }
        } else {
            CallController.getInstance().notifyInCall();
            if (sipEventsListener != null) {
                sipEventsListener.onCallRinging();
            }

            Contact contactContext = new Contact();
            final int callId = outgoingCall.getCallID();
            // The new call becomes current at once, before the callee answers, while any held call
            // stays in the holder in the background.
            currentCallId = callId;
            // State 1 marks the call as outgoing; the transfer id, FAC flag, queued DTMF strings,
            // test flag and original number are kept on the Call for completeTransfer and
            // onOutgoingCallAccepted.
            Call callObj = new Call(callId, contactContext, 1, isVideo, transferTalkFirstCallId, isFAC, callController.getSecurityClassificationManager().getDefaultLevel(), dtmfsToSend, isTestCall, originalNumber);

            callInfoHolder.addCall(callObj);

            if (currCall != null) { //if we make call from background call then we need to add call rather than to start new one
                // FAC dials are not reported as added calls.
                if (!callObj.isFAC()) {
                    if(sipEventsListener != null) {
                        sipEventsListener.onCallAdded(currCall, callObj);
                    }
                }
            } else {
                // Audio mode and recording state are reset only for a first call, not when a call
                // is added beside another.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                CallRecordingManager.getInstance().resetState(); //when user call we can reset recording state and allow user to start recording
                if (sipEventsListener != null) {
                    sipEventsListener.onNewOutgoingCall(callObj);
                }
            }

            lookupContactInfo(calleeAddress, contactContext, callId);
        }
    }

    /**
     * Complete active call transfer.
     * Executed when pressed transfer button on current talking call.
     */
    public synchronized void completeTransfer() {
        // The current call is the transfer target. The call to transfer is either the talk-first
        // id stored on the current call, or else the first other call whose stored talk-first id
        // points back to the current call.
        Call ctxCallObj = getCurrentCall();
        if (ctxCallObj != null) {
            int callIdToTransfer = ctxCallObj.getTransferTalkFirstId();
            int targetCallId = currentCallId;
            // Example: call 5 is active and call 9 is dialled with transferTalkFirstCallId 5. If 9
            // is current, 5 is read directly; if 5 is current, the loop finds 9 because its
            // talk-first id is 5.
            if (callIdToTransfer == -1) {
                // try to find call to transfer
                ArrayList<Call> calls = callInfoHolder.getCallsList();
                final int size = calls.size();
                for (int i = 0; i < size; i++) {
                    Call call = calls.get(i);
                    if (call != null && call.getId() != currentCallId && call.isTransferTalkFirst() && call.getTransferTalkFirstId() == currentCallId) {
                        callIdToTransfer = call.getId();
                        break;
                    }
                }
            }

            // The Call is marked transfer-completed before the stack request, without waiting for
            // a result; failure is reported later through onTransferFailed.
            ctxCallObj.transferCompleted();
            voipManager.transferCall(callIdToTransfer, targetCallId);
        }
    }

    /**
     * Transfers the first non-current call, in list order, to the current call; with no other
     * call, nothing is sent.
     */
    public synchronized void transferBackgroundCall() {
        Call ctxCallObj = getCurrentCall();

        if (ctxCallObj != null) {
            int callIdToTransfer = -1;
            int targetCallId = ctxCallObj.getId();
            ArrayList<Call> calls = callInfoHolder.getCallsList();
            final int size = calls.size();
            for (int i = 0; i < size; i++) {
                Call call = calls.get(i);
                if (call != null && call.getId() != currentCallId) {
                    callIdToTransfer = call.getId();
                    break;
                }
            }

            if (callIdToTransfer != -1) {
                voipManager.transferCall(callIdToTransfer, targetCallId);
            }
        }
    }

    /**
     * Changes only the local flag; the stack is not told.
     */
    private synchronized void disableVideo(int callId) {
        Call call = callInfoHolder.getCall(callId);

        if (call != null) {
            call.setVideo(false);
        }
    }

    /**
     * Changes only the local flag; the stack is told separately by the caller.
     */
    private synchronized void enableVideo(int callId) {
        Call call = callInfoHolder.getCall(callId);

        if (call != null) {
            call.setVideo(true);
        }
    }

    private synchronized boolean isCallOutgoing(int callId) {
        Call call = callInfoHolder.getCall(callId);

        return call != null && call.isOutgoing();
    }

    /**
     * With no current call, the first listed call decides, for example an incoming call that has
     * not been accepted yet; an empty list gives false.
     */
    public synchronized boolean isCurrentCallVideo() {
        if (currentCallId == -1) {
            ArrayList<Call> calls = callInfoHolder.getCallsList();
            if (!calls.isEmpty()) {
                Call callc = calls.get(0);
                return callc.isVideo();
            }
            return false;
        } else {
            return isVideoCall(currentCallId);
        }
    }

    /**
     * Extends the current call into a conference by dialling one more party by number; the contact
     * is recorded on the Call before the stack request, and onConferenceCreated or
     * onConferenceCreateFailed reports the result.
     */
    public void addConfParticipant(String phoneNumber, boolean initConference) {
        AppLogger.logDebug(TAG, "conf: addConfParticipant");
        final Call currentCall = getCurrentCall();
        if (currentCall != null) {
            String conferenceNumber = AppUtils.toSipUri(phoneNumber);
            IUri conferenceUri = voipManager.createUri(conferenceNumber);
            Contact remoteCallContact = new Contact();
            remoteCallContact.setNumber(AppUtils.getUserPart(phoneNumber));
            currentCall.addRemoteContactInfo(remoteCallContact);
            currentCall.initConference();
            voipManager.startConferenceCallWithUris(currentCallId, new IUri[] { conferenceUri }, initConference);
        }
    }

    /**
     * Merges all background calls into the current call. Each background call is marked as a
     * pending participant, its contact is added to the current call, and the ids are sent in list
     * order. Example: current 4 with background [2, 7] sends (4, {2, 7}). With fewer than two
     * calls, nothing happens.
     */
    public void addBackgroundCallsToConference(boolean initConference) {
        AppLogger.logDebug(TAG, "conf: addConfParticipant");

        final Call currentCall = getCurrentCall();
        if (hasMultipleCalls() && currentCall != null) {
            ArrayList<Call> backgroundCalls = getBackgroundCalls();
            int[] backgroundCallIds = new int[backgroundCalls.size()];
            Call call;
            for (int i = 0; i < backgroundCallIds.length; i++) {
                call = backgroundCalls.get(i);
            	call.setPendingParticipant();
                backgroundCallIds[i] = call.getId();

                currentCall.addRemoteContactInfo(call.getCallContactInfo());
            }
            currentCall.initConference();

            voipManager.startConferenceCallWithCalls(currentCallId, backgroundCallIds, initConference);
        }
    }

    /**
     * Adds a number to the existing conference, found through getConferenceCall; the contact is
     * recorded and looked up before the stack is asked.
     */
    public void addParticipantByNumber(String remoteParty) {
        AppLogger.logDebug(TAG, "conf: addConfParticipant");

        final Call currentConfCall = getConferenceCall();
        if (currentConfCall != null) {
            Contact remoteCallContact = new Contact();
            remoteCallContact.setNumber(AppUtils.getUserPart(remoteParty));
            currentConfCall.addRemoteContactInfo(remoteCallContact);
            // The lookup refreshes the conference call's display, because the new contact belongs
            // to that call.
            lookupContactInfo(remoteCallContact.getFormattedNumber(), remoteCallContact, currentConfCall.getId());
            IUri uri = null;
            String fullAddress2Add = AppUtils.toSipUri(remoteParty);
            uri = voipManager.createUri(fullAddress2Add);
            AppLogger.logDebug(TAG, "Trying to conference: " + uri);
            // Like addConfParticipantById, this passes the conference call's id found above, which
            // can differ from currentCallId.
            voipManager.addParticipantToConferenceWithURI(currentConfCall.getId(), new IUri[] { uri });
        }
    }

    /**
     * Existing calls join the conference by id. Each call's contact is looked up again, with the
     * refresh aimed at the conference call, and then all ids go to the stack in one request.
     */
    public void addConfParticipantById(int[] callId) {
        AppLogger.logDebug(TAG, "conf: addConfParticipantWithID");
        final Call currentConfCall = getConferenceCall();
        if (currentConfCall != null) {
            int confCallId = currentConfCall.getId();
            for (int newCallId : callId) {
                Call newCall = getCallById(newCallId);
                Contact remoteCallContact = newCall.getCallContactInfo();
                String number = remoteCallContact.getFormattedNumber();
                lookupContactInfo(number, remoteCallContact, confCallId);
            }
            voipManager.addParticipantToConferenceWithID(confCallId, callId);
        }

    }

    private synchronized boolean isVideoCall(int callId) {
        Call call = callInfoHolder.getCall(callId);

        return call != null && call.isVideo();
    }

    /**
     * True only for a call that is both outgoing and flagged as video.
     */
    private boolean isOutgoingVideoCall(int callId) {
        return isCallOutgoing(callId) && isVideoCall(callId);
    }

    /**
     * Picks the first call in list order, whatever its state, so an incoming or held call can
     * become current.
     */
    private synchronized void resetCurrentCallId() {
        ArrayList<Call> calls = callInfoHolder.getCallsList();
        if (calls.isEmpty()) {
            currentCallId = -1;
        } else {
            Call callObj = calls.get(0);
            currentCallId = callObj.getId();
        }
    }

    /**
     * Early media is recorded only for outgoing calls that have not been accepted yet; all other
     * calls ignore it.
     */
    public synchronized void handleEarlyMedia(final int callId) {
        Call call = callInfoHolder.getCall(callId);

        if (call != null && call.isOutgoing() && !call.isAccepted()) {
            call.startEarlyMedia();
            if (sipEventsListener != null) {
                sipEventsListener.onEarlyMediaReceived(call);
            }
        }
    }

    /**
     * Unknown ids are ignored; a known call is started and reported as established.
     */
    public synchronized void onCallStarted(IVoIPCall voIPCall) {
        final int callId = voIPCall.getCallID();
        Call call = getCallById(callId);

        if (call != null) {
            call.startCall();
            if (sipEventsListener != null) {
                sipEventsListener.onCallEstablished(call);
            }
        }
    }

    public synchronized void onOutgoingCallAccepted(IVoIPCall voIPCall) {
        //update contact information when callee accept call, change state to started
        int callId = voIPCall.getCallID();
        AppLogger.logVerbose(TAG, "CallEventDispatcher#onOutgoingCallAccepted#");

        Call callObj = callInfoHolder.getCall(callId);
        if (callObj != null) {
            // Whether the callee answered with video is read from the stack before any local state
            // changes.
            boolean withVideo = voIPCall.isStartedVideo();

            IUri uri = voIPCall.callUri();
            if (uri != null) {
                //update address 'remote party'
                String remoteParty = uri.getUserName();
                String remoteDisplayName = uri.getDisplayName();
                // When the URI carries a user name, updateRemoteParty already sends onCallUpdated
                // and onCallEstablished, so the listener can receive onCallEstablished twice.
                updateRemoteParty(callId, remoteParty, remoteDisplayName);
            }

            callObj.startCall();
            if (sipEventsListener != null) {
                sipEventsListener.onCallEstablished(callObj);
            }

            // The video check runs after startCall and uses the Call's own outgoing and video
            // flags.
            if (isOutgoingVideoCall(callId)) {
                // if callee did not start video, the call continues as audio
                if (!withVideo) {
                    disableVideo(callId);
                }

                if (sipEventsListener != null) {
                    sipEventsListener.onVideoInviteAnswered(callObj, withVideo);
                }
            }

            //if there are any waiting DTMFs, start new thread and send them
            if (callObj.hasWaitingDTMFs()) {
                // Queued DTMF strings are sent on a separate thread because sendWaitingDtmfs
                // sleeps between them.
                final ArrayList<String> dtmfs = callObj.getWaitingDTMFs();
                final Call finalCall = callObj;
                new Thread("DialPinsThread"){
                    @Override
                    public void run() {
                        sendWaitingDtmfs(finalCall, dtmfs);
                    }
                }.start();
            }
        }
    }

    /**
     * Waits 3 seconds before each queued string, then sends its characters one by one, and stops
     * as soon as the call is no longer current. Example: ["1234", "#"] sends 1, 2, 3, 4 after
     * about 3 s and # after about 6 s.
     */
    private void sendWaitingDtmfs(Call call, ArrayList<String> dtmfs) {
        for (String dtmf : dtmfs) {
            try {
                // An interrupt only cuts the wait short; the loop carries on.
                Thread.sleep(3000);
            } catch (InterruptedException e) {

            }
            //check if the call is still in progress
            Call callc = getCurrentCall();
            if (callc != null && call.getId() == currentCallId) {
                int len = dtmf.length();
                for (int i=0; i<len; i++) {
                    sendDtmf(dtmf.charAt(i));
                }
            } else {
                return;
            }
        }
    }

    public void onOutgoingCallRejected(int callId) {
        //callee rejected call: remove it from call info holder, then notify listener
        AppLogger.logVerbose(TAG, "onOutgoingCallRejected#");

        // The Call is fetched before endCall removes it, so it can still be passed to the
        // listener.
        Call callObj = getCallById(callId);
        if (callObj != null) {
            endCall(callId);
            if (sipEventsListener != null) {
                sipEventsListener.onCallTerminated(true, callObj);
            }
        }
    }

    /**
     * Same flow as a rejection, preceded by a busy toast.
     */
    public void onOutgoingCallBusy(int callId) {
        AppLogger.logVerbose(TAG, "onOutgoingCallRejected#");

        ToastUtils.showToast(context, context.getString(R.string.user_busy));

        onOutgoingCallRejected(callId);
    }

    /**
     * The Call is removed first and then marked completed elsewhere; the listener gets false,
     * unlike in onOutgoingCallRejected.
     */
    public void onCallCompletedElsewhere(int callId) {
        AppLogger.logVerbose(TAG, "onCallCompletedElsewhere#");
        Call callObj = getCallById(callId);

        if (callObj != null) {
            endCall(callId);
            callObj.completeElsewhere();
            if (sipEventsListener != null) {
            	sipEventsListener.onCallTerminated(false, callObj);
            }

            ToastUtils.showToast(context, context.getString(R.string.call_completed_elsewhere));
        }
    }

    /**
     * Same as onCallCompletedElsewhere, except that the listener gets true and no toast is shown.
     */
    public void onCallRingSplash(int callId) {
        AppLogger.logVerbose(TAG, "onCallRingSplash#");
        Call callObj = getCallById(callId);

        if (callObj != null) {
            endCall(callId);
            callObj.completeElsewhere();
            if (sipEventsListener != null) {
                sipEventsListener.onCallTerminated(true, callObj);
            }
        }
    }

    /**
     * Unknown ids are ignored. For a known call, endCall may move currentCallId to another call
     * before the listener runs.
     */
    public synchronized void onCallTerminated(int callId) {
        AppLogger.logVerbose(TAG, "[videocall] onCallTerminated " + callId);

        CallInfoHolder callsInfoObj = callInfoHolder;
        Call callObj = callsInfoObj.getCall(callId);
        if (callObj != null) {
            endCall(callId);
            if (sipEventsListener != null) {
                sipEventsListener.onCallTerminated(false, callObj);
            }
        }
    }

    /**
     * Applies the local hold policy again after a hold or resume event.
     */
    public void onCallHoldUpdated(int callId) {
        AppLogger.logDebug(TAG, "onCallHoldUpdated#" + callId);

        Call call = getCallById(callId);
        if (call != null) {
            boolean isGsmCallInProgress = CallController.getInstance().isNativeCallInProgress();

            // A call that is not on hold is put on hold when a native mobile call is active or
            // when it is not the current call; outside a mobile call, the current call is left
            // alone. A background call is only marked held locally, while the current call goes
            // through the stack via holdCurrentCall.
            if (!call.isOnHold() && (isGsmCallInProgress || callId != currentCallId)) {
                // puts background call on hold if remote resumed
                // puts current call on hold if gsm call is active
                AppLogger.logDebug(TAG, "onCallHoldUpdated# puts background call on hold if remote resumed or puts current call on hold if gsm call is active");
                AppLogger.logDebug(TAG, "onCallHoldUpdated# currentCall " + currentCallId + " bgCall " + callId);
                if (callId != currentCallId) {
                    call.holdCall();
                } else {
                    holdCurrentCall();
                }

                if (isGsmCallInProgress) {
                    ToastUtils.showToast(context, context.getString(R.string.autohold_by_mobile_call_in_progress));
                }
            }
        }
    }

    /**
     * A ringing mobile call rejects any waiting and incoming SIP call, and hangs up a current call
     * that is neither accepted nor handed over; an accepted current call is kept.
     */
    private void onPhoneRinging() {
        if (hasCurrentCall()) {
            if (hasWaitingCall()) {
                rejectAndTerminate(getWaitingCall());
            }

            // hasCurrentCall is checked again because rejecting the waiting call runs endCall,
            // which can change currentCallId.
            if (hasCurrentCall() && !getCurrentCall().isAcceptedOrHandover()) {
                hangupCurrentCall();
            }

        }

        if (hasIncomingCall()) {
            rejectAndTerminate(getIncomingCall());
        }
    }

    /**
     * A mobile call going off-hook rejects waiting and incoming SIP calls. The current call is
     * hung up if it is not yet accepted or a handover is pending; otherwise audio goes to
     * MODE_NORMAL and the call is held unless it already is.
     */
    private void onPhoneOffhook() {
        if (hasCurrentCall()) {
            if (hasWaitingCall()) {
                rejectAndTerminate(getWaitingCall());
            }

            Call currentCall = getCurrentCall();
            if (currentCall == null || !currentCall.isAcceptedOrHandover() || handoverPending) {
                hangupCurrentCall();
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                if (!currentCall.isOnHold()) {
                    holdCurrentCall();
                }
            }
            // The handover flag is cleared by this event only when a current call exists.
            handoverPending = false;
        }

        if (hasIncomingCall()) {
            rejectAndTerminate(getIncomingCall());
        }
    }

    /**
     * handoverPending stays set until the next off-hook event with a current call, which hangs it up.
     */
    public void setHandoverPending() {
        handoverPending = true;
    }

    /**
     * Unlike rejectCall, the listener is told, with true, after the call has been removed.
     */
    private void rejectAndTerminate(Call callObj) {
        if (callObj != null) {
            int callId = callObj.getId();

            voipManager.rejectCall(callId);
            endCall(callId);

            if (sipEventsListener != null) {
                sipEventsListener.onCallTerminated(true, callObj);
            }
        }
    }

    /**
     * The local video flag is set before the listener hears of it; the layout update is sent only
     * for the current call.
     */
    public void onVideoUpgradeAccepted(final int eventCallID) {
        Call callObj = getCallById(eventCallID);
        if (callObj != null) {
            enableVideo(eventCallID);
            if (sipEventsListener != null) {
                sipEventsListener.onVideoInviteAnswered(callObj, true);
            }

            // update UI layout
            if (sipEventsListener != null  && eventCallID == currentCallId) {
            	sipEventsListener.onCallUpdated(callObj);
            }
        }
    }

    /**
     * Handled as a refusal: a call flagged as video is downgraded to audio, and a call not flagged
     * as video reports the invite as answered without video.
     */
    public void onVideoInviteResponse(final int eventCallID) {
        Call callObj = getCallById(eventCallID);
        if (callObj != null) {
            if (callObj.isVideo()) {
                disableVideo(eventCallID);
                if (sipEventsListener != null) {
                    sipEventsListener.onDowngradedToAudio();
                }
            } else {
                if (sipEventsListener != null) {
                    sipEventsListener.onVideoInviteAnswered(callObj, false);
                }
            }

            // update UI layout
            if (sipEventsListener != null  && eventCallID == currentCallId) {
            	sipEventsListener.onCallUpdated(callObj);
            }
        }
    }

    /**
     * Handles a request to upgrade the call to video. If video is disabled the request is rejected,
     * otherwise the user is asked whether to accept it.
     */
    public void requestVideoUpgrade(final int callId) {
        // With no listener set, neither branch runs and no answer to the invite is sent from here.
        Call call = getCallById(callId);
        if (call != null) {
            if (!CallController.getInstance().isVideoEnabled()) {
                AppLogger.logVerbose(TAG, "reject upgrade to video");
                voipManager.rejectVideoInvite(callId);
            } else {
                if (sipEventsListener != null) {
                    sipEventsListener.askForVideoUpgrade(call, new SipVideoRequest() {
                            @Override
                            public void onReject() {
                                disableVideo(callId);
                                voipManager.rejectVideoInvite(callId);
                            }

                            @Override
                            public void onAccept() {
                                enableVideo(callId);
                                voipManager.acceptVideoInvite(callId);
                            }
                        });
                }
            }
        }
    }

    /**
     * onCallHoldUpdated then decides, with the lock still held, whether the local side must hold
     * as well.
     */
    public synchronized void onRemoteHold(int callId) {
        Call callObj = callInfoHolder.getCall(callId);

        if (callObj != null) {
            callObj.remoteHoldCall();
            if (sipEventsListener != null) {
                sipEventsListener.onRemoteHold();
            }

            onCallHoldUpdated(callId);
        }
    }

    /**
     * The resume is always recorded, but the listener is told only for the current call while no
     * mobile call is active; onCallHoldUpdated may then hold the call again locally.
     */
    public synchronized void onRemoteResume(int callId) {
            Call callObj = callInfoHolder.getCall(callId);

        if (callObj != null) {
            callObj.resumeCall();
            if (sipEventsListener != null && callId == currentCallId && !CallController.getInstance().isNativeCallInProgress()) {
                sipEventsListener.onRemoteResume();
            }

            onCallHoldUpdated(callId);
        }
    }

    /**
     * The current call is re-keyed under event_key: it is removed from the holder, started as a
     * conference with that key, added back, and made current with currentCallId set to event_key.
     * It is then unmuted, and its most recently added conference contact is looked up.
     */
    public synchronized void onConferenceCreated(final int event_key) {
        AppLogger.logDebug(TAG, "[videocall] onConferenceCreateSuccess()");

        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            // The removal uses the id read before startConference runs.
            callInfoHolder.removeCall(currentCall.getId());
            currentCall.startConference(event_key);
            currentCallId = event_key;
            callInfoHolder.addCall(currentCall);
            currentCall.unmuteCall();

            String number = currentCall.getLastConferenceContact().getFormattedNumber();
            lookupContactInfo(number, currentCall.getLastConferenceContact(), currentCallId);

            if (sipEventsListener != null) {
                sipEventsListener.onCreateConferenceSuccess();
            }
        }
    }

    /**
     * Pending marks on background calls are cleared, and the current call's conference setup is
     * undone and resumed; a native mobile call still blocks the resume.
     */
    public synchronized void onConferenceCreateFailed() {
        for (Call call : getBackgroundCalls()) {
        	call.resetPendingParticipant();
        }
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            currentCall.initConferenceFailed();
            resumeCurrentCall();

            if (sipEventsListener != null) {
                sipEventsListener.onCreateConferenceFailed();
            }
        }
    }

    /**
     * Success is reported only while a conference call exists.
     */
    public void onConferenceParticipantAdded() {
        final Call currentConfCall = getConferenceCall();
        if (currentConfCall != null) {
            if (sipEventsListener != null) {
                sipEventsListener.onAddConferenceParticipantSuccess();
            }
        }
    }

    /**
     * Clears every pending participant mark, then removes the failed number's contact from the
     * conference call and refreshes its display.
     */
    public void onConferenceParticipantAddFailed(String number) {
        for (Call call : getBackgroundCalls()) {
        	call.resetPendingParticipant();
        }

        final Call currentConfCall = getConferenceCall();
        if (currentConfCall != null) {
            currentConfCall.removeRemoteContactInfo(number);
            currentConfCall.updateDisplayInformation();

            if (sipEventsListener != null) {
                sipEventsListener.onAddConferenceParticipantFailed();
                sipEventsListener.onCallInfoGathered(currentConfCall);
            }
        }
    }

    /**
     * Reported only while there is a current call.
     */
    public void onTransferFailed() {
        final Call currentCall = getCurrentCall();
        if (currentCall != null) {
            if (sipEventsListener != null) {
                sipEventsListener.onTransferFailed();
            }
        }
    }

    public void onTransferSucceeded() {
        AppLogger.logDebug(TAG, "transfer is successful");
    }

    public void setVideoDebugText(String text) {
        if (sipEventsListener != null) {
            sipEventsListener.onVideoCallChangeDebugText(text);
        }
    }

    /**
     * The controller is notified whenever the id is the current one, even if no Call with that id
     * is found.
     */
    public void setCallSecurityLevel(int callId, String classification) {
    	Call callObj = getCallById(callId);

    	if (callObj != null) {
    		callObj.setSecurityLevel(classification);
    	}

    	if (currentCallId == callId) {
    		CallController.getInstance().getSecurityClassificationManager().notifyLevelChanged(classification);
    	}
    }
    
    public void onCallQualityChanged(int status) {
        if (sipEventsListener != null) {
            sipEventsListener.onCallQualityChanged(status);
        }
    }

    /**
     * Maps the three TelephonyManager call states to the phone handlers; any other value is
     * ignored.
     */
    private class CallStateListener implements TelephonyStateListener {

        @Override
        public void onCallStateChanged(int state, String number) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    onPhoneRinging();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    onPhoneOffhook();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    onPhoneIdle();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * On the listed models, while a current SIP call exists, the audio mode is set to MODE_NORMAL
     * and back to MODE_IN_COMMUNICATION to re-initialise audio after the mobile call. The listener
     * is told in every case.
     */
    private void onPhoneIdle() {
        if(isResetModel) { // reinit audio on AudioManager
            Call currentCall = getCurrentCall();
            if (currentCall != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }
        if (sipEventsListener != null) {
            sipEventsListener.onMobileCallEnded();
        }
    }

    /**
     * Scans the configured test numbers using JidUtils.isSameNumber, not plain string equality; an
     * empty list gives false.
     */
    public boolean isTestNumber(String calleeNumber) {
        ArrayList<LocalizedNumber> testNumberList = callController.getUCConfiguration().getTestNumbers();

        for (LocalizedNumber testNumberObj : testNumberList) {
            if (JidUtils.isSameNumber(testNumberObj.getNumber(), calleeNumber)) {
                return true;
            }
        }

        return false;
    }

    public void clearVideoListener() {
        this.videoViewsListener = null;
    }

    /**
     * Changing the aspect listener also clears the stack's video views for the current call, so
     * views need setting again through setVideoViews.
     */
    public void setVideoViewsListener(VideoViewsAspectRatioListener videoViewsListener) {
        this.videoViewsListener = videoViewsListener;

        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            voipManager.clearVideoViews(currentCall.getId());
        }
    }

    /**
     * Binds the layouts to the current call's video in the stack; ignored when there is no current
     * call.
     */
    public void setVideoViews(final RelativeLayout localVideo, final RelativeLayout remoteVideo, final View.OnClickListener onClickListener) {
        final Call currentCall = getCurrentCall();
        if (currentCall != null) {
            voipManager.setVideoViews(currentCall.getId(), localVideo, remoteVideo, onClickListener);
        }
    }

    /**
     * Ratios are forwarded only while a listener is set.
     */
    public void setLocalVideoAspectRatio(final float ratio) {
        if (videoViewsListener != null) {
            videoViewsListener.setLocalVideoViewAspectRatio(ratio);
        }
    }

    public void setRemoteVideoAspectRatio(final float ratio) {
        if (videoViewsListener != null) {
            videoViewsListener.setRemoteVideoViewAspectRatio(ratio);
        }
    }

	/**
	 * Returns the stack's result for the push payload unchanged.
	 */
	public boolean handlePushNotification(HashMap<String, String> data) {
    	return voipManager.onPushNotification(data);
    }

    /**
     * A held current call blocks handover with a toast. With background calls a warning toast is
     * shown, but the handover still starts.
     */
    public void startHandover() {
        Call call = getCurrentCall();

        if (call != null) {
            if(call.isOnHold()){
                ToastUtils.showToast(context, context.getString(R.string.handover_error_all_calls));
            } else {
                if (hasMultipleCalls()) {
                    ToastUtils.showToast(context, context.getString(R.string.handover_error_bg_call));
                }
                call.startHandover();

                if (sipEventsListener != null) {
                    sipEventsListener.onStartHandover();
                }
            }
        }
    }

    /**
     * The listener is told in both outcomes; only a failure shows a toast.
     */
    public void onHandoverCompleted(boolean success) {
        if (!success) {
            ToastUtils.showToast(context, context.getString(R.string.handover_error_failed));
        }

        if (sipEventsListener != null) {
            sipEventsListener.onHandoverCompleted();
        }
    }
}
