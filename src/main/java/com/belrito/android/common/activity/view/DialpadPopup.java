/*
 * Shows a full-screen popup dialpad over an anchor view and collects key presses from taps and
 * from hardware keys. The constructor runs initViews once. That step inflates the layout, routes
 * every key's clicks and key events to this class, and sizes the inner dialer from the orientation
 * at that moment. Each accepted key goes to the OnDigitListener and is appended to the digits
 * text. That text is what getDigits returns, and dismiss clears it, so each show starts blank
 * unless it is given text.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.helper.AppUtils;
import com.belrito.android.helper.CallDrawables;

import com.ikusicloud.SmartParrot.R;

public class DialpadPopup extends PopupWindow implements OnClickListener, OnKeyListener {

    private Context context;
    private View contentView;
    private OnDigitListener listener;
    private View anchorView;
    private TextView digitsText;
    private LinearLayout dialer;

    public DialpadPopup(Context context, View parentView, OnDigitListener listener) {
        super(context);
        this.context = context;
        anchorView = parentView;
        this.initViews();
        this.listener = listener;
    }

    private void initViews() {
        contentView = View.inflate(context, R.layout.call_popup, null);

        // A non-null background is what lets a PopupWindow close on an outside touch or the back
        // key on older platform versions, so an empty drawable is set here.
        setBackgroundDrawable(new BitmapDrawable());
        setContentView(contentView);

        RelativeLayout container = (RelativeLayout) contentView.findViewById(R.id.dialpad_container);
        // The container and the dialer both send clicks to onClick. There the container closes the
        // popup and the dialer is ignored, so a tap beside the keys dismisses the dialpad.
        container.setOnClickListener(this);
        dialer = (LinearLayout) contentView.findViewById(R.id.dialpad_dialer);
        dialer.setOnClickListener(this);

        LinearLayout call_popup_dial_actions = (LinearLayout) contentView.findViewById(R.id.call_popup_dial_actions);
        call_popup_dial_actions.setBackground(CallDrawables.getUnderlineDrawable(context));

        this.setupButton(R.id.button1);
        this.setupButton(R.id.button2);
        this.setupButton(R.id.button3);
        this.setupButton(R.id.button4);
        this.setupButton(R.id.button5);
        this.setupButton(R.id.button6);
        this.setupButton(R.id.button7);
        this.setupButton(R.id.button8);
        this.setupButton(R.id.button9);
        this.setupButton(R.id.buttonstar);
        this.setupButton(R.id.button0);
        this.setupButton(R.id.buttonpound);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setTouchable(true);
        setFocusable(true);
        // dialpad container layout parameter
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Orientation is read only here, so the margins keep the layout chosen at construction. In
        // portrait the dialer gets 80 dp above and below and the large offset at the sides.
        // Landscape uses the large offset top and bottom and 160 dp at each side.
        int currentOrientation =
                context.getResources().getConfiguration().orientation;

        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            params.bottomMargin = AppUtils.dpToPx(context, 80.f);
            params.topMargin = AppUtils.dpToPx(context, 80.f);
            params.leftMargin = AppUtils.getDimensionOffset(context, R.dimen.viewOffsetLarge);
            params.rightMargin = AppUtils.getDimensionOffset(context, R.dimen.viewOffsetLarge);
        } else {
            params.bottomMargin = AppUtils.getDimensionOffset(context, R.dimen.viewOffsetLarge);
            params.topMargin = AppUtils.getDimensionOffset(context, R.dimen.viewOffsetLarge);
            params.leftMargin = AppUtils.dpToPx(context, 160.f);
            params.rightMargin = AppUtils.dpToPx(context, 160.f);
        }
        dialer.setLayoutParams(params);

        digitsText = ((TextView) contentView.findViewById(R.id.call_popup_digitsText));
    }

    /**
     * The key's digit is not set here; onClick reads it from the view's tag.
     */
    private void setupButton(int viewId) {
        View button = contentView.findViewById(viewId);
        button.setBackground(CallDrawables.getButtonDrawable(context));
        button.setOnClickListener(this);
        button.setOnKeyListener(this);
    }

    /**
     * Clearing the digits before closing makes the next show start from an empty field.
     */
    @Override
    public void dismiss() {
        digitsText.setText("");
        digitsText.setCursorVisible(false);
        super.dismiss();
    }

    /**
     * The popup is placed at the top centre of the anchor's window and pushed down by the anchor's
     * top. A null or empty text leaves the field empty, as dismiss left it.
     */
    public void show(String text) {
        super.showAtLocation(anchorView, Gravity.TOP | Gravity.CENTER, 0, anchorView.getTop());
        if (!TextUtils.isEmpty(text)) {
            digitsText.setText(text);
        }
    }

    /**
     * Views are sorted by type. A LinearLayout such as the dialer does nothing, and a
     * RelativeLayout that is not a LabelledButton, such as the container, dismisses. Other views
     * go on to the tag check. Only the tag's first character is used, so a key tagged "5" reports
     * '5' and turns a field of "12" into "125".
     */
    @Override
    public void onClick(View view) {
        if (!(view instanceof LinearLayout)) {
            if (view instanceof RelativeLayout) {
                if (!(view instanceof LabelledButton)) {
                    dismiss();
                }
            }
            String tag = (String) view.getTag();
            if (tag != null && listener != null) {
                listener.onDigit(tag.charAt(0));
                digitsText.setText(TextUtils.concat(digitsText.getText() + String.valueOf(tag.charAt(0))));
            }
        }
    }

    /**
     * Acts only on key release and accepts only 0 to 9, * and #. For example, releasing 7 reports
     * '7' and appends it. Returning false lets the event continue to default handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            char pressedKey = (char) event.getUnicodeChar();
            if (pressedKey == '0' || pressedKey == '1' || pressedKey == '2' || pressedKey == '3' ||
                    pressedKey == '4' || pressedKey == '5' || pressedKey == '6' || pressedKey == '7' ||
                    pressedKey == '8' || pressedKey == '9' || pressedKey == '*' || pressedKey == '#') {
                if (listener != null) {
                    listener.onDigit(pressedKey);
                    digitsText.setText(TextUtils.concat(digitsText.getText() + String.valueOf(pressedKey)));
                }
            }
        }
        return false;
    }

    /**
     * digitsText is assigned during construction, so after that this returns the text currently
     * shown, which is empty after a dismiss.
     */
    public String getDigits() {
        return digitsText != null ? digitsText.getText().toString() : null;
    }

    public interface OnDigitListener {
        void onDigit(char digit);
    }
}
