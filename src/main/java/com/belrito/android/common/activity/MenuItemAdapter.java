/*
 * Shows MenuItem2 entries as single-text rows from list_item_general, with disabled items both
 * greyed out and not selectable. getView reuses rows through a ViewHolder kept in the row's tag.
 * getCount, getItem and isEnabled all read the list passed to the constructor.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import java.util.List;

/**
 * Adapter for menu items.
 *
 */
public class MenuItemAdapter extends ArrayAdapter
{
	private static class ViewHolder
	{
		TextView text;
	}

	private List<MenuItem2> items;

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	public MenuItemAdapter(Context context, List<MenuItem2> items) {
		super(context, R.layout.list_item_general, items);
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.list_item_general, null);
	
			holder.text = (TextView) convertView.findViewById(R.id.text);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MenuItem2 listItem = items.get(position);

		holder.text.setText(listItem.getText());
		// Setting the text view's enabled state gives the disabled look; isEnabled below is what
		// makes the list treat the row as not selectable.
		holder.text.setEnabled(listItem.getEnabled());
		
		return convertView;
	}
	
	@Override 
	public boolean isEnabled(int position) {
		// ListView asks this per position, so a disabled item cannot be clicked even though its
		// row is still drawn.
		return items.get(position).getEnabled();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public MenuItem2 getEntry(int position) {
		return items.get(position);
	}
}
