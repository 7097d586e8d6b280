// Part of the stand-in for the native VoIP engine (com.belrito.voipclient): a plain in-memory client.
// There is no SIP signalling, audio or video. Signing in and out and every call operation are
// answered at once by calling back the delegate handlers the way the app's VoIPDelegateImpl
// dispatches them.
package com.belrito.voipclient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

class StandInVoIPClient implements IVoIPClient {
	// shared by all clients so the registered and the registration-less client never reuse an id
	private static final AtomicInteger nextCallId = new AtomicInteger(1);
	// live clients, newest last: where FarEnd delivers what comes in from the SIP network
	static final List<StandInVoIPClient> clients = new CopyOnWriteArrayList<StandInVoIPClient>();

	final VoIPDelegateImpl delegate;
	final Map<Integer, StandInVoIPCall> calls = new ConcurrentHashMap<Integer, StandInVoIPCall>();
	private volatile int connectionState = 0;
	volatile String securityLevel;
	// announced by the SIP server (FarEnd): the levels calls may be classified at, and the call
	// recording mode (0 never, 1 always, 2 always with pause/resume, 3 on demand, 4 on demand, user start)
	volatile String[] allowedLevels = new String[0];
	volatile int recordingMode;

	StandInVoIPClient(VoIPDelegateImpl delegate) {
		this.delegate = delegate;
		clients.add(this);
	}

	@Override
	public boolean signIn() {
		connectionState = 2;
		delegate.onSignIn(this);
		return true;
	}

	@Override
	public boolean signOut() {
		for (StandInVoIPCall call : calls.values()) {
			call.close(0);
		}
		connectionState = 0;
		delegate.onSignOut(this);
		return true;
	}

	@Override
	public void release() {
		clients.remove(this);
		calls.clear();
		connectionState = 0;
	}

	@Override
	public int getConnectionState() {
		return connectionState;
	}

	@Override
	public boolean callsAvailable() {
		return connectionState == 2;
	}

	@Override
	public void updateConfig(BSVoIPConfig config) {
	}

	// feature access codes come from the SIP server, which the stand-in does not reach
	@Override
	public String getFACNumber(String featureName) {
		return null;
	}

	// a registration-less client only places calls: no INVITE reaches it
	private volatile boolean regless;

	@Override
	public void setReglessInvites(int count) {
		regless = true;
	}

	// a "NewCall" push rings as an incoming call from the pushed caller
	@Override
	public boolean handlePushNotification(HashMap<String, String> data) {
		if (connectionState != 2 || data == null || !"NewCall".equals(data.get("type"))) {
			return false;
		}
		String caller = data.get("passertedIdentity");
		if (caller == null || caller.isEmpty()) {
			caller = data.get("sender");
		}
		ring(caller, false);
		return true;
	}

	boolean takesInvites() {
		return connectionState == 2 && !regless;
	}

	// an INVITE from the caller: the call rings until the app accepts or rejects it
	StandInVoIPCall ring(String caller, boolean video) {
		StandInVoIPCall call = newCall(new StandInUri(caller), StandInVoIPCall.INCOMING, video);
		delegate.onCallReceived(call, video);
		delegate.onStartRing(this);
		return call;
	}

	@Override
	public IUri createUri(String uri) {
		return new StandInUri(uri);
	}

	@Override
	public void setLMAuthToken(String token) {
	}

	@Override
	public void setStartVideoCallMuted(boolean muted) {
	}

	@Override
	public IVoIPCall getCall(int callId) {
		return calls.get(callId);
	}

	// the far end answers at once, without video
	@Override
	public IVoIPCall startCallWithUri(String uri, int type) {
		if (connectionState != 2) {
			return null;
		}
		StandInVoIPCall call = newCall(new StandInUri(uri), StandInVoIPCall.ACTIVE, false);
		delegate.onStartRingBack(this);
		delegate.onStopRingBack(this);
		delegate.onOutgoingCallAccepted(call);
		delegate.onCallStarted(call);
		call.recordingAtStart(recordingMode);
		return call;
	}

	// the conference takes over fromCall; merged calls are closed once added
	@Override
	public IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall fromCall, IUri[] participants, boolean uvsBridge) {
		StandInVoIPCall conference = startConference(fromCall);
		if (conference != null) {
			conference.addParticipantToConferenceWithUris(participants);
		}
		return conference;
	}

	@Override
	public IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall fromCall, IVoIPCall[] participants, boolean uvsBridge) {
		StandInVoIPCall conference = startConference(fromCall);
		if (conference != null) {
			conference.addParticipantToConferenceWithCalls(participants);
		}
		return conference;
	}

	private StandInVoIPCall startConference(IVoIPCall fromCall) {
		if (connectionState != 2 || fromCall == null || calls.remove(fromCall.getCallID()) == null) {
			return null;
		}
		StandInVoIPCall conference = newCall(fromCall.callUri(), StandInVoIPCall.ACTIVE, false);
		delegate.onConferenceCallHasBeenCreated(conference);
		return conference;
	}

	@Override
	public void changeSecurityClassificationLevel(String level) {
		// the server refuses a level it did not offer
		if (!java.util.Arrays.asList(allowedLevels).contains(level)) {
			delegate.onSecurityClassificationIndicationFailed();
			return;
		}
		securityLevel = level;
		for (StandInVoIPCall call : calls.values()) {
			call.securityLevel = level;
			delegate.onInCallSecurityClassificationChanged(call);
		}
	}

	@Override
	public String[] getSecurityClassificationAllowedLevels() {
		return allowedLevels.clone();
	}

	@Override
	public String getSecurityClassificationLevel() {
		return securityLevel;
	}

	@Override
	public void refreshRenderers() {
	}

	@Override
	public void setNextCallIsEcho(boolean echo) {
	}

	@Override
	public void setCallsOnWiFiOnly(boolean wifiOnly) {
	}

	@Override
	public void forceUpdateNetworkState() {
	}

	private StandInVoIPCall newCall(IUri uri, int state, boolean video) {
		StandInVoIPCall call = new StandInVoIPCall(this, nextCallId.getAndIncrement(), uri, state, video);
		call.securityLevel = securityLevel;
		calls.put(call.getCallID(), call);
		return call;
	}
}
