/*
 * Binds a list of database contacts to RecyclerView rows, each showing a name and an initials
 * avatar, and, when presence is enabled, a presence line, icon, location or mood. The presence
 * data is taken from a separate list of presence records matched to each contact by its resolved
 * id. onCreateViewHolder inflates a row for the single view type, and onBindViewHolder fills it
 * from the contact at that position. Binding also tags the swipe delete button with its contact,
 * so the one click listener given to the constructor can tell which row was pressed.
 * setParticipantMode must be set before rows are bound for swiping to be switched off.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import java.util.List;

import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.emoticon.Emoticons;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

/**
 * Adapter to be used in recycler view and is used to display group members.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    /**
     * The only view type, returned for every position and matched by case 1 in onCreateViewHolder.
     */
    private final int itemViewType = 1;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, so changes the caller makes to this list show after refreshItems.
     */
    private List<Contact> contacts;
    /**
     * May be null or empty, in which case every contact falls into the no-presence branch of
     * onBindViewHolder.
     */
    private List<PresenceBean> presences;
    private StyledTextFactory avatarFactory;
    private View.OnClickListener clickListener;
    private boolean participantMode;
    /**
     * Row whose swipe last started opening; only the listener added on the null-holder path of
     * onBindViewHolder sets it.
     */
    private SwipeLayout openSwipeLayout;

    public ContactAdapter(Context context, List<Contact> objects, List<PresenceBean> users, View.OnClickListener onClickListener) {
        this.context = context;
        this.contacts = objects;
        this.presences = users;
        this.clickListener = onClickListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.avatarFactory = new StyledTextFactory(context);
    }

    /**
     * Any view type other than 1 yields a null holder.
     */
    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ContactViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.group_members_list_item, parent, false);
                Drawable d;
                // Context.getDrawable(int) exists from API 21; older versions go through
                // Resources.
                if (Build.VERSION.SDK_INT >= 21) {
                    d = context.getDrawable(R.drawable.list_selector);
                } else {
                    d = context.getResources().getDrawable(R.drawable.list_selector);
                }
                // mutate gives this drawable its own state, so the tinting below does not change
                // other drawables loaded from the same resource.
                d = d.mutate();
                Branding.applyColorDrawableStates(context, d, R.color.PrimaryButton, R.color.PrimaryButtonReverse);
                viewHolder = new ContactViewHolder(view);
                break;
            default:
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ContactAdapter.ContactViewHolder holder, int position) {
        // When no holder is passed, a row is inflated without a parent and given a swipe listener
        // that keeps one row open at a time.
        if (holder == null) {
            View view = inflater.inflate(R.layout.group_members_list_item, null, false);
            holder = new ContactViewHolder(view);

            ((SwipeLayout) view).addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // Closes the previously opening row before recording the new one, so starting
                    // a swipe on a second row shuts the first.
                    if (openSwipeLayout != null) {
                        openSwipeLayout.close(true);
                    }
                    openSwipeLayout = layout;
                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int offset, int distanceToRelease) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }
            });
        }
        // Only switches swiping off; a false mode leaves the holder's current swipe setting as it
        // is.
        if (participantMode) {
            holder.swipeLayout.setSwipeEnabled(false);
        }
        // A null entry leaves every view in the row as it was.
        final Contact contact = contacts.get(position);
        if (contact != null) {
            holder.nameView.setText(IrisUtils.getDisplayNameForDbContact(contact));
            String location = "";
            // Takes this branch only when presence is on, the contact has a non-empty resolved id
            // and a presence record matches it; findPresence is run twice, once to test and once
            // to fetch.
            if (IrisUtils.isPresenceEnabled() && !TextUtils.isEmpty(contact.getResolvedImpId()) &&
                    (findPresence(contact.getResolvedImpId()) != null)) {
                PresenceBean presenceBean = findPresence(contact.getResolvedImpId());
                location = PresenceManager.getInstance().getLocationText(presenceBean);
                // Location takes precedence over mood: with a location the mood is hidden,
                // otherwise the status text is shown as mood with its HTML stripped and emoticons
                // replaced, or hidden if empty.
                if (!TextUtils.isEmpty(location)) {
                    holder.locationView.setVisibility(View.VISIBLE);
                    holder.locationView.setText(location);
                    holder.moodView.setVisibility(View.GONE);
                } else {
                    holder.locationView.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(presenceBean.getStatus())) {
                        holder.moodView.setVisibility(View.VISIBLE);
                        holder.moodView.setText(Emoticons.replaceEmoticons(Html.fromHtml(presenceBean.getStatus()).toString()));
                    } else {
                        holder.moodView.setVisibility(View.GONE);
                    }
                }
                // A custom presence overrides the above: presence and mood are hidden and the
                // presence text goes into the location view. For example, a contact with location
                // text and a custom presence shows the presence text there instead of the
                // location.
                if (PresenceManager.getInstance().isCustomPresence(presenceBean)) {
                    holder.presenceView.setVisibility(View.GONE);
                    holder.moodView.setVisibility(View.GONE);
                    holder.locationView.setVisibility(View.VISIBLE);
                    PresenceManager.getInstance().setPresenceText(holder.locationView, presenceBean, true);
                } else {
                    PresenceManager.getInstance().setPresenceVisibility(holder.presenceView, presenceBean);
                    PresenceManager.getInstance().setPresenceText(holder.presenceView, presenceBean, false);
                }
                PresenceManager.getInstance().setPresenceIcon(holder.presenceIconView, presenceBean, 3);
            } else {
                // No matching record: with presence on, an offline record is built from the
                // offline label and rendered the same way as a real one.
                if (IrisUtils.isPresenceEnabled()) {
                    String presenceString = PresenceManager.getInstance().getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                    PresenceBean offlinePresence = new PresenceBean(presenceString);
                    PresenceManager.getInstance().setPresenceText(holder.presenceView, offlinePresence, false);
                    PresenceManager.getInstance().setPresenceVisibility(holder.presenceView, offlinePresence);
                    PresenceManager.getInstance().setPresenceIcon(holder.presenceIconView, offlinePresence, 3);
                } else {
                    holder.presenceView.setVisibility(View.GONE);
                    holder.presenceIconView.setVisibility(View.GONE);
                }
                // Location and mood are always hidden when no presence record is used.
                holder.locationView.setVisibility(View.GONE);
                holder.moodView.setVisibility(View.GONE);
            }
            String letter = IrisUtils.getInitialsFromDbContact(contact);
            final String imageUrl = contact.getResolvedImpId();
            // Initials avatar at the FixedLargeStyle size with a transparent background.
            AvatarDrawable avatar = avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), letter, Color.TRANSPARENT, 1);
            // Only null is tested here, so an empty resolved id is still passed to the image
            // loader, unlike the isEmpty check used for presence.
            if (imageUrl != null) {
                ImageLoadManager.getInstance(context).displayImage(imageUrl, avatar, holder.photoView);
            } else {
                holder.photoView.setImageDrawable(avatar);
            }
            // The click listener on this button reads the tag to know which contact to act on.
            holder.deleteButton.setTag(contact);
        }
    }

    /** Redraws the rows from the items the adapter holds. */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        int retVal = 0;

        if (contacts != null)
            retVal = contacts.size();

        return retVal;

    }

    /**
     * Linear, case-insensitive scan on the id, so "Bob@host" matches "bob@HOST"; the first match
     * wins, and null comes back for a null or empty list or no match. The id must be non-null.
     */
    private PresenceBean findPresence(String jid) {
        if (presences != null && presences.size() > 0) {
            for (PresenceBean presence : presences) {
                if (jid.equalsIgnoreCase(presence.getJid()))
                    return presence;
            }
        }
        return null;

    }

    /**
     * Returns the contact at the given position, or null if the position is out of range.
     */
    public Object getItem(int position) {
        // Bounds-checked: with 3 contacts, positions 0 to 2 return a contact while -1 and 3 return
        // null.
        return ((contacts != null) && (position > -1) && (contacts.size() > position))
                ? contacts.get(position)
                : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {
        return itemViewType;
    }

    /**
     * Read only during binding, so rows already on screen keep their swipe state until rebound,
     * for example by refreshItems.
     */
    public void setParticipantMode(boolean isParticipantMode) {
        participantMode = isParticipantMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so a contact's id changes when entries before it are added or
        // removed.
        return position;
    }


    /**
     * View holder for group members.
     *
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        private ImageView photoView;
        private TextView nameView;
        private TextView locationView;
        private TextView presenceView, moodView;
        private View presenceIconView;
        private Button deleteButton;
        private SwipeLayout swipeLayout;

        /**
         * The delete button gets the adapter's click listener once, at holder creation.
         */
        public ContactViewHolder(View itemView) {
            super(itemView);

            photoView = (ImageView) itemView.findViewById(R.id.userPhoto);
            nameView = (TextView) itemView.findViewById(R.id.full_name);
            locationView = (TextView) itemView.findViewById(R.id.location);
            presenceView = (TextView) itemView.findViewById(R.id.presence);
            moodView = (TextView) itemView.findViewById(R.id.mood);
            presenceIconView = itemView.findViewById(R.id.presence_icon);
            deleteButton = (Button) itemView.findViewById(R.id.swipeDelete);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);

            deleteButton.setOnClickListener(clickListener);
        }
    }

}
