/*
 * Edit text that styles itself in code: a rounded stroke background, the primary call text colour,
 * equal padding on all four sides and wrap-content layout parameters.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.widget.LinearLayout;

import com.belrito.android.helper.CallDrawables;

import com.ikusicloud.SmartParrot.R;

/**
 * A call stroked styled edit text field.
 */
public class CallEditText extends AppCompatEditText {
    public CallEditText(Context context) {
        super(context);
        applyStyle(context);
    }

    private void applyStyle(Context context) {
        setBackground(CallDrawables.getRoundedStrokeDrawable(context));
        setTextColor(ContextCompat.getColor(context, R.color.CallPrimaryText));

        int padding = getResources().getDimensionPixelOffset(R.dimen.viewOffsetMedium);
        setPadding(padding, padding, padding, padding);

        // These are LinearLayout parameters with zero margins; placing the field in another parent
        // with its own parameters replaces them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        
        setLayoutParams(params);
    }
}
