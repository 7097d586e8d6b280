/*
 * Image view that applies its tint as a colour filter. The tint comes either from a colour state
 * list (tintRef) or from a single colour (tintColor), read from XML or set in code. On every
 * drawable state change, a stateful list takes priority and supplies the colour for the current
 * state; otherwise a non-zero single colour is applied again.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ikusicloud.SmartParrot.R;

/**
 * A version of an Imageview that supports color and color state list tinting.
 */
public class TintableImageView extends AppCompatImageView {
    private ColorStateList tintColorStateList;
    private int tintColor = 0;

    public TintableImageView(Context ctx) {
        // Construction in code reads no attributes, so no tint is applied until one of the setters
        // is called.
        super(ctx);
    }

    public TintableImageView(Context ctx, AttributeSet as) {
        super(ctx, as);
        readAttributes(ctx, as, 0);
    }

    public TintableImageView(Context ctx, AttributeSet as, int defaultStyle) {
        super(ctx, as, defaultStyle);
        readAttributes(ctx, as, defaultStyle);
    }

    private void readAttributes(Context ctx, AttributeSet at, int defaultStyle) {
        TypedArray a = ctx.obtainStyledAttributes(at, R.styleable.TintableImageView, defaultStyle, 0);
        tintColorStateList = a.getColorStateList(R.styleable.TintableImageView_tintRef);
        // 0 counts as "no tint", so a fully transparent colour cannot act as the single tint on
        // state changes.
        tintColor = a.getColor(R.styleable.TintableImageView_tintColor, 0);
        a.recycle();
    }

    public void setColorFilter(ColorStateList tintColorStateList) {
        this.tintColorStateList = tintColorStateList;
        this.applyColorStateTint();
    }

    public void setSingleColorFilter(int tintColor) {
        this.tintColor = tintColor;
        this.applyTintColor();
    }

    @Override
    protected void drawableStateChanged() {
        if (tintColorStateList != null && tintColorStateList.isStateful()) {
            applyColorStateTint();
        } else if (tintColor != 0) {
            applyTintColor();
        }
        super.drawableStateChanged();
    }

    private void applyColorStateTint() {
        // For states the list does not cover, the filter colour falls back to 0.
        super.setColorFilter(tintColorStateList.getColorForState(getDrawableState(), 0));
    }

    private void applyTintColor() {
        super.setColorFilter(tintColor);
    }
}
