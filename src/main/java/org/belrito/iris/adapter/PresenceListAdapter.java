/*
 * Fills a RecyclerView with presence choices mixed with section labels, and each PresenceBean's
 * type decides the row kind: 1 for a presence, 2 for a label. getItemViewType passes that type to
 * createPresenceViewHolder, which inflates the matching layout, and bindPresenceViewHolder
 * switches on the same type to fill it in. Because of this, a bean's type must stay the same
 * between creation and binding. Presence rows ask the PresenceManager singleton for their icon and
 * for the user's current presence, whose expiry time is shown under the matching row.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.TimeFormatter;

public class PresenceListAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Must not be null, because getItemCount and getItemViewType read it without a check.
     */
    private List<PresenceBean> presences;
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    /**
     * Read in the PresenceViewHolder constructor, so setClickListener has to be called before rows
     * are created. Holders built earlier keep the value that was set at the time.
     */
    private View.OnClickListener clickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPresenceViewHolder((PresenceViewHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPresenceViewHolder(parent,viewType);
    }

    // view type 1 is a presence item, view type 2 is a label
    public PresenceViewHolder createPresenceViewHolder(ViewGroup parent, int viewType) {
        PresenceViewHolder presenceViewHolder = null;
        switch (viewType) {

            case 1:
                View paView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_presence_list_item,parent,false);
                paView.setBackgroundResource(R.color.ContentBackground);
                presenceViewHolder = new PresenceViewHolder(paView,1);
                break;
            case 2:
                View labelView = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_label,parent,false);
                presenceViewHolder =  new PresenceViewHolder(labelView,2);
                break;
        }
        return presenceViewHolder;
    }

        public PresenceListAdapter(Context context, List<PresenceBean> objects) {
        this.context = context;
        presences = objects;
    }



    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when items are inserted or removed before it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return presences.get(position).getType();
    }

    public void bindPresenceViewHolder(PresenceViewHolder presenceViewHolder, int position) {
        PresenceBean presenceBean = presences.get(position);
        switch(presenceBean.getType()) {

            case 1:
                // Reset on every bind, because a recycled holder may previously have shown another
                // position.
                presenceViewHolder.titleView.setTag(position);
                presenceViewHolder.titleView.setText(presenceBean.getShow());
                // The automatic status, matched case-insensitively against the localized string,
                // gets its own icon call. Every other status goes through setPresenceIconInternal,
                // whose last flag is true only when the personal assistant is off.
                if (context.getString(R.string.status_automatic).equalsIgnoreCase(presenceBean.getShow())) {
                    presenceViewHolder.presenceIcon.setVisibility(View.VISIBLE);
                    PresenceManager.getInstance().setAutomaticPresenceIcon(presenceViewHolder.presenceIcon, presenceBean, 3);

                } else {
                    presenceViewHolder.presenceIcon.setVisibility(View.VISIBLE);
                    PresenceManager.getInstance().setPresenceIconInternal(presenceViewHolder.presenceIcon, presenceBean, 3, !IrisUtils.isPersonalAssistantEnabled());
                }

                IrisUtils.tintImageView(presenceViewHolder.checkIcon, R.color.PrimaryBackground);
                // The check mark and subtitle start hidden on each bind, so a recycled row does
                // not keep them from a previous presence.
                presenceViewHolder.checkIcon.setVisibility(View.GONE);
                presenceViewHolder.subtitleView.setVisibility(View.GONE);

                PresenceBean userPresence = PresenceManager.getInstance().getPresence();
                if (userPresence != null) {
                    String selectedPresenceText = PresenceManager.getStatusText(userPresence);

                    // The subtitle appears only on the row whose text equals the user's current
                    // status text, ignoring case, and only when an expiry time is set. For
                    // example, a current status "Busy" with an expiry puts the formatted time
                    // under the row titled "busy", while every other row stays without a subtitle.
                    if (!TextUtils.isEmpty(selectedPresenceText)  && selectedPresenceText.equalsIgnoreCase(presenceBean.getShow())) {
                        if (!TextUtils.isEmpty(userPresence.getExpTime())) {
                            presenceViewHolder.subtitleView.setVisibility(View.VISIBLE);
                            presenceViewHolder.subtitleView.setText(TimeFormatter.formatExpiryTime(context, userPresence.getExpTime()));
                        }
                    }

                }

                break;

            case 2:

                presenceViewHolder.labelView.setText(presenceBean.getShow());
                break;
        }
    }

    @Override
    public int getItemCount() {
        return presences.size();
    }

    public class PresenceViewHolder extends RecyclerView.ViewHolder {

        private View presenceIcon;
        private ImageView checkIcon;
        private TextView titleView;
        private TextView subtitleView;
        private TextView labelView;

        public PresenceViewHolder(View view, int type) {
            super(view);
            switch(type){

                case 1:
                    titleView = (TextView) view.findViewById(R.id.title);
                    subtitleView = (TextView) view.findViewById(R.id.subtitle);
                    presenceIcon = view.findViewById(R.id.presence_icon);
                    checkIcon = (ImageView) view.findViewById(R.id.check);
                    // Only presence rows get the listener, so label rows do not react to clicks.
                    view.setOnClickListener(clickListener);
                    break;
                case 2:
                    // Label holders leave the presence fields null, so they must only be bound to
                    // beans of type 2.
                    labelView = (TextView) view.findViewById(R.id.label);
                    break;
            }

        }


    }
}
