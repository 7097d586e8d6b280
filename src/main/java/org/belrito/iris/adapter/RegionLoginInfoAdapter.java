/*
 * Shows LoginInfo entries as single text rows, each with the entry's label. Each RegionViewHolder
 * is its own click handler and keeps a reference to the adapter, so on a tap it fetches the
 * adapter's current RegionClickListener and passes it the holder and its adapter position; taps
 * are ignored while that listener is null.
 */
package org.belrito.iris.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import java.util.List;

import org.belrito.iris.datamodel.LoginInfo;

public class RegionLoginInfoAdapter extends RecyclerView.Adapter {

    /**
     * The position comes from getAdapterPosition, which is RecyclerView.NO_POSITION (-1) if the
     * item was removed before the tap is handled.
     */
    public static interface RegionClickListener {
        public void onRegionClicked(RegionViewHolder viewHolder, int position);
    }

    private List<LoginInfo> regions;
    private RegionClickListener listener;

    public RegionLoginInfoAdapter(List<LoginInfo> regions) {
        this.regions = regions;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRegionViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRegionViewHolder((RegionViewHolder) holder, position);
    }

    public RegionViewHolder createRegionViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.region_login_info_item, parent, false);
        // The adapter passes itself so the holder can look up the listener at tap time rather than
        // capturing it here.
        return new RegionViewHolder(view, this);
    }

    public void bindRegionViewHolder(RegionViewHolder holder, int position) {
        LoginInfo region = regions.get(position);
        holder.bind(region);
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, as it is read without a check.
        return regions.size();
    }

    public RegionClickListener getListener() {
        return listener;
    }

    public LoginInfo getRegion(int position) {
        return regions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class RegionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RegionLoginInfoAdapter owner;
        TextView textView;
        public RegionViewHolder(View itemView, RegionLoginInfoAdapter r) {
            super(itemView);
            itemView.setOnClickListener(this);
            owner = r;
            textView = (TextView) itemView.findViewById(R.id.textView);
        }

        public void bind(LoginInfo item) {
            textView.setText(item.getLabel());
        }

        @Override
        public void onClick(View v) {
            // Read at tap time, so a listener change applies to rows already on screen.
            RegionClickListener listener = owner.getListener();
            if( listener != null ) {
                listener.onRegionClicked(this, getAdapterPosition());
            }
        }
    }
}
