package org.belrito.iris.customviews;

import android.support.v7.widget.RecyclerView;

import com.b.header.HeaderAdapter;
import com.headers.sticky.order.DrawOrder;

/**
 * Builds the sticky-header decoration for a list: the item adapter, the RecyclerView and the
 * header adapter go in, a StickyHeaderDecoration with floating headers drawn over the items comes
 * out, already watching the item adapter for changes.
 */
public class ConcatAdapterBuilder {

    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private HeaderAdapter headerAdapter;

    public ConcatAdapterBuilder setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        return this;
    }

    /**
     * add, attachTo and addHeaderAdapter only alias the setters. Only one adapter of each kind is
     * held, so a second call replaces the first.
     */
    public ConcatAdapterBuilder add(RecyclerView.Adapter adapter) {
        return setAdapter(adapter);
    }

    public ConcatAdapterBuilder setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        return this;
    }

    public ConcatAdapterBuilder attachTo(RecyclerView recyclerView) {
        return setRecyclerView(recyclerView);
    }

    public ConcatAdapterBuilder setHeaderAdapter(HeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        return this;
    }

    public ConcatAdapterBuilder addHeaderAdapter(HeaderAdapter headerAdapter) {
        return setHeaderAdapter(headerAdapter);
    }

    public StickyHeaderDecoration build() {
        // All three values must be set before build(). The header store is created with its
        // floating flag set to true.
        FeatureRegistry headerStore = new FeatureRegistry(recyclerView, headerAdapter, true);
        StickyHeaderDecoration decoration = new StickyHeaderDecoration(headerStore, false, DrawOrder.OverItems);
        // The decoration comes back already registered with the item adapter.
        decoration.registerAdapter(adapter);
        return decoration;
    }
}
