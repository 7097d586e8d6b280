/*
 * Base for a call-control bar that turns a map of position to function code into buttons, then
 * changes those buttons by function code. addButtons picks the icon, view id, title, description
 * and toggle flag for each code. It passes them, with a running slot number, to the subclass's
 * addButton, and the subclass also supplies layoutButtons. Later updates find a button either by
 * scanning the buttons map for its function or by looking up a view tag.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.calls.controller.CallController;
import com.ikusicloud.SmartParrot.R;

import java.util.Map;
import java.util.TreeMap;

public abstract class CallControlGridBase extends LinearLayout {

	/**
	 * Buttons keyed by an Integer; the update methods search the values by function code, so the
	 * key itself is never used for lookup here.
	 */
	protected TreeMap<Integer, CallControlGridButton> buttons = new TreeMap<Integer, CallControlGridButton>();
	protected Context context;
	/**
	 * Must be set before setKeyListenerForEachVisibleButton runs, which dereferences it with no
	 * null check.
	 */
	protected ImageButton baseButton;
	
	public CallControlGridBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * Keys of availableButtons are passed on as the function position and values are function codes.
	 * Iteration follows ascending key order, so the button slot counts 1, 2, 3... in that order whatever
	 * the key values are.
	 */
	protected void addButtons(TreeMap<Integer, Integer> availableButtons) {
		// Slot counter passed as addButton's first argument; for example availableButtons {5=0,
		// 9=4} yields addButton(1, 5, mute ids...) and then addButton(2, 9, dialpad ids...).
		int currentButton = 1;
		int iconId;
		int viewId;
		boolean isToggle;
		int titleId;
		int descriptionId;
		for (Map.Entry<Integer, Integer> entry : availableButtons.entrySet()) {
			// Every value is reset on each pass so one button's icon, toggle or description never
			// carries into the next. A code with no case below, such as 14, still reaches
			// addButton with all ids -1 and isToggle false.
			iconId = -1;
			viewId = -1;
			isToggle = false;
			titleId = -1;
			descriptionId = -1;
			
			// Map the button function code to its icon, view id and title
			Integer function = entry.getValue();
			switch (function.intValue()) {
				case 0: {
					iconId = R.drawable.call_btn_mute;
					viewId = R.id.video_call_control_mute;
					isToggle = true;
					titleId = R.string.btn_call_mute_value;
					break;
				}
				case 1: {
					iconId = R.drawable.call_btn_hold;
					viewId = R.id.video_call_control_hold;
					titleId = R.string.btn_call_hold_value;
					break;
				}
				case 2: {
		        	// The audio-route button reads live call state, so its look reflects the route
		        	// at the moment addButtons runs and not later changes.
		        	CallController callControllerBusinessLogic = CallController.getInstance();

					// With a Bluetooth device available, the button is a non-toggle audio-source
					// picker whose description names the current route, checked in the order
					// Bluetooth, speaker, handset. Without one, it is a plain speaker toggle with
					// no description.
					if( callControllerBusinessLogic.isBluetoothDeviceAvailable() )
		        	{
		        		titleId = R.string.btn_call_audio_source;
		        		
		        		if(callControllerBusinessLogic.isAudioThroughBluetooth())
		        		{
		        			iconId       = R.drawable.call_btn_bluetooth;
		        			descriptionId = R.string.btn_call_bluetooth;	
		        		}
		        		else if(callControllerBusinessLogic.getSpeakerOn())
		        		{
		        			iconId       = R.drawable.call_btn_speaker;
		        			descriptionId = R.string.btn_call_speaker_value;
		        		}
		        		else
		        		{
		        			iconId       = R.drawable.call_btn_handset;
		        			descriptionId = R.string.btn_call_handset;
		        		}
		        	} else {
		        		iconId = R.drawable.call_btn_speaker;
		        		titleId = R.string.btn_call_speaker_value;
		        		isToggle = true;
		        	}
					// Both branches share this view id, so the button is reached the same way
					// whichever form it takes.
					viewId = R.id.video_call_control_speaker;

					break;
				}
				case 3: {
					iconId = R.drawable.call_btn_addvideo;
					viewId = R.id.video_call_control_addvideo;
					titleId = R.string.btn_call_add_video;
					break;
				}
				case 4: {
					iconId = R.drawable.call_btn_dialpad;
					viewId = R.id.video_call_control_dialpad;
					titleId = R.string.btn_call_keypad_value;
					break;
				}
				case 5: {
					iconId = R.drawable.call_btn_add;
					viewId = R.id.video_call_control_newcall;
					titleId = R.string.new_call;
					break;
				}
				case 6: {
					iconId = R.drawable.call_btn_swapcall;
					viewId = R.id.video_call_control_swapcall;
					titleId = R.string.btn_call_swap_value;
					break;
				}
				case 7: {
					iconId = R.drawable.call_btn_merge;
					viewId = R.id.video_call_control_merge;
					titleId = R.string.btn_call_merge_value;
					break;
				}
				case 8: {
					iconId = R.drawable.call_btn_conference;
					viewId = R.id.video_call_control_add_participant;
					titleId = R.string.btn_call_add_participant;
					break;
				}
				case 9: {
					iconId = R.drawable.call_btn_transfer;
					viewId = R.id.video_call_control_transfer;
					titleId = R.string.transfer;
					break;
				}
				case 10: {
					iconId = R.drawable.call_btn_conference;
					viewId = R.id.video_call_control_conference;
					titleId = R.string.conference;
					break;
				}
				case 11: {
					iconId = R.drawable.call_btn_participants;
					viewId = R.id.video_call_control_participants;
					titleId = R.string.btn_manage_conference_value;
					break;
				}
				case 12: {
					iconId = R.drawable.call_btn_novideo;
					viewId = R.id.video_call_control_voiceonly;
					titleId = R.string.video_menu_title_voiceonly;
					break;
				}
				case 13: {
					iconId = R.drawable.incall_overflow;
					viewId = R.id.video_call_control_overflow;
					isToggle = false;
					titleId = R.string.accessibility_moreoptions;
					break;
				}
				case 18: {
					iconId = R.drawable.incall_chat;
					viewId = R.id.video_call_control_chat;
					isToggle = false;
					titleId = R.string.accessibility_chatlist;
					break;
				}
			}
			
			// the button slot starts at 1, not 0.
			addButton(currentButton, entry.getKey().intValue(), iconId, viewId, function.intValue(), isToggle, titleId, descriptionId);
			currentButton++;
		}
	}
	
	protected abstract void addButton(int button, int functionPos, int iconId, int viewId, int function, boolean isToggle, int titleId, int descriptionId);
	
	public abstract void layoutButtons();
	
	/**
	 * Changes only the first button, in ascending key order, whose function matches; if none
	 * matches, nothing happens.
	 */
	public void updateButton(int function, int imageId, int titleId, int descriptionId, boolean isToggle) {
		for ( Map.Entry<Integer, CallControlGridButton> button : buttons.entrySet()) {
			if (function == button.getValue().getFunction()) {
				button.getValue().applyConfig(imageId, isToggle, titleId, descriptionId);
				break;
			}
		}
	}
	
	public void setButtonEnabled(int function, boolean enabled)
	{
		// The int is boxed to an Integer, so this finds only a descendant whose tag equals that
		// Integer; a null result is ignored.
		CallControlGridButton button = (CallControlGridButton) findViewWithTag(function);

		if (button != null) {
			button.setEnabled(enabled);
			// Focusability follows the enabled state so a disabled button cannot take key focus.
			button.setFocusable(enabled);
		}
	}

	public void setButtonSelected(int function, boolean selected)
	{
		CallControlGridButton button = (CallControlGridButton) findViewWithTag(function);

		if (button != null)
			button.setSelected(selected);
	}

	public void setButtonCount(int function, int count) {
		for ( Map.Entry<Integer, CallControlGridButton> button : buttons.entrySet()) {
			if (function == button.getValue().getFunction()) {
				// The badge goes to the first matching button only, the same rule as updateButton.
				button.getValue().setBadgeCount(count);
				break;
			}
		}
	}
	
	public void setKeyListenerForEachVisibleButton(View.OnKeyListener onKeyListener){
		baseButton.setOnKeyListener(onKeyListener);	
		
        // Each entry in buttons gets the listener, whether the button is visible or not.
        for (int key: buttons.keySet())
        {
        	CallControlGridButton button = buttons.get(key);
        	button.setOnKeyListener(onKeyListener);
		}
	}

}
