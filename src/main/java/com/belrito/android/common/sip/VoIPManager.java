/*
 * Owns two VoIP clients built from the same configuration: a registering client and a
 * registration-less one. Each client has its own delegate on a shared looper thread and its own
 * preference-backed storage. activeClient points at whichever client was last chosen by connectSip
 * or connectSipRegless. Most in-call operations (mute, hold, transfer, video, conference, DTMF,
 * recording) resolve call ids on activeClient, while accepting incoming calls, feature access
 * codes, push handling and network refresh go to the registering client. The expected order is
 * construct, then init, then one of the connect methods before any call operation; unload releases
 * both clients and clears activeClient.
 */
package com.belrito.android.common.sip;

import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.helper.LooperThread;
import com.belrito.android.helper.PreferenceExternalStorage;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.log.AppLogger;
import com.belrito.voipclient.BSVoIPConfig;
import com.belrito.voipclient.IExternalStorage;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiSettings;

import java.util.HashMap;

public final class VoIPManager {
    private  static final String TAG = "VoIPManager";
    /**
     * Started in the constructor; delegate events for both clients are delivered on this thread's
     * looper.
     */
    private LooperThread looperThread = new LooperThread("VoIPManagerLooperThread");
    private IVoIPDelegate voipDelegate;
    private IVoIPDelegate regLessVoipDelegate;
    /**
     * Static, so every instance shares them; the distinct names keep the registered and
     * registration-less stored state apart.
     */
    private static final IExternalStorage externalStorage = new PreferenceExternalStorage("reg");
    private static final IExternalStorage regLessexternalStorage = new PreferenceExternalStorage("regLess");

    private IVoIPClient voipClient;
    private IVoIPClient regLessVoipClient;
    /**
     * Null until connectSip or connectSipRegless runs, and reset by init and unload. Methods that
     * dereference it without a check require one of the connect calls first.
     */
    private IVoIPClient activeClient;

    public VoIPManager() {
        // The thread must be running before getLooper is called, because both delegates bind to
        // its looper.
        looperThread.start();

        voipDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.getLooper());
        voipDelegate.registerHandler( new ConnectionEventHandler());

        regLessVoipDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.getLooper());
        // The registration-less client's events go to VoipEventHandler, while the registering
        // client's events go to ConnectionEventHandler.
        regLessVoipDelegate.registerHandler( new VoipEventHandler());

    }

    public boolean isSipConnected(){
        boolean result = false;
        if (voipClient != null) {
            int conState = voipClient.getConnectionState();
            // Only state 2 counts as connected. When no client exists, false is returned and
            // nothing is logged.
            if ( conState == 2 ) {
                result = true;
            } else {
                result = false;
            }

            AppLogger.logDebug(TAG, "[reconnectSip] isSipConnected " + result + " conState " + conState);
        }
        return result;
    }

    public boolean isRegLessReady(){
        boolean result = false;
        if (regLessVoipClient != null) {
            int conState = regLessVoipClient.getConnectionState();
            if ( conState == 2 ) {
                result = true;
            } else {
                result = false;
            }

            AppLogger.logDebug(TAG, "[reconnectSip] isRegLessReady " + result + " conState " + conState);
        }
        return result;
    }

    public String getFacPNRetrieve() {
        // Each FAC getter asks the registering client by feature name and returns null before
        // init.
        return (voipClient != null) ? voipClient.getFACNumber("Push Notification Retrieval") : null;
    }

    public String getFacCallPull() {
        return (voipClient != null) ? voipClient.getFACNumber("Call Retrieve") : null;
    }

    public String getFacCallPark() {
        return (voipClient != null) ? voipClient.getFACNumber("Call Park") : null;
    }

    public String getFacCallRetrieve() {
        return (voipClient != null) ? voipClient.getFACNumber("Call Park Retrieve") : null;
    }

    /**
     * Pushes a fresh configuration to both existing clients without recreating them. Before init,
     * the null client throws inside the try, the catch logs it, and nothing is updated. If only
     * the second update fails, the first client keeps the new config.
     */
    public void updateConfig(String configXml, String userAgent, String deviceLinePort) {
        try {
            XsiSettings xsiConfig = XsiCallManager.createXsiSettings();
            BSVoIPConfig config = new BSVoIPConfig(configXml, userAgent, deviceLinePort, xsiConfig);
            voipClient.updateConfig(config);
            regLessVoipClient.updateConfig(config);
        } catch (Exception e) {
            AppLogger.logException(TAG, "Can't intit sip with new config", e);
        }
    }

    public boolean init(String configXml, String userAgent, String deviceLinePort){
        boolean result = true;
        try {
            XsiSettings xsiConfig = XsiCallManager.createXsiSettings();
            BSVoIPConfig voipConfig = new BSVoIPConfig(configXml, userAgent, deviceLinePort, xsiConfig);
            // The push setting is read once from the parsed config and passed to both factory
            // calls.
            boolean useVoIPPush = voipConfig.isVoIPPushNotificationsEnabled();

            // Cleared before the old clients are released, so no operation reaches them; a connect
            // call is needed again afterwards.
            activeClient = null;
            if ( voipClient != null ) {
                voipClient.release();
            }
            voipClient = VoIPFactory.createVoIPClient(voipConfig, useVoIPPush, voipDelegate, externalStorage);

            if ( regLessVoipClient != null ) {
                regLessVoipClient.release();
            }
            regLessVoipClient = VoIPFactory.createVoIPClient(voipConfig, useVoIPPush, regLessVoipDelegate, regLessexternalStorage);
            // The registration-less client also has its regless-invite setting applied right after
            // creation.
            regLessVoipClient.setReglessInvites(0);

            // Runs last because it dereferences both clients. A throw at any step returns false,
            // and clients already assigned before the throw stay in place.
            setVOIPOverCellularState(AppPreferences.isVoipOverCellularEnabled());
        } catch (Exception e) {
            AppLogger.logException(TAG, "Error", e);
            result = false;
          }
        AppLogger.logDebug(TAG, "[reconnectSip] initSip " + result);
        return result;
    }

    public boolean connectSip() {
        // activeClient switches even when voipClient is null or signIn fails.
        activeClient = voipClient;
        boolean result = false;
        if (voipClient != null) {
            result = voipClient.signIn();
        }

        AppLogger.logDebug(TAG, "[reconnectSip] connectSip " + result);
        return result;
    }

    public void reconnectSip() {
        if (voipClient != null) {
            int conState = voipClient.getConnectionState();
            // Sign-in is retried only outside states 1, 2 and 4; a client in one of those states
            // is left alone.
            if ( conState != 4 &&
                 conState != 2 &&
                 conState != 1) {
                voipClient.signIn();
            }
        }
    }

    public void unload() {
        if ( voipClient != null ) {
            voipClient.release();
            // Nulled after release so later null checks treat the clients as gone.
            voipClient = null;
          }
        if ( regLessVoipClient != null ) {
            regLessVoipClient.release();
            regLessVoipClient = null;
          }
        activeClient = null;
    }

    public boolean disconnectSip() {
        boolean result = false;
        if (voipClient != null) {
            // Signing out leaves activeClient pointing at this client.
            result = voipClient.signOut();
        }

        return result;
    }

    public boolean onPushNotification(HashMap<String, String> data) {
        boolean result = false;
        if (voipClient != null) {
            result = voipClient.handlePushNotification(data);
        }

        return result;
    }

    /**
     * The URI is always built by the registering client, even while the registration-less client
     * is active; returns null before init.
     */
    IUri createUri(String uri) {
        return (voipClient != null) ? voipClient.createUri(uri) : null;
    }

    public void setLMAuthToken(String token) {
        // No null check, so init must have run.
        voipClient.setLMAuthToken(token);
    }

    public void setInitialMuteVideo(boolean muteVideo) {
        activeClient.setStartVideoCallMuted(muteVideo);
    }

    public void muteVideo(int callId, boolean isMuted) {
        IVoIPCall voIPCall = activeClient.getCall(callId);
        if (voIPCall != null) {
            if (isMuted) {
                // The call is looked up again for each branch rather than reusing voIPCall.
                activeClient.getCall(callId).muteVideo();
            } else {
                activeClient.getCall(callId).unmuteVideo();
            }
        }
    }

    public void swapCamera(int callId) {
        IVoIPCall voipCall = activeClient.getCall(callId);
        if (voipCall != null) {
            voipCall.swapCamera();
        }
    }

    public void transferCall(int callId, String sipUri) {
        IVoIPCall voipCall = activeClient.getCall(callId);
        if (voipCall != null) {
            // transferCallToUri receives null when the registering client does not exist.
            voipCall.transferCallToUri(createUri(sipUri));
        }
    }

    public void transferCall(int callId, int transferToId) {
        IVoIPCall voipCall = activeClient.getCall(callId);
        if (voipCall != null) {
            // The target call is looked up on the same active client and may be null for an
            // unknown id.
            voipCall.transferCallToCall(activeClient.getCall(transferToId));
        }
    }

    public void holdCallWithListener(int callId, IVoIPCall.HoldResumeFinish holdListener) {
        IVoIPCall voipCall = activeClient.getCall(callId);
        if (voipCall != null) {
            voipCall.holdCall(holdListener);
        }
    }

    public void acceptIncomingAudioCall(int callId) {
        // Incoming calls are taken from the registering client, not activeClient. Type 0 is the
        // audio value that startOutgoingCall also uses, and 1 is video.
        IVoIPCall voipCall = voipClient.getCall(callId);
        if (voipCall != null) {
            voipCall.acceptCall(0);
        }
    }

    public void acceptIncomingVideoCall(int callId) {
        IVoIPCall voipCall = voipClient.getCall(callId);
        if (voipCall != null) {
            voipCall.acceptCall(1);
        }
    }

    public void rejectCall(int callId) {
        // Unlike the accept methods, rejectCall tolerates a client that has not been created.
        if (voipClient != null) {
            IVoIPCall voipCall = voipClient.getCall(callId);
            if (voipCall != null) {
                voipCall.rejectCall();
            }
        }
    }

    public void muteCall(int callId) {
        IVoIPCall voipCall = activeClient.getCall(callId);
        if (voipCall != null) {
            voipCall.muteAudio();
        }
    }

    public void unmuteCall(int callId) {
        IVoIPCall voipCall = activeClient.getCall(callId);
        if (voipCall != null) {
            voipCall.unmuteAudio();
        }
    }

    public void sendDTMF(int callId, char digit) {
        IVoIPCall voipCall = activeClient.getCall(callId);
        if (voipCall != null) {
          voipCall.sendDtmfSymbol(digit);
        }
    }

    public boolean rotateCamera(int callId, int degrees) {
        boolean result = false;
        IVoIPCall voipCall = activeClient.getCall(callId);
        if (voipCall != null) {
            result = voipCall.rotateCamera(degrees);
        }
        return result;
    }

    public IVoIPCall startOutgoingCall(String uri, boolean isVideo) {
        // Maps to the same type values used by acceptCall: 1 for video, 0 for audio.
        int type = isVideo ? 1 : 0;
        return activeClient.startCallWithUri(uri, type);
    }

    public void rejectVideoInvite(int callId) {
        IVoIPCall voipCall = activeClient.getCall(callId);
        if (voipCall != null) {
            // Declining the video invite is done by accepting the call as audio (type 0).
            voipCall.acceptCall(0);
        }
    }

    public void acceptVideoInvite(int callId) {
        IVoIPCall voipCall = activeClient.getCall(callId);
        if (voipCall != null) {
            voipCall.acceptCall(1);
        }
    }

    public void removeVideo(int callId) {
        IVoIPCall voipCall = activeClient.getCall(callId);
        if (voipCall != null) {
            voipCall.downgradeCallToAudio();
        }
    }

    public void addVideo(int callId) {
        IVoIPCall voipCall = activeClient.getCall(callId);
        if (voipCall != null) {
            voipCall.upgradeCallToVideo();
        }
    }

    public void resumeCall(int callId, IVoIPCall.HoldResumeFinish listener) {
        IVoIPCall voipCall = activeClient.getCall(callId);
        if (voipCall != null) {
            voipCall.resumeCall(listener);
        }
    }


    public void addParticipantToConferenceWithID(int confCallId, int[] callIds) {
        IVoIPCall[] calls = new IVoIPCall[callIds.length];
        for (int i = 0; i < callIds.length; i++) {
            // An unknown id leaves a null slot in the array.
            calls[i] = activeClient.getCall(callIds[i]);
        }
        IVoIPCall call = activeClient.getCall(confCallId);
        // confCallId must name a conference call; otherwise the cast throws ClassCastException.
        IVoIPConferenceCall confCall = (IVoIPConferenceCall)call;
        confCall.addParticipantToConferenceWithCalls(calls);
    }

    public void hangupCall(int callId) {
        IVoIPCall voipCall = activeClient.getCall(callId);
        if (voipCall != null) {
            voipCall.endCall();
        }
    }

    public void addParticipantToConferenceWithURI(int confCallId, IUri[] uris) {
        IVoIPCall call = activeClient.getCall(confCallId);
        IVoIPConferenceCall confCall = (IVoIPConferenceCall)call;
        confCall.addParticipantToConferenceWithUris(uris);
    }

    public void sendSecurityClassificationLevel(String newSecurityClassificationLevel) {
      activeClient.changeSecurityClassificationLevel(newSecurityClassificationLevel);
    }

    public void clearVideoViews(int voipCallId) {
      // Passing nulls detaches the local and remote view holders and the click listener from the
      // call.
      setVideoViews(voipCallId, null, null, null);
    }

    public void setVideoViews(int voipCallId,
                              RelativeLayout localViewHolder,
                              RelativeLayout remoteViewHolder,
                              View.OnClickListener remoteViewClickListener) {

        IVoIPCall voIPCall = activeClient.getCall(voipCallId);
        if (voIPCall != null) {
            voIPCall.setLocalViewHolder(localViewHolder);
            voIPCall.setRemoteViewHolder(remoteViewHolder);
            voIPCall.setRemoteViewClickListener(remoteViewClickListener);
            // The zoom setting is read from CallController each time views are assigned.
            voIPCall.setRemoteViewZoomEnabled(CallController.getInstance().isVideoRemoteViewZoomEnabled());
            // Renderers are refreshed after the holders change so video is redrawn into the new
            // views.
            activeClient.refreshRenderers();
        }
    }

    public void setNextCallIsEcho() {
        activeClient.setNextCallIsEcho(true);
    }

    public void setVOIPOverCellularState(boolean voipOverCellularStateEnabled) {
        // Inverted flag: enabling VoIP over cellular turns off Wi-Fi-only calling, on both
        // clients.
        voipClient.setCallsOnWiFiOnly(!voipOverCellularStateEnabled);
        regLessVoipClient.setCallsOnWiFiOnly(!voipOverCellularStateEnabled);
    }

    public IVoIPConferenceCall startConferenceCallWithUris(int fromVoipCallId, IUri[] participantList,
                                            boolean uvsBridge){
        return activeClient.startConferenceCallWithUris(activeClient.getCall(fromVoipCallId),
                participantList, uvsBridge);
    }

    public IVoIPConferenceCall startConferenceCallWithCalls(int fromVoipCallId, int [] participantIds,
                                             boolean uvsBridge){
        // Same id-to-call resolution as addParticipantToConferenceWithID; unknown ids become null
        // entries.
        IVoIPCall[] participantList = new IVoIPCall[participantIds.length];
        for (int i=0; i<participantIds.length; i++){
            participantList[i] = activeClient.getCall(participantIds[i]);
        }
        return activeClient.startConferenceCallWithCalls(activeClient.getCall(fromVoipCallId),
                participantList, uvsBridge);
    }

    public void startCallRecording(int callId) {
        // The recording methods, unlike most call operations here, do nothing while no client is
        // active.
        if (activeClient != null){
            IVoIPCall voipCall = activeClient.getCall(callId);
            if (voipCall != null) {
                voipCall.startCallRecording();
            }
        }
    }

    public void stopCallRecording(int callId) {
        if (activeClient != null){
            IVoIPCall voipCall = activeClient.getCall(callId);
            if (voipCall != null) {
                voipCall.stopCallRecording();
            }
        }
    }

    public void pauseCallRecording(int callId){
        if (activeClient != null){
            IVoIPCall voipCall = activeClient.getCall(callId);
            if (voipCall != null) {
                voipCall.pauseCallRecording();
            }
        }
    }

    public void resumeCallRecording(int callId){
        if (activeClient != null){
            IVoIPCall voipCall = activeClient.getCall(callId);
            if (voipCall != null) {
                voipCall.resumeCallRecording();
            }
        }
    }

    public void forceUpdateNetworkState() {
        if (voipClient != null) {
            // Only the registering client is told to refresh its network state.
            voipClient.forceUpdateNetworkState();
        }
    }

    public String[] getSecurityClassificationAllowedLevels() {
        return activeClient.getSecurityClassificationAllowedLevels();
    }

    public String getSecurityClassificationLevel() {
        return activeClient.getSecurityClassificationLevel();
    }

    public void connectSipRegless() {
        // The switch happens before the null check, so activeClient can become null here.
        activeClient = regLessVoipClient;

        if (regLessVoipClient != null) {
            boolean result = regLessVoipClient.signIn();

            AppLogger.logDebug(TAG, "[reconnectSip] connectSipRegless " + result);
        }
    }

    public void disconnectSipRegless(){
        if (regLessVoipClient != null) {
            // Signing out does not switch activeClient back to the registering client.
            boolean result = regLessVoipClient.signOut();

            AppLogger.logDebug(TAG, "[reconnectSip] disconnectSipRegless " + result);
        }
    }
}
