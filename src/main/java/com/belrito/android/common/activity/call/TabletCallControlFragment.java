/*
 * Tablet version of the in-call controls, built on CallControlFragment. It adds a separate
 * transfer-complete button, which the transfer and hold hooks show, hide and enable.
 * applyCallState reads early media, hold, can-add-video and test call flags from the arguments and
 * turns them into the enabled state of two grid buttons. The swap camera button needs both more
 * than one camera and the swapCameraShown flag.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belrito.android.common.calls.controller.CallController;

import com.ikusicloud.SmartParrot.R;

/**
 * 
 * The UI controls class for in-call UI.
 *
 */
public class TabletCallControlFragment extends CallControlFragment implements View.OnClickListener {

    private Button transferCompleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        transferCompleteButton = (Button) view.findViewById(R.id.btn_transfer_complete);
        // The tagged button shares this fragment's click listener with the other controls.
        transferCompleteButton.setTag(Integer.valueOf(9));
        transferCompleteButton.setOnClickListener(this);
        
        swapCameraButton.setVisibility(
            hasMoreThanOneCamera && swapCameraShown ? View.VISIBLE : View.GONE);
        
        applyCallState();
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.tablet_call_control_fragment;
    }

    @Override
    public void hideControls() {
        // layoutButtons is deferred through post, and controlGrid is checked again when the
        // runnable runs because it may be null by then.
        post(new Runnable() {
            @Override
            public void run() {
                if (controlGrid != null) {
                    controlGrid.layoutButtons();
                }
            }
        });
    }
    
    @Override
    public void applyCallState() {
    	super.applyCallState();
    	Bundle args = getArguments();
    	if (args != null) {
        	// Missing keys read as false. With early media both grid buttons are disabled;
        	// otherwise, for example not on hold and can add video, both are enabled, and on hold
        	// disables both.
        	boolean earlyMedia = args.getBoolean("isEarlyMEdia");
        	if (earlyMedia) {
        		setVideoMode(false);
        		setMuteMode(false);
        	}
        	else {
        		boolean canAddVideo = args.getBoolean("EXTRA_CAN_ADD_VIDEO");
        		boolean onHold = args.getBoolean("isOnHold");
        		setVideoMode(!onHold && canAddVideo);
        		setMuteMode(!onHold);
        	}
    	}
    }

    @Override
    public void setVideoMode(boolean hide) {
        
        // For test calls a true value passes through only when the configuration allows adding and
        // removing video in test calls; otherwise it becomes false. The same flag governs mute
        // below.
        boolean isTestCall = getArguments().getBoolean("isTestCall");
        if (isTestCall) {
            if (!(hide && CallController.getInstance().getUCConfiguration().isTestCallsAddRemoveVideoEnabled())) { 
                hide = false;
            }
        }
        // The boolean is passed as the button's enabled state.
        controlGrid.setButtonEnabled(3, hide);
    }

    @Override
    public void setMuteMode(boolean hide) {
        
        boolean isTestCall = getArguments().getBoolean("isTestCall");
        if (isTestCall) {
            if (!(hide && CallController.getInstance().getUCConfiguration().isTestCallsAddRemoveVideoEnabled())) { 
                hide = false;
            }
        }
        controlGrid.setButtonEnabled(12, hide);
    }

    @Override
    protected void setTransferTalkFirst2(boolean show) { 
        transferCompleteButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setHoldEnabled(boolean enable) {
        transferCompleteButton.setEnabled(enable);
    }
    
    @Override
    public void setLayoutMode(int classicSkinShouldUseTwoOptionLayout) {
        // NO OP
    }      
    
    @Override
    protected void updateSwapCamera() {
        // INVISIBLE here keeps the button's space, while onViewCreated uses GONE for the same
        // condition.
        final boolean show = hasMoreThanOneCamera && swapCameraShown;
        if (swapCameraButton != null) {
            swapCameraButton.setVisibility(show ? View.VISIBLE :View.INVISIBLE);
        }
    }
}
