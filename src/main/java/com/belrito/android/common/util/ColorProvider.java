/*
 * Resolves fixed color resources into packed ARGB ints through ContextCompat.getColor, with one
 * getter per resource; each getter reads from the Context passed in, so the result follows that
 * context's resources, and the class keeps no state.
 */
package com.belrito.android.common.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.ikusicloud.SmartParrot.R;

/**
 * Provides the branding colors from the color resources.
 */
public class ColorProvider {
    public  int getPrimaryButtonColor(Context context){
        // A resource id that cannot be resolved makes getColor throw Resources.NotFoundException
        // instead of returning a default.
        return ContextCompat.getColor(context, R.color.PrimaryButton);
    }

    public  int getPrimaryButtonReverseColor(Context context){
        // Paired with the primary button color: used as the text on filled buttons and as the fill
        // on inverted ones.
        return ContextCompat.getColor(context, R.color.PrimaryButtonReverse);
    }

    public  int getSecondaryContentTextColor(Context context){
        return ContextCompat.getColor(context, R.color.SecondaryContentText);
    }

    public  int getLoginIconColor(Context context){
        return ContextCompat.getColor(context, R.color.LoginIcon);
    }

    public  int getCellSelectedColor(Context context){
        return ContextCompat.getColor(context, R.color.CellSelected);
    }

    public int getPrimaryBackgroundColor(Context context) {
        // Also serves as the focused stroke color for edit fields and stroke buttons, and as the
        // tint for the text cursor.
        return ContextCompat.getColor(context, R.color.PrimaryBackground);
    }

    public  int getErrorColor(Context context){
        return ContextCompat.getColor(context, R.color.ErrorColor);
    }

    public int getContentBackgroundColor(Context context){
        return ContextCompat.getColor(context, R.color.ContentBackground);
    }

    public int getPrimaryContentTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.PrimaryContentText);
    }
}
