// Part of the stand-in for the native VoIP engine (com.belrito.voipclient): an in-memory call with
// no media. Each operation changes the call's state and reports it through the client's delegate.
package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

class StandInVoIPCall implements IVoIPConferenceCall {
	static final int INCOMING = 0;
	static final int ACTIVE = 1;
	static final int CLOSED = 2;

	private final StandInVoIPClient client;
	private final int callId;
	private final IUri uri;
	private int state;
	private boolean video;
	private boolean held;
	private boolean muted;
	// what the other party has received: DTMF digits, in order
	private final StringBuffer tones = new StringBuffer();
	private int recordingState = 0;
	volatile String securityLevel;

	StandInVoIPCall(StandInVoIPClient client, int callId, IUri uri, int state, boolean video) {
		this.client = client;
		this.callId = callId;
		this.uri = uri;
		this.state = state;
		this.video = video;
	}

	@Override
	public int getCallID() {
		return callId;
	}

	@Override
	public IUri callUri() {
		return uri;
	}

	@Override
	public synchronized boolean isStartedVideo() {
		return video;
	}

	@Override
	public synchronized int getCallRecordingState() {
		return recordingState;
	}

	@Override
	public String getSecurityLevel() {
		return securityLevel;
	}

	@Override
	public void swapCamera() {
	}

	// no camera in the stand-in
	@Override
	public boolean rotateCamera(int degrees) {
		return false;
	}

	@Override
	public void transferCallToUri(IUri target) {
		if (isActive() && target != null) {
			client.delegate.voipCallHasBeenTransferred(this);
			close(0);
		} else {
			client.delegate.voipCallHasNotBeenTransferred(this);
		}
	}

	@Override
	public void transferCallToCall(IVoIPCall target) {
		if (isActive() && target instanceof StandInVoIPCall && ((StandInVoIPCall) target).isActive()) {
			client.delegate.voipCallHasBeenTransferred(this);
			close(0);
			((StandInVoIPCall) target).close(0);
		} else {
			client.delegate.voipCallHasNotBeenTransferred(this);
		}
	}

	@Override
	public void holdCall(HoldResumeFinish listener) {
		if (!isActive()) {
			listener.Complete(2);
			return;
		}
		boolean changed;
		synchronized (this) {
			changed = !held;
			held = true;
		}
		listener.Complete(changed ? 0 : 1);
		client.delegate.onCallHoldStatus(this, true);
	}

	@Override
	public void resumeCall(HoldResumeFinish listener) {
		if (!isActive()) {
			listener.Complete(2);
			return;
		}
		boolean changed;
		synchronized (this) {
			changed = held;
			held = false;
		}
		listener.Complete(changed ? 0 : 1);
		client.delegate.onCallResumeStatus(this, true);
	}

	// type 1 is video: answers a ringing call, or takes an established call to video
	@Override
	public void acceptCall(int type) {
		boolean wasIncoming;
		synchronized (this) {
			if (state == CLOSED) {
				return;
			}
			wasIncoming = state == INCOMING;
			state = ACTIVE;
			if (!wasIncoming && (type != 1 || video)) {
				return;
			}
			video = type == 1;
		}
		if (wasIncoming) {
			client.delegate.onStopRing(client);
			client.delegate.onIncomingCallAccepted(this);
			client.delegate.onCallStarted(this);
			recordingAtStart(client.recordingMode);
		} else {
			client.delegate.onUpgradedToVideo(this);
		}
	}

	@Override
	public void rejectCall() {
		boolean ringing;
		synchronized (this) {
			ringing = state == INCOMING;
		}
		if (ringing) {
			client.delegate.onStopRing(client);
		}
		close(0);
	}

	@Override
	public void endCall() {
		close(0);
	}

	@Override
	public synchronized void muteAudio() {
		muted = true;
	}

	@Override
	public synchronized void unmuteAudio() {
		muted = false;
	}

	@Override
	public void muteVideo() {
	}

	@Override
	public void unmuteVideo() {
	}

	@Override
	public void sendDtmfSymbol(char symbol) {
		if (isActive()) {
			tones.append(symbol);
		}
	}

	// there is no video, so the far end never takes the upgrade
	@Override
	public void upgradeCallToVideo() {
		client.delegate.onDowngradedToAudio(this);
	}

	@Override
	public void downgradeCallToAudio() {
		synchronized (this) {
			video = false;
		}
		client.delegate.onDowngradedToAudio(this);
	}

	@Override
	public void setLocalViewHolder(RelativeLayout holder) {
	}

	@Override
	public void setRemoteViewHolder(RelativeLayout holder) {
	}

	@Override
	public void setRemoteViewClickListener(View.OnClickListener listener) {
	}

	@Override
	public void setRemoteViewZoomEnabled(boolean enabled) {
	}

	// recording states: 0-2 stopped, 3 recording, 4 paused
	@Override
	public void startCallRecording() {
		setRecordingState(3);
	}

	@Override
	public void stopCallRecording() {
		setRecordingState(2);
	}

	@Override
	public void pauseCallRecording() {
		setRecordingState(4);
	}

	@Override
	public void resumeCallRecording() {
		setRecordingState(3);
	}

	@Override
	public void addParticipantToConferenceWithCalls(IVoIPCall[] participants) {
		for (IVoIPCall participant : participants) {
			if (participant instanceof StandInVoIPCall && ((StandInVoIPCall) participant).isActive()) {
				client.delegate.onConferenceCallParticipantHasBeenAdded(this, participant.callUri());
				((StandInVoIPCall) participant).close(0);
			} else if (participant != null) {
				client.delegate.onConferenceCallParticipantHasFailedToBeAdded(this, participant.callUri());
			}
		}
	}

	@Override
	public void addParticipantToConferenceWithUris(IUri[] participants) {
		for (IUri participant : participants) {
			client.delegate.onConferenceCallParticipantHasBeenAdded(this, participant);
		}
	}

	// the other party hears the user: the call is up, neither held nor muted
	synchronized boolean hearsUser() {
		return state == ACTIVE && !held && !muted;
	}

	String tonesReceived() {
		return tones.toString();
	}

	StandInVoIPClient client() {
		return client;
	}

	synchronized boolean isActive() {
		return state == ACTIVE;
	}

	synchronized boolean isRinging() {
		return state == INCOMING;
	}

	void close(int reason) {
		synchronized (this) {
			if (state == CLOSED) {
				return;
			}
			state = CLOSED;
		}
		client.calls.remove(callId);
		client.delegate.onCallClosed(this, reason);
	}

	// the recording server records "always" calls from the start and readies on-demand ones
	void recordingAtStart(int mode) {
		if (mode == 1 || mode == 2) {
			setRecordingState(3);
		} else if (mode == 3 || mode == 4) {
			setRecordingState(1);
		}
	}

	private void setRecordingState(int newState) {
		synchronized (this) {
			recordingState = newState;
		}
		client.delegate.onInCallRecordingStateChanged(this);
	}
}
