package com.belrito.android.common.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.belrito.android.AppResources;

/**
 * Provides the branding colors from the color resources.
 */
public class ColorProvider {
    /**
     * Every getter resolves the color on each call through ContextCompat, so a theme or resource
     * change is picked up without caching. The context decides which resource qualifiers apply,
     * and an unknown resource id throws rather than returning a default.
     */
    public  int getPrimaryButtonColor(Context context){
        return ContextCompat.getColor(context, AppResources.ColorRes.PrimaryButton);
    }

    public  int getPrimaryButtonReverseColor(Context context){
        return ContextCompat.getColor(context, AppResources.ColorRes.PrimaryButtonReverse);
    }

    public  int getSecondaryContentTextColor(Context context){
        return ContextCompat.getColor(context, AppResources.ColorRes.SecondaryContentText);
    }

    public  int getLoginIconColor(Context context){
        return ContextCompat.getColor(context, AppResources.ColorRes.LoginIcon);
    }

    public  int getCellSelectedColor(Context context){
        return ContextCompat.getColor(context, AppResources.ColorRes.CellSelected);
    }

    public int getPrimaryBackgroundColor(Context context) {
        return ContextCompat.getColor(context, AppResources.ColorRes.PrimaryBackground);
    }

    public  int getErrorColor(Context context){
        return ContextCompat.getColor(context, AppResources.ColorRes.ErrorColor);
    }

    public int getContentBackgroundColor(Context context){
        return ContextCompat.getColor(context, AppResources.ColorRes.ContentBackground);
    }

    public int getPrimaryContentTextColor(Context context) {
        return ContextCompat.getColor(context, AppResources.ColorRes.PrimaryContentText);
    }
}
