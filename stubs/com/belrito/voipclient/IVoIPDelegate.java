// Stand-in for the native VoIP engine's event delegate and its handler interfaces (com.belrito.voipclient).
// The app's VoIPDelegateImpl implements this interface and uses the nested handler names directly.
package com.belrito.voipclient;

import android.os.Looper;

public interface IVoIPDelegate {

	boolean registerHandler(IBaseHandler handler);

	boolean unregisterHandler(IBaseHandler handler);

	class Factory {
		public static IVoIPDelegate createDelegate(Looper looper) {
			return new VoIPDelegateImpl(looper);
		}
	}

	interface IBaseHandler {
	}

	interface SignInHandler extends IBaseHandler {
		void onSignIn(IVoIPClient client);
	}

	interface SignInFailedHandler extends IBaseHandler {
		void onSignInFailed(IVoIPClient client, int reason);
	}

	interface SignOutHandler extends IBaseHandler {
		void onSignOut(IVoIPClient client);
	}

	interface ForcedSignOutHandler extends IBaseHandler {
		void onForcedSignOut(IVoIPClient client, int reason);
	}

	interface AllSignInOutHandler extends SignInHandler, SignInFailedHandler, SignOutHandler, ForcedSignOutHandler {
	}

	interface UpdatePushRegistrationHandler extends IBaseHandler {
		void onUpdatePushRegistration(IVoIPClient client);
	}

	interface ConnectivityChangedHandler extends IBaseHandler {
		void onConnectivityChanged(IVoIPClient client, boolean callsAvailable);
	}

	interface MessageWaitingIndicationHandler extends IBaseHandler {
		void onMessageWaitingIndication(IVoIPClient client, int type, MWIMessagesInfo info);
	}

	interface RingSplashHandler extends IBaseHandler {
		void onRingSplashReceived(IVoIPClient client, RingSplashInfo info);
	}

	interface MissedCallHandler extends IBaseHandler {
		void onMissedCall(IUri uri);
	}

	interface CallHandoverHandler extends IBaseHandler {
		void onCallHandoverStarted(IVoIPClient client);

		void onCallHandoverCompleted(IVoIPClient client, boolean success);
	}

	interface RingHandler extends IBaseHandler {
		void onStartRing(IVoIPClient client);

		void onStopRing(IVoIPClient client);
	}

	interface RingBackHandler extends IBaseHandler {
		void onStartRingBack(IVoIPClient client);

		void onStopRingBack(IVoIPClient client);
	}

	interface CallReceivedHandler extends IBaseHandler {
		void onCallReceived(IVoIPCall call, boolean isVideo);
	}

	interface CallStartedHandler extends IBaseHandler {
		void onIncomingCallAccepted(IVoIPCall call);

		void onOutgoingCallAccepted(IVoIPCall call);

		void onCallStarted(IVoIPCall call);
	}

	interface CallClosedHandler extends IBaseHandler {
		void onCallClosed(IVoIPCall call, int reason);
	}

	interface VideoRatioChangedHandler extends IBaseHandler {
		void onVideoRatioChanged(IVoIPCall call, boolean isLocal, float ratio);
	}

	interface UpgradeToVideoRequestedHandler extends IBaseHandler {
		void onUpgradeToVideoRequested(IVoIPCall call);
	}

	interface UpgradedToVideoHandler extends IBaseHandler {
		void onUpgradedToVideo(IVoIPCall call);
	}

	interface DowngradedToAudioHandler extends IBaseHandler {
		void onDowngradedToAudio(IVoIPCall call);
	}

	interface CallHoldStatusHandler extends IBaseHandler {
		void onCallHoldStatus(IVoIPCall call, boolean isSuccessful);
	}

	interface CallResumeStatusHandler extends IBaseHandler {
		void onCallResumeStatus(IVoIPCall call, boolean isSuccessful);
	}

	interface CallHasBeenHeldByTheOtherSideHandler extends IBaseHandler {
		void onCallHasBeenHeldByTheOtherSide(IVoIPCall call);
	}

	interface CallHasBeenResumedByTheOtherSideHandler extends IBaseHandler {
		void onCallHasBeenResumedByTheOtherSide(IVoIPCall call);
	}

	interface InCallSecurityClassificationChangedHandler extends IBaseHandler {
		void onInCallSecurityClassificationChanged(IVoIPCall call);
	}

	interface SecurityClassificationIndicationFailedHandler extends IBaseHandler {
		void onSecurityClassificationIndicationFailed();
	}

	interface SecurityClassificationUpdatedHandler extends IBaseHandler {
		void onSecurityClassificationUpdated();
	}

	interface SecurityClassificationDisabledHandler extends IBaseHandler {
		void onSecurityClassificationDisabled();
	}

	interface CallRecordingModeChangedHandler extends IBaseHandler {
		void onCallRecordingModeChanged(int mode);
	}

	interface InCallRecordingStateChangedHandler extends IBaseHandler {
		void onInCallRecordingStateChanged(IVoIPCall call);
	}

	interface ConferenceHandler extends IBaseHandler {
		void onConferenceCallHasBeenCreated(IVoIPConferenceCall call);

		void onConferenceCallHasFailed(IVoIPConferenceCall call);

		void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall call, IUri uri);

		void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall call, IUri uri);
	}

	interface TransferHandler extends IBaseHandler {
		void onVoipCallHasBeenTransferred(IVoIPCall call);

		void onVoipCallHasNotBeenTransferred(IVoIPCall call);
	}

	interface EarlyMediaHandler extends IBaseHandler {
		void onEarlyMediaReceived(IVoIPCall call);
	}

	interface CallInfoUpdatedHandler extends IBaseHandler {
		void onCallInfoUpdated(IVoIPCall call, String newName, String newDisplayName, String domain);
	}

	interface DebugHandler extends IBaseHandler {
		void onVideoCallDebugTextChanged(String debugText);

		void onSignalLevelChanged(IVoIPCall call, int level);
	}

	interface IncomingVideoStreamHandler extends IBaseHandler {
		void onIncomingVideoStreamStarted(IVoIPCall call);

		void onIncomingVideoStreamStopped(IVoIPCall call);
	}

	interface NetworkChangeHandler extends IBaseHandler {
		void onNetworkAvailabilityChanged(int[] networkTypes, String[] networkIDs);
	}
}
