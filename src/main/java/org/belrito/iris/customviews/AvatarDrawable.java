/*
 * Draws a round avatar with centred initials in the colour passed to build(). The constructor
 * fixes all three paints: fill, a darker border ring and a text colour chosen by the fill's
 * brightness. draw() then only lays out circle and text from the current bounds. Builder collects
 * size, bold, spacing and border width and passes them in when build() is called.
 */
package org.belrito.iris.customviews;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

/**
 * Round placeholder avatar showing a contact's initials. The circle is filled with the colour
 * given to build(); a colour of 0 (transparent) takes the branded primary background. The text is
 * white on dark fills and dark on light ones.
 */
public class AvatarDrawable extends Drawable {

    private final int size;
    private final String text;
    private final int borderWidth;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private AvatarDrawable(Builder builder, String text, int color) {
        this.size = builder.size;
        // Uppercased once here; null becomes empty, and draw() then skips the text.
        this.text = text == null ? "" : text.toUpperCase();
        this.borderWidth = builder.borderWidth;

        // Checks only the alpha, so any fully transparent colour, not just 0, takes the branded
        // colour.
        if (Color.alpha(color) == 0) {
            color = Branding.resolveColor(IrisUtils.getContext(), R.color.PrimaryBackground);
        }
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);

        // The ring's colour is Branding.darken applied to the fill colour with 25f.
        borderPaint.setColor(Branding.darken(color, 25f));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);

        // Relative luminance decides whether white or dark text reads better on the fill.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // Examples: white gives luminance 1.0 > 0.6, so dark grey text; pure red gives 0.299, so
        // white text.
        textPaint.setColor(luminance > 0.6 ? Color.DKGRAY : Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // setLetterSpacing only exists from API 21, so older devices draw unspaced text.
        if (builder.spaced && Build.VERSION.SDK_INT >= 21) {
            textPaint.setLetterSpacing(0.1f);
        }
    }

    /**
     * Starts an avatar of the given width and height in pixels.
     */
    public static Builder withSize(int size) {
        return new Builder(size);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Empty bounds fall back to the builder size, so the drawable still draws before
        // setBounds.
        int width = bounds.width() > 0 ? bounds.width() : size;
        int height = bounds.height() > 0 ? bounds.height() : size;
        float radius = Math.min(width, height) / 2f;
        float cx = bounds.left + width / 2f;
        float cy = bounds.top + height / 2f;

        canvas.drawCircle(cx, cy, radius, fillPaint);
        if (borderWidth > 0) {
            // The stroke is centred on its path, so pulling the path in by half the width keeps
            // the ring inside the fill: radius 48 and border 4 give a path at 46 and a stroke
            // covering 44 to 48.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
        if (!TextUtils.isEmpty(text)) {
            // Text size tracks the radius, so initials scale with the avatar.
            textPaint.setTextSize(radius * 0.8f);
            // Ascent is negative and descent positive, so their half-sum centres the glyphs
            // vertically on cy.
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, cx, baseline, textPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        // Overwrites each paint's alpha, including any alpha the fill colour had.
        fillPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Outside the circle the bounds stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private final int size;
        private boolean bold;
        private boolean spaced;
        private int borderWidth;

        private Builder(int size) {
            this.size = size;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        /**
         * Ring around the circle, width in pixels.
         */
        public Builder withBorder(int borderWidth) {
            this.borderWidth = borderWidth;
            return this;
        }

        /**
         * Letter spacing between the initials.
         */
        public Builder spaced() {
            spaced = true;
            return this;
        }

        public AvatarDrawable build(String text, int color) {
            return new AvatarDrawable(this, text, color);
        }
    }
}
