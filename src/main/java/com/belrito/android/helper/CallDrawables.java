/*
 * Builds state-dependent backgrounds and text colors for call-screen controls from colors supplied
 * by the CallColorProvider that CallController holds. Public getters pick colors and pass them to
 * private factories. Solid or rounded rectangles become entries of a StateListDrawable, and
 * stroked shapes are stacked under a solid fill in a LayerDrawable. Every call constructs new
 * drawable objects. A StateListDrawable uses the first entry whose state set matches the view, so
 * the order of addState calls decides which color wins, and StateSet.WILD_CARD entries come last
 * as the fallback.
 */
package com.belrito.android.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.belrito.android.common.calls.controller.CallController;

import com.ikusicloud.SmartParrot.R;

/**
 * Helper class that provides access to predefined drawables for various controls.
 */
public class CallDrawables {

    /**
     * Focused or pressed shows the primary button color; any other state shows the content
     * background.
     */
    public static StateListDrawable getButtonDrawable(Context ctx) {
        CallColorProvider colorProvider = CallController.getInstance().getColorProvider();
        return buildSelector(ctx, colorProvider.getPrimaryButtonColor(ctx), colorProvider.getPrimaryButtonColor(ctx), colorProvider.getContentBackgroundColor(ctx));
    }

    /**
     * Same as getButtonDrawable, except the resting state uses the transparent overlay color.
     */
    public static StateListDrawable getOverlayButtonDrawable(Context ctx) {
        CallColorProvider colorProvider = CallController.getInstance().getColorProvider();
        return buildSelector(ctx, colorProvider.getPrimaryButtonColor(ctx), colorProvider.getPrimaryButtonColor(ctx), colorProvider.getTransparentOverlayColor(ctx));
    }

    public static StateListDrawable getTransparentButtonDrawable(Context ctx) {
        CallColorProvider colorProvider = CallController.getInstance().getColorProvider();
        return buildSelector(ctx, colorProvider.getPrimaryButtonColor(ctx), colorProvider.getPrimaryButtonColor(ctx), colorProvider.getTransparentColor(ctx));
    }

    /**
     * Uses the 25-percent black color when focused or pressed, and the 10-percent black color
     * otherwise.
     */
    public static StateListDrawable getBlackButtonDrawable(Context ctx) {
        CallColorProvider colorProvider = CallController.getInstance().getColorProvider();
        return buildSelector(ctx, colorProvider.getBlack25PercentColor(ctx), colorProvider.getBlack25PercentColor(ctx), colorProvider.getBlack10PercentColor(ctx));
    }

