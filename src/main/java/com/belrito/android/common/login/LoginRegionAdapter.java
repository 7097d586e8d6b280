/*
 * Adapter that lists ServerConfig regions with one reusable row layout. Each row shows the region
 * name. It also shows the login URL, but only when the session reports isMuted and the entry is
 * not manual.
 */
package com.belrito.android.common.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;
import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.common.util.DynamicBranding;

import java.util.List;

public class LoginRegionAdapter extends ArrayAdapter {

    private LayoutInflater inflater;
    private List<ServerConfig> regions;

    /**
     * Returns the ServerConfig at the position, via getRegion, instead of using ArrayAdapter's own
     * item lookup.
     */
    @Override
    public Object getItem(int position) {
        return getRegion(position);
    }

    private static class ViewHolder {
        TextView regionName;
        TextView regionUrl;
    }

    public LoginRegionAdapter(Context context, List<ServerConfig> items) {
        super(context, 0, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.regions = items;
    }

    @Override
    public int getCount() {
        return regions.size();
    }

    public ServerConfig getRegion(int position) {
        return regions.get(position);
    }

    /**
     * Returns the position of the first region that equals info, or -1 when none matches. info
     * must be non-null because equals is called on it.
     */
    public int indexOfRegion(final ServerConfig info) {
        for (final ServerConfig item : regions) {
            if (info.equals(item)) {
                return regions.indexOf(item);
            }
        }
        return -1;
    }

    /**
     * Ids are just positions, which is why hasStableIds returns false.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled. A new row is inflated and branded only once, and its two text views
        // are cached in a ViewHolder stored as the row's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.login_regions_spinner_layout, parent, false);
            DynamicBranding.applyViewBranding(getContext(), convertView);
            holder.regionName = ((TextView) convertView.findViewById(R.id.regionName));
            holder.regionUrl = (TextView) convertView.findViewById(R.id.regionUrl);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.regionName.setText(regions.get(position).getRegionName());
        final boolean showRegionUrl = SessionManager.getInstance().isMuted();
        if(showRegionUrl && !regions.get(position).isManual()) {
            holder.regionUrl.setText(regions.get(position).getLoginUrl());
            holder.regionUrl.setVisibility(View.VISIBLE);
        } else {
            holder.regionUrl.setText("");
            holder.regionUrl.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Reports non-empty even when there are no regions.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

}
