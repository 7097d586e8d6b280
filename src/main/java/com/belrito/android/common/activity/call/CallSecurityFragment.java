/*
 * Shows the call's security classification level and the call recording controls, and lets the
 * user pick a new level or start, pause, resume and stop recording. onViewCreated binds both
 * groups of views. It registers this fragment as the listener of the security manager and, when
 * recording is allowed, of the recording manager. Their callbacks post view changes with
 * runOnUiThread and check the activity before and after posting. Clicks only send requests to the
 * managers: the record button is disabled and a processing message is shown until a recording
 * callback sets the controls again. classificationDialog is shared between the picker, several
 * callbacks and onDestroy, which dismiss it.
 */
package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.activity.ListPreferenceAdapter;
import com.belrito.android.common.activity.ListPreferenceItem;
import com.belrito.android.common.callfunctions.CallLifecycleListener;
import com.belrito.android.common.callfunctions.CallRecordingManager;
import com.belrito.android.common.callfunctions.RecordingListener;
import com.belrito.android.common.callfunctions.SecurityClassificationManager;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

/**
 * This Fragment shows the current classification
 * level and allows the end user to change it.
 */
 
public class CallSecurityFragment extends Fragment implements View.OnClickListener, 
    RecordingListener, CallLifecycleListener {

    // Class Security Views
    private LinearLayout securityControls;
    /**
     * An ImageView used as a button: onClick compares the clicked view with this field by identity
     * and opens the classification picker when they match.
     */
    private ImageView securityOverrideSpinner;
    private TextView securityLevelText;
    
    // Recording Views
    private ImageButton recordButton;
    private ImageButton stopButton;
    private LinearLayout recordingInfoLayout;
    private TextView  recordingInfoText;
    
    /**
     * Null until the picker is first opened, then holds the most recently created dialog so that
     * callbacks and onDestroy can close it.
     */
    private CustomAlertDialog classificationDialog = null;
    /**
     * Read once from the CallController singleton when the fragment is constructed, so the
     * fragment keeps talking to this same manager for its whole life.
     */
    private SecurityClassificationManager securityManager = 
        CallController.getInstance().getSecurityClassificationManager();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.incall_security_layout, container, false);
    }
    
    @Override
    public void onDestroy() {
        dismissClassificationDialog(); // dispose the dialog that is opened if activity leaks it.
        // Drops this fragment as the security listener so the manager stops posting updates to a
        // destroyed fragment; the listener was set in bindSecurityViews.
        securityManager.clearListener();
        super.onDestroy();
    }

    /**
     * Binds the security and recording views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both binders assign their view fields before registering this fragment as a listener, so
        // a callback never reaches a null view field.
        bindSecurityViews(view);
        bindRecordingViews(view);
        super.onViewCreated(view, savedInstanceState);
    }
    
    //////////////////////////////////////////////////////////////////////
    //                                                                  //
    //                      SECURITY & BINDING                          //
    //                                                                  //
    //////////////////////////////////////////////////////////////////////
    
    /**
     * Binds views for classification
     */
    private void bindSecurityViews(View view) {
        securityControls = (LinearLayout) 
            view.findViewById(R.id.securityControls);
        securityOverrideSpinner = (ImageView) 
            view.findViewById(R.id.securityOverrideSpinner);
        securityOverrideSpinner.setOnClickListener(this);
        securityLevelText = (TextView) 
            view.findViewById(R.id.callSecurityLevelText);
        
        // Fills the text and its color before any callback can arrive, so the first frame already
        // shows a level.
        updateSecurityLevel();
        
        // Registered only after securityLevelText is assigned and filled; a callback that arrived
        // earlier would find the view field still null.
        securityManager.setListener(this);
        
        // With classification disabled the whole control row is removed from layout; onCallEnded
        // can still make it visible again later.
        if (!securityManager.isSecurityClassificationEnabled()) {
            securityControls.setVisibility(View.GONE);
        }
    }
    
    /**
     * Update the security level.
     */
    private void updateSecurityLevel() {
        // The manager's last level is only a fallback: when CallController has a current call,
        // that call's own level replaces it, and with no call the fallback is shown as is.
        String securityLevel = securityManager.getLastLevel();
        
        // We will display the current classification of the call
        Call currentCall = CallController.getInstance().getCurrentCall();
        if (currentCall != null) {
            securityLevel = currentCall.getSecurityLevel();
        }
        
        // The text must be set first because updateSecurityLevelColor reads it back from the view
        // to choose the color.
        securityLevelText.setText(securityLevel);
        updateSecurityLevelColor();
    }
    
    /**
     * Unlike onCallEnded, this callback carries the level to show, so the text is set directly
     * from the argument without asking the manager or the call.
     */
    @Override
    public void onCallStartedWithId( 
            final String newSecurityClassificationLevel) {
        // Checked before posting and again inside the runnable, because the activity can start
        // finishing between the post and the moment the UI thread runs it.
        Activity activity = getActivity();
        if (isActivityActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (isActivityActive(activity)) { // User can finish the current activity before processing this handler.
                        dismissClassificationDialog();
                        // Text before color, since the color is derived from the text now in the
                        // view.
                        securityLevelText.setText(newSecurityClassificationLevel);
                        updateSecurityLevelColor();
                    }
                }
            });
        }
    }
    
    /**
     * Closes the picker and shows the change-failed toast; the level text and its color are left
     * as they were.
     */
    @Override
    public void onCallStarted( ) {
        Activity activity = getActivity();
        if (isActivityActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Activity activity = getActivity();
                    if (isActivityActive(activity)) { // User can finish the current activity before processing this handler.
                        dismissClassificationDialog();
                        Toast.makeText(getActivity(), R.string.security_classification_change_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
    
    /**
     * Shows the updated toast only if the picker was still open; it then makes the controls
     * visible and reloads the level from the current call or the manager.
     */
    @Override
    public void onCallEnded( ) {
        Activity activity = getActivity();
        if (isActivityActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    
                    Activity activity = getActivity();
                    if (isActivityActive(activity)) { // User can finish the current activity before processing this handler.
                        // Ties the toast to an open picker, so a refresh with no pending choice
                        // shows no message.
                        if (classificationDialog != null && classificationDialog.isShowing()) {
                            dismissClassificationDialog();
                            Toast.makeText(getActivity(), 
                                R.string.security_classification_updated, Toast.LENGTH_SHORT).show();                  
                        }
                                  
                        // show the security controls
                        securityControls.setVisibility(View.VISIBLE);
                        // Update security level
                        updateSecurityLevel();
                    }
                }
            });
        }
    }
    
    /**
     * Hides the classification row and tells the user changes are disabled; in this class only
     * onCallEnded shows the row again.
     */
    @Override
    public void onCallHeld() {
        Activity activity = getActivity();
        if (isActivityActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (isActivityActive(activity)) { // User can finish the current activity before processing this handler.
                        dismissClassificationDialog();
                        Toast.makeText(getActivity(), 
                            R.string.security_classification_disabled, Toast.LENGTH_SHORT).show();                  
                        
                        // hide class control
                        securityControls.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Can be called before any dialog exists or after it has closed; the null and isShowing checks
     * make it do nothing then.
     */
    private void dismissClassificationDialog() {                
        if (classificationDialog != null && classificationDialog.isShowing()) {
            classificationDialog.dismiss();
        }
    }
    
    /**
     * Update the security level color.
     */
    private void updateSecurityLevelColor() {
        // getContext is null once the fragment is detached; the color update is then skipped and
        // the text keeps its previous color.
        Context context = getContext();
        if (context != null) {
            // contentEquals compares the default level String with the CharSequence in the view.
            // If the default is A and the view shows A, the text is gray; if it shows B, red.
            if (securityManager.getDefaultLevel().contentEquals(securityLevelText.getText())) {
                securityLevelText.setTextColor(
                    ContextCompat.getColor(context, R.color.CallSecondaryText));
            }
            else {
                securityLevelText.setTextColor(
                    ContextCompat.getColor(context, R.color.CallSymbolicRed));
            }
        }
    }
        
    //////////////////////////////////////////////////////////////////////
    //                                                                  //
    //                  RECORDING AND VIEW BINDING                      //
    //                                                                  //
    //////////////////////////////////////////////////////////////////////
    
    private void bindRecordingViews(View view) {
        // Kept as a local because only its visibility is changed, and only during binding.
        View recordingControls = 
            view.findViewById(R.id.recordingControls);
    
        recordingInfoLayout = (LinearLayout)
            view.findViewById(R.id.recordingInfo);

        recordingInfoText = (TextView)
            view.findViewById(R.id.recordingInfoMessage);

        recordButton = (ImageButton) 
            view.findViewById(R.id.recBtn);
        // Both buttons start disabled and unfocusable; only recording callbacks
        // (onRecordingStarted, onRecordingPaused, enableRecordingControls) enable them.
        recordButton.setOnClickListener(this);
        recordButton.setSelected(false);
        recordButton.setEnabled(false);
        recordButton.setFocusable(false); // disable for accessibility touch

        stopButton = (ImageButton) view.findViewById(R.id.stopBtn);
        stopButton.setOnClickListener(this);
        stopButton.setEnabled(false);
        stopButton.setFocusable(false); // disable for accessibility touch

        // When recording is not allowed the controls stay INVISIBLE, keeping their space, the info
        // views are GONE, and no recording listener is registered, so no recording callbacks reach
        // this fragment.
        if (!CallRecordingManager.getInstance().isRecordingAllowed()) {
            recordingControls.setVisibility(View.INVISIBLE); 
            recordingInfoLayout.setVisibility(View.GONE); 
            recordingInfoText.setVisibility(View.GONE); 
        } 
        else {
            recordButton.setBackgroundResource(
                R.drawable.call_button_security_record_stopped);
            recordButton.setSelected(false);
            recordButton.setFocusable(false); // disable for accessibility touch

            // Mode strings select the layout: always hides the whole control row;
            // always-pause-resume and on-demand hide the stop button; on-demand-user-start shows
            // it. Any other string leaves the layout's own visibility.
            String mode = CallRecordingManager.getInstance().getMode();
            if ("always".equals(mode)) {
                // Always-on recording has no controls.
                recordingControls.setVisibility(View.GONE);                  
            } 
            else if ("always-pause-resume".equals(mode)) {
                // No stop button for pause/resume
                stopButton.setVisibility(View.GONE);
            } 
            else if ("on-demand".equals(mode)) {
                // No stop button for on-demand recording.
                stopButton.setVisibility(View.GONE);
            }         
            else if ("on-demand-user-start".equals(mode)) {
                // Stop button is shown for user-started on-demand recording.
                stopButton.setVisibility(View.VISIBLE);
            }         

            // A recording already running when the view is built gets its started state right away
            // instead of waiting for a callback; onRecordingStarted posts, so the update runs
            // after binding returns.
            if (CallRecordingManager.getInstance().isRecording()) {
                onRecordingStarted();
            }
            
            // Registered last, after every recording view field is assigned.
            CallRecordingManager.getInstance().setListener(this);
        }
    }
    
    /**
     * Returns the on-demand modes to a ready-to-start state after a stop. For any other mode
     * neither branch matches and no view changes.
     */
    private void enableRecordingControls() {
        Activity activity = getActivity();
        if (isActivityActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (isActivityActive(activity)) { // User can finish the current activity before processing this handler.
                        String mode = CallRecordingManager.getInstance().getMode();
                        if ("on-demand".equals(mode)) {
                            recordButton.setBackgroundResource(
                                R.drawable.call_button_security_record_started);
                            recordButton.setEnabled(true);
                            recordButton.setFocusable(true); // enable for accessibility touch
                            recordButton.setContentDescription(
                                getString(R.string.accessibility_callrecording_start));
                            // Plain on-demand has no stop button at any point, and the info line
                            // is hidden while idle.
                            stopButton.setVisibility(View.GONE);
                            recordingInfoLayout.setVisibility(View.GONE); 
                            recordingInfoText.setVisibility(View.GONE); 
                        }
                        else if ("on-demand-user-start".equals(mode)) {
                            recordButton.setBackgroundResource(
                                R.drawable.call_button_security_record_stopped);
                            recordButton.setEnabled(true);
                            recordButton.setFocusable(true); // enable for accessibility touch
                            recordButton.setContentDescription(
                                getString(R.string.accessibility_callrecording_start));
                            // In user-start mode the stop button stays visible but disabled while
                            // nothing is recording; onRecordingStarted enables it.
                            stopButton.setVisibility(View.VISIBLE);
                            stopButton.setEnabled(false);
                            stopButton.setFocusable(false); // disable for accessibility touch
                            recordingInfoLayout.setVisibility(View.GONE);
                            recordingInfoText.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets the buttons for the current mode, then every mode, including an unknown string, shows
     * the recording message. setSelected(true) only changes the button's look; onClick decides
     * from the manager's isRecording and isPaused, not from this state.
     */
    @Override
    public void onRecordingStarted() {
        Activity activity = getActivity();
        if (isActivityActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (isActivityActive(activity)) { // User can finish the current activity before processing this handler.
                        String mode = CallRecordingManager.getInstance().getMode();
                        
                        // Always-on recording offers no control, so both buttons are hidden rather
                        // than disabled.
                        if ("always".equals(mode)) {
                            recordButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.GONE);
                        } 
                        else if ("always-pause-resume".equals(mode)) {
                            recordButton.setBackgroundResource(
                                R.drawable.call_button_security_record_started);
                            recordButton.setEnabled(true);
                            recordButton.setFocusable(true); // enable for accessibility touch
                            recordButton.setSelected(true);
                            recordButton.setContentDescription(
                                getString(R.string.accessibility_callrecording_pause));
                            
                            stopButton.setVisibility(View.GONE);
                        } 
                        else if ("on-demand".equals(mode)) {
                            recordButton.setBackgroundResource(
                                R.drawable.call_button_security_record_started);
                            recordButton.setEnabled(true);
                            recordButton.setFocusable(true); // enable for accessibility touch
                            recordButton.setSelected(true);
                            recordButton.setContentDescription(
                                getString(R.string.accessibility_callrecording_recording));

                            stopButton.setVisibility(View.GONE);  // Can only pause, not stop.
                        }         
                        else if ("on-demand-user-start".equals(mode)) {
                            recordButton.setBackgroundResource(
                                R.drawable.call_button_security_record_started);
                            recordButton.setEnabled(true);
                            recordButton.setFocusable(true); // enable for accessibility touch
                            recordButton.setSelected(true);
                            recordButton.setContentDescription(
                                getString(R.string.accessibility_callrecording_pause));

                            stopButton.setVisibility(View.VISIBLE);
                            stopButton.setEnabled(true);
                            stopButton.setFocusable(true); // enable for accessibility touch
                        }         

                        // Shared tail for all modes: the info line is shown with the recording
                        // text.
                        recordingInfoLayout.setVisibility(View.VISIBLE); 
                        recordingInfoText.setVisibility(View.VISIBLE); 
                        recordingInfoText.setText(
                            R.string.call_recording_recording);
                    }
                }
            });
        }
    }

    /**
     * Runs on the calling thread but only reads the mode and delegates to helpers that post to the
     * UI thread. For the two always modes a stop means recording is unavailable; every other mode
     * goes to enableRecordingControls.
     */
    @Override
    public void onRecordingStopped() {
        String mode = CallRecordingManager.getInstance().getMode();
        if ("always-pause-resume".equals(mode) ||
                "always".equals(mode)) {
            disableRecordingControls();
        }
        else {
            enableRecordingControls();
        }
    }

    /**
     * Clears the selected look, labels the button for resume and enables stop; button visibility
     * is not touched, so a stop button hidden by the mode stays hidden.
     */
    @Override
    public void onRecordingPaused() {
        Activity activity = getActivity();
        if (isActivityActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (isActivityActive(activity)) { // User can finish the current activity before processing this handler.
                        recordButton.setSelected(false); 
                        recordButton.setEnabled(true);
                        recordButton.setFocusable(true); // enable for accessibility touch
                        recordButton.setContentDescription(
                            getString(R.string.accessibility_callrecording_resume));

                        stopButton.setEnabled(true);
                        stopButton.setFocusable(true); // enable for accessibility touch

                        recordingInfoLayout.setVisibility(View.VISIBLE); 
                        recordingInfoText.setVisibility(View.VISIBLE); 
                        recordingInfoText.setText(
                            R.string.call_recording_paused);
                    }
                }
            });
        }
    }

    /**
     * Disables both buttons and shows the unavailable message; visibility of the buttons is left
     * as it was.
     */
    private void disableRecordingControls() {
        Activity activity = getActivity();
        if (isActivityActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (isActivityActive(activity)) {
                        recordButton.setEnabled(false);
                        recordButton.setFocusable(false); // disable for accessibility touch
                        recordButton.setContentDescription(
                            getString(R.string.accessibility_callrecording_start));

                        stopButton.setEnabled(false);
                        stopButton.setFocusable(false); // disable for accessibility touch

                        recordingInfoLayout.setVisibility(View.VISIBLE); 
                        recordingInfoText.setVisibility(View.VISIBLE); 
                        recordingInfoText.setText(
                            R.string.call_recording_unavailable);
                    }
                }
            });
        }
    }
    
    //////////////////////////////////////////////////////////////////////
    //                                                                  //
    //                         UI ACTIONS                               //
    //                                                                  //
    //////////////////////////////////////////////////////////////////////
    

    @Override
    public void onClick(View clickedView) {
        // Works because the same View instances were stored during binding and registered with
        // this listener.
        if (clickedView == securityOverrideSpinner) {
            final ArrayList<String> items = 
                securityManager.getAllowedLevels();
            // Null or empty list: no dialog opens and the click is ignored.
            if (items == null || items.isEmpty()) {
                return;
            }

            ArrayList<ListPreferenceItem> spinnerItems = 
                new ArrayList<ListPreferenceItem>();
            for (String item : items) {
                ListPreferenceItem spinnerItem = new ListPreferenceItem(item);
                // Case-insensitive match against the manager's current level, so "abc" and "ABC"
                // both get checked; this uses getCurrentLevel while the text view uses
                // getLastLevel or the call's level.
                if (securityManager.getCurrentLevel().equalsIgnoreCase(item)) {                
                    spinnerItem.setChecked(true);
                }
                
                spinnerItems.add(spinnerItem);
            }
                        
            // The item list is built even if the activity is finishing; in that case nothing is
            // shown.
            Activity activity = getActivity();
            if (isActivityActive(activity)) {
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);

                ListView list = new ListView(activity);
                list.setDivider(
                    ContextCompat.getDrawable(activity, R.color.CallSeparators));
                // The divider is set to 1 pixel.
                list.setDividerHeight(1);
                list.setCacheColorHint(
                    ContextCompat.getColor(activity, R.color.CallContentBackground));
                                                                                    
                ListPreferenceAdapter adapter = new ListPreferenceAdapter(activity, 
                    spinnerItems);
                list.setAdapter(adapter);
                
                builder.setTitle(
                    R.string.change_my_classification_level)
                    .setCustomView(list)
                    .setNegativeButton(
                        R.string.call_cancel, null);
                
                // Stored before the item listener is attached so that a tap can close this dialog
                // through dismissClassificationDialog.
                classificationDialog = builder.create();
                
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dismissClassificationDialog();
                        // position indexes items directly because spinnerItems, and so the
                        // adapter, were built from items in the same order. The text view is not
                        // changed here; it changes only when a callback reports a level.
                        securityManager.sendLevel(items.get(position));
                    }
                });

                classificationDialog.show();
            }
        }  
        else if (clickedView == recordButton) {
            // Disabling the button and showing the processing message blocks a second tap until a
            // recording callback enables the controls again.
            recordButton.setEnabled(false);
            recordButton.setFocusable(false); // disable for accessibility touch
            recordingInfoLayout.setVisibility(View.VISIBLE); 
            recordingInfoText.setVisibility(View.VISIBLE); 
            recordingInfoText.setText(
                R.string.call_recording_processing);

            // Chosen from the manager's state: not recording leads to start; recording and paused
            // leads to resume; recording and not paused leads to pause.
            if (!CallRecordingManager.getInstance().isRecording()) {
                CallRecordingManager.getInstance().startRecording();
            }
            else if (CallRecordingManager.getInstance().isPaused()) {
                CallRecordingManager.getInstance().resumeRecording();
            }
            else {
                CallRecordingManager.getInstance().pauseRecording();
            }
        }
        else if (clickedView == stopButton) {
            // Only the record button is disabled here; the stop button stays as it was until a
            // callback updates it.
            recordButton.setEnabled(false);
            recordButton.setFocusable(false); // disable for accessibility touch
            recordingInfoLayout.setVisibility(View.VISIBLE); 
            recordingInfoText.setVisibility(View.VISIBLE); 
            recordingInfoText.setText(
                R.string.call_recording_processing);

            CallRecordingManager.getInstance().stopRecording();
        }        
    }
    
    //////////////////////////////////////////////////////////////////////
    //                                                                  //
    //                         UTILITY METHODS                          //
    //                                                                  //
    //////////////////////////////////////////////////////////////////////

    /**
     * 
     * @param activity The activity to be checked.
     * @return true if the activity exists and is not finishing.
     */
    private boolean isActivityActive(Activity activity) {
        // The null test comes first, so isFinishing is called only on a non-null activity.
        return 
            activity != null && 
            !activity.isFinishing();  // Don't bother handling this message if we are about to leave.
    }
}
