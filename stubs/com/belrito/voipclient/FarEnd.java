// Part of the stand-in for the native VoIP engine (com.belrito.voipclient): the SIP network's side.
// What the real engine hears from the SIP server (another party's INVITE, the other party hanging up
// or asking to add video) enters the stand-in here and reaches the app through the client's
// delegate, as the engine would report it; and here one learns what the other party gets (whether
// it hears the user, the DTMF digits it received).
package com.belrito.voipclient;

public final class FarEnd {
	private FarEnd() {
	}

	/**
	 * An INVITE from the caller (e.g. "Bob" <sip:2025550102@example.test>) to the newest registered,
	 * signed-in client; returns the ringing call's id, or -1 when no client is registered.
	 */
	public static int call(String caller, boolean video) {
		for (int i = StandInVoIPClient.clients.size() - 1; i >= 0; i--) {
			StandInVoIPClient client = StandInVoIPClient.clients.get(i);
			if (client.takesInvites()) {
				return client.ring(caller, video).getCallID();
			}
		}
		return -1;
	}

	/**
	 * The SIP server's message-waiting NOTIFY (voicemail counts) to the newest registered, signed-in
	 * client; false when none is registered.
	 */
	public static boolean messageWaiting(int newMessages, int oldMessages) {
		for (int i = StandInVoIPClient.clients.size() - 1; i >= 0; i--) {
			StandInVoIPClient client = StandInVoIPClient.clients.get(i);
			if (client.takesInvites()) {
				client.delegate.onMessageWaitingIndicationReceived(client, 0, newMessages, oldMessages, 0, 0);
				return true;
			}
		}
		return false;
	}

	/** The other party hangs up (or cancels a call still ringing, which the engine reports as missed). */
	public static void hangUp(int callId) {
		StandInVoIPCall call = find(callId);
		if (call != null) {
			boolean ringing = call.isRinging();
			call.rejectCall(); // the same for the engine: ringing stops, the call closes normally
			if (ringing) {
				call.client().delegate.onMissedCall(call.callUri());
			}
		}
	}

	/** The other party asks to take the established call to video. */
	public static void askForVideo(int callId) {
		StandInVoIPCall call = find(callId);
		if (call != null && call.isActive()) {
			call.client().delegate.onUpgradeToVideoRequested(call);
		}
	}

	/** Whether the other party of the call hears the user (the call is up, neither held nor muted). */
	public static boolean hearsUser(int callId) {
		StandInVoIPCall call = find(callId);
		return call != null && call.hearsUser();
	}

	/** The DTMF digits the other party of the call has received, in order ("" when none, or no such call). */
	public static String tonesReceived(int callId) {
		StandInVoIPCall call = find(callId);
		return call == null ? "" : call.tonesReceived();
	}

	/**
	 * The SIP server announces the user's call recording mode (0 never, 1 always, 2 always with
	 * pause/resume, 3 on demand, 4 on demand with user start); calls started afterwards follow it.
	 */
	public static void recordingMode(int mode) {
		StandInVoIPClient client = registered();
		if (client != null) {
			client.recordingMode = mode;
			client.delegate.onCallRecordingModeChangedReceived(mode);
		}
	}

	/** The SIP server offers these security classification levels; level is the one in force (null: none). */
	public static void securityClassification(String[] allowedLevels, String level) {
		StandInVoIPClient client = registered();
		if (client != null) {
			client.allowedLevels = allowedLevels.clone();
			client.securityLevel = level;
			client.delegate.onSecurityClassificationUpdated();
		}
	}

	private static StandInVoIPClient registered() {
		for (int i = StandInVoIPClient.clients.size() - 1; i >= 0; i--) {
			if (StandInVoIPClient.clients.get(i).takesInvites()) {
				return StandInVoIPClient.clients.get(i);
			}
		}
		return null;
	}

	private static StandInVoIPCall find(int callId) {
		for (StandInVoIPClient client : StandInVoIPClient.clients) {
			StandInVoIPCall call = client.calls.get(callId);
			if (call != null) {
				return call;
			}
		}
		return null;
	}
}
