// Stand-in for the native VoIP engine's call interface (com.belrito.voipclient).
package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

public interface IVoIPCall {

	/**
	 * Result of a hold or resume request: Complete(0) done, Complete(1) already in that state,
	 * Complete(2) failed.
	 */
	abstract class HoldResumeFinish {
		public abstract void Complete(int operation);
	}

	int getCallID();

	IUri callUri();

	boolean isStartedVideo();

	int getCallRecordingState();

	String getSecurityLevel();

	void swapCamera();

	boolean rotateCamera(int degrees);

	void transferCallToUri(IUri uri);

	void transferCallToCall(IVoIPCall call);

	void holdCall(HoldResumeFinish listener);

	void resumeCall(HoldResumeFinish listener);

	void acceptCall(int type);

	void rejectCall();

	void endCall();

	void muteAudio();

	void unmuteAudio();

	void muteVideo();

	void unmuteVideo();

	void sendDtmfSymbol(char symbol);

	void upgradeCallToVideo();

	void downgradeCallToAudio();

	void setLocalViewHolder(RelativeLayout holder);

	void setRemoteViewHolder(RelativeLayout holder);

	void setRemoteViewClickListener(View.OnClickListener listener);

	void setRemoteViewZoomEnabled(boolean enabled);

	void startCallRecording();

	void stopCallRecording();

	void pauseCallRecording();

	void resumeCallRecording();
}
