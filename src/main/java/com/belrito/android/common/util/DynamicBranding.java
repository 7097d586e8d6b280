package com.belrito.android.common.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;
import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.log.AppLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Branding for well-known UI components.
 *
 * Colors are applied dynamically (by setting a background or ColorFilter).
 *
 */
public class DynamicBranding {

    /**
     * Apply branding to a Button with a solid color background.
     *
     * @param context    The {@link Context}.
     * @param button     The {@link Button}.
     */
    public static void applyButtonBranding(Context context, Button button) {
        // Both colors come from the session's ColorProvider, so branding follows whatever provider
        // the SessionManager currently holds.
        int color = SessionManager.getInstance().getColorProvider().getPrimaryButtonColor(context);
        int colorText = SessionManager.getInstance().getColorProvider().getPrimaryButtonReverseColor(context);

        button.setTextColor(colorText);
        button.setBackground(createButtonBackground(context.getResources(), color, 0));
    }

    /**
     * The roles are swapped here: the button text takes the primary button color, while the fill
     * takes the reverse color and the stroke is drawn in the primary color.
     */
    public static void applyInvertedButtonBranding(Context context, Button button) {
        int colorText = SessionManager.getInstance().getColorProvider().getPrimaryButtonReverseColor(context);
        int colorBackground = SessionManager.getInstance().getColorProvider().getPrimaryButtonColor(context);
        
        button.setTextColor(colorBackground);
        button.setBackground(createButtonBackground(context.getResources(), colorText, colorBackground));
    }

    /**
     * Creates a background drawable for a button.
     *
     * @param res            The resources.
     * @param color          The color.
     * @param strokeColor    The stroke color. 0 for transparent.
     * @return               The resulting drawable.
     */
    private static StateListDrawable createButtonBackground(Resources res, int color, int strokeColor) {
        StateListDrawable drawable = new StateListDrawable();
        float corner = res.getDimension(R.dimen.viewOffsetSmallPlus);

        // StateListDrawable picks the first state that matches, so the disabled entry has to come
        // before pressed and the empty catch-all set has to come last. Otherwise a disabled or
        // pressed button would show the default fill.
        drawable.addState(new int[] {-android.R.attr.state_enabled}, createRoundedBackground(makeTranslucent(color), strokeColor, corner));
        drawable.addState(new int[] {android.R.attr.state_pressed}, createRoundedBackground(darkenColor(color, 15), strokeColor, corner));
        drawable.addState(new int[] {}, createRoundedBackground(color, strokeColor, corner));

        return drawable;
    }

    /**
     * Creates a rounded shape with a solid fill color.
     *
     * @param color    The fill color.
     * @param corner   The corner radius.
     * @return         The resulting shape.
     */
    private static GradientDrawable createRoundedBackground(int color, int strokeColor, float corner) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        // The stroke is one density-independent pixel, taken from the system display metrics.
        // Example: at density 2.75 the cast truncates to 2 px. A stroke color of 0 is fully
        // transparent.
        drawable.setStroke((int) (1 * Resources.getSystem().getDisplayMetrics().density), strokeColor);
        drawable.setCornerRadius(corner);

