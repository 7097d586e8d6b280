/*
 * Builds a grid of in-call function buttons in two rows of at most three and passes taps on to a
 * listener as function codes. setCallFunctionManager must run first: it turns each entry of the
 * provider's voice functions into an InCallGridButton and stores it in allButtons under that
 * entry's order key. refreshButtons then copies the page-one keys into shownButtons, rebuilds both
 * rows from them and keeps keyboard focus on the same function. showFunction and hideFunction only
 * edit shownButtons, so their effect appears at the next refreshButtons, while the other
 * setFunction methods change the buttons directly. The context must be an Activity, because focus
 * handling casts it.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.CallIdListener;
import com.belrito.android.common.callfunctions.CallFunctionProvider;
import com.belrito.android.helper.AppUtils;
import com.belrito.android.common.calls.controller.CallController;

import com.ikusicloud.SmartParrot.R;

import java.util.Map;
import java.util.TreeMap;

public class IncallGrid extends LinearLayout implements View.OnClickListener {
    /**
     * Every button built from the provider, keyed by order position, so TreeMap iteration gives
     * display order.
     */
    private TreeMap<Integer, InCallGridButton> allButtons = new TreeMap<Integer, InCallGridButton>();
    /**
     * The subset currently laid out, sharing button instances with allButtons; refilled by
     * refreshButtons and edited by showFunction and hideFunction.
     */
    private TreeMap<Integer, InCallGridButton> shownButtons = new TreeMap<Integer, InCallGridButton>();

    private final View leftMarginView;
    private final View rightMarginView;
    private final View bottomMarginView;

    private CallIdListener callFunctionEventListener;

    private CallFunctionProvider callFunctionManager;
    private Context context;

    public IncallGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater li = LayoutInflater.from(context);
        LinearLayout content = (LinearLayout) li.inflate(R.layout.incall_grid, this, true);
        leftMarginView = (View) content.findViewById(R.id.leftMargin);
        rightMarginView = (View) content.findViewById(R.id.rightMargin);
        bottomMarginView = (View) content.findViewById(R.id.bottomMargin);
    }

    public void setCallFunctionManager(CallFunctionProvider callFunctionManager) {
        CallController callController = CallController.getInstance();
        // The margin views take part only in the tablet layout; otherwise GONE removes them from
        // layout.
        if (callController.isTabletSpecific()) {
            leftMarginView.setVisibility(View.VISIBLE);
            rightMarginView.setVisibility(View.VISIBLE);
            bottomMarginView.setVisibility(View.VISIBLE);
        } else {
            leftMarginView.setVisibility(View.GONE);
            rightMarginView.setVisibility(View.GONE);
            bottomMarginView.setVisibility(View.GONE);
        }

        this.callFunctionManager = callFunctionManager;
        // Keys are order positions and values are function codes; a code with no case below keeps
        // title -1 and gets no button.
        TreeMap<Integer, Integer> availableButtons = callFunctionManager.getVoiceFunctions();
        for (Map.Entry<Integer, Integer> entry : availableButtons.entrySet()) {
            int icon = -1;
            int title = -1;
            int id = -1;
            boolean isToggle = false;
            Integer function = entry.getValue();
            // Example: an entry with key 2 and value 0 becomes the toggleable mute button, stored
            // under key 2.
            switch (function) {
                case 0:
                    icon = R.drawable.call_btn_mute;
                    title = R.string.btn_call_mute_value;
                    id = R.id.audio_call_control_mute;
                    isToggle = true;
                    break;
                case 3:
                    icon = R.drawable.call_btn_addvideo;
                    title = R.string.btn_call_add_video;
                    id = R.id.audio_call_control_addvideo;
                    break;
                case 12:
                    icon = R.drawable.call_btn_addvideo;
                    title = R.string.video_menu_title_voiceonly;
                    id = R.id.audio_call_control_voiceonly;
                    break;
                case 5:
                    icon = R.drawable.call_btn_add;
                    title = R.string.new_call;
                    id = R.id.audio_call_control_newcall;
                    break;
                case 10:
                    icon = R.drawable.call_btn_conference;
                    title = R.string.conference;
                    id = R.id.audio_call_control_conference;
                    break;
                case 6:
                    icon = R.drawable.call_btn_swapcall;
                    title = R.string.swap;
                    id = R.id.audio_call_control_swapcall;
                    break;
                case 9:
                    icon = R.drawable.call_btn_transfer;
                    title = R.string.transfer;
                    id = R.id.audio_call_control_transfer;
                    break;
                case 2:
                    icon = R.drawable.call_btn_speaker;
                    title = R.string.btn_call_speaker_value;
                    id = R.id.audio_call_control_speaker;
                    isToggle = true;
                    break;
                case 4:
                    icon = R.drawable.call_btn_dialpad;
                    title = R.string.btn_call_keypad_value;
                    id = R.id.audio_call_control_dialpad;
                    break;
                case 1:
                    icon = R.drawable.call_btn_hold;
                    title = R.string.btn_call_hold_value;
                    id = R.id.audio_call_control_hold;
                    break;
                case 7:
                    icon = R.drawable.call_btn_merge;
                    title = R.string.btn_call_merge_value;
                    id = R.id.audio_call_control_merge;
                    break;
                case 8:
                    icon = R.drawable.call_btn_add_participant;
                    title = R.string.btn_call_add_participant;
                    id = R.id.audio_call_control_add_participant;
                    break;
            }

            // Every case that sets a title also sets an id, so the id check only guards the
            // default -1.
            if (title != -1) {
                InCallGridButton button = new InCallGridButton(context, icon, title, function, isToggle);

                if (id != -1) {
                    button.setId(id);
                }

                // Calling this method again replaces buttons with the same key but keeps buttons
                // from earlier calls under other keys.
                allButtons.put(entry.getKey(), button);
            }
        }
    }

    public void refreshButtons() {
        // Focus is read before the rows are emptied, because removing the views loses it; -1 means
        // no grid button had focus.
        View focusView = ((Activity) context).getCurrentFocus();
        int focusedViewFunction = -1;
        if(focusView instanceof InCallGridButton) {
        	focusedViewFunction = ((InCallGridButton) focusView).getFunction();
        }
        // Only the keys of page one are used; each key picks the button that
        // setCallFunctionManager built under the same key.
        TreeMap<Integer, Integer> mainButtons = callFunctionManager.getVoiceFunctionsPageOne();
        shownButtons.clear();
        for (Integer functionOrder : mainButtons.keySet()) {
            shownButtons.put(functionOrder, allButtons.get(functionOrder));
        }

        LinearLayout topRow = (LinearLayout) findViewById(R.id.gridTopRow);
        LinearLayout bottomRow = (LinearLayout) findViewById(R.id.gridBottomRow);
        topRow.removeAllViews();
        bottomRow.removeAllViews();

        int divider_gap = AppUtils.dpToPx(context, 1.0);
        int buttonNumber = 0;
        // One weighted params object is shared, so every button gets an equal share of its row's
        // width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;

        // Buttons 0–2 go to the top row and 3–5 to the bottom row, with a 1 dp divider before
        // every button except the first in each row; buttons after the sixth are not added.
        // Example: five shown buttons give B0|B1|B2 on top and B3|B4 below.
        for (int functionOrder : shownButtons.keySet()) {
            InCallGridButton button = shownButtons.get(functionOrder);
            // The function code becomes the tag that setFunctionEnabled and setFunctionSelected
            // look up with findViewWithTag.
            button.setTag(button.getFunction());
            button.setOnClickListener(this);

            if (buttonNumber < 3) {
                if (buttonNumber > 0) {
                    View divider = new View(context);
                    divider.setLayoutParams(new LinearLayout.LayoutParams(divider_gap, LinearLayout.LayoutParams.MATCH_PARENT));
                    topRow.addView(divider);
                }
                topRow.addView(button, params);
                buttonNumber++;
            } else if (buttonNumber < 6) {

                if (buttonNumber > 3) {
                    View divider = new View(context);
                    divider.setLayoutParams(new LinearLayout.LayoutParams(divider_gap, LinearLayout.LayoutParams.MATCH_PARENT));
                    bottomRow.addView(divider);
                }
                bottomRow.addView(button, params);
                buttonNumber++;
            }
        }

        // With five buttons the loop adds one divider and one blank button, so the bottom row
        // keeps three equal slots; with three or fewer the bottom row is hidden.
        if (buttonNumber > 3) {
            bottomRow.setVisibility(VISIBLE);
            // Fill the rest of the bottom row with empty buttons
            while (buttonNumber < 6) {
                View divider = new View(context);
                divider.setLayoutParams(new LinearLayout.LayoutParams(divider_gap, LinearLayout.LayoutParams.MATCH_PARENT));
                bottomRow.addView(divider);
                // A blank filler has icon, title and function -1 and gets no tag and no click
                // listener, so lookups by function never find it.
                bottomRow.addView(new InCallGridButton(context, -1, -1, -1, false), params);
                buttonNumber++;
            }
        } else {
            bottomRow.setVisibility(GONE);
        }
        restoreFocus(focusedViewFunction);
    }

    /**
     * runOnUiThread runs the task at once when called on the UI thread and posts it otherwise.
     * Focus goes to the shown button with the saved function, and only if that button is enabled
     * or selected.
     */
    private void restoreFocus(final int focusedFunction) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (Map.Entry<Integer, InCallGridButton> entry : shownButtons.entrySet()) {
                    InCallGridButton button = entry.getValue();
                    if (focusedFunction == button.getFunction() && (button.isEnabled() || button.isSelected())) {
                        button.requestFocus();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only grid buttons report a tap; with no listener set, the tap is dropped.
        if (v instanceof InCallGridButton) {
            int function = ((InCallGridButton) v).getFunction();
            if (callFunctionEventListener != null) {
                callFunctionEventListener.onCallIdSelected(function);
            }
        }
    }

    public void setFunctionEnabled(int function, boolean enabled) {
        // Only buttons currently attached to the grid are found, so a function that is not on page
        // one or not yet laid out is ignored. Disabling a button also takes it out of the focus
        // order.
        InCallGridButton button = (InCallGridButton) findViewWithTag(function);
        if (button != null) {
            button.setEnabled(enabled);
            button.setFocusable(enabled);
        }
    }

    public void setFunctionSelected(int function, boolean selected) {
        InCallGridButton button = (InCallGridButton) findViewWithTag(function);
        if (button != null) {
            button.setSelected(selected);
        }
    }
    
    /**
     * Does nothing when the function is already shown; otherwise it re-adds the first matching
     * button from allButtons under its original key, so the button returns to its original place
     * at the next refreshButtons.
     */
    public void showFunction(int function) {
        for (Map.Entry<Integer, InCallGridButton> entry : shownButtons.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                return;
            }
        }
        
        for (Map.Entry<Integer, InCallGridButton> entry : allButtons.entrySet()) {
            if (function == entry.getValue().getFunction()) {
            		shownButtons.put(entry.getKey(), entry.getValue());
            		return;
            	}
        	}
    }
    
    public void hideFunction(int function) {
    		// Returns right after removing, so the loop never continues over the changed map.
    		for (Map.Entry<Integer, InCallGridButton> entry : shownButtons.entrySet()) {
    			if (function == entry.getValue().getFunction()) {
    				shownButtons.remove(entry.getKey());
    				return;
    			}
    		}
    }
    
    public void setFunctionIcon(int function, int iconId) {
        // Like the title, description and toggle setters below, this changes only the first shown
        // button with this function and leaves hidden functions untouched.
        for (Map.Entry<Integer, InCallGridButton> entry : shownButtons.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                entry.getValue().setIcon(iconId);
                return;
            }
        }
    }
    
    public void setFunctionTitle(int function, int title) {
        for (Map.Entry<Integer, InCallGridButton> entry : shownButtons.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                entry.getValue().setTitle(title);
                return;
            }
        }
    }
    
    public void setFunctionDescription(int function, int description) {
        for (Map.Entry<Integer, InCallGridButton> entry : shownButtons.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                entry.getValue().setDescription(description);
                return;
            }
        }
    }
    
    public void setFunctionToggle(int function, boolean isToggle) {
        for (Map.Entry<Integer, InCallGridButton> entry : shownButtons.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                entry.getValue().setToggle(isToggle);
                return;
            }
        }
    }

    public void setCallFunctionEventListener(CallIdListener listener) {
        callFunctionEventListener = listener;
    }
}
