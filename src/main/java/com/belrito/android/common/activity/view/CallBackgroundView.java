/*
 * Shows one call as a compact row with a name, a number, a state label and an avatar. The values
 * come either from a Call object through setCall or from raw values through setCallDetails. Both
 * store them in the current* fields and then call updateViews, which writes them into the child
 * views that initViews inflated. setCall never changes the state, so a row filled only through
 * setCall keeps the initial state 3 and shows the on-hold label.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.helper.AppUtils;
import com.belrito.android.helper.CallDrawables;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import com.ikusicloud.SmartParrot.R;

public class CallBackgroundView extends LinearLayout {

    private TextView nameView;
    private TextView numberView;
    private TextView stateView;
    private ImageView avatarView;

    private String currentName = "";
    private String currentNumber = "";
    /**
     * Starts at 3, the only value updateViews labels with onhold_uppercase; any other value clears
     * the label.
     */
    private int currentState = 3;

    public CallBackgroundView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.call_background_item, this, true);
        setBackground(CallDrawables.getOverlayButtonDrawable(context));

        nameView = (TextView) findViewById(R.id.name);
        numberView = (TextView) findViewById(R.id.mobile);
        stateView = (TextView) findViewById(R.id.state);
        avatarView = (ImageView) findViewById(R.id.avatar_view);
    }

    public String getCurrentName() {
        return currentName;
    }

    public String getCurrentNumber() {
        return currentNumber;
    }

    public void setCall(Call backgroundCall) {
        // Tagging the row with the call id lets a parent find it again with findViewWithTag.
        setTag(backgroundCall.getId());
        boolean isRoomCall = false;
        currentName = CallController.getInstance().getRoomCallName(backgroundCall);
        currentNumber = AppUtils.getUserPart(backgroundCall.getDisplayNumber());
        // A non-empty room call name marks a room call and takes priority over the call's display
        // name; an empty or null name falls back to getDisplayName.
        if (!TextUtils.isEmpty(currentName)) {
            isRoomCall = true;
        } else {
            currentName = backgroundCall.getDisplayName();
        }

        updateViews(isRoomCall);
    }

    public void setCallDetails(String name, String number, int state) {
        currentName = name;
        currentNumber = AppUtils.getUserPart(number);
        currentState = state;

        // Raw details never count as a room call, so the avatar is always shown on this path.
        updateViews(false);
    }

    private void updateViews(boolean isRoomCall) {
        nameView.setText(currentName);
        numberView.setText(currentNumber);

        switch (currentState) {
            case 3:
                stateView.setText(R.string.onhold_uppercase);
                break;
            default:
                stateView.setText("");
                break;
        }

        // Room calls hide the avatar completely; for other calls it is shown and CallController
        // loads the image from the name and number.
        if (isRoomCall) {
            avatarView.setVisibility(GONE);
        } else {
            avatarView.setVisibility(VISIBLE);
            CallController.getInstance().displayImage(currentName, currentNumber, avatarView);
        }
    }
}
