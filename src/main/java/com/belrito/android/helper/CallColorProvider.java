/*
 * Resolves the call screen's named color resources to color ints through ContextCompat, using the
 * resources of whichever Context is passed in. CallDrawables reads every color it uses through the
 * instance held by CallController.
 */
package com.belrito.android.helper;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.ikusicloud.SmartParrot.R;

/**
 * Helper class that provides access to color resources
 */
public class CallColorProvider {

    public int getPrimaryButtonColor(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallPrimaryButton);
    }

    public int getPrimarySeparatorColor(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallPrimarySeparator);
    }

    public int getMenuCellSelectedColor(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallMenuCellSelected);
    }

    public int getSecondaryBackgroundColor(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallSecondaryBackground);
    }

    public int getSymbolicGrayColor(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallSymbolicGray);
    }

    /**
     * The getters from here on are package-private, so only classes in this package, such as
     * CallDrawables, can call them.
     */
    int getContentBackgroundColor(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallContentBackground);
    }

    int getSeparatorsColor(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallSeparators);
    }

    int getTransparentWhiteOverlayColor(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.call_transparent_white_overlay);
    }

    int getTransparentOverlayColor(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.call_transparent_overlay);
    }

    /**
     * Unlike its neighbours, this reads the platform's transparent color resource rather than one
     * from the app's R class.
     */
    int getTransparentColor(Context ctx) {
        return ContextCompat.getColor(ctx, android.R.color.transparent);
    }

    int getBlack10PercentColor(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.call_10_percent_black);
    }

    int getBlack25PercentColor(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.call_25_percent_black);
    }
}