        return drawable;
    }

    /**
     * Creates a darker version of a color.
     *
     * @param color     The color.
     * @param amount    The amount to darken the color by.
     * @return          The new, darker color.
     */
    private static int darkenColor(int color, float amount) {
        // Each channel is clamped at 0 so that a dark color cannot go negative. The alpha channel
        // is dropped, since Color.rgb always returns an opaque color. Example: with amount 15, a
        // red value of 10 becomes 0 and a red value of 200 becomes 185.
        int red = Math.max(0, (int) (Color.red(color) - amount));
        int green = Math.max(0, (int) (Color.green(color) - amount));
        int blue = Math.max(0, (int) (Color.blue(color) - amount));

        return Color.rgb(red, green, blue);
    }

    /**
     * Creates a translucent version of a color.
     *
     * @param color    The color.
     * @return         The new, translucent color.
     */
    private static int makeTranslucent(int color) {
        // The alpha is set to 60 out of 255, about 24% opacity, and the RGB channels are kept.
        // This is used for the disabled state.
        return Color.argb(60, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Apply branding to a non-button view.
     *
     * @param context    The {@link Context}.
     * @param view       The {@link View}.
     */
    public static void applyViewBranding(Context context, View view) {
        int color = SessionManager.getInstance().getColorProvider().getCellSelectedColor(context);
        // The focused and pressed states share the cell-selected color, and every other state uses
        // the content background.
        view.setBackground(createStateColorDrawable(color, color, ContextCompat.getColor(context, R.color.ContentBackground)));
    }

    /**
     * Creates a color drawable that changes color based on the view's state.
     *
     * @param focusedColor    The color to use when the view is focused.
     * @param pressedColor    The color to use when the view is pressed.
     * @param defaultColor    The color to use when the view is in any other state.
     * @return                The resulting StateListDrawable.
     */
    private static StateListDrawable createStateColorDrawable(int focusedColor, int pressedColor, int defaultColor) {
        StateListDrawable drawable = new StateListDrawable();

        // The order matters because the first matching entry wins. Focused is checked before
        // pressed and selected, and the WILD_CARD entry must stay last.
        drawable.addState(new int[] {android.R.attr.state_focused}, createSolidDrawable(focusedColor));
        drawable.addState(new int[] {android.R.attr.state_pressed}, createSolidDrawable(pressedColor));
        drawable.addState(new int[] {android.R.attr.state_selected}, createSolidDrawable(pressedColor));
        drawable.addState(StateSet.WILD_CARD, createSolidDrawable(defaultColor));

        return drawable;
    }

    /**
     * Creates a solid color shape.
     *
     * @param color    The color.
     * @return         The resulting shape.
     */
    private static GradientDrawable createSolidDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);

        return drawable;
    }

    /**
     * Apply branding to an EditText.<br>
     *     
     * @param editText The EditText.
     */
    public static void applyEditTextBranding2(final EditText editText) {
        Context context = editText.getContext();
        editText.setBackground(createEditTextBackground(context));

		ColorProvider colorProvider = SessionManager.getInstance().getColorProvider();
        int primaryColor = colorProvider.getPrimaryBackgroundColor(context);

        try {
            // tint the cursor drawables held by the TextView's editor through reflection
            Field cursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableResField.setAccessible(true);
            int drawableResId = cursorDrawableResField.getInt(editText);

            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);

            Field cursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
            cursorDrawableField.setAccessible(true);

            // The array holds two drawables, one per cursor slot that the editor stores. Each one
            // gets its own instance, so the color filters are not shared.
            Drawable[] drawables = new Drawable[2];
            for (int i = 0; i < drawables.length; i++) {
                drawables[i] = context.getResources().getDrawable(drawableResId);
                drawables[i].setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }

            cursorDrawableField.set(editor, drawables);
        } catch (Exception ex) {
            AppLogger.logException("DynamicBranding", "applyEditTextBranding() failed", ex);
        }
    }

    /**
     * Creates a background drawable for a stroke EditText.
     *
     * @param context    The context.
     * @return           The resulting drawable.
     */
    private static StateListDrawable createEditTextBackground(Context context) {
		ColorProvider colorProvider = SessionManager.getInstance().getColorProvider();
        StateListDrawable drawable = new StateListDrawable();
        // The focused state uses the micro offset as its stroke width. All other states use the
        // pico offset as their stroke width.
        int strokeSize = context.getResources().getDimensionPixelOffset(R.dimen.viewOffsetMicro);
        int strokeInset = context.getResources().getDimensionPixelOffset(R.dimen.viewOffsetPico);
        LayerDrawable editTextStateFocusedPressed = createInsetStrokeDrawable(colorProvider.getContentBackgroundColor(context), colorProvider.getPrimaryBackgroundColor(context), strokeSize);
        LayerDrawable editTextStateOther = createInsetStrokeDrawable(colorProvider.getContentBackgroundColor(context), colorProvider.getPrimaryContentTextColor(context), strokeInset);

        // The first match wins, so the focused entry is reached before the pressed entry. Any
        // unfocused state hits the second entry first, which means the later entries are
        // effectively fallbacks.
        drawable.addState(new int[] {android.R.attr.state_focused}, editTextStateFocusedPressed);
        drawable.addState(new int[] {-android.R.attr.state_focused}, editTextStateOther);
        drawable.addState(new int[] {android.R.attr.state_pressed}, editTextStateFocusedPressed);
        drawable.addState(new int[] {android.R.attr.enabled}, editTextStateOther);
        drawable.addState(new int[] {-android.R.attr.enabled}, editTextStateOther);
        drawable.addState(StateSet.WILD_CARD, editTextStateOther);

        return drawable;
    }

    /**
     * Creates a background drawable for a stroke button.
     *
     * @param context    The context.
     * @return           The resulting drawable.
     */
    public static Drawable createButtonStrokeBackground(Context context) {
    	ColorProvider colorProvider = SessionManager.getInstance().getColorProvider();
        StateListDrawable drawable = new StateListDrawable();
        int strokeSize = context.getResources().getDimensionPixelOffset(R.dimen.viewOffsetNano);
        int strokeInset = context.getResources().getDimensionPixelOffset(R.dimen.viewOffsetPico);
        Drawable buttonStateFocusedPressed = createInsetStrokeDrawable(colorProvider.getContentBackgroundColor(context), colorProvider.getPrimaryBackgroundColor(context), strokeSize);
        Drawable buttonStateOther = createInsetStrokeDrawable(colorProvider.getContentBackgroundColor(context), colorProvider.getPrimaryContentTextColor(context), strokeInset);

        drawable.addState(new int[] {android.R.attr.state_focused}, buttonStateFocusedPressed);
        drawable.addState(new int[] {android.R.attr.state_pressed}, buttonStateFocusedPressed);
        drawable.addState(StateSet.WILD_CARD, buttonStateOther);

        return drawable;
    }

    private static LayerDrawable createInsetStrokeDrawable(int color, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setStroke(strokeWidth, strokeColor);

        // The layer is shifted outward by twice the stroke width on the left, top and right, but
        // not on the bottom. The side and top strokes fall outside the bounds and only a bottom
        // line stays visible. Example: a 3 px stroke gives a -6 px inset.
        int inset = strokeWidth * 2;
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {drawable});
        // The bottom inset is 0, so the bottom stroke stays inside the drawable.
        layerDrawable.setLayerInset(0, -inset, -inset, -inset, 0);
        return layerDrawable;
    }


    /**
     * Creates a background drawable for a stroke button.
     *
     * @param context    The context.
     * @return           The resulting drawable.
     */
    public static StateListDrawable createFocusedStrokeBackground(Context context) {

      ColorProvider colorProvider = SessionManager.getInstance().getColorProvider();
        StateListDrawable drawable = new StateListDrawable();
        int strokeSize = context.getResources().getDimensionPixelOffset(R.dimen.viewOffsetNano);
        int strokeInset = context.getResources().getDimensionPixelOffset(R.dimen.viewOffsetPico);
        // Unlike createButtonStrokeBackground, this version draws the stroke on all four sides
        // with no inset.
        Drawable buttonStateFocusedPressed = createStrokeDrawable(colorProvider.getContentBackgroundColor(context), colorProvider.getPrimaryBackgroundColor(context), strokeSize);
        Drawable buttonStateOther = createStrokeDrawable(colorProvider.getContentBackgroundColor(context), colorProvider.getPrimaryContentTextColor(context), strokeInset);

        drawable.addState(new int[] {android.R.attr.state_focused}, buttonStateFocusedPressed);
        drawable.addState(new int[] {android.R.attr.state_pressed}, buttonStateFocusedPressed);
        drawable.addState(StateSet.WILD_CARD, buttonStateOther);

        return drawable;
    }

    private static Drawable createStrokeDrawable(int color, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /**
     * Applies branding to an indeterminate ProgressBar.
     *
     * @param context         The context.
     * @param progressBar     The ProgressBar.
     */
    public static void applyProgressBarBranding(Context context, ProgressBar progressBar) {
    	ColorProvider colorProvider = SessionManager.getInstance().getColorProvider();
        // mutate() keeps the color filter from spreading to other ProgressBars that share the same
        // drawable state.
        Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
        // MULTIPLY tints the drawable while keeping its alpha and shading.
        drawable.setColorFilter(colorProvider.getPrimaryButtonColor(context), PorterDuff.Mode.MULTIPLY);
        progressBar.setIndeterminateDrawable(drawable);
    }

    /**
     * Applies branding to hint label in TextInputLayout.
     *
     * @param context    The context.
     * @param shl         The TextInputLayout.
     */
    public static void applyTextInputHintBranding(Context context, final TextInputLayout shl) {
        ColorProvider colorProvider = SessionManager.getInstance().getColorProvider();
        int color = colorProvider.getPrimaryBackgroundColor(context);

        try {
            // change the label color
            Field textColorField = shl.getClass().getDeclaredField("mFocusedTextColor");
            textColorField.setAccessible(true);
            // The list has a single empty state set, which matches every state, so the color
            // applies unconditionally.
            ColorStateList colorStateList = new ColorStateList(new int[][]{new int[0]}, new int[]{color});
            textColorField.set(shl, colorStateList);

            // force the size, position, and color of the label to update
            Method updateLabelStateField = shl.getClass().getDeclaredMethod("updateLabelState", boolean.class);
            updateLabelStateField.setAccessible(true);
            updateLabelStateField.invoke(shl, true);
        } catch (Exception ex) {
            AppLogger.logException("DynamicBranding", "setTextInputLayoutHintColor() failed", ex);
        }
    }
}
