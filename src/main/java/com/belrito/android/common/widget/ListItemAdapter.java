/*
 * Renders ListItem objects as single-text rows in the general list item layout. Views are recycled
 * through a holder stored in the tag. Each item's enabled flag is applied twice: on the row text,
 * and through isEnabled so the list can block selection.
 */
package com.belrito.android.common.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.util.DynamicBranding;

import com.ikusicloud.SmartParrot.R;

import java.util.List;

/**
 * Adapter for the {@link ListItem}.
 */
public class ListItemAdapter extends ArrayAdapter {

    private List<ListItem> items;

    @Override
    public Object getItem(int position) {
	return getListItem(position);
    }

    public ListItemAdapter(Context context, List<ListItem> items) {
	super(context, R.layout.list_item_general, items);
	this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	ListItemViewHolder holder;
	if (convertView == null) {
	    holder = new ListItemViewHolder();
	    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    convertView = inflater.inflate(R.layout.list_item_general, null);
	    DynamicBranding.applyViewBranding(getContext(), convertView);
	    holder.textView = (TextView) convertView.findViewById(R.id.text);
	    convertView.setTag(holder);
	} else {
	    holder = (ListItemViewHolder) convertView.getTag();
	}

	ListItem listItem = items.get(position);

	holder.textView.setText(listItem.getText());
	// This must be set on every bind, because a recycled view may still carry the enabled state of
	// the item it showed before.
	holder.textView.setEnabled(listItem.isEnabled());

	return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
	// A disabled item is shown greyed by getView and is also not selectable, since the list asks
	// this method.
	return items.get(position).isEnabled();
    }

    @Override
    public int getCount() {
	return items.size();
    }

    /**
     * @return {@link ListItem} for a given position.
     */
    public ListItem getListItem(int position) {
	return items.get(position);
    }


    /**
     * View holder.
     */
    private static class ListItemViewHolder {
	TextView textView;
    }
}
