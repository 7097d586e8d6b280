// Stand-in for the relocated merging list adapter com.ui.adapter.base.BaseListAdapter (no library
// serves it): one ListAdapter made of pieces shown in the order they were added, each a single
// View (not clickable) or a whole ListAdapter. A piece set disabled with setAdapterEnabled is left
// out until enabled again.
package com.ui.adapter.base;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins added views and adapters into one list, kept in the order they were added. A view counts
 * as one row, a disabled piece counts as none, and a position is found by subtracting each earlier
 * piece's count from it. The view types of each adapter are shifted past those of the adapters
 * added before it. Changes in a child adapter are passed on to this adapter's observers.
 */
public class BaseListAdapter extends BaseAdapter {

    private static class Piece {
        final View view;
        final ListAdapter adapter;
        final int typeOffset;
        boolean enabled = true;

        Piece(View view, ListAdapter adapter, int typeOffset) {
            this.view = view;
            this.adapter = adapter;
            this.typeOffset = typeOffset;
        }

        int getCount() {
            return !enabled ? 0 : (view != null ? 1 : adapter.getCount());
        }
    }

    private final List<Piece> pieces = new ArrayList<Piece>();
    private int viewTypeCount = 0;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addView(View view) {
        pieces.add(new Piece(view, null, 0));
        notifyDataSetChanged();
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(new Piece(null, adapter, viewTypeCount));
        viewTypeCount += adapter.getViewTypeCount();
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    public void setAdapterEnabled(View view, boolean enabled) {
        for (Piece piece : pieces) {
            if (piece.view == view) {
                piece.enabled = enabled;
            }
        }
        notifyDataSetChanged();
    }

    /** The piece holding the given position, with the position made relative to it in offset[0]. */
    private Piece pieceAt(int position, int[] offset) {
        for (Piece piece : pieces) {
            int count = piece.getCount();
            if (position < count) {
                offset[0] = position;
                return piece;
            }
            position -= count;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Piece piece : pieces) {
            total += piece.getCount();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        int[] offset = new int[1];
        Piece piece = pieceAt(position, offset);
        if (piece == null) {
            return null;
        }
        return piece.view != null ? piece.view : piece.adapter.getItem(offset[0]);
    }

    @Override
    public long getItemId(int position) {
        int[] offset = new int[1];
        Piece piece = pieceAt(position, offset);
        return piece != null && piece.adapter != null ? piece.adapter.getItemId(offset[0]) : position;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, viewTypeCount);
    }

    @Override
    public int getItemViewType(int position) {
        int[] offset = new int[1];
        Piece piece = pieceAt(position, offset);
        if (piece == null || piece.view != null) {
            // Single views are never recycled into another position.
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }
        int type = piece.adapter.getItemViewType(offset[0]);
        return type < 0 ? type : piece.typeOffset + type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] offset = new int[1];
        Piece piece = pieceAt(position, offset);
        if (piece == null) {
            return null;
        }
        return piece.view != null ? piece.view : piece.adapter.getView(offset[0], convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] offset = new int[1];
        Piece piece = pieceAt(position, offset);
        return piece != null && piece.adapter != null && piece.adapter.isEnabled(offset[0]);
    }
}
