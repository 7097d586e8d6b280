/*
 * Callback contract a call screen implements to follow call progress and redraw itself. It covers
 * status changes from ringing and early media through in-call, hold, resume, handover and the last
 * call ending. It also covers video start, stop, removal and downgrade, incoming video requests
 * shown as accept dialogs, and refreshes of audio source, mute state, call quality, timer text,
 * background calls and buttons.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.sip.SipVideoRequest;

public interface CallEventsListener {

	void refreshCallFunctions();

	void onCallStatusCallingOrRinging(boolean outgoing, Call call);

	void onCallStatusEarlyMedia(Call call);

	void onCallStatusIncall(boolean outgoing, boolean video);

	void onCallStatusEndRequested();

	void onCallStatusHold(boolean outgoing);

	void onCallStatusResume();

	void onCallStatusHandover();

	void onLastCallTerminated(boolean video);

	void removeVideoLayout();

	void onVideoStopped();

	void onVideoStarted();

	void onVideoRemoved(Call call);

	void videoStarted();

	void downgradedToAudio();

	void callEstablished(Call call, boolean escalation);

	void createVideoAcceptDialog(Call call, SipVideoRequest request);

	void removeVideoAcceptDialog();

	void updateAudioSourceUI();

	void onSpeakerPhoneSwitched(boolean switchSpeakerOn);

	void rebuildBackgroundCalls(Call callToExclude);

	void updateVideoLayout(Call call);

	void updateCallsUI(Call call, boolean updateParticipantsUI);

	void updateMuteUIControls(boolean isMicMuted);

	void updateDebugText(String debugText);

	void updateCallQuality(int percentage, boolean isIncomingCall);

	void onTimeChanged(String time);

	void updateCallHoldAndVideoButtons(Call call);

	void updateBackgroundView(Call whiteTheme, Call blackTheme);

	void dismissCallDialogs();

}
