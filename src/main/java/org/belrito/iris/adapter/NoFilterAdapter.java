/*
 * Makes a BaseListAdapter Filterable while returning no Filter, so getFilter always gives null.
 */
package org.belrito.iris.adapter;

import android.widget.Filter;
import android.widget.Filterable;

import com.ui.adapter.base.BaseListAdapter;

/**
 * Adapter with filtering disabled.
 */
public class NoFilterAdapter extends BaseListAdapter implements Filterable {
    @Override
    public Filter getFilter() {
        return null;
    }
}
