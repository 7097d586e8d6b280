/*
 * Shows the SsoIdp entries passed to the constructor as single-text rows in the general list item
 * layout. Each row displays the name SsoIdpUtils derives for that entry. getItem, getCall and
 * getCount all read the stored list, and row views are recycled through a holder kept in each
 * view's tag.
 */
package com.belrito.android.common.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.util.DynamicBranding;
import com.belrito.android.common.util.SsoIdpUtils;
import com.belrito.android.xsilibrary.model.SsoIdp;

import java.util.List;

/**
 * Adapter for the {@link SsoIdp} items.
 */
public class CallListAdapter extends ArrayAdapter {

    private List<SsoIdp> calls;

    @Override
    public Object getItem(int position) {
	return getCall(position);
    }

    public CallListAdapter(Context context, List<SsoIdp> items) {
	super(context, com.ikusicloud.SmartParrot.R.layout.list_item_general, items);
	this.calls = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	CallViewHolder holder;
	// A fresh row is inflated, branded once and its TextView cached. A recycled row reuses the
	// cached holder, so branding is not applied again.
	if (convertView == null) {
	    holder = new CallViewHolder();
	    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    convertView = inflater.inflate(com.ikusicloud.SmartParrot.R.layout.list_item_general, null);
	    DynamicBranding.applyViewBranding(getContext(), convertView);
	    holder.textView = (TextView) convertView.findViewById(com.ikusicloud.SmartParrot.R.id.text);
	    convertView.setTag(holder);
	} else {
	    holder = (CallViewHolder) convertView.getTag();
	}

	SsoIdp listItem = getCall(position);
	// Only the text is rebound per position; every other view property stays as set when the row
	// was first inflated.
	holder.textView.setText(SsoIdpUtils.getSsoIdpDisplayName(getContext(), listItem));

	return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
	   // Every row is reported as enabled, so any entry can be selected.
	   return true;
    }

    @Override
    public int getCount() {
	return calls.size();
    }

    /**
     * @return {@link SsoIdp} for a given position.
     */
    public SsoIdp getCall(int position) {
	return calls.get(position);
    }


    /**
     * View holder.
     */
    private static class CallViewHolder {
	TextView textView;
    }
}