    public static StateListDrawable getSelectableCellDrawable(Context ctx) {
        CallColorProvider colorProvider = CallController.getInstance().getColorProvider();
        // Primary color with the white overlay drawn over it, since LayerDrawable paints later
        // array entries on top.
        LayerDrawable layerDrawable = new LayerDrawable(
                new Drawable[] { new ColorDrawable(
                        colorProvider.getPrimaryButtonColor(ctx)),
                        new ColorDrawable(
                                colorProvider.getTransparentWhiteOverlayColor(ctx)) });
        StateListDrawable resultDrawable = new StateListDrawable();
        // Checked before the plain selected entry so a disabled but selected cell gets the
        // overlaid variant; placed below it, that state would match state_selected first.
        resultDrawable.addState(new int[] { -android.R.attr.state_enabled, android.R.attr.state_selected }, layerDrawable);
        resultDrawable.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(
                colorProvider.getPrimaryButtonColor(ctx)));
        resultDrawable.addState(new int[] { -android.R.attr.state_enabled, android.R.attr.state_enabled }, new ColorDrawable(
                colorProvider.getTransparentColor(ctx)));
        // Any unselected cell, enabled or not, falls through to transparent.
        resultDrawable.addState(new int[] { -android.R.attr.state_selected }, new ColorDrawable(
                colorProvider.getTransparentColor(ctx)));
        return resultDrawable;
    }

    public static StateListDrawable getSelectorDrawable(Context ctx) {
        CallColorProvider colorProvider = CallController.getInstance().getColorProvider();
         StateListDrawable drawable = new StateListDrawable();

        // A disabled view gets the overlay color; the wildcard after it catches every enabled
        // state with the primary color.
        drawable.addState(new int[]{-android.R.attr.state_enabled}, createSolidShape(colorProvider.getTransparentOverlayColor(ctx)));
        drawable.addState(StateSet.WILD_CARD, createSolidShape(colorProvider.getPrimaryButtonColor(ctx)));
        return drawable;
    }

    public static StateListDrawable getMenuCellDrawable(Context ctx) {
        CallColorProvider colorProvider = CallController.getInstance().getColorProvider();
        StateListDrawable drawable = new StateListDrawable();

        // An enabled cell that is selected, pressed or focused shows the menu selection color;
        // disabled cells and idle enabled cells reach the transparent wildcard.
        drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, new ColorDrawable(colorProvider.getMenuCellSelectedColor(ctx)));
        drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, new ColorDrawable(colorProvider.getMenuCellSelectedColor(ctx)));
        drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, new ColorDrawable(colorProvider.getMenuCellSelectedColor(ctx)));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(colorProvider.getTransparentColor(ctx)));

        return drawable;
    }

    /**
     * Shared by the button getters. Focused is tested before pressed, so a view that is both takes
     * focusedColor, and the wildcard supplies defaultColor in every other state.
     */
    private static StateListDrawable buildSelector(Context ctx, int focusedColor, int pressedColor, int defaultColor) {
        StateListDrawable out = new StateListDrawable();
        out.addState(new int[]{android.R.attr.state_focused}, createSolidShape(focusedColor));
        out.addState(new int[]{android.R.attr.state_pressed}, createSolidShape(pressedColor));
        out.addState(StateSet.WILD_CARD, createSolidShape(defaultColor));
        return out;
    }

    /**
     * A rectangle without corner radius or stroke, filled with the given color int.
     */
    private static GradientDrawable createSolidShape(int color) {
        GradientDrawable out = new GradientDrawable();
        out.setShape(GradientDrawable.RECTANGLE);
        out.setColor(color);
        return out;
    }

    public static StateListDrawable getRoundedButtonDrawable(Context ctx) {
        CallColorProvider colorProvider = CallController.getInstance().getColorProvider();
        // getDimension returns the viewOffsetSmallPlus size already converted to pixels as a
        // float, which setCornerRadius expects.
        return buildRoundedSelector(colorProvider.getPrimaryButtonColor(ctx), colorProvider.getPrimaryButtonColor(ctx), colorProvider.getTransparentColor(ctx),
                ctx.getResources().getDimension(R.dimen.viewOffsetSmallPlus));
    }

    /**
     * Same state order as buildSelector, but every entry shares one corner radius in pixels.
     */
    private static StateListDrawable buildRoundedSelector(int focusedColor, int pressedColor, int defaultColor, float radiusInPx) {
        StateListDrawable out = new StateListDrawable();
        out.addState(new int[]{android.R.attr.state_focused}, createRoundedShape(focusedColor, radiusInPx));
        out.addState(new int[]{android.R.attr.state_pressed}, createRoundedShape(pressedColor, radiusInPx));
        out.addState(StateSet.WILD_CARD, createRoundedShape(defaultColor, radiusInPx));
        return out;
    }

    private static GradientDrawable createRoundedShape(int color, float radiusInPx) {
        GradientDrawable out = new GradientDrawable();
        out.setShape(GradientDrawable.RECTANGLE);
        out.setColor(color);
        out.setCornerRadius(radiusInPx);
        return out;
    }


    /**
     * The width argument is a dimension resource id that is resolved to whole pixels, and stroke
     * is the stroke's color, not its width. For example, createStrokedLayer passes
     * R.dimen.viewOffsetNano as width.
     */
    private static GradientDrawable createStrokedShape(Context ctx, int color, int stroke, int width) {
        GradientDrawable out = new GradientDrawable();
        out.setShape(GradientDrawable.RECTANGLE);
        out.setColor(color);
        out.setStroke(ctx.getResources().getDimensionPixelOffset(width), stroke);
        return out;
    }

    public static ColorStateList getTextColors(Context ctx) {
        CallColorProvider colorProvider = CallController.getInstance().getColorProvider();

        // Gray text while disabled, primary button color otherwise.
        return createTextColorStates(colorProvider.getSymbolicGrayColor(ctx), colorProvider.getPrimaryButtonColor(ctx));
}

    private static ColorStateList createTextColorStates(int disabledColor, int defaultColor) {
        // The empty state array matches any state, so it must stay last; listed first, it would
        // hide the disabled color.
        return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{disabledColor, defaultColor});
    }


    public static LayerDrawable getUnderlineDrawable(Context ctx) {
        CallColorProvider colorProvider = CallController.getInstance().getColorProvider();

        // The separator color fills the whole bounds as the bottom layer.
        ColorDrawable underline = new ColorDrawable(colorProvider.getPrimarySeparatorColor(ctx));
        ColorDrawable background = new ColorDrawable(colorProvider.getContentBackgroundColor(ctx));
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{underline, background});
        // Insets layer 1, the background, from the bottom edge by viewOffsetMicro pixels, leaving
        // a separator strip of that height visible. For example, with a 2 px inset on a 48 px tall
        // view, the background covers rows 0 to 45 and the separator shows in rows 46 and 47.
        layerDrawable.setLayerInset(1, 0, 0, 0, ctx.getResources().getDimensionPixelOffset(R.dimen.viewOffsetMicro));
        return layerDrawable;
    }
    public static StateListDrawable getRoundedStrokeDrawable(Context ctx) {
        StateListDrawable drawable = new StateListDrawable();
        CallColorProvider colorProvider = CallController.getInstance().getColorProvider();
        // Focused shows a primary-color border sized by viewOffsetNano; unfocused shows a
        // separator-color border sized by viewOffsetPico.
        drawable.addState(new int[]{android.R.attr.state_focused}, createStrokedLayer(ctx, colorProvider.getContentBackgroundColor(ctx), colorProvider.getPrimaryButtonColor(ctx), R.dimen.viewOffsetNano));
        drawable.addState(new int[]{-android.R.attr.state_focused}, createStrokedLayer(ctx, colorProvider.getContentBackgroundColor(ctx), colorProvider.getSeparatorsColor(ctx), R.dimen.viewOffsetPico));
        drawable.addState(new int[]{android.R.attr.state_pressed}, createStrokedLayer(ctx, colorProvider.getContentBackgroundColor(ctx), colorProvider.getPrimaryButtonColor(ctx), R.dimen.viewOffsetNano));
        drawable.addState(new int[]{android.R.attr.enabled}, createStrokedLayer(ctx, colorProvider.getContentBackgroundColor(ctx), colorProvider.getSeparatorsColor(ctx), R.dimen.viewOffsetPico));
        drawable.addState(new int[]{-android.R.attr.enabled}, createStrokedLayer(ctx, colorProvider.getContentBackgroundColor(ctx),colorProvider.getSeparatorsColor(ctx), R.dimen.viewOffsetPico));
        return drawable;
    }

    /**
     * The stroked rectangle sits underneath, and the solid fill on top covers it except for a
     * bottom strip viewOffsetSmallish pixels tall, so only the lower edge of the stroked shape
     * stays visible; strokeSize is a dimension resource id.
     */
    private static LayerDrawable createStrokedLayer(Context ctx, int fillColor, int strokeColor, int strokeSize) {
        GradientDrawable underline = createStrokedShape(ctx, fillColor, strokeColor, strokeSize);
        GradientDrawable background = createSolidShape(fillColor);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{underline, background});
        layerDrawable.setLayerInset(1, 0, 0, 0, ctx.getResources().getDimensionPixelOffset(R.dimen.viewOffsetSmallish));
        return layerDrawable;
    }
}
