/*
 * Shows MenuItem2 entries with disabled items not selectable, like MenuItemAdapter. Unlike it,
 * this adapter chooses between two row layouts by the inCall flag set at construction. Each newly
 * inflated row gets the menu cell background from CallDrawables, and rows are reused through a
 * ViewHolder kept in the row's tag.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.helper.CallDrawables;
import com.ikusicloud.SmartParrot.R;

import java.util.List;

/**
 * Adapter for overflow menu items.
 * 
 */
public class OverflowMenuAdapter extends ArrayAdapter
{
	private static class ViewHolder
	{
		TextView text;
	}

	private List<MenuItem2> items;
	/**
	 * Fixed for the adapter's lifetime, so every reused row was inflated from the same layout and
	 * its ViewHolder tag matches.
	 */
	private boolean inCall;

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	public OverflowMenuAdapter(Context context, List<MenuItem2> items, boolean inCall) {
		super(context, R.layout.list_item_general, items);
		this.items = items;
		this.inCall = inCall;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (inCall) {
				convertView = vi.inflate(R.layout.list_item_overflow, null);
			} else {
				convertView = vi.inflate(R.layout.list_item_overflow_main_screen, null);
			}
			// The background is applied only when a row is first inflated; reused rows keep the
			// one they already have.
			convertView.setBackground(CallDrawables.getMenuCellDrawable(convertView.getContext()));
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MenuItem2 listItem = items.get(position);

		holder.text.setText(listItem.getText());
		holder.text.setEnabled(listItem.getEnabled());
		
		// Any item id other than 0 becomes the row's view id, so the row can be found with
		// findViewById. An id of 0 leaves the row's current id unchanged.
		if (listItem.getId() != 0) {
			convertView.setId(listItem.getId());
		}
		
		return convertView;
	}
	
	@Override 
	public boolean isEnabled(int position) {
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
