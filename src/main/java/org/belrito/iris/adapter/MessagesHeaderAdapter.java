/*
 * Supplies section headers for a message list through the HeaderAdapter interface, grouping
 * positions by each MessageBean's view type and titling the groups as messages (type 1) or joined
 * rooms (type 2). Headers are shown only when IrisUtils reports the room feature enabled and
 * MUCManager has at least one active room. The list given to setFilteredMessages only decides
 * visibility, hiding the header when it holds just an entry with message id "-100", while the list
 * from the constructor is read by position for both header ids and titles.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.ikusicloud.SmartParrot.R;

import java.util.List;

import org.belrito.iris.core.MUCManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.IrisUtils;

public class MessagesHeaderAdapter
implements com.b.header.HeaderAdapter {
    
    private Context context;
    private List<MessageBean> messages;
    private List<MessageBean> filteredMessages;
    private List<String> roomNames;
    private ConfigDetailsBean configDetails = IrisUtils.getConfigDetails();

    public class MessagesHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private RelativeLayout headerContainer;

        public MessagesHeaderViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.messages_header);
            headerContainer = (RelativeLayout) itemView.findViewById(R.id.messages_header_id);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeaderViewHolder(parent);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeaderViewHolder((MessagesHeaderViewHolder) holder, position);
    }

    /**
     * The list is kept by reference; positions passed to the header methods index into it.
     */
    public MessagesHeaderAdapter(Context context, List<MessageBean> meetingList) {
        this.messages = meetingList;
        this.context = context;
    }

    public MessagesHeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messages_list_header, parent, false);
        return new MessagesHeaderViewHolder(view);
    }

    /**
     * A null filtered list skips the first check entirely; a one-entry list whose message id is
     * "-100" hides the header and returns at once, while any other single entry falls through to
     * the room check.
     */
    public void bindHeaderViewHolder(MessagesHeaderViewHolder holder, int position) {
        // Hide the header when there are no filtered messages or only the placeholder entry
        if((filteredMessages != null) && (filteredMessages.size() <= 1)) {
            if(filteredMessages.size() == 0) {
                holder.headerContainer.setVisibility(View.GONE);
            }else {
                MessageBean bean = filteredMessages.get(0);
                if ((bean != null) && "-100".equals(filteredMessages.get(0).getMsgId())){
                    holder.headerContainer.setVisibility(View.GONE);
                    return;
                }
            }
        }

        // Re-read from MUCManager on every bind, so the header follows the current set of active
        // rooms.
        roomNames = MUCManager.getInstance().getActiveRooms();
        if (IrisUtils.isMyRoomEnabled() && (roomNames != null) && (roomNames.size() > 0)) {
            holder.headerContainer.setVisibility(View.VISIBLE);
            // Only view types 1 and 2 set a title text.
            MessageBean event = messages.get(position);
            if(event.getMessageViewType() == 1){
                holder.titleView.setText(R.string.messages);
            } else if(event.getMessageViewType() == 2){
                holder.titleView.setText(R.string.joined_rooms);
            }
        } else {
            holder.headerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Positions share a header while their view types match; for example view types 1, 1, 2
        // give ids 1, 1, 2, so two groups. A null list or a position past its end gives -1.
        return (messages != null) && (position < messages.size()) ? messages.get(position).getMessageViewType() : -1;
    }

    /**
     * Stored by reference and read only on the next header bind.
     */
    public void setFilteredMessages(List<MessageBean> filteredObjects){
        this.filteredMessages = filteredObjects;
    }

}
