/*
 * Fills a RecyclerView from a caller-owned list of conversation beans. The caller changes the full
 * list through clearMessages, appendMessages and removeMessage. refresh or the Filter then rebuild
 * the shown list in place. Binding works out each row's title, avatar, unread badge and which
 * swipe buttons show from the bean's type fields, looking up the shared vCard and unread-count
 * maps by window id. Titles come from the same logic used for matching, so a search finds what the
 * row displays.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.VCardBean;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.TimeFormatter;

/**
 * Conversation list of the messages screen: one row per conversation with its title, last
 * message, time and unread count, and swipe actions (profile, call, more, delete) plus join/leave
 * for rooms. Every action view carries the row's MessageBean as tag and goes to the click
 * listener. The list given to the constructor is the full list and is changed in place; the rows
 * shown are the ones matching the current filter query. vCards and unread counts are kept per
 * window id and may be filled from a worker thread.
 */
public class MessageHistoryAdapter extends RecyclerView.Adapter<MessageHistoryAdapter.MessageViewHolder>
        implements Filterable {

    private final Context context;
    /**
     * The caller's list itself, not a copy, so edits made here and by the caller are seen by both.
     */
    private final List<MessageBean> messages;
    /**
     * One instance for the adapter's lifetime; getItemCount, getMessage and binding all index into
     * it, and the header adapter gets this same reference.
     */
    private final List<MessageBean> filteredMessages = new ArrayList<>();
    private final View.OnClickListener clickListener;
    private final StyledTextFactory avatarFactory;
    private final Map<String, VCardBean> vCards = Collections.synchronizedMap(new HashMap<String, VCardBean>());
    private final Map<String, Integer> unreadCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
    private MessagesHeaderAdapter headerAdapter;
    private boolean hasHeader;
    /**
     * The last query applied, so refresh can reapply it after the full list changes.
     */
    private String query;
    private Filter filter;

    public MessageHistoryAdapter(Context context, int resource, List<MessageBean> messages, View.OnClickListener listener) {
        this.context = context;
        // A null list becomes an empty one, so the later clear, add and loop calls need no null
        // checks.
        this.messages = messages != null ? messages : new ArrayList<MessageBean>();
        this.clickListener = listener;
        this.avatarFactory = new StyledTextFactory(context);
        // Starts with every message shown. hasHeader is still false here, so the header adapter is
        // not updated at this point.
        applyFilter(null);
    }

    public void setHasHeader(boolean hasHeader) {
        // Takes effect only on the next applyFilter, through refresh or the Filter.
        this.hasHeader = hasHeader;
    }

    /**
     * The sticky header adapter; with headers on it is kept on the filtered rows.
     */
    public void setHeaderAdapter(MessagesHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
    }

    /**
     * The rows currently shown. The same list instance is refilled on every filter.
     */
    public List<MessageBean> getFilteredMessages() {
        return filteredMessages;
    }

    public List<MessageBean> getAllMessages() {
        return messages;
    }

    public MessageBean getMessage(int position) {
        // An out-of-range position gives null instead of throwing.
        return position >= 0 && position < filteredMessages.size() ? filteredMessages.get(position) : null;
    }

    /**
     * Searches the full list, so it also finds rows hidden by the filter; a null windowId throws
     * NullPointerException.
     */
    public MessageBean findMessageByWindowId(String windowId) {
        for (MessageBean bean : messages) {
            if (windowId.equals(bean.getWindowId())) {
                return bean;
            }
        }
        return null;
    }

    public void clearMessages() {
        // Changes only the full list and sends no notification; the shown rows stay until refresh
        // or the Filter runs.
        messages.clear();
    }

    public void appendMessages(List<MessageBean> data) {
        messages.addAll(data);
    }

    public void removeMessage(MessageBean bean) {
        // Removed from both lists, so the row disappears without waiting for a refilter.
        messages.remove(bean);
        filteredMessages.remove(bean);
        notifyDataSetChanged();
    }

    /**
     * Shows the full list again under the current query.
     */
    public void refresh() {
        applyFilter(query);
        notifyDataSetChanged();
    }

    public VCardBean getVCard(String windowId) {
        return vCards.get(windowId);
    }

    public void putVCard(String windowId, VCardBean vCard) {
        vCards.put(windowId, vCard);
    }

    public void clearVCards() {
        vCards.clear();
    }

    public void setUnreadCounts(Map<String, Integer> counts) {
        // Replaces all counts; null leaves the map empty. Rows already on screen show the new
        // counts only when next bound.
        unreadCounts.clear();
        if (counts != null) {
            unreadCounts.putAll(counts);
        }
    }

    public void clearUnreadCounts() {
        unreadCounts.clear();
    }

    /**
     * Slides the first row open to hint at the swipe actions.
     */
    public void openFirstItemSwipe(RecyclerView recyclerView) {
        // Null when row 0 is not currently laid out, for example when the list is empty or
        // scrolled away.
        MessageViewHolder holder = (MessageViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
        if (holder != null) {
            holder.swipeLayout.open(true);
        }
    }

    public void closeFirstItemSwipe(RecyclerView recyclerView) {
        MessageViewHolder holder = (MessageViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
        if (holder != null) {
            holder.swipeLayout.close(true);
        }
    }

    @Override
    public int getItemCount() {
        return filteredMessages.size();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_history_item, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        MessageBean bean = filteredMessages.get(position);
        // The "1000" row is an empty spacer at the end of a full list.
        boolean spacer = "1000".equals(bean.getMsgId());
        // INVISIBLE rather than GONE, so the spacer still takes up its height. The early return
        // leaves old content in the hidden views.
        holder.itemView.setVisibility(spacer ? View.INVISIBLE : View.VISIBLE);
        holder.swipeLayout.setSwipeEnabled(!spacer);
        if (spacer) {
            return;
        }

        String contactId = getContactId(bean);
        String title = getTitle(bean, contactId);
        holder.titleView.setText(title);
        holder.messageView.setText(bean.getBody());
        Long createdTs = bean.getCreatedTs();
        // A null timestamp clears the text, so a recycled row does not keep another conversation's
        // time.
        holder.timeView.setText(createdTs != null ? TimeFormatter.formatTimestamp(context, createdTs) : null);

        Integer unread = unreadCounts.get(bean.getWindowId());
        // A missing or zero count hides the badge. For example, a count of 3 shows "3", and 0
        // shows nothing.
        if (unread != null && unread > 0) {
            holder.unreadView.setText(String.valueOf(unread));
            holder.unreadView.setVisibility(View.VISIBLE);
        } else {
            holder.unreadView.setVisibility(View.GONE);
        }

        holder.surfaceView.setBackgroundColor(Branding.resolveColor(context,
                bean.isSelected() ? R.color.CellSelected : R.color.ContentBackground));

        // The avatar image is keyed by the contact id. The placeholder is a styled text of
        // initials taken from the title shown.
        ImageLoadManager.getInstance(context).displayImage(contactId,
                avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedMediumStyle),
                        IrisUtils.getInitialsFromNames(title, null), 0, 1),
                holder.photoView);

        // Examples: type "chat" with a contact id shows profile and call. Type "SMS", or custom
        // type "SMS", shows call only. Type "groupchat" shows call plus join, or leave instead of
        // join when the view type is ROOM_TYPE.
        boolean room = "groupchat".equalsIgnoreCase(bean.getType());
        boolean sms = "SMS".equalsIgnoreCase(bean.getType()) || "SMS".equalsIgnoreCase(bean.getCustomType());
        holder.profileButton.setVisibility("chat".equalsIgnoreCase(bean.getType()) && !sms
                && !TextUtils.isEmpty(bean.getContactId()) ? View.VISIBLE : View.GONE);
        holder.callButton.setVisibility(room || sms || "chat".equalsIgnoreCase(bean.getType()) ? View.VISIBLE : View.GONE);
        // The call button offers the contact's room when a vCard with one is known; its text is
        // what the click handler compares against.
        if (IrisUtils.isMyRoomEnabled() && getVCard(bean.getWindowId()) != null) {
            int label = IrisUtils.isBroadWorksAnywhereEnabled() ? R.string.btn_join_room : R.string.call_room_swipe_btn;
            // fromHtml(...).toString() drops any markup in the string resource, so the button gets
            // plain text.
            holder.callButton.setText(Html.fromHtml(context.getString(label)).toString());
        } else {
            holder.callButton.setText(R.string.call);
        }
        // Leave and join never both show for one row: leave needs ROOM_TYPE, and join needs any
        // other view type.
        holder.leaveRoomButton.setVisibility(bean.getMessageViewType() == MessageBean.ROOM_TYPE ? View.VISIBLE : View.GONE);
        holder.joinRoomButton.setVisibility(room && bean.getMessageViewType() != MessageBean.ROOM_TYPE ? View.VISIBLE : View.GONE);

        for (View action : holder.actionViews) {
            // Tags are reset on every bind because holders are recycled; the shared listener reads
            // the row's bean from whichever view was clicked.
            action.setTag(bean);
        }
    }

    /**
     * The other party: the room for room messages, the conversation's contact otherwise.
     */
    private String getContactId(MessageBean bean) {
        if ("groupchat".equalsIgnoreCase(bean.getType())) {
            // In a room message the room is on the To side when the user sent it, and on the From
            // side otherwise.
            return bean.isSender() ? bean.getTo() : bean.getFrom();
        }
        return bean.getContactId();
    }

    private String getTitle(MessageBean bean, String contactId) {
        String type = bean.getType() != null ? bean.getType() : "";
        // SMS is checked first, so an SMS custom type overrides any type. The number is To for
        // outbound messages and From otherwise, with the SMS domain removed; a null number gives
        // an empty title.
        if ("SMS".equalsIgnoreCase(type) || "SMS".equalsIgnoreCase(bean.getCustomType())) {
            String number = IrisUtils.isOutboundMessage(bean) ? bean.getTo() : bean.getFrom();
            return number != null ? number.replace(IrisUtils.getSmsDomain3(), "") : "";
        }
        if ("groupalias".equalsIgnoreCase(type)) {
            return context.getString(R.string.group_messaging);
        }
        if ("groupchatad".equalsIgnoreCase(type)) {
            return context.getString(R.string.group_chat);
        }

        String name = null;
        // The contact store is consulted only for a non-empty id. When it has no display name, the
        // raw id becomes the title.
        Contact contact = !TextUtils.isEmpty(contactId) ? ContactsManager.getInstance().getContact(contactId) : null;
        if (contact != null) {
            name = IrisUtils.getDisplayNameForDbContact(contact);
        }
        if (TextUtils.isEmpty(name)) {
            name = contactId;
        }

        if ("groupbroadcast".equalsIgnoreCase(type) || "groupalert".equalsIgnoreCase(type)) {
            if (IrisUtils.isOutboundMessage(bean)) {
                // Outbound broadcasts and alerts get a generic title, chosen by whether To is the
                // current user; inbound ones show the sender's name.
                return context.getString(IrisUtils.isCurrentUser(bean.getTo()) ? R.string.company_broadcast : R.string.broadcast);
            }
            return name;
        }
        if ("groupchat".equalsIgnoreCase(type)) {
            // Rooms whose id matches the user's own JID, ignoring case, get the "my room" title.
            // Other rooms put the resolved name into the others_room format.
            if (contactId != null && contactId.equalsIgnoreCase(HttpManager.getInstance().getCurrentJid())) {
                return context.getString(R.string.my_room);
            }
            return String.format(context.getString(R.string.others_room), name);
        }
        return name;
    }

    private void applyFilter(String query) {
        // The list is refilled rather than replaced, so references held through
        // getFilteredMessages or by the header adapter stay valid.
        this.query = query;
        List<MessageBean> matches = filterMessages(query);
        filteredMessages.clear();
        filteredMessages.addAll(matches);
        if (hasHeader && headerAdapter != null) {
            headerAdapter.setFilteredMessages(filteredMessages);
        }
    }

    /**
     * Conversations whose title or last message contains the query, ignoring case.
     */
    private List<MessageBean> filterMessages(String query) {
        List<MessageBean> matches = new ArrayList<>();
        // A null or empty query shows every message, in the order of the full list.
        if (TextUtils.isEmpty(query)) {
            matches.addAll(messages);
            return matches;
        }
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        // Iterates over a snapshot, so a change to the full list while the loop runs cannot raise
        // ConcurrentModificationException.
        for (MessageBean bean : new ArrayList<>(messages)) {
            String title = getTitle(bean, getContactId(bean));
            String body = bean.getBody();
            // Example: query "Ann" becomes "ann". A row titled "Anna Lee" matches through its
            // title, and a row whose body is "ask ann" matches through its body.
            if ((title != null && title.toLowerCase(Locale.getDefault()).contains(lowerQuery))
                    || (body != null && body.toLowerCase(Locale.getDefault()).contains(lowerQuery))) {
                matches.add(bean);
            }
        }
        return matches;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // Created once and then reused. performFiltering runs off the main thread but only
            // passes the query string along; matching and list changes happen in publishResults on
            // the UI thread, where the adapter's lists are also read.
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    results.values = constraint != null ? constraint.toString() : null;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    applyFilter((String) results.values);
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        final SwipeLayout swipeLayout;
        final View surfaceView;
        final ImageView photoView;
        final TextView titleView;
        final TextView messageView;
        final TextView timeView;
        final TextView unreadView;
        final Button profileButton;
        final Button callButton;
        final Button joinRoomButton;
        final Button leaveRoomButton;
        final View[] actionViews;

        /**
         * The click listener is attached once per holder. The more and delete views are found only
         * to go into actionViews, so they share the listener and get the per-bind tag.
         */
        MessageViewHolder(View view) {
            super(view);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
            surfaceView = view.findViewById(R.id.chatMessageRoot);
            photoView = (ImageView) view.findViewById(R.id.userPhoto);
            titleView = (TextView) view.findViewById(R.id.fullName);
            messageView = (TextView) view.findViewById(R.id.chatMessage);
            timeView = (TextView) view.findViewById(R.id.timestamp);
            unreadView = (TextView) view.findViewById(R.id.notificationCount);
            profileButton = (Button) view.findViewById(R.id.swipeProfile);
            callButton = (Button) view.findViewById(R.id.swipeCall);
            joinRoomButton = (Button) view.findViewById(R.id.joinRoom);
            leaveRoomButton = (Button) view.findViewById(R.id.leaveRoom);
            actionViews = new View[]{profileButton, callButton, view.findViewById(R.id.swipeMore),
                    view.findViewById(R.id.swipeDelete), joinRoomButton, leaveRoomButton};
            for (View action : actionViews) {
                action.setOnClickListener(clickListener);
            }
        }
    }
}
