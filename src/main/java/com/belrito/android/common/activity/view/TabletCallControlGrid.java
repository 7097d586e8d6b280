/*
 * Tablet control bar with an end-call button, four fixed function slots and an overflow button,
 * all taken from the inflated layout. addButton does not create buttons: it reconfigures the slot
 * view chosen by its button index and records it in buttons. The overflow slot is always set up as
 * function 13 with the more-options description. layoutButtons just repeats this setup.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.belrito.android.common.callfunctions.CallFunctionManager;

import com.ikusicloud.SmartParrot.R;

public class TabletCallControlGrid extends CallControlGridBase {
    private CallControlGridButton firstButton;
    private CallControlGridButton secondButton;
    private CallControlGridButton thirdButton;
    private CallControlGridButton fourthButton;
    private CallControlGridButton overflowButton;

    public TabletCallControlGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.tablet_call_control_grid, this, true);

        baseButton = (ImageButton) findViewById(R.id.btn_endcall);
        baseButton.setTag(Integer.valueOf(14));

        firstButton = (CallControlGridButton) findViewById(R.id.button1);
        secondButton = (CallControlGridButton) findViewById(R.id.button2);
        thirdButton = (CallControlGridButton) findViewById(R.id.button3);
        fourthButton = (CallControlGridButton) findViewById(R.id.button4);
        overflowButton = (CallControlGridButton) findViewById(R.id.button5);

        initButtons();
    }

    /**
     * Running this again reuses the same slot views; a slot that gets no function this time keeps
     * its previous display and its entry in buttons.
     */
    private void initButtons() {
        super.addButtons(CallFunctionManager.getInstance().getTabletFunctionsPageOne());
        overflowButton.setFocusable(true);
        // The overflow button gets no title (-1) and the moreoptions accessibility string as its
        // description.
        overflowButton.updateDisplay(R.drawable.incall_overflow, false, 13, -1,
            					  R.string.accessibility_moreoptions, R.id.video_call_control_overflow);
    }

    @Override
    protected void addButton(int button, int functionPos, int drawable, int viewId, int function,
            boolean isToggle, int title, int desc) {
        CallControlGridButton callButton = null;
        // Slot indices 1 to 4 map to the four layout buttons; any other index is ignored.
        switch (button) {
            case 1:
                callButton = firstButton;
                break;
            case 2:
                callButton = secondButton;
                break;
            case 3:
                callButton = thirdButton;
                break;
            case 4:
                callButton = fourthButton;
                break;
        }

        if (callButton != null) {
            // Only function 18 is made focusable here; initButtons makes the overflow slot
            // focusable on its own.
            if (function == 18) {
                callButton.setFocusable(true);
            }
            callButton.updateDisplay(drawable, isToggle, function, title, desc, viewId);
             buttons.put(functionPos, callButton);
        }
    }

    @Override
    public void layoutButtons() {
        initButtons();
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        baseButton.setOnClickListener(l);
        firstButton.setOnClickListener(l);
        secondButton.setOnClickListener(l);
        thirdButton.setOnClickListener(l);
        fourthButton.setOnClickListener(l);
        overflowButton.setOnClickListener(l);
    }
}
