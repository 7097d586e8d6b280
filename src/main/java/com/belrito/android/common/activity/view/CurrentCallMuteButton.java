/*
 * Compound view that inflates the mute-button layout into itself and tints its icon with the call
 * text colours. It also shows an indicator whose background marks the active state. Both
 * constructors inflate and then bind views, so setToggle can be called right after construction.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.helper.CallDrawables;
import com.ikusicloud.SmartParrot.R;

public class CurrentCallMuteButton extends RelativeLayout {

	private Context context;
	private TintableImageView muteIcon;
	private View toggleIndicator;
	
	public CurrentCallMuteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
	    inflater.inflate(R.layout.current_call_mute_button, this, true);
	    
	    bindViews();
	}
	
	public CurrentCallMuteButton(Context context, int buttonIcon, int buttonTitle, int button, boolean isToggle) {
		super(context);
		this.context = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
	    inflater.inflate(R.layout.current_call_mute_button, this, true);
	    
	    bindViews();
	}
	
	private void bindViews() {
		muteIcon = (TintableImageView) findViewById(R.id.icon);
		muteIcon.setColorFilter(CallDrawables.getTextColors(context));
	    toggleIndicator = findViewById(R.id.toggle);
	}
	
	/**
	 * Active applies the selector drawable from CallDrawables; inactive puts back the underbar
	 * resource.
	 */
	public void setToggle(boolean isButtonActive) {
		if (isButtonActive) {
			toggleIndicator.setBackground(CallDrawables.getSelectorDrawable(context));
		} else {
			toggleIndicator.setBackgroundResource(R.drawable.current_call_button_underbar);
		}
	}
}
