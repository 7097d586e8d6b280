/*
 * Control bar for phone calls with an end-call button, a transfer-complete button between two
 * spacers, and a dynamic row of function buttons. The constructor inflates the layout, tags the
 * fixed buttons, asks the base class to add the page-one video functions and then lays them out.
 * addButton creates a new CallControlGridButton for each function and stores it in buttons.
 * layoutButtons later copies up to five of them into the row on the UI thread.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.callfunctions.CallFunctionManager;

import com.ikusicloud.SmartParrot.R;

public class PhoneCallControlGrid extends CallControlGridBase {
    private Button transferCompleteButton;
    private View spacerLeft;
    private View spacerRight;

    public PhoneCallControlGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.phone_call_control_grid, this, true);

        initViews();
    }

    private void initViews() {
        spacerLeft = (View) findViewById(R.id.spacer_left);
        spacerRight = (View) findViewById(R.id.spacer_right);

        transferCompleteButton = (Button) findViewById(R.id.btn_transfer_complete);
        // The fixed buttons carry Integer tags 9 and 14, so a shared click listener can tell them
        // apart in the same way as the dynamic buttons, which layoutButtons tags with their
        // function codes.
        transferCompleteButton.setTag(Integer.valueOf(9));

        baseButton = (ImageButton) findViewById(R.id.btn_endcall);
        baseButton.setTag(Integer.valueOf(14));
        baseButton.setContentDescription(this.context.getString(R.string.accessibility_endcall));

        super.addButtons(CallFunctionManager.getInstance().getVideoFunctionsPageOne());
        layoutButtons();
    }

    @Override
    protected void addButton(int button, int functionPos, int drawable, int viewId, int function,
            boolean isToggle, int title, int desc) {
        CallControlGridButton callButton = null;
        // A drawable of -1 produces no button, so that function is skipped.
        if (drawable != -1) {
            callButton = new CallControlGridButton(context, drawable, function, isToggle, title, desc);
        }

        if (callButton != null) {
            // Functions 18 and 13 are made focusable here; every other button keeps its default
            // focusability.
            if (function == 18 || function == 13) {
                callButton.setFocusable(true);
            }
            callButton.updateDisplay(drawable, isToggle, function, title, desc, viewId);
            // The button is stored under its position key and replaces any earlier entry at that
            // key.
            buttons.put(functionPos, callButton);
        }
    }

    @Override
    public void layoutButtons() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LinearLayout dynamic_row = (LinearLayout) findViewById(R.id.dynamic_row);
                // Clearing the row first lets layoutButtons run again without adding duplicates.
                // Only the first five buttons in key order are added, each with weight 2, so they
                // share the width equally.
                dynamic_row.removeAllViews();

                int buttonNumber = 0;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 2.0f;
                for (int functionOrder : buttons.keySet()) {
                    CallControlGridButton button = buttons.get(functionOrder);
                    int function = button.getFunction();
                    button.setTag(function);

                    if (buttonNumber < 5) {
                        dynamic_row.addView(button, params);
                        buttonNumber++;
                    }
                }
            }
        });
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        transferCompleteButton.setOnClickListener(l);
        baseButton.setOnClickListener(l);

        for (int functionOrder : buttons.keySet()) {
            CallControlGridButton button = buttons.get(functionOrder);
            button.setOnClickListener(l);
        }
    }

    public void setTransferTalkFirst(boolean isTransferTalkFirst) {
        // Talk-first transfer shows the complete button and hides the spacers; otherwise the
        // spacers take its place.
        transferCompleteButton.setVisibility(isTransferTalkFirst ? VISIBLE : GONE);
        spacerLeft.setVisibility(isTransferTalkFirst ? GONE : VISIBLE);
        spacerRight.setVisibility(isTransferTalkFirst ? GONE : VISIBLE);
    }

    public void setTransferCompleteEnabled(boolean isTransferEnabled) {
        transferCompleteButton.setEnabled(isTransferEnabled);
    }
}
