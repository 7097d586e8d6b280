/*
 * Turns a list of MenuItem2 into the slider menu rows. getItemViewType picks the view kind from
 * the position and the item's content, and onCreateViewHolder inflates to match. The header holder
 * is kept in presenceHolder, so updatePresence can redraw it without a full rebind; that redraw
 * reads the PresenceManager, ContactsManager and MUCManager singletons. Item rows read their
 * counts from CallingModuleManager and MessageHistoryManager each time they bind. The click and
 * long-click listeners must be set before the header is first created, because PresenceHolder's
 * constructor copies them onto its views.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.datamodel.MenuItem2;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.IrisUtils;

/**
 * Adapter of the home screen's slider menu. Row 0 is the header (profile, presence, shortcuts,
 * notification panel); items without title and icon are dividers; the use-VoIP item carries a
 * switch; the other items show icon, title, subtitle and a count.
 */
public class LeftMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_DIVIDER = 2;

    /**
     * Used to look up the menu id integers while binding and passed to the header's refresh.
     */
    private Context context;
    /**
     * Held as given, not copied; position 0 is always treated as the header, whatever it contains.
     */
    private ArrayList<MenuItem2> items;
    /**
     * Used only by the header's views; item rows get no click listener from this adapter.
     */
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * The most recently created header holder, replaced whenever a new header is inflated and null
     * until then.
     */
    private PresenceHolder presenceHolder;
    /**
     * Read only in the header's refresh, so a change shows only after updatePresence or a full
     * rebind.
     */
    private boolean callPullDisabled;

    public LeftMenuAdapter(Context context, ArrayList<MenuItem2> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Read only by PresenceHolder's constructor, so it must be set before the header is created; a
     * later change does not reach an existing header.
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * When it is null at header creation, the call room shortcut gets no long-click handler.
     */
    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Read each time the VoIP row binds, so a change applies from the next rebind.
     */
    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    public void setCallPullDisabled(boolean disabled) {
        callPullDisabled = disabled;
    }

    /**
     * Null until RecyclerView has created the header row.
     */
    public PresenceHolder getPresenceHolder() {
        return presenceHolder;
    }

    /**
     * Full rebind: item counts and header state are read again from their managers.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Does the same full rebind as refresh.
     */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    /**
     * Redraws only the header; does nothing before the header exists.
     */
    public void updatePresence() {
        if (presenceHolder != null) {
            presenceHolder.refresh(context);
        }
    }

    /**
     * Linear scan that returns the first match, or -1 when no item has the id; ids [0, 5, 7] and
     * id 7 give 2.
     */
    public int findPositionById(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public MenuItem2 findItemById(int id) {
        int position = findPositionById(id);
        // Null when no item has the id.
        return position != -1 ? items.get(position) : null;
    }

    /**
     * Rebinds that one row and stores no selection; -1 is ignored, so a findPositionById result
     * can be passed straight in.
     */
    public void setSelectedPosition(int position) {
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The item is fetched before the position check, so the list must hold an entry at every
        // position asked for, including 0.
        MenuItem2 item = items.get(position);
        if (position == 0) {
            return TYPE_HEADER;
        }
        // A divider needs all three empty: title resource 0, icon 0 and no link; an item with only
        // a link still shows as a normal row.
        return item.getTitle() == 0 && item.getDrawableId() == 0 && item.getLink() == null ? TYPE_DIVIDER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            // Kept so updatePresence can reach the header later.
            presenceHolder = new PresenceHolder(inflater.inflate(R.layout.left_menu_header, parent, false));
            return presenceHolder;
        } else if (viewType == TYPE_DIVIDER) {
            // Anonymous subclass because RecyclerView.ViewHolder is abstract; a divider has
            // nothing to bind.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.left_menu_divider, parent, false)) { };
        }
        return new ItemHolder(inflater.inflate(R.layout.left_menu_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Divider holders match neither branch, so they are never bound.
        if (holder instanceof PresenceHolder) {
            ((PresenceHolder) holder).refresh(context);
        } else if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).bind(items.get(position), position);
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView subtitle;
        private TextView count;
        private CompoundButton slideSwitch;

        ItemHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.left_menu_icon);
            title = (TextView) itemView.findViewById(R.id.left_menu_title);
            subtitle = (TextView) itemView.findViewById(R.id.left_menu_subtitle);
            count = (TextView) itemView.findViewById(R.id.left_menu_count);
            slideSwitch = (CompoundButton) itemView.findViewById(R.id.slideswitch);
        }

        void bind(MenuItem2 item, int position) {
            // The icon is cleared when there is none, so a recycled row does not keep the previous
            // item's icon.
            if (item.getDrawableId() != 0) {
                icon.setImageDrawable(IrisUtils.getTintedDrawable(item.getDrawableId(), R.color.PrimaryContentText));
            } else {
                icon.setImageDrawable(null);
            }
            // A title resource wins; otherwise the link's title is used, and with neither the text
            // is cleared.
            if (item.getTitle() != 0) {
                title.setText(item.getTitle());
            } else {
                title.setText(item.getLink() != null ? item.getLink().getTitle() : null);
            }
            if (item.getSubTitle() != 0) {
                subtitle.setText(item.getSubTitle());
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }

            // Only the voicemail, call history and message rows have a count; every other row
            // keeps 0 and hides the badge. Example: three missed calls show "3" on the call
            // history row.
            int itemCount = 0;
            if (item.getId() == context.getResources().getInteger(R.integer.menu_voicemail)) {
                itemCount = CallingModuleManager.getInstance().getVoiceMailCount();
            } else if (item.getId() == context.getResources().getInteger(R.integer.menu_call_history_id)) {
                itemCount = CallingModuleManager.getInstance().getMissedCallCount();
            } else if (item.getId() == context.getResources().getInteger(R.integer.menu_message_id)) {
                itemCount = MessageHistoryManager.getInstance().getUnreadConversationCount();
            }
            // The text is set even at 0, but only a count above 0 is visible.
            count.setText(String.valueOf(itemCount));
            count.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);

            // The switch listener reads the row position from this tag.
            slideSwitch.setOnCheckedChangeListener(null);
            // The listener was detached just above, so setChecked below does not fire it for the
            // bound value; only the VoIP row gets it back afterwards.
            if (item.getId() == context.getResources().getInteger(R.integer.menu_use_voip)) {
                slideSwitch.setVisibility(View.VISIBLE);
                slideSwitch.setChecked(item.isSelected());
                slideSwitch.setTag(R.id.preference_slideswitch, position);
                slideSwitch.setOnCheckedChangeListener(checkedChangeListener);
            } else {
                // Other rows hide the switch and keep no listener on it.
                slideSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Header row: own name, avatar and presence, the room and call shortcuts and the system
     * notification panel. Its views report clicks to the adapter's click listeners.
     */
    public class PresenceHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView displayName;
        private View presenceContainer;
        private ImageView presenceIcon;
        private TextView presenceText;
        private View notificationPanel;
        private TextView notificationText;
        private ImageView joinRoomIcon;
        private View pullCallShortcut;

        PresenceHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.left_menu_avatar);
            displayName = (TextView) itemView.findViewById(R.id.left_menu_name);
            presenceContainer = itemView.findViewById(R.id.presence_container);
            presenceIcon = (ImageView) itemView.findViewById(R.id.left_menu_presence_icon);
            presenceText = (TextView) itemView.findViewById(R.id.left_menu_presence);
            notificationPanel = itemView.findViewById(R.id.sliderNotificationPanel);
            notificationText = (TextView) itemView.findViewById(R.id.left_menu_notification);
            joinRoomIcon = (ImageView) itemView.findViewById(R.id.left_menu_join_room_icon);
            pullCallShortcut = itemView.findViewById(R.id.shortcut_pull_call_layout);

            // Each of these views gets the same adapter listener, which has to tell them apart by
            // view id; each id must exist in the header layout.
            int[] clickableIds = {R.id.slider_header, R.id.presence_container, R.id.sliderNotificationPanel,
                    R.id.shortcut_call_room_layout, R.id.shortcut_join_room_layout, R.id.shortcut_pull_call_layout,
                    R.id.shortcut_more_layout};
            for (int id : clickableIds) {
                itemView.findViewById(id).setOnClickListener(clickListener);
            }
            // Only the call room shortcut gets a long-click handler.
            if (longClickListener != null) {
                itemView.findViewById(R.id.shortcut_call_room_layout).setOnLongClickListener(longClickListener);
            }
        }

        public void setDisplayName(String name) {
            displayName.setText(name);
        }

        /**
         * Shows the given drawable at once, then asks ImageLoadManager to load the image keyed by
         * the own impId, passing the same drawable along. Without a profile or impId only the
         * drawable stays.
         */
        public void setAvatar(Context context, AvatarDrawable drawable) {
            avatar.setImageDrawable(drawable);
            UserProfileData profile = XsiSessionManager.getInstance().getUserProfileData();
            if (profile != null && !TextUtils.isEmpty(profile.getImpId())) {
                ImageLoadManager.getInstance(context).displayImage(profile.getImpId(), drawable, avatar);
            }
        }

        public void setNotificationVisibility(int visibility) {
            notificationPanel.setVisibility(visibility);
        }

        /**
         * A null notification clears the text; the panel's visibility is set separately through
         * setNotificationVisibility.
         */
        public void setSystemNotification(Context context, Notification2 notification) {
            notificationText.setText(notification != null ? notification.getMessage() : null);
        }

        /**
         * Shows the own presence, the room state on the join shortcut and the pull-call state.
         */
        public void refresh(Context context) {
            PresenceBean presence = PresenceManager.getInstance().getPresence();
            // The presence section is hidden when presence is switched off or no own presence is
            // known yet.
            if (IrisUtils.isPresenceEnabled() && presence != null) {
                presenceContainer.setVisibility(View.VISIBLE);
                PresenceManager.getInstance().setPresenceText(presenceText, presence, false);
                PresenceManager.getInstance().setPresenceIcon(presenceIcon, presence, 3);
            } else {
                presenceContainer.setVisibility(View.GONE);
            }

            // The room counts as active only when the own contact exists, a room id can be formed
            // from it and MUCManager holds that room; then the shortcut shows the leave icon
            // instead of the join icon.
            boolean roomActive = false;
            Contact own = ContactsManager.getInstance().getOwnContactInfo();
            if (own != null) {
                String roomId = IrisUtils.getRoomId(own.getId(), own.getImpId());
                roomActive = roomId != null && MUCManager.getInstance().containsRoom(roomId);
            }
            joinRoomIcon.setImageDrawable(IrisUtils.getTintedDrawable(
                    roomActive ? R.drawable.side_menu_leave_my_room : R.drawable.side_menu_join_my_room, R.color.PrimaryText));

            // A disabled shortcut is also dimmed to half opacity, so the state is visible as well
            // as enforced.
            pullCallShortcut.setEnabled(!callPullDisabled);
            pullCallShortcut.setAlpha(callPullDisabled ? 0.5f : 1.0f);
        }
    }
}
