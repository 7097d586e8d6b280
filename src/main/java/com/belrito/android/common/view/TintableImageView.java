/*
 * An image view whose colour filter follows either a state-dependent colour list or a single
 * colour, taken from layout attributes or set in code. readAttributes fills both fields from the
 * styled attributes. drawableStateChanged applies the filter again on each state change and gives
 * a stateful list priority over the single colour.
 */
package com.belrito.android.common.view;

import com.ikusicloud.SmartParrot.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view that applies either a single tint colour or a state based tint list as its colour filter.
 */
public class TintableImageView extends AppCompatImageView {

    /**
     * When the view is built from XML this value is replaced by the attribute; a missing tintColor
     * attribute gives 0, which drawableStateChanged treats as no tint.
     */
    private int tintColor = Color.WHITE;
    private ColorStateList tintStateList;

    public TintableImageView(Context ctx) {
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
        TypedArray attributes = ctx.obtainStyledAttributes(at, R.styleable.TintableImageView, defaultStyle, 0);
        
        tintStateList = attributes.getColorStateList(R.styleable.TintableImageView_tintRef);
        tintColor = attributes.getColor(R.styleable.TintableImageView_tintColor, 0);
        
        attributes.recycle();
    }

    /**
     * Applies the list at once for the current drawable state, so the list passed in must not be
     * null.
     */
    public void setColorFilter(ColorStateList tintColorStateList) {
        this.tintStateList = tintColorStateList;

        applyTintStateList();
    }

    public void setSingleColorFilter(int tintColor) {
        this.tintColor = tintColor;

        applyTintColor();
    }

    @Override
    protected void drawableStateChanged() {
        // A list that is not stateful is skipped here and tintColor is used instead; if tintColor
        // is 0, nothing is applied and the previous filter stays.
        if(tintStateList != null && tintStateList.isStateful()) {
            applyTintStateList();
            
        } else if(tintColor != 0) {
            applyTintColor();
        }

        super.drawableStateChanged();
    }

    private void applyTintStateList() {
        // Picks the colour for the current drawable state; if no entry matches, the default 0 is
        // passed on as the filter colour.
        super.setColorFilter(tintStateList.getColorForState(getDrawableState(), 0));
    }

    private void applyTintColor() {
        super.setColorFilter(tintColor);
    }
}
