/*
 * Routes call-related intents and call-controller events to the hosting activity. The host must
 * implement CallActivityListener, because every screen change is made by casting activity to that
 * interface. The constructor and resume register this object with CallController as an
 * ActiveCallsUpdateListener. startCallHandling and stopCallHandling attach or detach the Xsi
 * trigger listener and pause or resume the message handler. Showing an ongoing call, dismissing
 * the waiting dialog and showing an existing Xsi call are posted as messages 17, 21 and 23, and
 * they run later in processMessage. The call-waiting dialog is kept in waitingDialog so that
 * orientation changes, Bluetooth answer or decline, and the terminate message can reach it.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.util.DeviceUtils;
import com.belrito.android.common.push.PushManager;
import com.belrito.android.helper.AppUtils;
import com.belrito.android.helper.IntentFactory;
import com.belrito.android.helper.MessageQueueHandler;
import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

/**
 * The controller for handling different call related surfaces.
 */
public class CallSurfaceController implements
		ActiveCallsUpdateListener {
	private static final String logTag = AppLogger.buildUiTag(CallSurfaceController.class);
	
	/**
	 * Set by showIncomingCallDialog and read by the orientation and Bluetooth handlers. It is
	 * reset to null only when message 21 is processed.
	 */
	private Dialog waitingDialog;
	/**
	 * Cast to CallActivityListener throughout, so a host that does not implement that interface
	 * fails with ClassCastException on the first such call.
	 */
	private Activity activity;
	
	/**
	 * Registers with CallController at construction, so call updates can arrive before resume has
	 * run.
	 */
	public CallSurfaceController(Activity activity) {
		this.activity = activity;
		CallController callController = CallController.getInstance();
		
		callController
			.addActiveCallsUpdateListener(this);
	}
	
	/**
	 * Re-initialises Xsi on the SIP connection manager, registers this listener with the
	 * controller again, and then asks the controller to check voicemail.
	 */
	public void resume() {
		CallController callController = CallController.getInstance();
		callController.getSipConnectionManager().initXsi();
		callController
			.addActiveCallsUpdateListener(this);
		
		
		callController.checkVoiceMail();
	}
	
	/**
	 * Pauses the message handler and attaches triggerUiListener only when an Xsi call manager
	 * exists, so an existing Xsi call can post message 23. It then refreshes the call list through
	 * updateCurrentCalls.
	 */
	public void startCallHandling() {
		handler.pause();
		// Add trigger Xsi call logic
		XsiCallManager xsiCallManager = CallController.getInstance().getXsiCallManager();
		if (xsiCallManager != null) {
			xsiCallManager.setTriggerUIListener(triggerUiListener);
			xsiCallManager.initXsiCallLogic();
		}
		updateCurrentCalls();
	}
	
	/**
	 * Counterpart of startCallHandling: resumes the handler and detaches the Xsi trigger listener,
	 * skipping a null Xsi manager.
	 */
	public void stopCallHandling() {
		handler.resume();
		XsiCallManager xsiCallManager = CallController.getInstance().getXsiCallManager();
		if (xsiCallManager != null) {
			xsiCallManager.removeTriggerUIListener();
		}
	}
	
	/**
	 * Dispatches on the intent action and ignores a null or empty action. For the three voice-call
	 * actions, an id equal to NO_CURRENT_CALL_ID means there is no call to show: the first two
	 * actions then cancel the calling notification, while action_voice_call_selected does nothing.
	 * When an id is present, the intent is stored on the activity with setIntent before acting, so
	 * later getIntent calls on the host return it.
	 */
	public void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (TextUtils.isEmpty(action)) return;
    	AppLogger.logVerbose(logTag, "MainActivity onNewIntent this="+toString()+";action="+action);
		if ("action_voice_call".equals(action)) {
			int id =  intent.getIntExtra(CallIntentHelper.EXTRA_CALL_ID, CallIntentHelper.NO_CURRENT_CALL_ID);
			
			if(id!=CallIntentHelper.NO_CURRENT_CALL_ID) {
				activity.setIntent(intent);
                routeCall(id);
			} else {
                CallController.getInstance().getAppNotificationManager().cancelCallingNotification();
			}
		}
		else if ("action_voice_call_update".equals(action)) {
			int id =  intent.getIntExtra(CallIntentHelper.EXTRA_CALL_ID, CallIntentHelper.NO_CURRENT_CALL_ID);
			
			if(id!=CallIntentHelper.NO_CURRENT_CALL_ID) {
				activity.setIntent(intent);
	        	handleOngoingCall(id);
			} else {
				CallController.getInstance().getAppNotificationManager().cancelCallingNotification();
			}
		} else if ("action_voice_call_selected".equals(action)) {
			int id =  intent.getIntExtra(CallIntentHelper.EXTRA_CALL_ID, CallIntentHelper.NO_CURRENT_CALL_ID);
			if(id!=CallIntentHelper.NO_CURRENT_CALL_ID) {
				activity.setIntent(intent);
				selectCall(id);
			}
		} else if ("action_xsi_call".equals(action)) {
			// No call id is checked for this action; the intent is stored and the host is told to
			// show its Xsi call view.
			activity.setIntent(intent);
			((CallActivityListener)activity).showXsiCall();
		} else if ("action_voicemail".equals(action)) {
			showDialpadTab();
		} else if ("action_missed_calls".equals(action)) {
			((CallActivityListener)activity).showMissedCalls();
			// The missed-calls notification is cancelled after the host has been asked to show the
			// missed calls.
			CallController.getInstance().getAppNotificationManager().cancelMissedCallsNotification();
		}
	}
	
	/**
	 * This is called from caller's activity.
	 */
	public void handleConfigurationChange(Configuration newConfig) {
		// Only non-tablets re-orient the waiting dialog; on tablets the dialog keeps the
		// orientation it was inflated with. Orientations other than landscape and portrait leave
		// it unchanged.
		if (!CallController.getInstance().isTablet()) {
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
				setDialogOrientation(waitingDialog, LinearLayout.HORIZONTAL);
	        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){    
	        	setDialogOrientation(waitingDialog, LinearLayout.VERTICAL);
	         }
		}
	}
	
	/**
	 * Set the needed flags so a call is not blocked by the lock screen and the screen
	 * is turned on.
	 */
	public void setInCallFlags() {
		AppLogger.logDebug(logTag, "setInCallFlags()");        
		// The window changes are posted with runOnUiThread, so this method can be called from any
		// thread.
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// From API 27 the Activity methods setTurnScreenOn and setShowWhenLocked are used
            	// for those two behaviours. FLAG_IGNORE_CHEEK_PRESSES is still added as a window
            	// flag on every API level.
            	if (Build.VERSION.SDK_INT >= 27) {
            		activity.setTurnScreenOn(true);
        	        activity.setShowWhenLocked(true);
        	        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        	     } else {
        	        int flag = WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
        	            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        	            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        	        activity.getWindow().addFlags(flag);
            	}
        	}
		});
    }

	/**
	 * Remove the flags set by {@link #setInCallFlags()}.
	 */
	private void clearInCallFlags() {
		// Called from updateCurrentCalls once no call is in progress. It removes the same flags
		// setInCallFlags adds, using the same API 27 split.
		AppLogger.logDebug(logTag, "clearInCallFlags()");
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (Build.VERSION.SDK_INT >= 27) {
            		activity.setTurnScreenOn(false);
        	        activity.setShowWhenLocked(false);
        	        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        	    } else {
        	        int flag = WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
        	            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        	            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        	        activity.getWindow().clearFlags(flag);
            	}
        	}
		});
    }
	
	/**
	 * Returns early when there is no dialog or it is not showing, so an orientation change with no
	 * waiting call does nothing.
	 */
	private void setDialogOrientation(Dialog dialog, int newOrientation) {
		if(dialog==null || !dialog.isShowing()){
			return;
		}
		LinearLayout callLayout = (LinearLayout)dialog.findViewById(R.id.incomingcall_call_layout);	
		callLayout.setOrientation(newOrientation);
	}
	
	/**
	 * Chooses the surface by call state. State 2 sets the in-call flags and starts
	 * IncomingCallActivity, state 4 shows the waiting dialog over the current screen, and any
	 * other state is queued as an ongoing call. An id the controller does not know cancels the
	 * calling notification instead.
	 */
	private void routeCall(int id) {
		Call call = CallController.getInstance().getCall(id);
		if (call != null) {
			int callState = call.getState();
			// Video is offered only when the call is video and video is enabled in the controller.
			// For example, a video call with video disabled gets a dialog with the video answer
			// button hidden.
			boolean isVideo = call.isVideo() && CallController.getInstance().isVideoEnabled();
			if (callState == 2) {
				setInCallFlags();
				Intent intent = IntentFactory.newIntent(activity, IncomingCallActivity.class);
				intent.setAction("action_voice_call");
				// The call id goes in as an extra, so the started activity receives the same id
				// under the same action.
				intent.putExtra(CallIntentHelper.EXTRA_CALL_ID, id);
				activity.startActivity(intent);
			}
			else if (callState == 4) {
				showIncomingCallDialog(id, isVideo, call);
			}
			else {
				handleOngoingCall(id);
			}
		} else {
			CallController.getInstance().getAppNotificationManager().cancelCallingNotification();
		}
	}
	
	/**
	 * Unlike showOngoingCall, this passes true as activeCall to showCall. An unknown id does
	 * nothing.
	 */
	private void selectCall(int id) {
		Call call = CallController.getInstance().getCall(id);
		if (call != null) {
			setInCallFlags();
			((CallActivityListener)activity).showCall(call, true);
		}
	}
	
	/**
	 * Inflates incoming_call with no parent. On non-tablets in landscape, the call layout is made
	 * horizontal right away, matching what handleConfigurationChange does later for a showing
	 * dialog.
	 */
	public static View inflateCallView(Activity activity) {
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dlgView = inflater.inflate(R.layout.incoming_call, null);
		
		// Set the orientation during inflation.
		if (!CallController.getInstance().isTablet()) {
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				LinearLayout callLayout = (LinearLayout)dlgView.findViewById(R.id.incomingcall_call_layout);	
				callLayout.setOrientation(LinearLayout.HORIZONTAL);
			}
		}
		return dlgView;
	}

	/**
	 * Wraps the view in a CustomAlertDialog with the incoming-call theme; the caller still has to
	 * show it.
	 */
	public static CustomAlertDialog createCallDialog(Activity activity, View dlgView) {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
		builder.useIncomingCallTheme().setCustomView(dlgView);
		return builder.create();
	}
	
	/**
	 * Show the dialog for incoming call.
	 * @param callId The id of the call.
	 * @param isVideo Whether the incoming call is video or not.
	 * @param call The Call object.
	 */
	private void showIncomingCallDialog(final int callId, final boolean isVideo, final Call call) {
		View dlgView = inflateCallView(activity);
		final CustomAlertDialog callWaitingDialog = createCallDialog(activity, dlgView);
		waitingDialog = callWaitingDialog;
		
		// Each listener dismisses the dialog first. The two accept listeners accept the waiting
		// call with the video flag false or true and then queue the call as ongoing. The reject
		// listener declines through declineIncomingCall. The Bluetooth callbacks reach these same
		// listeners by simulating a click.
		View.OnClickListener acceptAudioListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				callWaitingDialog.dismiss();       			
    			CallController.getInstance().acceptWaitingCall(false, callId);
    			handleOngoingCall(callId);
			}
		};
		
		View.OnClickListener acceptVideoListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				callWaitingDialog.dismiss();       			
    			CallController.getInstance().acceptWaitingCall(true, callId);
    			handleOngoingCall(callId);
			}
		};
		
		View.OnClickListener rejectListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				callWaitingDialog.dismiss();       			
    			CallController.getInstance().declineIncomingCall();
			}
		};
    	
		bindIncomingCallView(
				isVideo, call.getDisplayName(), call.getDisplayNumber(), 
				dlgView, 
				acceptAudioListener, 
				acceptVideoListener, 
				rejectListener
			);
		
		// waitingDialog and callWaitingDialog refer to the same dialog at this point.
		waitingDialog.show();
	}

	/**
	 * Handle on going call. This method send this responsibility to handler.
	 * @param id The id of the call.
	 */
	private void handleOngoingCall(final int id) {
		AppLogger.logDebug(logTag, "[surfaces] handleOngoingCall "+id);
		// Message 17 carries the call id in arg1, and processMessage passes it on to
		// handleOngoingCallById.
		Message msg = handler.obtainMessage(17);
		msg.arg1 = id;
		handler.sendMessage(msg);
	}
	
	/**
	 * Handle ongoing call. This is called from handler, so this method can do UI changes.
	 * @param id The id of the call.
	 */
	private void handleOngoingCallById(int id) {
		AppLogger.logDebug(logTag, "[surfaces] handleOngoingCallHandler "+id);
		// The call is looked up again when the message is processed. If it is gone by then,
		// getCall can return null, which showOngoingCall ignores.
		showOngoingCall(CallController.getInstance().getCall(id));
	}
	
	/**
	 * Show an ongoing call.
	 * @param call The Call object.
	 */
	private void showOngoingCall(Call call) {
		if (call!=null) {
			// Passes false as activeCall, unlike selectCall.
			setInCallFlags();
			((CallActivityListener)activity).showCall(call, false);
		}
	}

	/**
	 * Static, so it needs only the inflated view and the three listeners. It fills the avatar,
	 * name, number and caption, then wires the audio-answer, video-answer and reject layouts.
	 */
	public static void bindIncomingCallView(
			boolean isVideo,
			String name, 
			String number,
			View dlgView, 
			View.OnClickListener acceptAudioListener, 
			View.OnClickListener acceptVideoListener, 
			View.OnClickListener rejectListener) {
		
		ImageView avatar = (ImageView)dlgView.findViewById(R.id.incoming_call_avatar);
		CallController.getInstance().displayProfileImage(name, number, avatar);
		
		TextView nameText = (TextView)dlgView.findViewById(R.id.incoming_call_name);
		nameText.setText(name);
		
		TextView numberText = (TextView)dlgView.findViewById(R.id.incoming_call_number);
		numberText.setText(number);
		
		TextView incomingCallText = (TextView)dlgView.findViewById(R.id.incoming_call_text);
		if (isVideo) {
			incomingCallText.setText(R.string.incoming_video_call);
		} else {
			incomingCallText.setText(R.string.incoming_call);
		}
		
		// Audio accept
		RelativeLayout audioAnswerLayout = (RelativeLayout) dlgView.findViewById(R.id.audio_call_answer_layout);
		// Both answer layouts contain children with the same ids, so each lookup is scoped to its
		// own layout rather than to dlgView.
		ImageView audioImage = (ImageView) audioAnswerLayout.findViewById(R.id.incoming_call_button_image);
		audioImage.setImageResource(R.drawable.incomingcall_voice_regular);
		
		TextView audioText = (TextView) audioAnswerLayout.findViewById(R.id.incoming_call_button_text);
		// For a video call the audio button gets the accept-audio label to tell it apart from
		// video; for an audio call it gets the plain accept label.
		if (isVideo) {
			audioText.setText(R.string.btn_call_accept_audio_value);
		} else {
			audioText.setText(R.string.accept);
		}
		
		audioAnswerLayout.setOnClickListener(acceptAudioListener);
		
		// Video accept
		RelativeLayout videoAnswerLayout = (RelativeLayout) dlgView.findViewById(R.id.video_call_answer_layout);
		ImageView videoImage = (ImageView) videoAnswerLayout.findViewById(R.id.incoming_call_button_image);
		videoImage.setImageResource(R.drawable.incomingcall_video_regular);
		
		TextView videoText = (TextView) videoAnswerLayout.findViewById(R.id.incoming_call_button_text);
		videoText.setText(R.string.btn_call_accept_video_value);
		
		videoAnswerLayout.setOnClickListener(acceptVideoListener);
		
		if (!isVideo) {
			// INVISIBLE, not GONE, so the hidden video button still takes up its space in the
			// layout.
			videoAnswerLayout.setVisibility(View.INVISIBLE);
		}

		// Reject
		RelativeLayout rejectLayout = (RelativeLayout) dlgView.findViewById(R.id.call_reject_layout);
		rejectLayout.setOnClickListener(rejectListener);
	}
	
	/**
	 * On the main thread the toggle runs on a new thread, so the preference write, push refresh
	 * and SIP calls in applyVoipMode stay off the main thread. On any other thread it runs on the
	 * calling thread.
	 */
	public void switchVoipMode() {
		if (AppUtils.isMainThread()) {
    		Thread t = new Thread("handleSwitchVoipMode") {

				@Override
				public void run() {
					applyVoipMode();
				}
    		};
    		t.start();
    	}
    	else {
    		applyVoipMode();
    	}
	}
	
	/**
	 * Flips the stored VoIP flag and derives the outgoing-call option from the new value. Enabling
	 * sets option 3 and resumes SIP. Disabling picks option 0 only when cellular calls are
	 * possible, call-through is allowed and the configuration shows it; otherwise it picks option
	 * 1. It then disconnects SIP. For example, disabling on a device where canMakeCellularCalls is
	 * false gives option 1.
	 */
	private void applyVoipMode() {
		boolean enableVoipMode = !AppPreferences.isVoipModeActive();
    	AppPreferences.setVoipModeActive(enableVoipMode);
    	AppLogger.logDebug(logTag, "VoIP mode enabled: "+ enableVoipMode);
		PushManager.refresh();
		CallSettings settings = CallSettings.getInstance();
		
		
		if (enableVoipMode) {
			settings.setOutgoingCallOption(3);
			CallController.getInstance().getSipConnectionManager().resumeSip();
		} else {
			if (DeviceUtils.canMakeCellularCalls() && settings.canCallThrough() && 
					CallController.getInstance().getUCConfiguration().isCallThroughShown()) {
				settings.setOutgoingCallOption(0);
			} else {
				settings.setOutgoingCallOption(1);
			}
			CallController.getInstance().getSipConnectionManager().disconnectSingleSip();
		}
	}
	
	//
	// Call controller methods.
	//
	
	@Override
	public void onCallInfoUpdated(Call call) {
	}
	
	@Override
	public void onIncomingCallTerminated() {
	}

	@Override
	public void onWaitingCallTerminated() {
		// Dismissing the dialog is deferred to processMessage through message 21.
		Message msg = handler.obtainMessage(21);
		handler.sendMessage(msg);
	}
	
	@Override
	public void onAnswerCallViaBluetooth() {
		// Answers a waiting call from Bluetooth by simulating a tap on the dialog's audio answer
		// layout, so the same acceptAudioListener code runs. Nothing happens unless the dialog is
		// showing.
		if (waitingDialog != null && waitingDialog.isShowing()) {
			View audioCallButton = waitingDialog.findViewById(R.id.audio_call_answer_layout);
			clickView(audioCallButton);
		}
	}
	
	@Override
	public void onDeclineCallViaBluetooth() {
		// Declines from Bluetooth by simulating a tap on the reject layout, so rejectListener
		// runs.
		if (waitingDialog != null && waitingDialog.isShowing()) {
			View rejectButton = waitingDialog.findViewById(R.id.call_reject_layout);
			clickView(rejectButton);
		}
	}
	
	private void clickView(final View view) {
		if (view != null) {
			// performClick is posted to the view's queue rather than called directly; a null view
			// (layout not found) is ignored.
			view.post(new Runnable() {
				@Override
				public void run() {
					view.performClick();
				}
			});
		}
	}
	
	@Override
	public void updateCurrentCalls() {
		// Clears the lock-screen and screen-on flags once no call is in progress, then always asks
		// the host to refresh its call list.
		if (!CallController.getInstance().isCurrentlyCalling()) {
			clearInCallFlags();
		}
		((CallActivityListener)activity).refreshCalls();
	}
    
	/**
	 * This and the next two callbacks forward directly to the host's CallActivityListener methods;
	 * showDialpadTab is also used for action_voicemail intents.
	 */
	@Override
	public void showChatTab() {
		((CallActivityListener)activity).showChatTab();
	}
	
	@Override
	public void showDialpadTab() 
	{
		((CallActivityListener)activity).showDialpad();
	}
	
	@Override
	public void hideDialpadTab() {
		((CallActivityListener)activity).hideDialpad();
	}
	
	// Message codes: 17 = ongoing call, 21 = waiting call terminated, 23 = existing Xsi call
	private MessageQueueHandler handler = new MessageQueueHandler() {

		@Override
		protected boolean shouldQueue(Message message) {
			// Returns true for every message code, so no message is exempt from queueing.
			return true;
		}

		@Override
		protected void processMessage(Message message) {
			// Message 21 dismisses the waiting dialog and clears the reference whether or not it
			// is showing; the isShowing check only adds a log line. Message 23 shows the Xsi call
			// only if the manager still reports one when the message is processed.
			if (message.what == 17) {
				handleOngoingCallById(message.arg1);
			} else if (message.what == 21) {
				AppLogger.logDebug(logTag, "[surfaces] onWaitingCallTerminated");
				if (waitingDialog != null) {
					AppLogger.logDebug(logTag, "[surfaces] has waiting dialog");
					if (waitingDialog.isShowing()) {
						AppLogger.logDebug(logTag, "[surfaces] is showing dialog");
					}
					waitingDialog.dismiss();
					waitingDialog = null;
				}
			} else if (message.what == 23) {
				XsiCallManager xsi = CallController.getInstance().getXsiCallManager();
				if (xsi.hasCall()) {
					((CallActivityListener)activity).showXsiCall();
				}
			}
		}
		
	};
	
	/**
	 * Attached in startCallHandling and detached in stopCallHandling. It only posts message 23, so
	 * the check and the UI change happen in processMessage.
	 */
	private TriggerXsiCallControlUiListener triggerUiListener = new TriggerXsiCallControlUiListener() {
		/**
		 * the XSI call manager found Xsi call in initial check
		 */
		@Override
		public void onExistingXsiCalls() {
			Message msg = handler.obtainMessage(23);
			handler.sendMessage(msg);
		}
	};
};
