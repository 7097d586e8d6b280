/*
 * Displays ListPreferenceItem entries as rows of text plus a radio button whose checked state
 * mirrors each item's flag. The adapter keeps the list passed to the constructor, and getView,
 * getCount, getItem and getEntry all read from it, so changes to the items appear when the rows
 * are next bound. Each row is inflated once, and its child views are cached in a ViewHolder stored
 * as the row's tag.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import java.util.List;

/**
 * Adapter for listpreference item.
 *
 */
public class ListPreferenceAdapter extends ArrayAdapter {
	/**
	 * Cached child views of one row, kept in the row's tag so a reused row needs no findViewById.
	 */
	private static class ViewHolder {
		TextView text;
		RadioButton radio;
	}

	private List<ListPreferenceItem> items;

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	public ListPreferenceAdapter(Context context, List<ListPreferenceItem> items) {
		super(context, R.layout.list_item_listpreference, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.list_item_listpreference, null);
	
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.radio = (RadioButton) convertView.findViewById(R.id.radio);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both text and checked state are set on every call, because a reused row still shows the
		// values of the item it last displayed.
		ListPreferenceItem listItem = items.get(position);
		holder.text.setText(listItem.getText());
		holder.radio.setChecked(listItem.getChecked());
		
		return convertView;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	public ListPreferenceItem getEntry(int position) {
		return items.get(position);
	}
}
