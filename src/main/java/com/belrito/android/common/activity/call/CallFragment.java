package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActivityListener;
import com.belrito.android.common.activity.CallIdListener;
import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.activity.MenuItem2;
import com.belrito.android.common.activity.MenuItemAdapter;
import com.belrito.android.common.activity.ParticipantAdapter;
import com.belrito.android.common.activity.view.CallBackgroundView;
import com.belrito.android.common.activity.view.CallEditText;
import com.belrito.android.common.activity.view.DialpadPopup;
import com.belrito.android.common.activity.view.IncallGrid;
import com.belrito.android.common.callfunctions.CallFunctionManager;
import com.belrito.android.common.callfunctions.CallRecordingManager;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallEventsListener;
import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.common.sip.SipVideoRequest;
import com.belrito.android.helper.AppUtils;
import com.belrito.android.helper.CallDrawables;
import com.belrito.android.helper.MessageQueueHandler;
import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.conference.ConferenceNumber;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Fragment showing the in-call screen.
 */
public class CallFragment extends BaseFragment implements View.OnClickListener, CallIdListener,
        AudioSourceMenuFragment.Listener, CallControlFragment.CallControlListener, DialpadPopup.OnDigitListener,
        CallEventsListener {
    protected static final String TAG = AppLogger.buildUiTag(CallFragment.class);
    /**
     * Singleton cached at construction; call state is always read from it on demand rather than
     * kept in fields here.
     */
    private CallController callController = CallController.getInstance();

    /**
     * These constants have two roles: five of them are matched against message.what to pick a UI
     * element and three against arg1 to pick the action. processMessage tests the two separately,
     * so a what value may equal an arg1 value (0x10 names video UI as what and detach as arg1),
     * but values must stay distinct within each role.
     */
    private static final int MSG_SHOW_VIDEO_CALL_UI = 0x00000010;
    private static final int MSG_UPDATE_SECURITY_UI = 0x00000020;
    private static final int MSG_SHOW_AUDIO_SOURCES_UI = 0x00000004;
    private static final int MSG_SHOW_OVERFLOW_UI = 0x00000008;
    private static final int MSG_SHOW_CALL_CONTROL = 0x00000001;
    private static final int MSG_DETACH_CALL_CONTROL = 0x00000010;
    private static final int MSG_REMOVE_CALL_CONTROL = 0x00000004;

    /**
     * Non-null only while this fragment has an audio-source panel open; showAudioSourcesFragment
     * checks it to avoid opening a second one and removeAudioSourcesFragment clears it.
     */
    private AudioSourceMenuFragment audioSourcesFragment;
    /**
     * Same guard for the overflow panel, set by showCallOverflow and cleared by
     * removeCallOverflow.
     */
    private CallMenuFragment callOverflowFragment;

    /**
     * Assigned in onViewCreated only when the parent fragment implements CallFragmentHost; the
     * methods below look the parent up again each time through getParentFragment.
     */
    CallFragmentHost host;

    /**
     * Holds the audio call layout, switched to GONE while the video fragment is shown and back to
     * VISIBLE when it is removed.
     */
    private View voiceCallLayout;
    /**
     * Holds at most one CallBackgroundView, rebuilt from scratch by rebuildBackgroundCalls on
     * phones.
     */
    private LinearLayout waitingCallsLayout;

    /**
     * Shown only while updateDebugText has a non-empty HTML string to render.
     */
    private TextView debugText;
    private RelativeLayout callBar;
    private TextView displayNameText;
    private TextView displayMobileText;
    private TextView statusText;
    private TextView clockText;
    private TextView participantCountText;

    private ImageView avatarImage;
    private ImageView qualityImage;
    /**
     * Function buttons are addressed by the same integer ids onCallIdSelected switches on, for
     * example 0 for executeMute, 2 for the speaker or audio-source choice, 3 for addVideo and 4
     * for the dialpad; changes to them take effect after refreshButtons.
     */
    private IncallGrid gridControls;
    private RelativeLayout chatLayout;
    private TextView badgeText;
    private ImageButton overflowButton;

    private View hangupButton;

    /**
     * Only one of these two bottom bars is visible: the transfer bar while a transfer talk-first
     * call exists, the normal bar otherwise.
     */
    private LinearLayout callControlsLayout;
    private LinearLayout transferControlsLayout;

    private View transferHangupButton;
    private Button transferCompleteButton;

    /**
     * Built lazily by showDialpad and reused for later shows; onConfigurationChanged drops it so
     * the next popup is built for the new configuration. It stays null when the tablet layout or
     * an external dialpad is in use.
     */
    private DialpadPopup dialpadPopup;

    /**
     * Each dialog field keeps the latest dialog of its kind so that a new one can dismiss the old
     * before replacing it, and so dismissCallDialogs can close whatever is still open.
     */
    private CustomAlertDialog callDialog;
    private CustomAlertDialog videoAcceptDialog;
    private CustomAlertDialog transferNumberDialog;
    private CustomAlertDialog transferOptionsDialog;

    /**
     * Last value passed to onHiddenChanged; onStart turns proximity handling on only while the
     * fragment is not hidden.
     */
    private boolean hidden;

    /**
     * Messages are held while the fragment is not resumed: onResume releases them through pause()
     * and onPause holds them again through resume(), so any change to those calls changes when
     * queued UI work runs.
     */
    private MessageQueueHandler handler = new MessageQueueHandler() {
        // Returning true for every message makes every request subject to the hold described
        // above, including security updates.
        @Override
        protected boolean shouldQueue(Message message) {
            return true;
        }

        // Picks the UI element from message.what, then the action from arg1; a pair with no
        // branch, such as video UI with the detach action, is dropped without effect. Example:
        // sendDetachCallControl sends what 0x01 with arg1 0x10, which reaches detachCallControl.
        @Override
        protected void processMessage(Message message) {
            AppLogger.logDebug(TAG, "[call-fragment] processMessage() type " + message.arg1 + " what " + message.what);
            int type = message.arg1;

            if (MSG_SHOW_VIDEO_CALL_UI == message.what) {
                if (MSG_SHOW_CALL_CONTROL == type) {
                    showVideoCallFragment();
                } else if (MSG_REMOVE_CALL_CONTROL == type) {
                    removeVideoCallFragment();
                }
            } else if (MSG_UPDATE_SECURITY_UI == message.what) {
                // Security updates carry no action; sendUpdateSecurityFragment sends 0 as arg1 and
                // the value is not read.
                updateSecurityControls();
            } else if (MSG_SHOW_AUDIO_SOURCES_UI == message.what) {
                if (MSG_SHOW_CALL_CONTROL == type) {
                    showAudioSourcesFragment();
                } else if (MSG_REMOVE_CALL_CONTROL == type) {
                    removeAudioSourcesFragment();
                }
            } else if (MSG_SHOW_OVERFLOW_UI == message.what) {
                if (MSG_SHOW_CALL_CONTROL == type) {
                    showCallOverflow();
                } else if (MSG_REMOVE_CALL_CONTROL == type) {
                    removeCallOverflow();
                }
            } else if (MSG_SHOW_CALL_CONTROL == message.what) {
                if (MSG_DETACH_CALL_CONTROL == type) {
                    detachCallControl();
                } else if (MSG_REMOVE_CALL_CONTROL == type) {
                    removeCallControl();
                } else if (MSG_SHOW_CALL_CONTROL == type) {
                    // The auto-hide timer is requested only when the host is not already showing
                    // video.
                    showCallControl(!isVideoVisible());
                }
            }
        }
    };

    /**
     * Deselects the keypad button when the dialpad popup is closed
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Index 4 is the id onCallIdSelected maps to showDialpad, so closing the popup
            // unselects the keypad button that opened it.
            gridControls.setFunctionSelected(4, false);
            gridControls.refreshButtons();
        }
    };

    /*************************************************************************************************
     * SECTION START: MESSAGE PROCESSING METHODS - Executes on the main UI
     * thread using a queue
     ***********************************************************************************************/

    private void showVideoCallFragment() {
        // Unlocks orientation on phones, ensures the video fragment exists, hides the voice layout
        // and starts video only for an accepted or early-media call.
        AppLogger.logDebug(TAG, "[call-fragment] showVideoCallFragment()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Phones are unlocked to any user orientation while video is shown;
                // removeVideoCallFragment locks them back to portrait, so the two must stay
                // paired.
                if (!callController.isTablet()) {
                    getActivity().setRequestedOrientation(
                            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER);
                }
                // Normally the fragment already exists from onCreate; this re-adds it after
                // removeVideoCallFragment has taken it out.
                addVideoCallFragment();
                voiceCallLayout.setVisibility(View.GONE);

                VideoCallFragment videoFragment = getVideoCallFragment();
                Call currentCall = callController.getCurrentCall();
                // For a call that is neither accepted nor in early media, the fragment is shown
                // without showVideo being called.
                if (videoFragment != null && currentCall != null && currentCall.isAcceptedOrEarlyMedia()) {
                    videoFragment.showVideo();
                }

            }
        });
    }

    /**
     * Adds the video fragment under the tag VIDEO_CALL_FRAGMENT into callFragmentContainer when no
     * fragment with that tag exists yet.
     */
    private void addVideoCallFragment() {
        FragmentManager fm = getChildFragmentManager();
        VideoCallFragment videoFragment = getVideoCallFragment();

        // Adding is skipped when a fragment with the tag already exists, so repeated calls from
        // onCreate and showVideoCallFragment keep exactly one instance.
        if (videoFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            VideoCallFragment fragment = new VideoCallFragment();
            ft.add(R.id.callFragmentContainer, fragment, "VIDEO_CALL_FRAGMENT");
            ft.commit();
            try {
                // Running the transaction at once lets the getVideoCallFragment lookup that
                // follows in showVideoCallFragment find the new instance; any exception thrown
                // here is ignored and the method just returns.
                fm.executePendingTransactions();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reverses showVideoCallFragment: the voice layout comes back, phones are locked to portrait
     * again and the tagged video fragment, if any, is removed.
     */
    private void removeVideoCallFragment() {
        AppLogger.logDebug(TAG, "[call-fragment] removeVideoCallFragment()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                voiceCallLayout.setVisibility(View.VISIBLE);
                if (!callController.isTablet()) {
                    getActivity().setRequestedOrientation(
                            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                FragmentManager fm = getChildFragmentManager();
                Fragment videoFragment = fm.findFragmentByTag("VIDEO_CALL_FRAGMENT");

                if (null != videoFragment) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(videoFragment).commit();
                }
            }

        });
    }

    /*************************************************************************************************
     * SECTION END: MESSAGE PROCESSING METHODS
     ***********************************************************************************************/

    /*************************************************************************************************
     * SECTION START: FRAGMENT LIFECYCLE
     ***********************************************************************************************/

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A showing dialpad is rebuilt with the digits it held, so "12#" typed before rotation is
        // still there afterwards; a hidden one is only dropped.
        super.onConfigurationChanged(newConfig);

        AppLogger.logDebug(TAG, "[call-fragment] onConfigurationChanged()# " + newConfig.orientation);
        if (dialpadPopup != null) {
            if (dialpadPopup.isShowing()) {
                String digitsText = dialpadPopup.getDigits();
                dialpadPopup.dismiss();
                dialpadPopup = null;
                showDialpad(digitsText);
            } else {
                // A hidden popup is dropped so the next showDialpad builds a fresh one for the
                // current configuration.
                dialpadPopup = null;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Proximity handling follows visibility: hiding the fragment turns it off and showing it
        // turns it back on.
        AppLogger.logDebug(TAG, "[proximity] CallFragment::onHiddenChanged::handleProximity(" + !hidden + ")");
        this.hidden = hidden;
        callController.handleProximity(!hidden);

        VideoCallFragment videoCallFragment = getVideoCallFragment();
        // The hidden state is forwarded so the video child fragment reacts to the same change.
        if (videoCallFragment != null)
            videoCallFragment.onHiddenChanged(hidden);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        AppLogger.logDebug(TAG, "[call-fragment] onPause");
        // Open panels are closed on pause and again in onStop; both removals run through
        // runOnUiThread like the rest of the panel work.
        removeAudioSourcesFragment();
        removeCallOverflow();
        // Messages are held from here until onResume releases them; MessageQueueHandler's
        // resume() is the call that holds, the reverse of the usual naming.
        handler.resume();
        super.onPause();
    }

    @Override
    public void onResume() {
        AppLogger.logDebug(TAG, "[call-fragment] onResume");
        super.onResume();
        // On tablets an active call with visible video gets its call control shown directly,
        // without the auto-hide timer, before held messages are released.
        if (callController.isTabletSpecific() && isVideoVisible() && getActiveCall() != null) {
            showCallControl(false);
        }
        handler.pause();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug(TAG, "[call-fragment] onCreate hash: " + hashCode());
        // The video fragment is added at creation for every call, audio or video; later video
        // switches only change voiceCallLayout visibility and start or remove video.
        addVideoCallFragment();
    }

    @Override
    public void onDetach() {
        // Pairs with setCallEventsListener in onViewCreated, so controller callbacks stop once the
        // fragment leaves its activity.
        callController.removeCallEventsListener(this);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment framework attaches the
        // returned view.
        return inflater.inflate(R.layout.call, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLogger.logDebug(TAG, "[call-fragment] onViewCreated()#started");

        if (getParentFragment() instanceof CallFragmentHost) {

            host = (CallFragmentHost) getParentFragment();
        }

        // Main Call Layout
        voiceCallLayout = view.findViewById(R.id.ll_voice_call_id);
        waitingCallsLayout = (LinearLayout) view.findViewById(R.id.waiting_calls_layout);
        debugText = (TextView) view.findViewById(R.id.debug_txt);

        // Call Bar
        callBar = (RelativeLayout) view.findViewById(R.id.call_bar);
        // The call bar uses the overlay drawable from CallDrawables rather than a background from
        // the layout.
        callBar.setBackground(CallDrawables.getOverlayButtonDrawable(getContext()));
        displayNameText = (TextView) view.findViewById(R.id.tv_call_displayname);
        displayMobileText = (TextView) view.findViewById(R.id.tv_call_displaymobile);
        participantCountText = (TextView) view.findViewById(R.id.participant_count);
        statusText = (TextView) view.findViewById(R.id.tv_call_status);
        clockText = (TextView) view.findViewById(R.id.tv_call_clock);
        avatarImage = (ImageView) view.findViewById(R.id.icon_avatar);
        qualityImage = (ImageView) view.findViewById(R.id.call_quality);

        // Grid Controls
        gridControls = (IncallGrid) view.findViewById(R.id.gridControls);
        gridControls.setCallFunctionManager(CallFunctionManager.getInstance());
        gridControls.setCallFunctionEventListener(this);

        // Left bottom bar
        callControlsLayout = (LinearLayout) view.findViewById(R.id.callControls);
        View leftMargin = view.findViewById(R.id.leftMargin);
        View rightMargin = view.findViewById(R.id.rightMargin);
        View paddingMobile = view.findViewById(R.id.paddingMobile);

        // Tablet-specific layouts show side margins; phones use the mobile padding view instead,
        // so exactly one of the two spacing styles is visible.
        if (callController.isTabletSpecific()) {
            leftMargin.setVisibility(View.VISIBLE);
            rightMargin.setVisibility(View.VISIBLE);
            paddingMobile.setVisibility(View.GONE);
        } else {
            leftMargin.setVisibility(View.GONE);
            rightMargin.setVisibility(View.GONE);
            paddingMobile.setVisibility(View.VISIBLE);
        }

        chatLayout = (RelativeLayout) view.findViewById(R.id.chat_layout);
        // View tags are the event ids onClick forwards to onCallIdSelected: 18 opens the chat tab,
        // 13 the overflow menu, 14 ends the call and 9 completes a talk-first transfer.
        chatLayout.setTag(18);
        chatLayout.setContentDescription(getString(R.string.accessibility_chatlist));
        badgeText = (TextView) view.findViewById(R.id.badge);
        overflowButton = (ImageButton) view.findViewById(R.id.callOverflow);
        overflowButton.setTag(13);
        overflowButton.setContentDescription(getString(R.string.accessibility_moreoptions));

        // Right Bottom bar
        transferControlsLayout = (LinearLayout) view.findViewById(R.id.transferCallControls);
        hangupButton = view.findViewById(R.id.btn_call_hangup);
        hangupButton.setTag(14);
        hangupButton.setContentDescription(getString(R.string.accessibility_endcall));

        transferHangupButton = view.findViewById(R.id.btn_transfer_hangup);
        // Shares tag 14 with the normal hangup button, so both bottom bars end the call the same
        // way.
        transferHangupButton.setTag(14);
        transferHangupButton.setContentDescription(getString(R.string.accessibility_endcall));

        transferCompleteButton = (Button) view.findViewById(R.id.btn_transfer_complete);
        transferCompleteButton.setTag(9);

        chatLayout.setOnClickListener(this);
        overflowButton.setOnClickListener(this);

        hangupButton.setOnClickListener(this);
        transferHangupButton.setOnClickListener(this);
        transferCompleteButton.setOnClickListener(this);

        // INVISIBLE keeps the chat area's space in the layout while hiding it on tablets or when
        // the chat function is not available.
        if (callController.isTabletSpecific() || !callController.hasFunctionChat()) {
            chatLayout.setVisibility(View.INVISIBLE);
        }

        // Function 3 is the add-video button; without video support it is hidden rather than
        // disabled.
        if (!callController.isVideoEnabled()) {
            gridControls.hideFunction(3);
        }

        // With a talk-first transfer pending, new call (5) and transfer (9) are hidden and the
        // transfer bar replaces the normal bottom bar; refreshCallFunctions repeats this decision
        // on later updates.
        if (callController.hasTransferTalkFirstCalls()) {
            gridControls.hideFunction(5);
            gridControls.hideFunction(9);
            callControlsLayout.setVisibility(View.GONE);
            transferControlsLayout.setVisibility(View.VISIBLE);
        } else {
            gridControls.showFunction(5);
            gridControls.showFunction(9);
            callControlsLayout.setVisibility(View.VISIBLE);
            transferControlsLayout.setVisibility(View.GONE);
        }

        // These checks must run after the talk-first block, whose else branch shows 5 and 9 again;
        // with background calls and no talk-first transfer, 5 is shown by that branch and hidden
        // again here.
        if (callController.hasBackgroundCalls()) {
            gridControls.hideFunction(5);
        }

        if (!callController.isTransferEnabled()) {
            gridControls.hideFunction(9);
        }

        if (!callController.isConferenceEnabled()) {
            gridControls.hideFunction(10);
        }

        // Initial overflow visibility; refreshCallFunctions recomputes it as calls change.
        if (!hasCallOverflow()) {
            overflowButton.setVisibility(View.INVISIBLE);
        }

        // Adds the security fragment hidden when recording or classification applies; a later
        // update shows it.
        updateSecurityControls();

        updateMessageCount();
        // The listener is registered before startCall so events the controller raises while
        // starting the call can reach this fragment.
        callController.setCallEventsListener(this);

        gridControls.refreshButtons();
        Intent intent = getActivity().getIntent();
        // The call id comes from the hosting activity's intent; when the extra is missing,
        // NO_CURRENT_CALL_ID is passed instead.
        callController.startCall(intent.getIntExtra(CallIntentHelper.EXTRA_CALL_ID, CallIntentHelper.NO_CURRENT_CALL_ID));

        AppLogger.logDebug(TAG, "[call-fragment] onViewCreated()#finished");
    }

    @Override
    public void onStart() {
        AppLogger.logDebug(TAG, "[call-fragment] onStart()");
        super.onStart();
        // Proximity is turned on at start only if the fragment is not hidden; onHiddenChanged
        // covers later visibility changes.
        if (!hidden) {
            AppLogger.logDebug(TAG, "[proximity] CallFragment::onStart::handleProximity(true)");
            callController.handleProximity(true);
        }
    }

    @Override
    public void onStop() {
        AppLogger.logDebug(TAG, "[call-fragment] onStop()");
        // Panels are closed again on stop in case one was opened after onPause.
        removeAudioSourcesFragment();
        removeCallOverflow();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "[call-fragment] onDestroy()");
        AppLogger.logDebug(TAG, "[proximity] CallFragment::onDestroy::handleProximity(false)");
        // Proximity handling is turned off on destroy whatever the hidden state.
        callController.handleProximity(false);
        super.onDestroy();
    }

    /*************************************************************************************************
     * SECTION END: FRAGMENT LIFECYCLE
     ***********************************************************************************************/

    /**
     * Adds, shows or hides the in-call security fragment depending on the
     * call state
     */
    private void updateSecurityControls() {
        AppLogger.logDebug(TAG, "[call-fragment] updateSecurityControls()");
        // Nothing is added unless recording is allowed or security classification is enabled;
        // otherwise the controller is told there is no call security and no fragment is touched.
        if (CallRecordingManager.getInstance().isRecordingAllowed()
                || callController.getSecurityClassificationManager().isSecurityClassificationEnabled()) {
            Activity activity = getActivity();
            if (activity != null && !isDetached()) {
                FragmentManager fm = getChildFragmentManager();
                Fragment securityFragment = fm.findFragmentByTag("INCALL_SECURITY_FRAGMENT");
                // Three steps: the first call adds the fragment hidden, a later call shows it, and
                // a visible fragment is hidden only when no current or background call remains.
                if (securityFragment == null) {
                    CallSecurityFragment callSecurityFragment = new CallSecurityFragment();

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.incallSecurityFragmentContainer, callSecurityFragment,
                            "INCALL_SECURITY_FRAGMENT");
                    // Because it starts hidden, a second update, such as the one callEstablished
                    // queues for a call without background calls, takes the isHidden branch and
                    // shows it.
                    ft.hide(callSecurityFragment);
                    ft.commit();

                } else if (securityFragment.isHidden()) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.show(securityFragment).commit();
                } else if (callController.getCurrentCall() == null && !callController.hasBackgroundCalls()) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.hide(securityFragment).commit();
                }
                // When the activity is gone or the fragment detached, neither the fragment nor the
                // controller's security flag is changed.
                callController.updateCallSecurity(true);
            }
        } else {
            callController.updateCallSecurity(false);
        }
    }

    /**
     * Returns true when circuit switch or call park is enabled; otherwise it checks the overflow
     * function list for the current call, picking the tablet, voice or video list. With no current
     * call the result is false.
     */
    private boolean hasCallOverflow() {
        boolean showOverflow = false;
        // Check for any applicable call control components
        if (callController.isCircuitSwitchEnabled() || callController.isCallParkEnabled()) {
            showOverflow = true;
        }
        if (!showOverflow) {
            Call currentCall = callController.getCurrentCall();
            if (currentCall != null) {
                if (callController.isTabletSpecific()) {
                    showOverflow = !CallFunctionManager.getInstance().getTabletFunctionsOverflow().isEmpty();
                } else {
                    if (!currentCall.isVideo()) {
                        showOverflow = !CallFunctionManager.getInstance().getVoiceFunctionsOverflow().isEmpty();
                    } else {
                        showOverflow = !CallFunctionManager.getInstance().getVideoFunctionsOverflow().isEmpty();
                    }
                }
            }
        }
        return showOverflow;
    }

    /**
     * Removes any visible floating panels
     */
    private void dismissAllPopups() {
        // Always closes the dialpad as well as the overflow menu.
        dismissPopupWindows(true);
    }

    /**
     * Closes the overflow menu and, when asked, the dialpad; onCallStatusIncall passes false for
     * feature access code calls so a dialpad opened for call park or retrieve stays open.
     */
    private void dismissPopupWindows(boolean dismissDialpadPopup)
    {
        AppLogger.logDebug(TAG, "[call-fragment] dismissPopupWindows()");
        // Overflow removal is queued, so while paused it waits for onResume like other panel work.
        sendRemoveOverflowMenu();
        if (dismissDialpadPopup) {
            // An external dialpad lives in a tab, so hiding the tab takes the place of dismissing
            // the popup.
            if (callController.useExternalDialpadImplementation()) {
                callController.hideDialpadTab();
            } else {
                if (dialpadPopup != null) {
                    if (dialpadPopup.isShowing()) {
                        dialpadPopup.dismiss();
                    }
                }
            }
        }

    }

    /**
     * Shows dialpad.
     * 
     * @param initialDigits
     *            initial digit to insert into the text field
     */
    private void showDialpad(String initialDigits) {
        AppLogger.logDebug(TAG, "[call-fragment] showDialpad()");
        // Tablets and external dialpads use the dialpad tab and ignore initialDigits; otherwise
        // the popup is reused or created once.
        if (callController.isTabletSpecific() || callController.useExternalDialpadImplementation()) {
            callController.showDialpadTab();
        } else {
            if (dialpadPopup != null) {
                dialpadPopup.show(initialDigits);
                dialpadPopup.update();
            } else {
                Activity activity = getActivity();
                if (activity != null && !isDetached()) {
                    // The popup is anchored to the activity's decor view; its dismiss listener
                    // unselects the keypad grid button.
                    dialpadPopup = new DialpadPopup(activity, activity.getWindow().getDecorView(), this);
                    dialpadPopup.setOnDismissListener(dismissListener);
                    dialpadPopup.show(initialDigits);
                }
            }
        }
    }

    /*************************************************************************************************
     * CALL FUNCTION EVENTS
     ***********************************************************************************************/
    @Override
    public void onClick(View v) {

        AppLogger.logDebug(TAG, "[call-fragment] onClick() " + v);
        Object tag = v.getTag();
        // Views without an Integer tag are ignored, and Integer tags other than 14, 13, 18 and 9
        // fall through to the default branch.
        if (tag != null && tag instanceof Integer) {
            int event = ((Integer) tag).intValue();
            switch (event) {
            case 14:
            case 13:
            case 18:
            case 9: // for transfer talk first complete
                onCallIdSelected(event);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onDigit(char digit) {
        // Each key pressed on the dialpad popup is sent to the call as a DTMF tone.
        callController.sendDTMF(digit);
    }

    /**
     * Updates speakerphone button status
     * 
     * @param enable
     *            whether to enable the button or not
     */
    private void updateSpeakerphoneControls(boolean enable) {
        // The argument decides whether the speaker button can be used, while its selected state
        // always mirrors the controller's current speaker setting.
        AppLogger.logDebug(TAG, "[call-fragment] updateSpeakerphoneControls() " + enable);
        gridControls.setFunctionEnabled(2, enable);
        gridControls.setFunctionSelected(2, callController.getSpeakerOn());
        CallControlFragment callControl = getCallControlFragment();
        if (callControl != null) {
            callControl.setSpeakerEnabled(enable);
        }
    }

    /**
     * Update hold button title and icon according to the current hold state
     * 
     * @param enabledFlag
     *            enable or disable the button
     * @param textId
     *            title to be displayed; only applied when positive
     * @param selectedFlag
     *            will display a different icon according to it
     */
    private void updateHoldUiControls(boolean enabledFlag, int textId, boolean selectedFlag) {
        AppLogger.logDebug(TAG, "[call-fragment] updateHoldUiControls() enabledFlag=" + enabledFlag
                + " selectedFlag=" + selectedFlag + " textId=" + textId);
        // During a handover the hold controls are disabled whatever the caller passes.
        enabledFlag = enabledFlag && !callController.isInHandover();
        Call currentCall = callController.getCurrentCall();
        VideoCallFragment videoFragment = getVideoCallFragment();
        if (videoFragment != null) {
            videoFragment.updateHoldStatus(enabledFlag, selectedFlag);
        }
        CallControlFragment callControl = getCallControlFragment();
        if (callControl != null) {
            // The call control shows the hold state even when hold is disabled, so a remote hold
            // still appears selected.
            callControl.setHold(selectedFlag);

            // Don't allow a call to be merged if the active call is a test call
            if (currentCall != null && currentCall.isTestCall()) {
                callControl.setMergeEnabled(false);
            } else {
                callControl.setMergeEnabled(enabledFlag);
            }
        }
        gridControls.setFunctionSelected(1, selectedFlag);
        // The grid hold button also needs a current call that is not a test call, so with no call
        // it stays disabled even if enabledFlag is true.
        gridControls.setFunctionEnabled(1, enabledFlag && currentCall != null
                && !currentCall.isTestCall());
        // Titles are changed only for positive ids; callers pass -1 or 0 to keep the current
        // title, as onCallStatusEndRequested and onCallStatusHandover do.
        if (textId > 0) {
            gridControls.setFunctionTitle(1, textId);
        }
    }

    /**
     * Set available and enabled states for function buttons in accordance
     * callEnabled
     * 
     * @param callEnabled
     *            whether buttons should be enabled or available but disabled
     */
    private void updateCallFunctionsUiControls(boolean callEnabled) {
        // Sets enabled states from callEnabled, the call state, handover and the current call's
        // kind; callers run refreshButtons afterwards.
        AppLogger.logDebug(TAG, "[call-fragment] updateCallFunctionsUIControls() " + callEnabled);
        boolean isHandover = callController.isInHandover();
        callEnabled = callEnabled && !isHandover;
        int callState = callController.getCallState();
        // Call states 2 and 3 keep the hold-related functions usable even when callEnabled is
        // false. Example: callEnabled false, state 2 and no handover gives true, so functions 7
        // and 8 stay enabled and 9 and 10 do too unless it is a test call.
        boolean allowLocalHoldVisibility = !isHandover
                && (callState == 2 || callState == 3 || callEnabled);

        gridControls.setFunctionEnabled(0, callEnabled);

        Call currentCall = callController.getCurrentCall();
        boolean isCurrentCallAvailable = currentCall != null;
        boolean isTestCall = isCurrentCallAvailable && currentCall.isTestCall();
        // An audio-only conference setup (UVS audio on, UVS video off) disables the video function
        // for conference calls.
        boolean uvsNeedsVideoFunctionDisabled = (isCurrentCallAvailable && currentCall.isConference()
                && callController.isUvsAudioEnabled() && !callController.isUvsVideoEnabled());
        boolean isCallAccepted = isCurrentCallAvailable && currentCall.isAccepted();

        ConferenceNumber data = callController.getMyRoomInfoData();
        String roomNumber = data.getConferenceNumber();
        // Video is also disabled for an outgoing call whose original dialed number equals the
        // conference number from getMyRoomInfoData while UVS video is off.
        boolean isOwnRoomVideoDisabled = isCurrentCallAvailable && currentCall.isOutgoing()
                && currentCall.getOriginalDialedNumber().equals(roomNumber) && !callController.isUvsVideoEnabled();

        // For test calls only the configuration flag for adding and removing video decides, in
        // addition to callEnabled.
        if (isTestCall) {
            gridControls.setFunctionEnabled(3, callEnabled
                    && callController.getUCConfiguration().isTestCallsAddRemoveVideoEnabled());
        } else {
            gridControls.setFunctionEnabled(3, callEnabled
                    && !uvsNeedsVideoFunctionDisabled && !isOwnRoomVideoDisabled);
        }

        boolean isEarlyMedia = isCurrentCallAvailable && currentCall.isEarlyMedia();
        // The dialpad stays usable in early media even while other functions are disabled, so
        // codes can be dialed before the call is accepted.
        gridControls.setFunctionEnabled(4, !isHandover
                && (callEnabled || isEarlyMedia));

        // New call is available while held or connected, but not in a test
        // call
        gridControls.setFunctionEnabled(5, (callState == 4
                || allowLocalHoldVisibility)
                && !isTestCall
                && !isHandover);

        gridControls.setFunctionEnabled(7, allowLocalHoldVisibility);
        gridControls.setFunctionEnabled(8, allowLocalHoldVisibility);
        gridControls.setFunctionEnabled(9, allowLocalHoldVisibility
                && !isTestCall);
        gridControls.setFunctionEnabled(10, allowLocalHoldVisibility
                && !isTestCall);

        // Function 6 (swapCalls) needs the current call to be accepted.
        gridControls.setFunctionEnabled(6, isCallAccepted);
        // Transfer complete requires a pending talk-first transfer, an accepted call, no handover
        // and call state 2 or 3; the same flag enables the call control's controls.
        boolean enableTransferComplete = callController.hasTransferTalkFirstCalls() && isCallAccepted && !isHandover
                && (callState == 2 || callState == 3);
        transferCompleteButton.setEnabled(enableTransferComplete);

        CallControlFragment callControl = getCallControlFragment();
        // A detached call control is not updated here; showCallControl refreshes its state when it
        // is attached again.
        if (null != callControl && !callControl.isDetached()) {
            callControl.setMuteEnabled(callEnabled);
            callControl.setSpeakerEnabled(callEnabled);
            callControl.setVideoMode(callEnabled && !uvsNeedsVideoFunctionDisabled && !isOwnRoomVideoDisabled);
            callControl.setMuteMode(callEnabled);
            callControl.setSwapCameraEnabled(callEnabled);
            callControl.setControlsEnabled(enableTransferComplete);
        }
    }

    /**
     * Get video call fragment.
     * 
     * @return fragment instance if present, otherwise null
     */
    private VideoCallFragment getVideoCallFragment() {
        // Returns the fragment tagged VIDEO_CALL_FRAGMENT, or null when it is missing or any
        // exception occurs, including a cast failure.
        VideoCallFragment callFragment = null;
        try {
            FragmentManager fm = getChildFragmentManager();
            Fragment fragment = fm.findFragmentByTag("VIDEO_CALL_FRAGMENT");
            if (fragment != null) {
                callFragment = (VideoCallFragment) fragment;
            }
        } catch (Exception ex) {
        }
        return callFragment;
    }

    @Override
    public void onAction(int command) {
        // Commands from the call control: 0 queues a detach of the control, 1 switches camera;
        // other values are ignored.
        switch (command) {
        case 0:
            sendDetachCallControl();
            break;
        case 1:
            callController.swapCamera();
            break;
        default:
            break;
        }
    }

    @Override
    public void onViewClicked(View backgroundCallView) {// background
                                                        // call
        if (backgroundCallView != null) {
            // The clicked view's tag is cast to an Integer call id, and that call is swapped to
            // the foreground.
            callController.swapCalls(callController.getCall((Integer) backgroundCallView.getTag()));
        }
    }

    private CallControlFragment getCallControlFragment() {
        // Uses the manager that holds this fragment, not the child manager, because the call
        // control is added to the host's container beside this fragment. Returns null when the
        // parent is not a CallFragmentHost.
        FragmentManager childFragmentManager = getFragmentManager();
        CallControlFragment fragment = null;
        if (isParentCallHost() && childFragmentManager != null) {
            Fragment callControlFragment = childFragmentManager.findFragmentByTag("CALL_CONTROL_FRAGMENT");
            if (callControlFragment != null) {
                fragment = (CallControlFragment) callControlFragment;
            }
        }
        return fragment;
    }

    private void updateVideoBackgroundCalls(Call backgroundCall) {
        AppLogger.logDebug(TAG, "[call-fragment] updateVideoBackgroundCalls()");
        CallControlFragment fragment = getCallControlFragment();
        // Background calls are shown only by the phone variant; a tablet call control is left
        // unchanged.
        if (null != fragment && fragment instanceof PhoneCallControlFragment) {
            PhoneCallControlFragment voiceCallControl = (PhoneCallControlFragment) fragment;
            voiceCallControl.showBackgroundCalls(backgroundCall);
        }
    }

    /**
     * Determines the behavior when audio source is selected from the audio
     * sources dialog. This event is passed from AudioSourcesFragment
     * 
     * @param audioSource
     *            type of new audio source.
     */
    @Override
    public void onCommandSelected(int audioSource) {
        // Does nothing without a current call; otherwise closes the panel, makes sure video calls
        // have a call control, applies the chosen route and refreshes the audio button.
        AppLogger.logDebug(TAG, "[call-fragment] onAudioSourceSelected() " + audioSource);
        Call currentCall = callController.getCurrentCall();

        if (currentCall != null) {
            sendRemoveAudioSourcesFragment();

            if (currentCall.isVideo() && !isVideoVisible()) {
                // A video call whose video is not visible gets the call control shown at once,
                // with the auto-hide timer.
                showCallControl(true);
            }

            // 0 routes audio to the speaker, 1 to the handset, 2 to Bluetooth; 3 changes no route
            // and only queues a call control show for video calls.
            switch (audioSource) {
            case 0:
                callController.audioThroughSpeaker();
                break;
            case 1:
                callController.audioThroughHandset();
                break;
            case 2:
                callController.audioThroughBluetooth();
                break;
            case 3:
                if (currentCall.isVideo()) {
                    sendShowCallControl();
                }
                break;
            default:
                break;
            }
            updateAudioSourceUI();
        }
    }

    /**
     * Updates the call control visibility according to the currently active
     * call.
     */
    public void updateCallControlVisibility() {
        // Acts as a toggle: an attached call control is detached; otherwise, for an accepted or
        // early-media call, the control is shown and the host is told to update, and the host is
        // told even when no call qualifies.
        AppLogger.logDebug(TAG, "[call-fragment] updateCallControlVisibility() ");
        CallControlFragment callControl = getCallControlFragment();
        if (null != callControl && !callControl.isDetached()) {
            detachCallControl();
        } else {
            Call current = getActiveCall();
            if (current != null && current.isAcceptedOrEarlyMedia()) {
                showCallControl(!isVideoVisible());
            }
            if (getParentFragment() instanceof CallFragmentHost) {
                ((CallFragmentHost) getParentFragment()).updateCallControlVisibility();
            }
        }
    }

    private int getHostContainerId() {
        // -1 when there is no CallFragmentHost parent; showCallControl only runs with such a
        // parent, so it always gets the host's id.
        int containerId = -1;
        if (getParentFragment() instanceof CallFragmentHost) {
            containerId = ((CallFragmentHost) getParentFragment()).getCallControlContainerId();
        }
        return containerId;
    }

    /**
     * Implemented by the fragments that wants to host call fragment.
     *
     */
    public interface CallFragmentHost {
        /**
         * Update UI when visibility of call control changes
         */
        void updateCallControlVisibility();

        /**
         * Set UI to video mode
         * 
         * @param videoMode
         *            whether to enable video mode
         */
        void setVideoMode(boolean videoMode);

        /**
         * @return true if video is visible
         */
        boolean isVideoVisible();

        /**
         * Hide the call control
         */
        void hideCallControl();

        /**
         * @return container id for call control
         */
        int getCallControlContainerId();
    }

    private boolean isParentCallHost() {
        return getParentFragment() instanceof CallFragmentHost;
    }

    /**
     * Load/show the call control fragment. This fragment is in charge on
     * in-call options Mute / Hold / etc.
     * 
     * @param showTimer
     *            whether to enable the auto hide option
     */
    private void showCallControl(final boolean showTimer) {
        // Shows call control only for an accepted or early-media call under a CallFragmentHost; a
        // new fragment is created, a detached one reattached, or an attached one refreshed in
        // place.
        AppLogger.logDebug(TAG, "[call-fragment] showCallControl() ");

        // The call is read now but its state is read again inside the posted work, when
        // putCallState and setVideoMode run.
        final Call call = callController.getCurrentCall();
        if (isParentCallHost() && call != null && call.isAcceptedOrEarlyMedia()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppLogger.logDebug(TAG, "[call-fragment] showCallControl() on UI");
                    if (getParentFragment() instanceof CallFragmentHost) {
                        ((CallFragmentHost) getParentFragment()).setVideoMode(call.isVideo());
                    }

                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {

                        CallControlFragment callControlFragment = getCallControlFragment();
                        // Tablet layouts get TabletCallControlFragment, phones
                        // PhoneCallControlFragment; both receive the call state, listeners and
                        // timer choice before being added.
                        if (callControlFragment == null) {

                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            if (callController.isTabletSpecific()) {
                                callControlFragment = new TabletCallControlFragment();
                            } else {
                                callControlFragment = new PhoneCallControlFragment();

                            }
                            Bundle bundle = new Bundle();
                            putCallState(call, bundle);
                            // The camera count flag is set only when the fragment is created;
                            // later shows keep that value in its arguments.
                            bundle.putBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA",
                                    Camera.getNumberOfCameras() > 1);

                            callControlFragment.setArguments(bundle);
                            callControlFragment.setHideTimer(showTimer);
                            callControlFragment.setMenuListener((CallIdListener) CallFragment.this);
                            callControlFragment.setListener(
                                    (CallControlFragment.CallControlListener) CallFragment.this);
                            fragmentTransaction.add(getHostContainerId(), callControlFragment,
                                    "CALL_CONTROL_FRAGMENT");
                            fragmentTransaction.commit();
                            // Running the transaction at once lets later getCallControlFragment
                            // lookups, such as in updateVideoBackgroundCalls, find the new
                            // fragment.
                            fragmentManager.executePendingTransactions();
                        } else {
                            if (callControlFragment.isDetached()) {
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                Bundle bundle = callControlFragment.getArguments();
                                // The existing arguments bundle receives fresh call state, so a
                                // reattached control starts from current values.
                                putCallState(call, bundle);
                                callControlFragment.setHideTimer(showTimer);
                                callControlFragment.setMenuListener((CallIdListener) CallFragment.this);
                                callControlFragment.setListener(
                                        (CallControlFragment.CallControlListener) CallFragment.this);
                                fragmentTransaction.attach(callControlFragment).commit();
                            } else {
                                Bundle bundle = callControlFragment.getArguments();
                                putCallState(call, bundle);
                                callControlFragment.setHideTimer(showTimer);
                                // An attached control is refreshed by hiding its controls and
                                // applying the updated call state rather than being rebuilt.
                                callControlFragment.hideControls();
                                callControlFragment.applyCallState();
                            }
                        }
                        // The swap-camera button appears only for a video call whose video the
                        // host is not showing.
                        callControlFragment.setSwapCameraShown(call.isVideo() && !isVideoVisible());

                        // Tablets skip the background call update because only the phone control
                        // shows background calls.
                        if (!callController.isTabletSpecific()) {
                            updateVideoBackgroundCalls(callController.getBackgroundCall());
                        }
                    }
                }
            });
        }
    }

    /**
     * False whenever the parent is not a CallFragmentHost.
     */
    private boolean isVideoVisible() {
        boolean isVideo = false;
        if (getParentFragment() instanceof CallFragmentHost) {
            isVideo = ((CallFragmentHost) getParentFragment()).isVideoVisible();
        }
        return isVideo;
    }

    /**
     * Remove the call control fragment
     */
    public void removeCallControl() {
        AppLogger.logDebug(TAG, "[call-fragment] removeCallControl() ");
        if (isParentCallHost()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {

                        Fragment callControlFragment = fragmentManager.findFragmentByTag("CALL_CONTROL_FRAGMENT");
                        if (callControlFragment != null) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // commitAllowingStateLoss lets the removal go through after the host
                            // has saved its state, where a plain commit would throw; this matters
                            // when the last call ends while the screen is going away.
                            fragmentTransaction.remove(callControlFragment).commitAllowingStateLoss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Detach the call control fragment
     */
    private void detachCallControl() {
        AppLogger.logDebug(TAG, "[call-fragment] detachCallControl() ");
        if (isParentCallHost()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getParentFragment() instanceof CallFragmentHost) {
                        ((CallFragmentHost) getParentFragment()).hideCallControl();
                    }
                    // The host hides its call control area every time, while the fragment itself
                    // stays attached only on tablets with an active call and visible video; with
                    // no active call, the detach always proceeds.
                    FragmentManager fragmentManager = getFragmentManager();
                    /*
                     * If we are on tablet, we dont detach when the call is
                     * video and visible
                     */
                    if (fragmentManager != null
                            && (getActiveCall() == null || !callController.isTabletSpecific() || !isVideoVisible())) {
                        Fragment callControlFragment = fragmentManager.findFragmentByTag("CALL_CONTROL_FRAGMENT");
                        if (callControlFragment != null && !callControlFragment.isDetached()) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.detach(callControlFragment).commit();
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies the current hold, mute, audio route, transfer, test call, early media, video and
     * security state into the control's arguments; it runs on each create, reattach and refresh,
     * so those arguments track the latest state. The chat count is added only on phones.
     */
    private void putCallState(Call call, Bundle bundle) {
        bundle.putBoolean("isOnHold", call.isOnHold());
        bundle.putBoolean("isRemoteHold", call.isRemoteHold());
        bundle.putBoolean("isMuted", call.isMuted());
        bundle.putBoolean("isSpeakerOn", callController.getSpeakerOn());
        bundle.putBoolean("hasBluetooth", callController.isBluetoothDeviceAvailable());
        bundle.putBoolean("isBluetooth", callController.isAudioThroughBluetooth());
        bundle.putBoolean("hasTransferTalkFirst", callController.hasTransferTalkFirstCalls());
        bundle.putBoolean("isTestCall", call.isTestCall());
        bundle.putBoolean("isEarlyMEdia", call.isEarlyMedia());
        bundle.putBoolean("EXTRA_CAN_ADD_VIDEO", callController.canAddVideo());
        bundle.putBoolean("EXTRA_HAS_CALL_SECURITY", callController.hasCallSecurity());
        if (!callController.isTabletSpecific()) {
            bundle.putInt("EXTRA_CHAT_MESSAGE_COUNT", callController.getMessageCount());
        }
    }

    /**
     * Falls back to the call id in the activity intent when the controller has no current call,
     * unless the activity is missing or finishing.
     */
    private Call getActiveCall() {
        Call call = null;
        call = callController.getCurrentCall();
        if (call == null) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                call = callController.getCall(activity.getIntent().getIntExtra(CallIntentHelper.EXTRA_CALL_ID, CallIntentHelper.NO_CURRENT_CALL_ID));
            }
        }

        return call;
    }

    @Override
    public void onCallIdSelected(int event) { // User tapped action button
        // Every event is ignored without a current call, an activity, or when the fragment is
        // detached, so even hangup does nothing in that case.
        AppLogger.logDebug(TAG, "[call-fragment] onCallFunctionEvent() " + event);
        final Call currentCall = callController.getCurrentCall();
        final Activity activity = getActivity();
        if (currentCall == null || activity == null || isDetached()) {
            return;
        }

        // Both panels are closed before any action, so a choice made from a panel also removes it.
        sendRemoveOverflowMenu();
        sendRemoveAudioSourcesFragment();
        CallControlFragment callControlFragment = getCallControlFragment();

        switch (event) {
        case 0:
            // For video calls, actions that act in place (mute, speaker, 100) queue a call control
            // show, while actions that open other screens queue a detach first.
            if (currentCall.isVideo()) {
                sendShowCallControl();
            }
            callController.executeMute();
            break;

        case 1:
            callController.toggleHold();
            break;

        case 2:
            // With a Bluetooth device the button opens the audio-source panel; without one it just
            // toggles the speaker.
            if (callController.isBluetoothDeviceAvailable()) {
                sendShowAudioSourcesFragment();
            } else {
                if (currentCall.isVideo()) {
                    sendShowCallControl();
                }
                callController.switchSpeakerphone(!callController.getSpeakerOn());
            }
            break;

        case 3:
            gridControls.setFunctionEnabled(3, false);// block
                                                      // UI
            if (callControlFragment != null) {
                callControlFragment.setVideoMode(false);
            }
            // Hold is disabled and unselected with its title kept while video is being added.
            updateHoldUiControls(false, -1, false);
            gridControls.refreshButtons();
            // Creating video
            callController.addVideo();
            break;

        case 4:
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }
            // Opened with no preset digits.
            showDialpad(null);
            break;

        case 5:
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }
            callController.requestNewSipCall();
            break;

        case 6:
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }
            callController.swapCalls();
            break;

        case 7: // Merge(conference)
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }
            callController.mergeCalls(getActivity());
            break;

        case 8:
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }
            // Events 8 and 10 both request a SIP conference on the current call id.
            callController.requestSipConference(currentCall.getId());
            break;

        case 9:
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }
            // Three outcomes: a pending talk-first transfer is finalized; a non-conference call
            // with a background call gets a choice dialog; any other non-conference call is
            // transferred by SIP request. A conference without a pending talk-first transfer is
            // left unchanged.
            if (callController.hasTransferTalkFirstCalls()) // finalize transfer
                                                            // talk first
            {
                callController.finalizeTransferTalkFirst(activity);
            } else if (!currentCall.isConference()) {
                if (callController.hasBackgroundCalls()) // transfer options
                    {
                    String button1Label;
                    // If reading the background call's name throws, the label falls back to the
                    // plain transfer-to-user string.
                    try {
                        String name = callController.getBackgroundCall().getDisplayName();
                        button1Label = getString(R.string.transfer_to_user, name);
                    } catch (Exception e) {
                        button1Label = getString(R.string.transfer_to_user);
                    }
                    // Command 0 transfers to the background call and 1 requests a SIP transfer to
                    // a new party; the click handler switches on these values.
                    ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
                    menuItems.add(new MenuItem2(button1Label, 0));
                    menuItems.add(new MenuItem2(getString(R.string.transfer_to_new),
                            1));
                    final MenuItemAdapter adapter = new MenuItemAdapter(activity, menuItems);
                    final ListView list = new ListView(activity);
                    list.setDivider(ContextCompat.getDrawable(getContext(), R.color.CallSeparators));
                    list.setDividerHeight(1);
                    list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.CallContentBackground));
                    list.setAdapter(adapter);

                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
                    builder.setTitle(R.string.transfer).setCustomView(list).setCancelable(true)
                            .setCanceledOnTouchOutside(true);
                    // An earlier options dialog is dismissed before the field is replaced, so only
                    // one is ever left open by this method.
                    if (transferOptionsDialog != null) {
                        CallController.getInstance().dismissDialogWithProximityChange(transferOptionsDialog);
                    }

                    transferOptionsDialog = builder.create();
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The dialog is closed before the chosen transfer starts.
                            if (transferOptionsDialog != null) {
                                CallController.getInstance().dismissDialogWithProximityChange(transferOptionsDialog);
                            }
                            MenuItem2 e = adapter.getEntry(position);
                            int command = e.getCommand();
                            switch (command) {
                            case 1:
                                callController.requestSipTransfer(currentCall.getId());
                                break;

                            case 0:
                                callController.startTransferToBackgroundCall(activity);
                                break;

                            default:
                                break;
                            }
                        }
                    });
                    transferOptionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            CallController.getInstance().dismissDialogWithProximityChange(dialog);
                        }

                    });
                    CallController.getInstance().showDialogWithProximityChange(transferOptionsDialog);
                } else {
                    // With no background call there is nothing to choose, so the SIP transfer is
                    // requested directly.
                    callController.requestSipTransfer(currentCall.getId());
                }
            }

            break;

        case 10:
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }
            callController.requestSipConference(currentCall.getId());
            break;

        case 11:
            // Opens the participant list; the call bar's click handler raises the same event for
            // conference calls.
            showConferenceParticipants();
            break;

        case 12:
            callController.executeRemoveVideo();
            break;

        case 13:
            sendShowOverflowMenu();
            break;

        case 14: // Hangup
            callController.endCall();
            break;

        case 16:
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }
            handleCircuitSwitch();
            break;

        case 15:
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }

            // Call park runs only when the activity implements CallActivityListener; otherwise the
            // event does nothing.
            if (!isDetached() && activity instanceof CallActivityListener) {
                CallHelper callHelper = new CallHelper(activity);
                callHelper.handleCallPark();
            }
            break;

        case 100:
            if (currentCall.isVideo()) {
                // Event 100 changes nothing for audio calls; for video calls it queues a call
                // control show.
                sendShowCallControl();
            }
            break;

        case 18:
            CallController.getInstance().showChatTab();
            break;

        default:
            break;
        }
    }

    /**
     * Lists the conference call returned by getConfCall, which may differ from the current call;
     * nothing is shown when there is no conference call or its contact list is null.
     */
    private void showConferenceParticipants() {
        Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            Call confCall = callController.getConfCall();
            if (confCall != null) {
                Vector<Contact> contacts = confCall.getRemoteContactInfosList();
                if (contacts != null) {
                    List<ParticipantData> participants = new ArrayList<ParticipantData>();
                    for (Contact contact : contacts) {
                        // Each contact becomes a name and formatted number pair for
                        // ParticipantAdapter.
                        participants.add(new ParticipantData(AppUtils.getContactDisplayName(contact),
                                contact.getFormattedNumber()));
                    }

                    final ArrayAdapter<ParticipantData> participantAdapter = new ParticipantAdapter(activity,
                            participants);

                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
                    builder.setTitle(R.string.btn_manage_conference_value).setPositiveButton(
                            R.string.call_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    ListView participantList = new ListView(activity);
                    participantList.setAdapter(participantAdapter);
                    builder.setCustomView(participantList);

                    // This dialog is shown directly, not through the controller's proximity-aware
                    // helper, and no reference is kept, so dismissCallDialogs does not close it.
                    CustomAlertDialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Executes the circuit switch event. Asks for the mobile number to
     * transfer the call to, prefilled with the own phone number.
     */
    private void handleCircuitSwitch() {
        AppLogger.logDebug(TAG, "[call-fragment] handleCircuitSwitch()");
        String callingParty = CallSettings.getInstance().getOwnPhoneNumber();

        // A number starting with 1 gets a leading plus, so "1234" is shown as "+1234"; an empty or
        // null number is passed through unchanged.
        if (!TextUtils.isEmpty(callingParty) && callingParty.charAt(0) == '1') {
            callingParty = "+" + callingParty;
        }

        showTransferDialog(callingParty);

    }

    /**
     * Shows an editable phone number dialog prefilled with callingParty; confirming transfers the
     * call directly to the entered number.
     */
    private void showTransferDialog(String callingParty) {
        final Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            final CallEditText edittext = new CallEditText(activity);
            edittext.setInputType(InputType.TYPE_CLASS_PHONE);
            edittext.setHint(R.string.phonenumber);
            edittext.setText(callingParty);

            LinearLayout layout = new LinearLayout(activity);

            // The field fills the dialog's width, with large side padding and medium bottom
            // padding from dimension resources.
            LinearLayout.LayoutParams paddingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            int bottomPadding = AppUtils.getDimensionOffset(activity, R.dimen.viewOffsetMedium);
            int sidePadding = AppUtils.getDimensionOffset(activity, R.dimen.viewOffsetLarge);

            layout.setPadding(sidePadding, 0, sidePadding, bottomPadding);
            layout.addView(edittext, paddingParams);

            // Any earlier number dialog is dismissed before the field is replaced.
            if (transferNumberDialog != null) {
                CallController.getInstance().dismissDialogWithProximityChange(transferNumberDialog);

            }
            transferNumberDialog = new CustomAlertDialog.Builder(activity).setTitle(R.string.text_transfer_to_mobile)
                    .setMessage(R.string.text_call_will_be_transferred_to).setCustomView(layout)
                    .setCancelable(true)
                    .setPositiveButton(R.string.transfer, new DialogInterface.OnClickListener() { // executed
                                                                                                              // when
                                                                                                              // transfer
                                                                                                              // is
                                                                                                              // pressed
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The keyboard is hidden before the dialog closes, on confirm, cancel
                            // and outside cancel alike.
                            focusAndHideKeyboard(edittext);
                            CallController.getInstance().dismissDialogWithProximityChange(dialog);

                            // The text is normalized the same way as the prefill, so "1234" typed
                            // by the user is sent as "+1234"; empty input closes the dialog
                            // without a transfer.
                            String callingParty = edittext.getText().toString();
                            if (!TextUtils.isEmpty(callingParty)) {
                                if (callingParty.charAt(0) == '1') {
                                    callingParty = "+" + callingParty;
                                }
                                callController.startDirectTransfer(activity, callingParty);
                            }
                        }
                    }).setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            focusAndHideKeyboard(edittext);
                            CallController.getInstance().dismissDialogWithProximityChange(dialog);
                        }
                    }).create();
            transferNumberDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    focusAndHideKeyboard(edittext);
                    CallController.getInstance().dismissDialogWithProximityChange(dialog);
                }
            });
            CallController.getInstance().showDialogWithProximityChange(transferNumberDialog);
            // The keyboard is requested after the dialog is shown, so the field can take input at
            // once.
            showKeyboardDelayed(edittext);
        }
    }

    /*************************************************************************************************
     * SECTION START - CALL EVENTS
     ***********************************************************************************************/
    @Override
    public void onSpeakerPhoneSwitched(final boolean isSpeaker) {
        // Mirrors the new speaker state on the grid button and the call control.
        AppLogger.logDebug(TAG, "[call-fragment] onSpeakerPhoneSwitched()" + isSpeaker);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gridControls.setFunctionSelected(2, isSpeaker);
                gridControls.refreshButtons();
                CallControlFragment fragment = getCallControlFragment();
                if (null != fragment) {
                    fragment.setSpeakerOn(isSpeaker);
                }
            }
        });
    }

    @Override
    public void onTimeChanged(final String time) {
        // The elapsed time string goes to both the call bar clock and the call control.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clockText.setText(time);
                CallControlFragment fragment = getCallControlFragment();
                if (null != fragment) {
                    fragment.setClockTime(time);
                }
            }
        });
    }

    @Override
    public void onVideoRemoved(final Call call) {
        // The layout is removed first, then hold and video buttons are recomputed for the call
        // that lost video.
        AppLogger.logDebug(TAG, "[call-fragment] onVideoRemoved()" + call.getId());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeVideoLayout();
                updateCallHoldAndVideoButtons(call);
            }
        });
    }

    /**
     * Removes the video layout and updates the required UI elements
     */
    @Override
    public void removeVideoLayout() {
        // Tablets keep their call control, refreshing it and queuing a detach, while phones queue
        // its removal; both then queue removal of the video fragment.
        AppLogger.logDebug(TAG, "[call-fragment] removeVideoLayout()");
        Call currentCall = callController.getCurrentCall();
        sendRemoveOverflowMenu();
        if (callController.isTabletSpecific() && currentCall != null) {
            // The tablet function lists are refreshed before the control reapplies its state, so
            // it shows functions for an audio call.
            CallFunctionManager.getInstance().updateTabletFunctions(currentCall, callController.hasBackgroundCalls());
            CallControlFragment callControlBase = getCallControlFragment();
            if (null != callControlBase) {
                callControlBase.hideControls();
                callControlBase.applyCallState();
            }
            sendDetachCallControl();
        } else {
            sendRemoveCallControl();
        }

        sendRemoveVideoCallFragment();
    }

    /**
     * Updates the UI correspondingly when a call is established
     * 
     * @param call
     * @param hasBackgroundCalls
     */
    @Override
    public void callEstablished(final Call call, final boolean hasBackgroundCalls) {
        AppLogger.logDebug(TAG, "[call-fragment] callEstablished()" + call.getId() + " hasBackgroundCalls:"
                + hasBackgroundCalls);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Video calls get the video fragment queued and functions refreshed.
                if (call.isVideo()) {
                    sendShowVideoCallFragment();
                    refreshCallFunctions();
                }
                // The security update runs only when no background calls exist; with background
                // calls the security fragment is left unchanged.
                if (!hasBackgroundCalls) {
                    sendUpdateSecurityFragment();
                }
            }
        });
    }

    /**
     * Updates the mute button and its title when there is a mute change
     * 
     * @param isMute
     *            mute state
     */
    @Override
    public void updateMuteUIControls(final boolean isMute) {

        // Mute state is mirrored on the grid button, the video fragment's indicator and the call
        // control.
        AppLogger.logDebug(TAG, "[call-fragment] updateMuteUIControls() isMuted:" + isMute);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gridControls.setFunctionSelected(0, isMute);
                gridControls.refreshButtons();

                VideoCallFragment videoCallFragment = getVideoCallFragment();
                if (videoCallFragment != null) {
                    videoCallFragment.updateMuteIndicator(isMute);
                }

                CallControlFragment fragment = getCallControlFragment();

                if (null != fragment) {
                    fragment.setMuted(isMute);
                }
            }
        });

    }

    /**
     * Remove/Add the new call on background/foreground.
     * 
     * @param call
     * @param isBackgroundCall
     */
    @Override
    public void updateCallsUI(final Call call, final boolean isBackgroundCall) {
        // Background calls only rebuild the background strip; a foreground call refreshes the call
        // bar unless its state is 4, which leaves the display untouched.
        AppLogger.logDebug(TAG, "[call-fragment] updateCallsUI()" + call.getId() + " isBackground:" + isBackgroundCall);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isBackgroundCall) {
                    rebuildBackgroundCalls(call);
                } else if (call.getState() != 4) {
                    updateCallDisplay(call);
                    if (call.isConference()) {
                        // The count comes from the remote contact list, so three contacts show
                        // "(3)" with the plural accessibility string, and one contact uses the
                        // singular string.
                        int participantCount = call.getRemoteContactInfosList().size();
                        participantCountText.setVisibility(View.VISIBLE);
                        participantCountText.setText("(" + participantCount + ")");
                        participantCountText.setContentDescription(participantCount
                                + " "
                                + (participantCount == 1 ? getString(R.string.accessibility_participant)
                                        : getString(R.string.accessibility_participants)));
                        // For conferences the call bar becomes a clickable control with its own id
                        // that raises event 11 to list participants; for other calls the id, click
                        // handler and enabled state are cleared.
                        callBar.setEnabled(true);
                        callBar.setId(R.id.audio_call_control_participants);
                        callBar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onCallIdSelected(11);
                            }
                        });
                    } else {
                        participantCountText.setVisibility(View.GONE);
                        callBar.setEnabled(false);
                        callBar.setId(View.NO_ID);
                        callBar.setOnClickListener(null);

                    }

                    // Check if the new call is a FAC e.g call park/call
                    // retrieve
                    // ensure numbers both from computed FACs and that received
                    // from the call
                    // are not null
                    if (call.isFAC()) {
                        // Both feature access codes must be non-empty; the dialpad opens only when
                        // the dialed number's user part exactly equals one of them.
                        String callParkFAC = callController.getFacCallPark();
                        String callParkRetrieveFAC = callController.getFacCallRetrieve();
                        if (!TextUtils.isEmpty(callParkFAC) && !TextUtils.isEmpty(callParkRetrieveFAC)) {
                            // Show the dialpad for call park/retrieve codes

                            if (callParkFAC.contentEquals(AppUtils.getUserPart(call.getOriginalDialedNumber()))
                                    || callParkRetrieveFAC.contentEquals(AppUtils.getUserPart(call
                                            .getOriginalDialedNumber()))) {
                                showDialpad(null);
                            }
                        }
                    }
                }

            }
        });
    }

    @Override
    public void updateBackgroundView(final Call bgCall, final Call fgCall) {
        // Refreshes the background strip for bgCall and then the video layout for fgCall.
        AppLogger.logDebug(TAG, "[call-fragment] updateBackgroundView() bgCall: " + bgCall.getId() + " fgCall:"
                + fgCall.getId());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rebuildBackgroundCalls(bgCall);
                updateVideoLayout(fgCall);

            }
        });
    }

    @Override
    public void updateCallQuality(final int quality, final boolean isVideo) {
        // Quality 0, 1 and 2 select the first, second and third quality drawables; any other value
        // keeps the previous image, which is still made visible.
        AppLogger.logDebug(TAG, "[call-fragment] updateCallQuality() level: " + quality + " isVideo:" + isVideo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CallControlFragment fragment = getCallControlFragment();

                if (null != fragment) {
                    fragment.setCallQuality(quality);
                }

                switch (quality) {

                case 0:
                    qualityImage.setImageResource(R.drawable.call_quality_1);
                    break;
                case 1:
                    qualityImage.setImageResource(R.drawable.call_quality_2);
                    break;
                case 2:
                    qualityImage.setImageResource(R.drawable.call_quality_3);
                    break;
                default:
                    break;
                }
                qualityImage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Updates the call hold, video functions UI.
     * 
     * @param call
     */
    @Override
    public void updateCallHoldAndVideoButtons(final Call call) {
        // Runs only for an accepted call; for others the buttons keep their current state.
        final boolean isAccepted = call.isAccepted();
        AppLogger.logDebug(TAG, "[call-fragment] updateCallHoldAndVideoButtons() call: " + call.getId() + " isAccepted: "
                + isAccepted);
        if (isAccepted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Remote hold disables the hold button but shows it selected with the on-hold
                    // title; a local hold keeps it enabled, selected and titled resume; otherwise
                    // it is enabled, unselected and titled hold.
                    if (call.isRemoteHold()) {
                        updateHoldUiControls(false, R.string.onhold_uppercase, true);
                    } else {
                        if (call.isOnHold()) {
                            updateHoldUiControls(true, R.string.btn_call_resume_value, true);
                        } else {
                            updateHoldUiControls(true, R.string.btn_call_hold_value, false);
                        }
                    }

                    // The video function and the control's video mode both need the call off hold
                    // and the controller able to add video.
                    gridControls.setFunctionEnabled(3,
                            (!call.isOnHold() && callController.canAddVideo()));

                    gridControls.refreshButtons();

                    CallControlFragment fragment = getCallControlFragment();
                    if (null != fragment) {
                        fragment.setVideoMode((!call.isOnHold() && callController.canAddVideo()));
                        fragment.setMuteMode(!call.isOnHold());
                    }
                }

            });
        }
    }

    /**
     * Determines the title and icon of overflow audio select button according
     * to the current audio source.
     */
    @Override
    public void updateAudioSourceUI() {
        AppLogger.logDebug(TAG, "[call-fragment] updateAudioSourceUI()");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // summaryId starts at -1 and stays there without Bluetooth, so the speaker toggle
                // gets no summary text.
                int iconId, titleId, summaryId = -1;
                boolean enabled, toggle;

                // With Bluetooth the button opens a route menu rather than toggling, and is
                // disabled while a route change is pending; its icon and summary show the route
                // now in use.
                if (callController.isBluetoothDeviceAvailable()) {
                    enabled = !callController.isWaitingForAudioRouteChange();
                    toggle = false;
                    titleId = R.string.btn_call_audio_source;
                    // Show the current audio source
                    if (callController.isAudioThroughBluetooth()) {
                        iconId = R.drawable.call_btn_bluetooth;
                        summaryId = R.string.btn_call_bluetooth;
                    } else if (callController.getSpeakerOn()) {
                        iconId = R.drawable.call_btn_speaker;
                        summaryId = R.string.btn_call_speaker_value;
                    } else {
                        iconId = R.drawable.call_btn_handset;
                        summaryId = R.string.btn_call_handset;
                    }
                } else {
                    // Without Bluetooth the button is a plain speaker toggle, matching event 2 in
                    // onCallIdSelected.
                    titleId = R.string.btn_call_speaker_value;
                    enabled = true;
                    toggle = true;
                    iconId = R.drawable.call_btn_speaker;

                }

                gridControls.setFunctionIcon(2, iconId);
                gridControls.setFunctionTitle(2, titleId);
                gridControls.setFunctionDescription(2, summaryId);
                gridControls.setFunctionEnabled(2, enabled);
                gridControls.setFunctionToggle(2, toggle);
                gridControls.refreshButtons();

                Call currentCall = callController.getCurrentCall();

                // Update video call control
                if (null != currentCall && currentCall.isVideo()) {
                    // Only a video call's control receives the same icon, toggle, enabled, title
                    // and summary values as the grid.
                    CallControlFragment callControl = getCallControlFragment();
                    if (callControl != null) {
                        callControl.setButtonState(iconId, toggle, enabled, titleId, summaryId);
                    }
                }
            }
        });
    }

    /**
     * Shows the given HTML text on the debug label, or hides the label when
     * the text is empty
     * 
     * @param txt
     *            the text to show on the debug label
     */
    @Override
    public void updateDebugText(final String txt) {
        AppLogger.logDebug(TAG, "[call-fragment] updateDebugText()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Non-empty text is rendered as HTML; empty or null text hides the label.
                if (!TextUtils.isEmpty(txt)) {
                    Spanned spanned = Html.fromHtml(txt, null, null);
                    debugText.setText(spanned);
                    debugText.setVisibility(View.VISIBLE);
                } else {
                    debugText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Executed when the last call is terminated. Removes the call controls
     * and shows the ended or rejected status.
     * 
     * @param rejected
     */
    @Override
    public void onLastCallTerminated(final boolean rejected) {
        AppLogger.logDebug(TAG, "[call-fragment] onLastCallTerminated() isRejected: " + rejected);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Call control, panels and the video layout are cleared first, then every function
                // is disabled and the ended or rejected status replaces the clock.
                removeCallControl();
                dismissAllPopups();
                removeVideoLayout();

                // Hold is reset to its unselected, disabled look with the hold title.
                updateHoldUiControls(false, R.string.btn_call_hold_value, false);
                if (rejected) {
                    statusText.setText(R.string.call_rejected);
                } else {
                    statusText.setText(R.string.call_ended);

                }
                statusText.setVisibility(View.VISIBLE);
                clockText.setVisibility(View.GONE);
                updateCallFunctionsUiControls(false);
                updateSpeakerphoneControls(false);
                gridControls.refreshButtons();
            }
        });
    }

    @Override
    public void createVideoAcceptDialog(final Call call, final SipVideoRequest videoUpgradeListener) {
        AppLogger.logDebug(TAG, "[call-fragment] createVideoAcceptDialog() " + call.getId());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The overflow panel and the call control are queued for removal before the
                // upgrade prompt appears.
                sendRemoveOverflowMenu();

                sendRemoveCallControl();

                final Activity activity = getActivity();

                if (activity != null && !isDetached()) {
                    final int callId = call.getId();

                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
                    String message;
                    try {
                        // If building the message with the caller's user part throws, the generic
                        // upgrade message is used.
                        message = getString(R.string.upgradetovideo, AppUtils.getUserPart(call.getDisplayName()));
                    } catch (Exception e) {
                        message = getString(R.string.upgradetovideo);

                    }
                    // The dialog cannot be cancelled, so it closes only through accept, decline,
                    // or removeVideoAcceptDialog.
                    builder.setTitle(getString(R.string.upgradetovideo_title)).setMessage(message).setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accepting queues the video fragment, tells the request
                                    // listener, refreshes functions and then accepts the upgrade
                                    // on the controller.
                                    sendShowVideoCallFragment();
                                    videoUpgradeListener.onVideoUpgradeAccepted();
                                    refreshCallFunctions();
                                    callController.acceptVideoUpgrade();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    videoUpgradeListener.onVideoUpgradeDeclined();
                                    // The call is looked up by id because it may have ended while
                                    // the dialog was open; if it is gone, the dialog only closes.
                                    Call call = callController.getCall(callId);
                                    if (call == null) {
                                        dialog.dismiss();
                                    } else {
                                        updateCallHoldAndVideoButtons(call);
                                        dialog.dismiss();
                                    }
                                }
                            });
                    // Any earlier accept dialog is dismissed before the field is replaced.
                    removeVideoAcceptDialog();
                    videoAcceptDialog = builder.create();
                    videoAcceptDialog.show();
                }
            }
        });
    }

    @Override
    public void removeVideoAcceptDialog() {
        // Clears the field after dismissing, so a second call does nothing.
        if (videoAcceptDialog != null) {
            videoAcceptDialog.dismiss();
            videoAcceptDialog = null;
        }
    }

    @Override
    public void onVideoStarted() {
    }

    @Override
    public void onVideoStopped() {
    }

    @Override
    public void downgradedToAudio() {
        AppLogger.logDebug(TAG, "[call-fragment] downgradedToAudio()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Functions are refreshed for audio before the video layout is removed.
                refreshCallFunctions();
                removeVideoLayout();
            }
        });
    }

    @Override
    public void refreshCallFunctions() {
        // Recomputes bottom bar, grid and overflow state for the current call; it does nothing
        // when there is no current call or the views are not created yet.
        AppLogger.logDebug(TAG, "[call-fragment] refreshCallFunctions()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Call currentCall = callController.getCurrentCall();
                if (currentCall != null && gridControls != null) {
                    // Same layout choice as in onViewCreated, repeated because a talk-first
                    // transfer can start or end during a call.
                    if (callController.hasTransferTalkFirstCalls()) // finalize transfer
                                                        // talk first
                    {
                        gridControls.hideFunction(5);
                        gridControls.hideFunction(9);
                        callControlsLayout.setVisibility(View.GONE);
                        transferControlsLayout.setVisibility(View.VISIBLE);
                    } else {
                        gridControls.showFunction(5);
                        // New call is disabled on remote hold, for test calls, before acceptance
                        // or during handover; for example an accepted normal call outside handover
                        // enables it.
                        if(currentCall.isRemoteHold() 
                            || currentCall.isTestCall()
                            || !currentCall.isAccepted()
                            || callController.isInHandover()){
                            gridControls.setFunctionEnabled(5, false);
                        }else{
                            gridControls.setFunctionEnabled(5, true);
                        }
                        
                        // Transfer is shown again only for non-conference calls; for a conference
                        // its visibility is left as it was.
                        if(!currentCall.isConference())
                            gridControls.showFunction(9);
                        callControlsLayout.setVisibility(View.VISIBLE);
                        transferControlsLayout.setVisibility(View.GONE);
                    }
                    boolean hasBackgroundCalls = callController.hasBackgroundCalls();
                    // Voice functions are always updated, then either the tablet or the video list
                    // depending on the layout.
                    CallFunctionManager.getInstance().updateVoiceFunctions(currentCall, hasBackgroundCalls);

                    if (callController.isTabletSpecific()) {
                        CallFunctionManager.getInstance().updateTabletFunctions(currentCall, hasBackgroundCalls);
                    } else {
                        CallFunctionManager.getInstance().updateVideoFunctions(currentCall, hasBackgroundCalls);
                    }
                    gridControls.refreshButtons();

                    // Audio source and overflow are updated after the function lists because
                    // hasCallOverflow reads those lists.
                    updateAudioSourceUI();

                    if (hasCallOverflow()) {
                        overflowButton.setVisibility(View.VISIBLE);
                    } else {
                        overflowButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /*************************************************************************************************
     * SECTION END - CALL EVENTS
     ***********************************************************************************************/

    /**
     * Shows the video call fragment when the foreground call has video,
     * otherwise removes the video layout.
     * 
     * @param foregroundCall
     * 
     */
    @Override
    public void updateVideoLayout(final Call foregroundCall) {
        // A video call that is accepted or in early media gets the video fragment queued; any
        // other foreground call has the video layout removed.
        AppLogger.logDebug(TAG, "[call-fragment] updateVideoLayout()" + foregroundCall.getId());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (foregroundCall.isVideo() && foregroundCall.isAcceptedOrEarlyMedia()) {
                    sendShowVideoCallFragment();

                } else {
                    removeVideoLayout();
                }
            }
        });
    }

    /**
     * Shows the given background call, or hides the background call area
     * when there is none.
     */
    @Override
    public void rebuildBackgroundCalls(final Call bgCall) {
        // Phones only: the strip is emptied and, when a background call exists, one
        // CallBackgroundView is added for it; the phone call control is then updated with the same
        // call, which may be null.
        AppLogger.logDebug(TAG, "[call-fragment] rebuildBackgroundCalls()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!callController.isTabletSpecific()) {
                    waitingCallsLayout.removeAllViews();

                    if (bgCall == null) {
                        waitingCallsLayout.setVisibility(View.GONE);
                    } else {
                        CallBackgroundView backgroundView = new CallBackgroundView(waitingCallsLayout.getContext());
                        backgroundView.setOnClickListener(new View.OnClickListener() {
                            // Click on the background call to swap the calls
                            @Override
                            public void onClick(View v) {
                                // Tapping the background view reads its tag as an Integer call id
                                // and swaps that call to the foreground.
                                callController.swapCalls(callController.getCall((Integer) v.getTag()));
                            }
                        });

                        backgroundView.setCall(bgCall);
                        waitingCallsLayout.addView(backgroundView);
                        waitingCallsLayout.setVisibility(View.VISIBLE);
                    }
                    updateVideoBackgroundCalls(bgCall); // show the background
                                                         // call if present
                }
            }
        });
    }

    /*********************************************************************************************
     * SECTION START : MESSAGE PROCESSING TRIGGERS
     *********************************************************************************************/

    @Override
    public void videoStarted() {
        // The overflow removal is queued before the call control show.
        AppLogger.logDebug(TAG, "[call-fragment] videoStarted()");

        sendMessage(MSG_SHOW_OVERFLOW_UI, MSG_REMOVE_CALL_CONTROL);
        sendMessage(MSG_SHOW_CALL_CONTROL, MSG_SHOW_CALL_CONTROL);
    }

    private void sendShowOverflowMenu() {
        AppLogger.logDebug(TAG, "[call-fragment] sendShowOverflowMenu()");
        sendMessage(MSG_SHOW_OVERFLOW_UI, MSG_SHOW_CALL_CONTROL);
    }

    private void sendRemoveOverflowMenu() {
        AppLogger.logDebug(TAG, "[call-fragment] sendRemoveOverflowMenu()");
        sendMessage(MSG_SHOW_OVERFLOW_UI, MSG_REMOVE_CALL_CONTROL);
    }

    private void sendShowAudioSourcesFragment() {
        AppLogger.logDebug(TAG, "[call-fragment] sendShowAudioSourcesFragment()");
        sendMessage(MSG_SHOW_AUDIO_SOURCES_UI, MSG_SHOW_CALL_CONTROL);
    }

    private void sendRemoveAudioSourcesFragment() {
        AppLogger.logDebug(TAG, "[call-fragment] sendRemoveAudioSourcesFragment()");
        sendMessage(MSG_SHOW_AUDIO_SOURCES_UI, MSG_REMOVE_CALL_CONTROL);
    }

    /**
     * Public so the hosting side can request call control through the same queue.
     */
    public void sendShowCallControl() {
        AppLogger.logDebug(TAG, "[call-fragment] sendShowCallControl()");
        sendMessage(MSG_SHOW_CALL_CONTROL, MSG_SHOW_CALL_CONTROL);
    }

    private void sendDetachCallControl() {
        AppLogger.logDebug(TAG, "[call-fragment] sendDetachCallControl()");
        sendMessage(MSG_SHOW_CALL_CONTROL, MSG_DETACH_CALL_CONTROL);
    }

    private void sendRemoveCallControl() {
        AppLogger.logDebug(TAG, "[call-fragment] sendRemoveCallControlMessage()");
        sendMessage(MSG_SHOW_CALL_CONTROL, MSG_REMOVE_CALL_CONTROL);
    }

    private void sendShowVideoCallFragment() {
        AppLogger.logDebug(TAG, "[call-fragment] sendShowVideoCallFragmentMessage()");
        sendMessage(MSG_SHOW_VIDEO_CALL_UI, MSG_SHOW_CALL_CONTROL);
    }

    private void sendRemoveVideoCallFragment() {
        AppLogger.logDebug(TAG, "[call-fragment] sendRemoveVideoCallFragmentMessage()");
        sendMessage(MSG_SHOW_VIDEO_CALL_UI, MSG_REMOVE_CALL_CONTROL);
    }

    private void sendUpdateSecurityFragment() {
        AppLogger.logDebug(TAG, "[call-fragment] sendUpdateSecurityFragmentMessage()");
        // The security message needs no action, so 0 is sent as arg1.
        sendMessage(MSG_UPDATE_SECURITY_UI, 0);
    }

    private void sendMessage(int what, int type) {
        // Message.obtain reuses pooled messages; what names the UI element and arg1 the action, as
        // processMessage expects.
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = type;
        handler.sendMessage(message);
    }

    /*************************************************************************************************
     * SECTION END: MESSAGE PROCESSING TRIGGERS
     ***********************************************************************************************/

    /*************************************************************************************************
     * SECTION START: USER INTERFACE HELPER METHODS
     ***********************************************************************************************/

    /**
     * Add the audio sources fragment if not already shown.
     */
    private void showAudioSourcesFragment() {
        // Adds the audio-source panel once, placed relative to the tablet call control or at the
        // standard bottom offset.
        AppLogger.logDebug(TAG, "[call-fragment] showAudioSourcesFragment()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field guards against a second panel; removeAudioSourcesFragment clears it
                // so the next show creates a new one.
                if (audioSourcesFragment == null) {
                    FragmentManager fm = getChildFragmentManager();
                    audioSourcesFragment = AudioSourceMenuFragment.newInstance(CallFragment.this);
                    Bundle bundle = new Bundle();
                    // On tablets with an attached control view the panel is placed from the top,
                    // at the control's window y plus half the bottom bar height; with the control
                    // at y 900 and a 120 pixel bar that gives 960. Phones and tablets without such
                    // a view use the bottom offset.
                    if (CallController.getInstance().isTabletSpecific()) {
                        CallControlFragment callControlFragment = getCallControlFragment();
                        if (callControlFragment != null && callControlFragment.getView() != null
                                && !callControlFragment.isDetached()) {
                            int[] location = new int[2];
                            callControlFragment.getView().getLocationInWindow(location);
                            bundle.putBoolean("LOC_TOP", true);
                            bundle.putInt(
                                    "LOC_OFFSET",
                                    location[1]
                                            + AppUtils.getDimensionOffset(getActivity(), R.dimen.bottom_bar_height) / 2);

                        } else {

                            bundle.putBoolean("LOC_TOP", false);
                            bundle.putInt("LOC_OFFSET",
                                    AppUtils.getDimensionOffset(getActivity(), R.dimen.bottom_overflow_offset));

                        }

                    } else {
                        bundle.putBoolean("LOC_TOP", false);
                        bundle.putInt("LOC_OFFSET",
                                AppUtils.getDimensionOffset(getActivity(), R.dimen.bottom_overflow_offset));
                    }
                    audioSourcesFragment.setArguments(bundle);

                    audioSourcesFragment.show(fm, "AUDIO_SOURCES_FRAGMENT");
                }
            }
        });
    }

    /**
     * Remove the audio sources fragment if currently attached
     */
    private void removeAudioSourcesFragment() {
        // Dismisses the panel and clears the guard field, so the next show builds a new one.
        AppLogger.logDebug(TAG, "[call-fragment] removeAudioSourcesFragment()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (audioSourcesFragment != null) {
                    audioSourcesFragment.dismiss();
                    audioSourcesFragment = null;
                }
            }
        });
    }

    /**
     * Add the call overflow fragment if not already shown.
     */
    private void showCallOverflow() {
        // Adds the overflow menu once; on tablets it also shows voice controls and uses the same
        // placement rule as the audio-source panel.
        AppLogger.logDebug(TAG, "[call-fragment] showCallOverflow()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field guards against a second overflow panel; removeCallOverflow clears it.
                if (callOverflowFragment == null) {
                    FragmentManager fm = getChildFragmentManager();
                    callOverflowFragment = new CallMenuFragment();
                    Bundle bundle = new Bundle();
                    boolean isTabletSpecific = CallController.getInstance().isTabletSpecific();

                    // SHOW_VOICE_CONTROL is true exactly for tablet layouts.
                    bundle.putBoolean("SHOW_VOICE_CONTROL", isTabletSpecific);
                    if (!isTabletSpecific) {
                        bundle.putBoolean("LOC_TOP", false);
                        bundle.putInt("LOC_OFFSET",
                                AppUtils.getDimensionOffset(getActivity(), R.dimen.bottom_overflow_offset));
                    } else {
                        CallControlFragment callControlFragment = getCallControlFragment();
                        if (callControlFragment != null && callControlFragment.getView() != null
                                && !callControlFragment.isDetached()) {

                            int[] location = new int[2];
                            callControlFragment.getView().getLocationInWindow(location);
                            bundle.putBoolean("LOC_TOP", true);
                            bundle.putInt(
                                    "LOC_OFFSET",
                                    location[1]
                                            + AppUtils.getDimensionOffset(getActivity(), R.dimen.bottom_bar_height) / 2);

                        } else {

                            bundle.putBoolean("LOC_TOP", false);
                            bundle.putInt("LOC_OFFSET",
                                    AppUtils.getDimensionOffset(getActivity(), R.dimen.bottom_overflow_offset));

                        }
                    }
                    callOverflowFragment.setArguments(bundle);
                    // The menu reports its choices back to this fragment as its listener.
                    callOverflowFragment.setListener(CallFragment.this);
                    callOverflowFragment.show(fm, "CALL_OVERFLOW_FRAGMENT");
                }
            }
        });
    }

    /**
     * Remove the call overflow fragment if currently attached
     */
    private void removeCallOverflow() {
        // Dismisses the overflow menu and clears its guard field.
        AppLogger.logDebug(TAG, "[call-fragment] removeCallOverflow()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callOverflowFragment != null) {
                    callOverflowFragment.dismiss();
                    callOverflowFragment = null;
                }
            }
        });
    }

    /**
     * Removes all popups and shows the calling or ringing state of the call
     * 
     * @param call
     */
    @Override
    public void onCallStatusCallingOrRinging(final boolean isCalling, final Call call) {
        // Resets the screen for a call being placed or ringing: panels closed, functions disabled,
        // caller shown and the status text replacing the clock.
        AppLogger.logDebug(TAG, "[call-fragment] onCallStatusCallingOrRinging()" + call.getId());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissAllPopups();
                refreshCallFunctions();
                displayNameText.setText(call.getDisplayName());
                // During handover the number is wrapped in the handover message format.
                if (callController.isInHandover()) {
                    displayMobileText.setText(String.format(getString(R.string.handover_message),
                            call.getDisplayNumber()));
                } else {
                    displayMobileText.setText(call.getDisplayNumber());
                }
                // Hold is disabled and unselected, titled hold.
                updateHoldUiControls(false, R.string.btn_call_hold_value, false);
                updateCallFunctionsUiControls(false);
                gridControls.refreshButtons();
                // Outgoing calls show the calling status text, incoming ones the ringing text.
                if (isCalling) {
                    statusText.setText(R.string.callingnull);
                } else {
                    statusText.setText(R.string.ringing);
                }

                statusText.setVisibility(View.VISIBLE);
                clockText.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCallStatusEarlyMedia(final Call call) {
        // Functions stay disabled in early media except the dialpad, which
        // updateCallFunctionsUiControls keeps enabled for early media.
        AppLogger.logDebug(TAG, "[call-fragment] onCallStatusEarlyMedia()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCallFunctionsUiControls(false);
                gridControls.refreshButtons();
                // Video calls get the video fragment queued and functions refreshed.
                if (call.isVideo()) {
                    sendShowVideoCallFragment();
                    refreshCallFunctions();
                }
            }

        });
    }

    @Override
    public void onCallStatusIncall(final boolean isFAC, final boolean isNewCall) {

        AppLogger.logDebug(TAG, "[call-fragment] onCallStatusIncall()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Feature access code calls keep the dialpad open so the code exchange can
                // continue; other calls close it with the other panels.
                dismissPopupWindows(!isFAC);
                refreshCallFunctions();
                updateHoldUiControls(true, R.string.btn_call_hold_value, false);
                updateCallFunctionsUiControls(true);
                updateSpeakerphoneControls(true);
                gridControls.refreshButtons();
                // Only a new call resets the clock text to its initial value; an existing call
                // keeps its running time.
                if (isNewCall) {
                    statusText.setText(""); // Make sure status text is not
                                            // available!
                    statusText.setVisibility(View.GONE);
                    clockText.setVisibility(View.VISIBLE);
                    clockText.setText(R.string.call_duration_init);
                }
            }
        });
    }

    @Override
    public void onCallStatusHold(final boolean isRemoteHold) {
        // Shows the held state; a remote hold leaves the hold button disabled so it cannot be
        // resumed locally.
        AppLogger.logDebug(TAG, "[call-fragment] onCallStatusHold() isRemote:" + isRemoteHold);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissAllPopups();
                refreshCallFunctions();
                if (isRemoteHold) {
                    updateHoldUiControls(false, R.string.onhold_uppercase, true);
                } else {
                    updateHoldUiControls(true, R.string.btn_call_resume_value, true);

                }
                // The status text replaces the clock while on hold, and call functions plus the
                // speaker are disabled.
                statusText.setText(R.string.onhold_uppercase);
                statusText.setVisibility(View.VISIBLE);
                clockText.setVisibility(View.GONE);
                updateCallFunctionsUiControls(false);
                updateSpeakerphoneControls(false);
                gridControls.refreshButtons();
            }

        });
    }

    @Override
    public void onCallStatusHandover() {
        // Disables hold, functions and speaker during handover and wraps the number text now shown
        // into the handover message.
        AppLogger.logDebug(TAG, "[call-fragment] onCallStatusHandover()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissAllPopups();
                refreshCallFunctions();
                // A text id of 0 keeps the hold button's current title.
                updateHoldUiControls(false, 0, false);
                updateCallFunctionsUiControls(false);
                updateSpeakerphoneControls(false);
                gridControls.refreshButtons();
                displayMobileText.setText(String.format(getString(R.string.handover_message), displayMobileText
                        .getText().toString()));
            }
        });
    }

    @Override
    public void onCallStatusResume() {
        // Returns the screen to its active look: hold titled hold and enabled, status hidden,
        // clock shown, functions and speaker enabled.
        AppLogger.logDebug(TAG, "[call-fragment] onCallStatusResume()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissAllPopups();
                refreshCallFunctions();
                updateHoldUiControls(true, R.string.btn_call_hold_value, false);
                statusText.setText("");
                statusText.setVisibility(View.GONE);
                clockText.setVisibility(View.VISIBLE);
                updateCallFunctionsUiControls(true);
                updateSpeakerphoneControls(true);
                gridControls.refreshButtons();
            }
        });
    }

    @Override
    public void onCallStatusEndRequested() {
        // Disables functions, speaker and hold while the call is ending; -1 keeps the hold title.
        AppLogger.logDebug(TAG, "[call-fragment] onCallStatusEndRequested()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissAllPopups();
                refreshCallFunctions();
                updateCallFunctionsUiControls(false);
                updateSpeakerphoneControls(false);
                updateHoldUiControls(false, -1, false);
                gridControls.refreshButtons();

            }
        });

    }

    /** ------ HELPERS */

    private void updateCallDisplay(Call call) {
        // Shows name and number, then chooses the avatar: a tinted group image for conferences, a
        // tinted conference image for test calls, otherwise a room name or a profile image.
        avatarImage.setVisibility(View.VISIBLE);
        displayNameText.setText(call.getDisplayName());
        if (callController.isInHandover()) {
            displayMobileText.setText(String.format(getString(R.string.handover_message), call.getDisplayNumber()));
        } else {
            displayMobileText.setText(call.getDisplayNumber());
        }
        if (call.isConference()) {
            // Change avatar image to a conference
            avatarImage.setImageDrawable(AppUtils.getTintedDrawable(avatarImage.getContext(),
                    R.drawable.avatar_group,
                    CallController.getInstance().getColorProvider().getPrimaryButtonColor(avatarImage.getContext())));

        } else if (call.isTestCall()) {
            avatarImage.setImageDrawable(AppUtils.getTintedDrawable(avatarImage.getContext(),
                    R.drawable.avatar_conference, CallController.getInstance().getColorProvider()
                            .getPrimaryButtonColor(avatarImage.getContext())));
        } else {
            // Loads if possible the profile image
            String name = callController.getRoomCallName(call);
            String number = call.getDisplayNumber();

            // A room name replaces the display name and hides the avatar; without one, the
            // controller loads an image into the avatar from the name and number.
            if (!TextUtils.isEmpty(name)) {
                displayNameText.setText(name);
                avatarImage.setVisibility(View.GONE);
            } else {
                name = call.getDisplayName();
                callController.displayImage(name, number, avatarImage);
            }
        }
    }

    /**
     * Updates the number of chat messages to the badge on the chat icon
     */
    public void updateMessageCount() {
        // The count is read before the UI work is posted, so the badge shows the value at call
        // time.
        final int count = callController.getMessageCount();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String unreadMessageString = "";
                if (badgeText != null) {
                    badgeText.setText(String.valueOf(count));
                    // The badge number is always set, but it is visible only above zero; zero
                    // leaves it invisible while keeping its space.
                    if (count > 0) {
                        badgeText.setVisibility(View.VISIBLE);
                    } else {
                        badgeText.setVisibility(View.INVISIBLE);
                    }
                    // The accessibility text adds the unread count on a new line, with the
                    // singular chat string for 1 and the plural string otherwise.
                    if (count >= 1) {
                        unreadMessageString += "\n";
                        unreadMessageString += getString(R.string.accessibility_count_unread_items,
                                Integer.toString(count), count == 1 ? getString(R.string.accessibility_chat)
                                        : getString(R.string.accessibility_chats));
                    }

                    chatLayout.setContentDescription(getString(R.string.accessibility_chatlist)
                            + unreadMessageString);
                }

                CallControlFragment fragment = getCallControlFragment();
                if (null != fragment) {
                    // The call control gets the same count and chooses its layout from it.
                    fragment.setLayoutMode(count);
                }
            }
        });
    }

    /*************************************************************************************************
     * SECTION END: USER INTERFACE HELPER METHODS
     ***********************************************************************************************/

    @Override
    protected View getDefaultFocusView() {
        // No view is offered as the default focus target.
        return null;
    }

    @Override
    public void dismissCallDialogs() {
        // Ensure all dialogs are dismissed
        if (callDialog != null) {
            callDialog.dismiss();
            callDialog = null;
        }

        removeVideoAcceptDialog();

        if (transferOptionsDialog != null) {
            transferOptionsDialog.dismiss();
            transferOptionsDialog = null;
        }
        if (transferNumberDialog != null) {
            // Focus is moved to the default view before the number dialog, which holds a text
            // field, is dismissed.
            focusDefaultView();
            transferNumberDialog.dismiss();
            transferNumberDialog = null;
        }
    }
}
