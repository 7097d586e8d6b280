/*
 * A button whose label row switches between a horizontal and a vertical arrangement. The switch
 * happens on request, or on tablet-specific setups whenever the button's height changes.
 * setHorizontal sets the row's orientation and padding and uses the stored text to decide whether
 * the label container, the text or the icon is shown. It then requests a new layout.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.helper.AppUtils;
import com.belrito.android.common.calls.controller.CallController;

import com.ikusicloud.SmartParrot.R;

public class LabelledButton extends RelativeLayout {

    private TextView titleView;
    private RelativeLayout labelContainer;
    private TintableImageView iconView;
    private TextView textView;
    private Context context;
    private CharSequence text;
    Handler handler;

    /**
     * Only a change in height counts here, so a resize that changes only the width keeps the
     * current arrangement.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        if (CallController.getInstance().isTabletSpecific()) {
            boolean orientationChanged = oldheight - height != 0;
            if (orientationChanged) {
                // Goes vertical only when the new height exceeds the sum of the title
                // and label heights, otherwise horizontal.
                setHorizontal(height > titleView.getHeight() + labelContainer.getHeight() ? false : true);
            }
        }
    }

    /**
     * In horizontal mode, text and icon get a medium left padding and the label container is gone
     * when the text is null or empty. In vertical mode there is no padding and null text hides the
     * container while keeping its space. Non-empty text shows the container, and "vm" shows the
     * icon instead of the text. An empty string leaves the vertical visibility as it was.
     */
    public void setHorizontal(boolean horizontal) {
        LinearLayout button_label = ((LinearLayout) findViewById(R.id.button_label));
        if (horizontal) {
            button_label.setOrientation(LinearLayout.HORIZONTAL);
            textView.setPadding(AppUtils.getDimensionOffset(context, R.dimen.viewOffsetMedium), 0, 0, 0);
            iconView.setPadding(AppUtils.getDimensionOffset(context, R.dimen.viewOffsetMedium), 0, 0, 0);
            if (TextUtils.isEmpty(text)) {
                labelContainer.setVisibility(View.GONE);
            }
        } else {
            button_label.setOrientation(LinearLayout.VERTICAL);
            textView.setPadding(0, 0, 0, 0);
            iconView.setPadding(0, 0, 0, 0);
            if (text == null) {
                labelContainer.setVisibility(View.INVISIBLE);
            }
            if (!TextUtils.isEmpty(text)) {
                labelContainer.setVisibility(View.VISIBLE);
                if (text.equals("vm")) {
                    textView.setVisibility(View.GONE);
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.GONE);
                }
            }
        }
        // The relayout is posted instead of called directly, so it runs after the current size or
        // layout pass has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    protected LabelledButton() {
        super(null);
    }
}
