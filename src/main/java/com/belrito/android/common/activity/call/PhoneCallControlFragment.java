/*
 * Phone version of the in-call controls, built on CallControlFragment: it supplies the layout,
 * sizes the control grid from a chat count argument and shows a background call in the waiting
 * calls row. showBackgroundCalls fills callViews, and startHideTimer rebuilds the row from that
 * map whenever the call state is applied. Several hooks are empty, so video, mute, swap camera and
 * hiding do nothing on this layout.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.view.CallBackgroundView;
import com.belrito.android.common.activity.view.PhoneCallControlGrid;
import com.belrito.android.common.calls.Call;

import com.ikusicloud.SmartParrot.R;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 
 * The UI controls class for in-call UI.
 *
 */
public class PhoneCallControlFragment extends CallControlFragment implements View.OnClickListener {

	/**
	 * Maps call id to its view; showBackgroundCalls clears it first, so it holds at most one
	 * entry.
	 */
	private HashMap<Integer, CallBackgroundView> callViews = new HashMap<Integer, CallBackgroundView>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Shown whenever there is more than one camera, with no second flag as on tablets.
        swapCameraButton.setVisibility(
            hasMoreThanOneCamera ? View.VISIBLE : View.GONE);
        
        // Runs after the view exists, so the waiting calls row rebuilt inside applyCallState can
        // be found.
        applyCallState();
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.phone_call_control_fragment;
    }

    @Override
    public void hideControls() {
    }
    
    @Override
    public void applyCallState() {
    	super.applyCallState();
    	Bundle args = getArguments();
    	if (args != null) {
    		// getInt yields 0 when the key is missing, which is then passed as the grid's second
    		// value.
    		int chatMessageCount = args.getInt("EXTRA_CHAT_MESSAGE_COUNT");
    		controlGrid.setButtonCount(18, chatMessageCount);
    	}
    	// Rebuilds the waiting calls row each time the call state is applied.
    	startHideTimer();
    }

    @Override
    public void setVideoMode(boolean hide) {
    }

    @Override
    public void setMuteMode(boolean hide) {
    }
    
    /**
     * A null call just empties the map, so the next rebuild leaves the row with no children.
     */
    public void showBackgroundCalls(Call currentCall) {
    	callViews.clear();
    	
    	if ( currentCall != null ) {
    		callViews.put(Integer.valueOf(currentCall.getId()), createBackgroundCallView(currentCall));
    	}
    	
    	startHideTimer();
    }

    @Override
    protected void setTransferTalkFirst2(boolean show) { 
        ((PhoneCallControlGrid)controlGrid).setTransferTalkFirst(show);
    }

    @Override
    protected void setHoldEnabled(boolean enable) {
        ((PhoneCallControlGrid)controlGrid).setTransferCompleteEnabled(enable);
    }
    
    @Override
    public void setLayoutMode(int classicSkinShouldUseTwoOptionLayout) {
        // Same first grid value as in applyCallState; only the second comes from the caller.
        controlGrid.setButtonCount(18, classicSkinShouldUseTwoOptionLayout);
    }      
    
    @Override
    protected void updateSwapCamera() {
    }
    
    @Override
    public void onDestroyView() {
    	// Children are removed before the base class tears the view down.
    	LinearLayout view = (LinearLayout) getView().findViewById(R.id.waiting_calls_layout); 
    	if ( view != null ) {
	    	view.removeAllViews();
    	}
    	
    	super.onDestroyView();
    }
    
    private CallBackgroundView createBackgroundCallView(Call backgroundCall) {
    	CallBackgroundView backgroundCallView = new CallBackgroundView(getActivity());

    	backgroundCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is a base class field and may be null; the click is then dropped.
                if (listener != null) {
                    listener.onViewClicked(v);
                }
            }
    	});
    	backgroundCallView.setCall(backgroundCall);
    	
    	return backgroundCallView;
    }
    
    // Rebuilds the waiting calls layout from the background call views.
    private void startHideTimer() {
        // Before the view exists or after it is gone the rebuild is skipped but the map is kept,
        // so a later call can show its entries.
        if (getView() != null) {
        	((LinearLayout) getView().findViewById(R.id.waiting_calls_layout)).removeAllViews();
        	
        	// The row is emptied, then each map entry is added; VISIBLE is set only if at least
        	// one entry exists, so an empty map leaves the row's visibility unchanged.
        	Iterator<Integer> iterator = callViews.keySet().iterator();
        	
        	while ( iterator.hasNext() ) {
        		int callId = iterator.next();
        		CallBackgroundView backgroundCall = callViews.get(callId);
        		
        		((LinearLayout) getView().findViewById(R.id.waiting_calls_layout)).addView(backgroundCall);
        		getView().findViewById(R.id.waiting_calls_layout).setVisibility(View.VISIBLE);
        	}
        }
    }
}
