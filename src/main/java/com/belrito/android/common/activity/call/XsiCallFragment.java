/*
 * Drives the in-call screen for an Xsi call: it finds and styles the views, registers itself with
 * the Xsi call manager as its UI listener, and turns the manager's callbacks into view updates.
 * Most redraws go through refreshCalls, which shows the current call, rebuilds the background-call
 * row, updates the control grid and hold button, and re-shows any waiting-call dialog. The
 * manager's callbacks for call updates, hold changes and clock ticks are posted with
 * runOnUiThread. Taps on the grid come back through onCallIdSelected as numeric function ids and
 * become manager requests, so the screen changes only when the manager reports new state. When the
 * manager reports no current call, the fragment asks it to end the call.
 */
package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallIdListener;
import com.belrito.android.common.activity.CallSurfaceController;
import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.activity.MenuItem2;
import com.belrito.android.common.activity.MenuItemAdapter;
import com.belrito.android.common.activity.view.CallBackgroundView;
import com.belrito.android.common.activity.view.IncallGrid;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.common.callfunctions.CallFunctionManager2;
import com.belrito.android.helper.AppUtils;
import com.belrito.android.helper.CallDrawables;
import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

public class XsiCallFragment extends BaseFragment implements View.OnClickListener,CallIdListener,
		XsiCallEventsListener {

	/**
	 * Prefix for every debug log line written by this fragment.
	 */
	protected static final String TAG = AppLogger.buildUiTag(XsiCallFragment.class);

	private IncallGrid incallGrid;
	private RelativeLayout callBar;
	private TextView displayNameView;
	private TextView displayMobileView;
	private TextView statusView;
	private TextView clockView;
	private TextView participantCountView;
	private ImageView avatarView;
	private View hangupButton;
	private LinearLayout waitingCallsLayout;

	/**
	 * Shared singleton holding which grid functions are available; updateCallControls writes it
	 * and the grid reads it on each refreshButtons.
	 */
	private CallFunctionManager2 callUiState;

	/**
	 * Waiting-call dialog currently shown, or null; kept so refreshCalls and
	 * onWaitingCallTerminated can dismiss it before another one is built.
	 */
	private Dialog waitingCallDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered in onCreate, before any view exists, so callbacks can arrive while the view
		// fields are still null; onCallsUpdated and onTimeChanged check for that.
		CallController.getInstance().getXsiCallManager().setUIListener(this);

		callUiState = CallFunctionManager2.getInstance();
	}

	@Override
	public void onDestroy() {
		// Unregistered before super so the manager stops calling into a fragment that is being
		// destroyed.
		CallController.getInstance().getXsiCallManager().removeUIListener();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.call, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		AppLogger.logDebug(TAG, "[xsi-call-fragment] onViewCreated()#started");

		callBar = (RelativeLayout) view.findViewById(R.id.call_bar);
		callBar.setBackground(CallDrawables.getOverlayButtonDrawable(getContext()));

		displayNameView = (TextView) view.findViewById(R.id.tv_call_displayname);
		displayMobileView = (TextView) view.findViewById(R.id.tv_call_displaymobile);
		participantCountView = (TextView) view.findViewById(R.id.participant_count);
		statusView = (TextView) view.findViewById(R.id.tv_call_status);
		clockView = (TextView) view.findViewById(R.id.tv_call_clock);
		waitingCallsLayout = (LinearLayout) view.findViewById(R.id.waiting_calls_layout);
		avatarView = (ImageView) view.findViewById(R.id.icon_avatar);

		hangupButton = view.findViewById(R.id.btn_call_hangup);
		hangupButton.setOnClickListener(this);

		incallGrid = (IncallGrid) view.findViewById(R.id.gridControls);
		// The grid reads button state from callUiState and reports taps back to onCallIdSelected
		// on this fragment.
		incallGrid.setCallFunctionManager(callUiState);
		incallGrid.setCallFunctionEventListener(this);

		// First draw from the shared state, before any call update has arrived.
		incallGrid.refreshButtons();
		
		LinearLayout transferCallControls = (LinearLayout)view.findViewById(R.id.transferCallControls);
		transferCallControls.setVisibility(View.GONE);
		
		ImageButton overflowButton = (ImageButton)view.findViewById(R.id.callOverflow);
		overflowButton.setVisibility(View.INVISIBLE);
		
		RelativeLayout chatLayout = (RelativeLayout)view.findViewById(R.id.chat_layout);
		chatLayout.setVisibility(View.INVISIBLE);
		
		View leftMargin = view.findViewById(R.id.leftMargin);
		View rightMargin = view.findViewById(R.id.rightMargin);
		
		View paddingMobile = view.findViewById(R.id.paddingMobile);

		ImageView xsiIndicator = (ImageView)view.findViewById(R.id.call_quality);
		// The call-quality slot is used for the Xsi call icon, tinted white.
		xsiIndicator.setImageDrawable(AppUtils.getTintedDrawableFromColorRes(xsiIndicator.getContext(), R.drawable.xsi_call, R.color.call_white));
		xsiIndicator.setVisibility(View.VISIBLE);
		
		//TABLET
		if (CallController.getInstance().isTabletSpecific()) {
			// Tablet layout shows the side margins and drops the mobile padding; the mobile branch
			// below does the reverse.
			leftMargin.setVisibility(View.VISIBLE);
			rightMargin.setVisibility(View.VISIBLE);
			paddingMobile.setVisibility(View.GONE);
		}
		//On Mobile app side
		else {
			leftMargin.setVisibility(View.GONE);
			rightMargin.setVisibility(View.GONE);
			paddingMobile.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Redraws from the manager's current state, because updates that arrived before the view
		// existed were skipped.
		refreshCalls(CallController.getInstance().getXsiCallManager().getCurrentCall(),
				CallController.getInstance().getXsiCallManager().getBackgroundCall());
	}

	@Override
	protected View getDefaultFocusView() {
		return null;
	}
	
	@Override
	public void onCallIdSelected(int function) {
		// Grid function ids: 9 transfer, 1 hold, 8 and 10 conference, 7 merge or add participant,
		// 6 swap; any other id is ignored. Id 1 is also the hold button that toggleHold and
		// updateHoldUi change.
		switch (function) {
		case 9:
			showTransferOptions();
			break;
		case 1:
			toggleHold();
			break;
		case 8:
		case 10:
			CallController.getInstance().requestXsiConference();
			break;
		case 7:
			mergeOrAddParticipant();
			break;
		case 6:
			CallController.getInstance().getXsiCallManager().swap(getActivity());
			break;
		default:
			break;
		}
	}
	
	private void mergeOrAddParticipant() {
		// With a conference already in place the other call is added as a participant; otherwise
		// the two calls are merged.
		if (CallController.getInstance().getXsiCallManager().hasConference()) {
			CallController.getInstance().getXsiCallManager().addParticipant(getActivity());
		}
		else {
			CallController.getInstance().getXsiCallManager().merge(getActivity());
		}
	}

	private void showTransferOptions() {
		// With no background call there is nothing to pick between, so the else branch goes
		// straight to transfer to a new number.
		if (CallController.getInstance().getXsiCallManager().hasBackgroundCall()) {
			ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
			final Activity activity = getActivity();
			// Nothing is shown if the fragment has no activity or is detached.
			if (activity == null || isDetached()) {
				return;
			}
			XsiCall backgroundCall = CallController.getInstance().getXsiCallManager().getBackgroundCall();
			String transferToExisting;
			// If formatting the label with the background call's name throws, the plain resource
			// text without the name is used.
			try {
				transferToExisting = getString(R.string.transfer_to_user, backgroundCall.getDisplayName());
			}
			catch (Exception e) {
				transferToExisting = getString(R.string.transfer_to_user);
			}
			// command 0: transfer to the background call, command 1: transfer to a new number
			if (!backgroundCall.isConference()) {
				// A conference background call is not offered as a transfer target, so the menu
				// then holds only the new-number item.
				items.add(new MenuItem2(transferToExisting, 0));
			}
			items.add(new MenuItem2(getString(R.string.transfer_to_new), 1));
			final MenuItemAdapter  adapter = new MenuItemAdapter (activity, items);

			ListView list = new ListView(activity);
			list.setDivider(ContextCompat.getDrawable(this.getContext(), R.color.CallSeparators));
			list.setDividerHeight(1);
			list.setCacheColorHint(ContextCompat.getColor(this.getContext(), R.color.CallContentBackground));
			list.setAdapter(adapter);

			final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
			builder.setTitle(R.string.transfer)
			.setCustomView(list).setCancelable(true).setCanceledOnTouchOutside(true);

			// Created before the click listener is set, so the listener can dismiss it after
			// acting.
			final CustomAlertDialog dialog = builder.create();
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The item's command, not its position, selects the action; with a conference
					// background call, position 0 holds command 1.
					int action = adapter.getEntry(position).getCommand();
					switch (action) {
					case 0:
						CallController.getInstance().getXsiCallManager().startTransferToBackgroundCall(getActivity());
						break;
					case 1:
						CallController.getInstance().requestXsiTransfer();
						break;
					default:
						break;
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else {
			CallController.getInstance().requestXsiTransfer();
		}
	}

	private void toggleHold() {
		// The hold button is disabled until the manager reports the new hold state through
		// onHoldStateChanged, which enables it again except when the call is held remotely.
		incallGrid.setFunctionEnabled(1, false);
		incallGrid.refreshButtons();
		CallController.getInstance().getXsiCallManager().toggleHold();
	}

	private void refreshCalls(XsiCall currentCall, XsiCall backgroundCall) {
		XsiCall waitingCall = CallController.getInstance().getXsiCallManager().getWaitingCall();
		if (currentCall == null) {
			// No current call means the call is over, so the manager is asked to end it and no
			// views are updated.
			CallController.getInstance().getXsiCallManager().endCall(getActivity());
		}
		else {
			showCurrentCall(currentCall);
			rebuildBackgroundCalls(backgroundCall);
			updateCallControls(currentCall);
			onHoldStateChanged(currentCall);
			// The old dialog is always dismissed first, so each refresh leaves at most one
			// waiting-call dialog, built for the current waiting call.
			dismissWaitingDialog();
			if (waitingCall != null) {
				showCallWaitingDialog(waitingCall.getCallId(), waitingCall);
			}
		}
	}

	private void dismissWaitingDialog() {
		if (waitingCallDialog != null) {
			waitingCallDialog.dismiss();
			waitingCallDialog = null;
		}
	}

	private void showCurrentCall(XsiCall call) {
		displayNameView.setText(call.getDisplayName());
		displayMobileView.setText(call.getDisplayNumber());

		// The participants icon marks a conference; single calls hide the avatar.
		if (call.isConference()) {
			avatarView.setVisibility(View.VISIBLE);
			avatarView.setImageResource(R.drawable.call_btn_participants);
		}
		else {
			avatarView.setVisibility(View.INVISIBLE);
		}

		// While alerting, the status text replaces the clock; once connected the clock shows and
		// its text comes from onTimeChanged.
		if (call.isAlerting()) {
			statusView.setVisibility(View.VISIBLE);
			statusView.setText(R.string.callingnull);
			clockView.setVisibility(View.GONE);
		}
		else {
			statusView.setVisibility(View.GONE);
			clockView.setVisibility(View.VISIBLE);
		}
	}

	private void rebuildBackgroundCalls(XsiCall backgroundCall) {
		AppLogger.logDebug(TAG, "[xsi-call-fragment] rebuildBackgroundCalls()");
		// The background-call row is built only on mobile; on tablets this layout is left
		// untouched.
		if (!CallController.getInstance().isTabletSpecific()) {
			// Cleared first so each refresh shows at most one background-call row.
			waitingCallsLayout.removeAllViews();
			if (backgroundCall == null) {
				waitingCallsLayout.setVisibility(View.GONE);
			}
			else {
				CallBackgroundView backgroundCallView = new CallBackgroundView(CallController.getInstance().getContext());
				// party state: 1 alerting, 2 active, 3 held
				int state = 3;
				if (backgroundCall.isAlerting()) {
					state = 1;
				}
				else if (backgroundCall.isActive()) {
					state = 2;
				}
				// Tagged with the call id so the row can be matched to its call.
				backgroundCallView.setTag(backgroundCall.getCallId());
				backgroundCallView.setCallDetails(backgroundCall.getDisplayName(), backgroundCall.getDisplayNumber(), state);
				waitingCallsLayout.addView(backgroundCallView);
				waitingCallsLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateCallControls(XsiCall call) {
		// Conference, background-call and call-control flags go into the shared state, then the
		// grid redraws from it.
		callUiState.updateForCallState(CallController.getInstance().getXsiCallManager().hasConference(), CallController.getInstance().getXsiCallManager().hasBackgroundCall(),
				CallController.getInstance().getXsiCallManager().isCallControlEnabled());
		incallGrid.refreshButtons();
	}

	@Override
	public void onClick(View v) {
		// Only the hangup button registers this fragment as its click listener.
		if (v == hangupButton) {
			CallController.getInstance().getXsiCallManager().endCall(getActivity());
		}
	}
	
	@Override
	public void onHoldStateChanged(final XsiCall call) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Remote hold wins: button disabled, on-hold text, selected. Local hold: enabled,
				// resume text, selected. Otherwise: enabled, hold text, not selected.
				if (call.isRemotelyHeld()) {
					updateHoldUi(false, R.string.onhold_uppercase, true);
				}
				else if (call.isHeld()) {
					updateHoldUi(true, R.string.btn_call_resume_value, true);
				}
				else {
					updateHoldUi(true, R.string.btn_call_hold_value, false);
				}
			}
		});
	}

	private void updateHoldUi(boolean enabledFlag, int textId, boolean selectedFlag) {
		AppLogger.logDebug(TAG, "[xsi-call-fragment] [TEST] updateHoldUiControls() enabledFlag=" + enabledFlag + " selectedFlag=" + selectedFlag + " textId=" + textId);
		// Function 1 is the hold button in the grid.
		incallGrid.setFunctionSelected(1, selectedFlag);
		incallGrid.setFunctionEnabled(1, enabledFlag);
		// A text id of 0 or less leaves the current title in place.
		if (textId > 0) {
			incallGrid.setFunctionTitle(1, textId);
		}
		incallGrid.refreshButtons();
	}

	@Override
	public void onCallsUpdated(final XsiCall currentCall, final XsiCall backgroundCall) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Views are built in onViewCreated; onResume redraws from the manager's state.
				if (incallGrid == null) {
					return;
				}
				refreshCalls(currentCall, backgroundCall);
			}
		});
	}

	@Override
	public void onTimeChanged(final String clockTime) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clock ticks that arrive before the view exists are dropped.
				if (clockView != null) {
					clockView.setText(clockTime);
				}
			}
		});
	}

	@Override
	public void onWaitingCallTerminated() {
		// Dismisses the dialog and clears the field, so the next refresh has nothing stale to
		// dismiss.
		dismissWaitingDialog();
	}
	
	private void showCallWaitingDialog(final String callId, XsiCall call) {
		View dlgView = CallSurfaceController.inflateCallView(getActivity());

		final CustomAlertDialog callWaitingDialog = CallSurfaceController.createCallDialog(getActivity(), dlgView);

		// Stored before show so dismissWaitingDialog can close it on the next refresh or when the
		// waiting call ends.
		waitingCallDialog = callWaitingDialog;

		View.OnClickListener acceptAudioListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes before the manager is asked to accept the call; the field
				// still points to it until dismissWaitingDialog clears it.
				callWaitingDialog.dismiss();
				CallController.getInstance().getXsiCallManager().acceptWaitingCall(getActivity(), callId);
			}
		};

		View.OnClickListener rejectListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callWaitingDialog.dismiss();
				CallController.getInstance().getXsiCallManager().declineIncomingCall(callId);
			}
		};

		// Fills the dialog view with the waiting caller's name and number and wires the accept and
		// reject listeners built above.
		CallSurfaceController.bindIncomingCallView(false, call.getDisplayName(), call.getDisplayNumber(), dlgView, acceptAudioListener, null, rejectListener);

		waitingCallDialog.show();
	}
}
