/*
 * Hosts one call screen as a child fragment and gives it the host calls it needs to show or hide
 * the call-control container and to record video mode. The child is added in onViewCreated and
 * found by tag on later creations, and the window is sized to full screen in onStart. For
 * CALL_TYPE 1 the dialog listens for communication events from the start of onCreate; when it
 * hears that the call ended, it clears the XSI-in-progress flag and asks the calling module to
 * dismiss the call dialogs. onDestroy removes the listener.
 */
package org.belrito.iris.callbacks.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.belrito.android.common.activity.call.CallFragment;
import com.belrito.android.common.activity.call.XsiCallFragment;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.callbacks.CallingModuleManager;

/**
 * Full-screen dialog that shows the call screen. CALL_TYPE 1 shows the XSI call screen
 * (XsiCallFragment), any other type the SIP call screen (CallFragment), for which this dialog also
 * holds the call control. The XSI call screen closes once the XSI calls have ended.
 */
public class CallDialogFragment extends DialogFragment implements CallFragment.CallFragmentHost,
        CommunicationEventsListener {

    /**
     * Tag used to check whether the child fragment manager already holds a call screen, so a
     * second one is never added.
     */
    private static final String CALL_SCREEN_TAG = "CALL_SCREEN_FRAGMENT";

    private boolean videoMode = false;
    private View callControlContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CallAppDialogTheme);
        // Only XSI calls register; for SIP calls onCallEnded is never triggered through this
        // listener.
        if (isAudioCall()) {
            CallingModuleManager.getInstance().addCommunicationEventsListener(this);
        }
    }

    @Override
    public void onDestroy() {
        CallingModuleManager.getInstance().removeCommunicationEventsListener(this);
        super.onDestroy();
    }

    @Override
    public void onCallsUpdated() {
    }

    @Override
    public void onCallEnded() {
        // The in-progress flag is cleared before the dialogs are dismissed.
        CallingModuleManager.getInstance().setXsiCallInProgress(false);
        CallingModuleManager.getInstance().dismissCallDialogs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        callControlContainer = view.findViewById(R.id.call_dialog_control);
        // A restored dialog already has its call screen back from the child fragment manager.
        if (getChildFragmentManager().findFragmentByTag(CALL_SCREEN_TAG) == null) {
            Fragment callScreen = isAudioCall() ? new XsiCallFragment() : new CallFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.call_dialog_content, callScreen, CALL_SCREEN_TAG)
                    .commitNow();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is shown without a dialog, and then no window is
        // resized.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public boolean isAudioCall() {
        Bundle arguments = getArguments();
        // Missing arguments or a missing CALL_TYPE read as 0, which selects the SIP call screen.
        return arguments != null && arguments.getInt("CALL_TYPE") == 1;
    }

    @Override
    public void updateCallControlVisibility() {
        // The null check covers calls that arrive before onViewCreated has found the container.
        if (callControlContainer != null) {
            callControlContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setVideoMode(boolean videoMode) {
        // Only stored here; isVideoVisible reports it back.
        this.videoMode = videoMode;
    }

    @Override
    public boolean isVideoVisible() {
        return videoMode;
    }

    @Override
    public void hideCallControl() {
        if (callControlContainer != null) {
            callControlContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getCallControlContainerId() {
        // Same view id that updateCallControlVisibility and hideCallControl toggle.
        return R.id.call_dialog_control;
    }
}
