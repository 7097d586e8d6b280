/*
 * Draws a faint full ring as a track with a solid arc over it whose sweep is proportional to the
 * progress value. setProgress clamps the value and redraws; onDraw recomputes the arc bounds from
 * the current size and padding each time.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.util.Branding;

/**
 * Ring showing a transfer's progress in percent (0-100) as a sweeping arc over a faint track.
 */
public class CircularProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int progress;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 3dp, shared by track and arc.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        int color = Branding.resolveColor(context, R.color.PrimaryBackground);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        // The track uses the same brand colour with its alpha scaled by Branding.scaleAlpha and
        // 0.3f.
        trackPaint.setColor(Branding.scaleAlpha(color, 0.3f));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(color);
    }

    public void setProgress(int progress) {
        // Clamped to 0..100: 150 becomes 100 and −5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the ring from being clipped at the view's edges.
        float inset = progressPaint.getStrokeWidth() / 2;
        arcBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(arcBounds, trackPaint);
        // Starts at −90°, twelve o'clock, and sweeps clockwise; progress 25 gives 90°, and the
        // float multiply keeps odd values exact.
        canvas.drawArc(arcBounds, -90, 360f * progress / 100, false, progressPaint);
    }
}
