/*
 * Draws a divider drawable beneath RecyclerView items and reserves the divider's height below each
 * item. An optional ItemActionListener decides for each visible child whether its divider is
 * drawn. An optional FeatureRegistry removes the gap below items that come right before a header.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.belrito.iris.adapter.ItemActionListener;

/**
 * ListDividerDecoration draws divider lines below the items of a RecyclerView, optionally filtered per item.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration
{
    private static final int[] ATTRS = {android.R.attr.listDivider};
    private float dividerPadding = -1F;
    private Drawable divider;
    private FeatureRegistry headerStore;
    private ItemActionListener itemDivider;

    public ListDividerDecoration(Context context, int dividerRes, int paddingRes)
    {
        // paddingRes is a dimension resource id, read in pixels.
        float left_right_margin = context.getResources().getDimension(paddingRes);
        dividerPadding = left_right_margin;
        divider = android.support.v4.content.ContextCompat.getDrawable(context, dividerRes);
    }

    public ListDividerDecoration(Context context, int dividerRes, ItemActionListener listener)
    {
        itemDivider = listener;
        divider = android.support.v4.content.ContextCompat.getDrawable(context, dividerRes);
    }

    public ListDividerDecoration(Context context, int dividerRes)
    {
        // A null listener means every child gets a divider.
        this(context, dividerRes, null);
    }

    public ListDividerDecoration(Context context, int dividerRes, int left_right_margin, FeatureRegistry headerSotre)
    {
        // left_right_margin is passed on as the padding resource id of the first constructor.
        this(context, dividerRes, left_right_margin);
        this.headerStore = headerSotre;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View child = parent.getChildAt(i);
            // The listener gets the child's index among the visible children, not its adapter
            // position; returning false skips that child.
            if (itemDivider == null || ((itemDivider != null) && itemDivider.onItemAction(child, i)))
            {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts just below the child's bottom margin and spans the list width
                // inside its horizontal padding, filling the gap reserved in getItemOffsets.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);;
                divider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        if (headerStore != null)
        {
            // When the next adapter position is a header, no gap is reserved, so the item sits
            // directly on the header; for example if position 5 is a header, item 4 gets a zero
            // offset.
            int pos = parent.getChildAdapterPosition(view);
            boolean isLastItem = headerStore.isHeaderPosition(pos + 1);
            if (isLastItem)
            {
                outRect.set(0, 0, 0, 0);
            }
            else
            {
                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
            }
        }
        else
        {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }
}
