/*
 * Looks up the ringing call by the id in its intent and wires the answer and decline buttons to
 * CallController. Answering hands the call on through an update intent and then closes this
 * screen. While started, the screen listens for call changes, and the Bluetooth answer and decline
 * events become clicks on the same buttons, so they take the same path as a tap.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.ikusicloud.SmartParrot.R;

/**
 * Full-screen incoming call screen, shown over the lock screen: answer with audio or video, or
 * decline. Closes when the call stops ringing.
 */
public class IncomingCallActivity extends Activity implements ActiveCallsUpdateListener {

	private int callId;
	private View callView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives NO_CURRENT_CALL_ID, and the check below closes the screen when no
		// call is found for the id.
		callId = getIntent().getIntExtra(CallIntentHelper.EXTRA_CALL_ID, CallIntentHelper.NO_CURRENT_CALL_ID);
		final CallController callController = CallController.getInstance();
		Call call = callController.getCall(callId);
		// Only a call that is still ringing (state 2) is shown.
		if (call == null || call.getState() != 2) {
			finish();
			return;
		}
		// From API 27 the activity has its own methods for waking the screen and showing over the
		// lock screen; older releases need the window flags instead.
		if (Build.VERSION.SDK_INT >= 27) {
			setTurnScreenOn(true);
			setShowWhenLocked(true);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		callView = CallSurfaceController.inflateCallView(this);
		setContentView(callView);
		// The video answer is offered only when the call has video and video is also enabled in
		// the controller.
		boolean isVideo = call.isVideo() && callController.isVideoEnabled();
		CallSurfaceController.bindIncomingCallView(isVideo, call.getDisplayName(), call.getDisplayNumber(), callView,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callController.acceptIncomingAudioCall();
						showOngoingCall();
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callController.acceptIncomingVideoCall();
						showOngoingCall();
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callController.declineIncomingCall();
						finish();
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The listener is registered only while the screen is started, so termination and
		// Bluetooth events reach it only between onStart and onStop.
		CallController.getInstance().addActiveCallsUpdateListener(this);
	}

	@Override
	protected void onStop() {
		CallController.getInstance().removeActiveCallsUpdateListener(this);
		super.onStop();
	}

	/**
	 * The call screen itself is shown by the app's main activity.
	 */
	private void showOngoingCall() {
		CallController.getInstance().getCallIntentHelper().sendUpdateCallIntent(callId);
		finish();
	}

	private void clickView(final int viewId) {
		if (callView != null) {
			// Posting runs the click on the UI thread. callView is null when onCreate closed the
			// screen before inflating it.
			callView.post(new Runnable() {
				@Override
				public void run() {
					callView.findViewById(viewId).performClick();
				}
			});
		}
	}

	@Override
	public void onIncomingCallTerminated() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void onAnswerCallViaBluetooth() {
		// A Bluetooth answer always presses the audio button, never the video one.
		clickView(R.id.audio_call_answer_layout);
	}

	@Override
	public void onDeclineCallViaBluetooth() {
		clickView(R.id.call_reject_layout);
	}

	/**
	 * The remaining updates are not used by this screen.
	 */
	@Override
	public void onCallInfoUpdated(Call call) {
	}

	@Override
	public void onWaitingCallTerminated() {
	}

	@Override
	public void updateCurrentCalls() {
	}

	@Override
	public void showChatTab() {
	}

	@Override
	public void showDialpadTab() {
	}

	@Override
	public void hideDialpadTab() {
	}
}
