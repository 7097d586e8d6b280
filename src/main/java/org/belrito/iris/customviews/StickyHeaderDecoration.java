/*
 * Draws section headers that a FeatureRegistry supplies for RecyclerView items, beneath or above
 * the item views depending on drawOrder. getItemOffsets reserves header height above header items
 * unless overlay is set. When the registry is floating, the topmost child also gets a header
 * pinned to the top, which the next header pushes up. The inner observer keeps the registry in
 * step with adapter changes, so registerAdapter must be called for cached headers to be cleared or
 * shifted.
 */
package org.belrito.iris.customviews;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.headers.sticky.order.DrawOrder;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration
{
    private final HeaderStoreObserver adapterObserver;
    private final FeatureRegistry headerStore;
    private boolean overlay;
    private DrawOrder drawOrder;

    public StickyHeaderDecoration(FeatureRegistry headerStore, boolean overlay, DrawOrder drawOrder)
    {
        this.overlay = overlay;
        this.drawOrder = drawOrder;
        this.headerStore = headerStore;
        adapterObserver = new HeaderStoreObserver();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        if (drawOrder == DrawOrder.UnderItems)
        {
            drawHeaders(c, parent, state);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        if (drawOrder == DrawOrder.OverItems)
        {
            drawHeaders(c, parent, state);
        }
    }

    private void drawHeaders(Canvas c1, RecyclerView parent, RecyclerView.State state)
    {
        final int childCount = parent.getChildCount();
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        Float lastY = null;
        // Walks children from bottom to top so lastY holds the position of the header drawn just
        // below the current one.
        for (int layoutPos = childCount - 1; layoutPos >= 0; layoutPos--)
        {
            final View child = parent.getChildAt(layoutPos);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
            if (lp.isItemRemoved() || lp.isViewInvalid())
                continue;
            final float translationY = android.support.v4.view.ViewCompat.getTranslationY(child);
            // && binds tighter than ||: a header is drawn for every header item, and also for the
            // top child when the registry is floating, which keeps the current section's header on
            // screen.
            if (layoutPos == 0 && headerStore.isFloating() || headerStore.isHeader(holder))
            {
                View view = headerStore.getHeaderView(holder);
                if (view.getVisibility() == View.VISIBLE)
                {
                    int headerHeight = headerStore.getHeaderHeight(holder);
                    float y = getHeaderOffsetY(child, lm) + translationY;
                    // A floating header that would overlap the next header below is pushed up; for
                    // example with height 40 and the next header at y 30, a header at y 0 moves to
                    // y -10.
                    if (headerStore.isFloating() && lastY != null
                            && lastY < (y + headerHeight))
                    {
                        y = lastY - headerHeight;
                    }
                    // The canvas is translated so the header view draws at y, then restored so
                    // later drawing is not shifted.
                    c1.save();
                    c1.translate(0, y);
                    view.draw(c1);
                    c1.restore();
                    lastY = y;
                }
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        final boolean isHeader;
        if (lp.isItemRemoved())
        {
            isHeader = headerStore.isHeaderPending(holder);
        }
        else
        {
            isHeader = headerStore.isHeader(holder);
        }
        // Overlay mode reserves no space, so headers draw over the items; otherwise a header item
        // gets a top gap of the header's height, which drawHeaders paints into.
        if (overlay || !isHeader)
        {
            outRect.set(0, 0, 0, 0);
        }
        else
        {
            outRect.set(0, headerStore.getHeaderHeight(holder), 0, 0);
        }
    }

    public void registerAdapter(RecyclerView.Adapter adapter)
    {
        adapter.registerAdapterDataObserver(adapterObserver);
    }

    private float getHeaderOffsetY(View item, RecyclerView.LayoutManager layoutManager)
    {
        // When floating, an item scrolled above the top still places its header at 0, which makes
        // the header stick.
        if (headerStore.isFloating() && layoutManager.getDecoratedTop(item) < 0)
        {
            return 0;
        }
        return layoutManager.getDecoratedTop(item);

    }

    public FeatureRegistry getHeaderStore()
    {
        return headerStore;
    }

    /**
     * A full data change clears every cached header; insertions and removals pass their ranges to
     * the store.
     */
    private class HeaderStoreObserver extends RecyclerView.AdapterDataObserver
    {
        public HeaderStoreObserver()
        {
        }

        @Override
        public void onChanged()
        {
            headerStore.clearHeaders();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            headerStore.invalidateRange(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            headerStore.removeRange(positionStart, itemCount);
        }
    }
}
