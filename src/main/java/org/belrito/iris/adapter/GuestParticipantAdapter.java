/*
 * Lists guest participants with a name, an avatar and accept and reject icons. Both icons are
 * tagged with the row's MUCInfo, so one click listener can serve both. The name comes from the
 * first and last names. When that name is empty and the type is not 2, it falls back to the
 * contact whose id equals the participant nick, and that contact also supplies initials and an
 * image id. setClickListener must be called before rows are created, because holders attach the
 * listener only in their constructor.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import java.util.List;

import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.IrisUtils;

/**
 * Adapter to be used in recycler view and is used to display guest participants.
 */
public class GuestParticipantAdapter extends RecyclerView.Adapter<GuestParticipantAdapter.GuestViewHolder> {

    private final StyledTextFactory avatarFactory;
    private Context context;
    private View.OnClickListener clickListener;
    /**
     * Indexed directly by onBindViewHolder and getItemCount, so it must be non-null.
     */
    private List<MUCInfo> mucInfos;

    public GuestParticipantAdapter(Context context, List<MUCInfo> list) {
        this.context = context;
        this.mucInfos = list;
        this.avatarFactory = new StyledTextFactory(context);
    }

    /**
     * Affects only holders created after this call; rows already built keep the listener they were
     * given.
     */
    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public GuestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 1 yields a null holder.
        GuestViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.guest_participants_list_item, parent, false);
                viewHolder = new GuestViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not tied to the participant.
        return position;
    }

    @Override
    public void onBindViewHolder(GuestViewHolder guestParticipantViewHolder, int position) {
        MUCInfo mucInfo = mucInfos.get(position);
        if (mucInfo != null) {
            String name = null;
            String letter = null;
            String imageUrl = null;
            name = IrisUtils.composeSortedName(mucInfo.getFirstName(), mucInfo.getLastName());
            // Type 2 skips the contact lookup, so such a participant with no first or last name is
            // shown with an empty name.
            if (TextUtils.isEmpty(name) && mucInfo.getMucInfoType() != 2) {
                final Contact contact = ContactsManager.getInstance().getContactByImpId(mucInfo.getParticipantNick());
                if (contact != null) {
                    name = contact.getDisplayName();
                    letter = IrisUtils.getInitialsFromDbContact(contact);
                    imageUrl = contact.getResolvedImpId();
                }
            }
            // Initials from the first and last names are used when no contact supplied them.
            if (TextUtils.isEmpty(letter)) {
                letter = IrisUtils.getInitialsFromNames(mucInfo.getFirstName(), mucInfo.getLastName());
            }
            final AvatarDrawable avatar = avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), letter, Color.TRANSPARENT, 1);
            // A photo is requested only for a contact found by nick with a non-empty resolved id;
            // otherwise the initials avatar is shown.
            if (!TextUtils.isEmpty(imageUrl)) {
                ImageLoadManager.getInstance(context).displayImage(imageUrl, avatar, guestParticipantViewHolder.photoView);
            } else{
                guestParticipantViewHolder.photoView.setImageDrawable(avatar);
            }
            guestParticipantViewHolder.nameView.setText(name);
            // Both icons carry the same MUCInfo, so the listener tells accept from reject by which
            // view was clicked.
            guestParticipantViewHolder.acceptView.setTag(mucInfo);
            guestParticipantViewHolder.rejectView.setTag(mucInfo);
        }
    }

    @Override
    public int getItemCount() {
        return mucInfos.size();
    }

    /**
     * View holder for guest participants.
     *
     */
    public class GuestViewHolder extends RecyclerView.ViewHolder {

        private ImageView photoView, acceptView, rejectView;
        private TextView nameView;

        public GuestViewHolder(View view) {
            super(view);
            photoView = (ImageView) view.findViewById(R.id.userPhoto);
            nameView = (TextView) view.findViewById(R.id.full_name);
            acceptView = (ImageView) view.findViewById(R.id.accept);
            rejectView = (ImageView) view.findViewById(R.id.reject);
            // apply tint colors to the accept and reject icons
            acceptView.setImageDrawable(IrisUtils.getTintedDrawable(R.drawable.room_accept, R.color.SymbolicGreen));
            rejectView.setImageDrawable(IrisUtils.getTintedDrawable(R.drawable.room_decline, R.color.SymbolicRed));
            // Uses whatever listener is set when the holder is built; if none has been set, these
            // icons get no listener.
            acceptView.setOnClickListener(clickListener);
            rejectView.setOnClickListener(clickListener);
        }
    }
}
