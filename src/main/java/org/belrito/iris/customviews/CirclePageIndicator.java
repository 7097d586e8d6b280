/*
 * Draws one dot per ViewPager page and keeps the selected dot filled by listening to page changes.
 * setViewPager registers this view as the pager's listener and reads the starting page.
 * onPageSelected updates the page and redraws. onDraw sizes the dots from the view's padded height
 * and centres the row horizontally.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a ViewPager, one per page; the current page's dot is filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.GRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.GRAY);
        // Outline one density unit wide, i.e. 1dp.
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        strokePaint.setColor(color);
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        // Removes the listener from the previous pager so it stops driving this view.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        // The pager must not be null; it is dereferenced right away.
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // Radius is a quarter of the padded height, so dots fill half of it vertically.
        float radius = (getHeight() - getPaddingTop() - getPaddingBottom()) / 4f;
        // Gap is centre to centre: 3r leaves one radius of space between neighbouring dots.
        float gap = radius * 3;
        // For padded height 16, r = 4 and gap = 12; three dots span 3·8 + 2·4 = 32px, and x starts
        // at (width − 32)/2 + 4.
        float totalWidth = count * 2 * radius + (count - 1) * (gap - 2 * radius);
        float x = (getWidth() - totalWidth) / 2f + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, radius, i == currentPage ? fillPaint : strokePaint);
            x += gap;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
