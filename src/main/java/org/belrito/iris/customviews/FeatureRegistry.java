package org.belrito.iris.customviews;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.b.header.HeaderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Header store behind StickyHeaderDecoration: tells which adapter positions start a new header
 * group (the header adapter's id changes there), and builds, measures and caches one header view
 * per header id.
 */
public class FeatureRegistry {

    private final RecyclerView parent;
    private final HeaderAdapter headerAdapter;
    private final boolean floating;
    /**
     * Views are cached by header id. A view is bound with the first position that asks for it and
     * reused unchanged for that id until clearHeaders().
     */
    private final Map<Long, View> headerViews = new HashMap<>();
    /**
     * Header flags by adapter position as last computed; pendingFlags keeps the flags from before
     * the last removal, so rows animating out keep their header.
     */
    private final List<Boolean> headerFlags = new ArrayList<>();
    private final List<Boolean> pendingFlags = new ArrayList<>();

    public FeatureRegistry(RecyclerView parent, HeaderAdapter headerAdapter, boolean floating) {
        this.parent = parent;
        this.headerAdapter = headerAdapter;
        this.floating = floating;
    }

    /**
     * Whether the top header stays pinned while its group scrolls under it.
     */
    public boolean isFloating() {
        return floating;
    }

    public boolean isHeader(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        // A row with no adapter position is reported as no header, and nothing is recorded for it.
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        boolean header = isHeaderPosition(position);
        // The list is padded with unknown entries so set() can reach any position.
        while (headerFlags.size() <= position) {
            headerFlags.add(null);
        }
        headerFlags.set(position, header);
        return header;
    }

    /**
     * For a removed row: whether it started a header group before the removal.
     */
    public boolean isHeaderPending(RecyclerView.ViewHolder holder) {
        int position = holder.getLayoutPosition();
        // Positions outside the snapshot, and entries never computed, count as no header.
        Boolean header = position >= 0 && position < pendingFlags.size() ? pendingFlags.get(position) : null;
        return header != null && header;
    }

    public boolean isHeaderPosition(int position) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return false;
        }
        // Position 0 always starts a group. Any other row starts one when its header id differs
        // from the row above.
        return position == 0 || headerAdapter.getHeaderId(position) != headerAdapter.getHeaderId(position - 1);
    }

    @SuppressWarnings("unchecked")
    public View getHeaderView(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        // Rows being removed have no adapter position any more, so their layout position picks the
        // header.
        if (position == RecyclerView.NO_POSITION) {
            position = holder.getLayoutPosition();
        }
        long headerId = headerAdapter.getHeaderId(position);
        View header = headerViews.get(headerId);
        if (header == null) {
            RecyclerView.ViewHolder headerHolder = headerAdapter.onCreateHeaderViewHolder(parent);
            headerAdapter.onBindHeaderViewHolder(headerHolder, position);
            header = headerHolder.itemView;
            // Default params give getChildMeasureSpec a width and height to work from: full width,
            // natural height.
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Width is exact and height unspecified, so the header gets its natural height. A 1080
            // px list with 16 px padding each side gives a 1048 px header.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
            int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);
            header.measure(childWidth, childHeight);
            // The header is laid out at the origin, so its bounds match the measured size.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            headerViews.put(headerId, header);
        }
        return header;
    }

    public int getHeaderHeight(RecyclerView.ViewHolder holder) {
        // This creates and measures the header if it is not cached yet.
        return getHeaderView(holder).getMeasuredHeight();
    }

    /**
     * Drops every cached header view and flag, after the whole data set changed.
     */
    public void clearHeaders() {
        headerViews.clear();
        headerFlags.clear();
        pendingFlags.clear();
    }

    /**
     * Rows were inserted: their flags, and that of the row after them, are no longer known.
     */
    public void invalidateRange(int start, int count) {
        // Inserting 2 at 1 into 5 flags adds two unknowns at 1 and 2, then clears index 3, the row
        // that followed the insertion.
        for (int i = 0; i < count && start <= headerFlags.size(); i++) {
            headerFlags.add(start, null);
        }
        if (start + count < headerFlags.size()) {
            headerFlags.set(start + count, null);
        }
    }

    /**
     * Rows were removed: their old flags are kept as pending for the removal animation.
     */
    public void removeRange(int start, int count) {
        // Only the flags from before the most recent removal are kept as pending.
        pendingFlags.clear();
        pendingFlags.addAll(headerFlags);
        for (int i = 0; i < count && start < headerFlags.size(); i++) {
            headerFlags.remove(start);
        }
        // The row that moved up into start now has a different row above it, so its flag is
        // unknown again.
        if (start < headerFlags.size()) {
            headerFlags.set(start, null);
        }
    }
}
