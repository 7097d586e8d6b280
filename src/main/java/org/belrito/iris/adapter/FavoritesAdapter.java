/*
 * Shows favorite contacts with a name, an avatar and presence details taken from a list of
 * presence records matched by contact id. There is a single view type, and onCreateViewHolder and
 * onBindViewHolder delegate to createFavoritesViewHolder and bindViewHolder. When presence is
 * enabled and a record matches, binding shows location, mood, or custom presence text and sets the
 * presence label and icon; without a match it shows an offline state or hides the presence views.
 * The avatar starts as an initials drawable and is then loaded by contact id.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.ikusicloud.SmartParrot.R;

import java.util.List;

import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.emoticon.Emoticons;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.IrisUtils;

public class FavoritesAdapter extends RecyclerView.Adapter {


    private List<Contact> contacts;

    /**
     * Matched to contacts by comparing each record's JID, ignoring case, with the contact id; may
     * be null.
     */
    private  List<PresenceBean> presences;
    private Context context;
    private LayoutInflater inflater;

    /**
     * getItemViewType returns only this value, and createFavoritesViewHolder builds nothing for
     * any other.
     */
    private final int favoriteViewType = 1;
    private StyledTextFactory avatarFactory;

    public FavoritesAdapter(Context context, List<Contact> objects, List<PresenceBean> users) {

        this.context = context;
        this.contacts = objects;
        this.presences = users;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        avatarFactory = new StyledTextFactory(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((FavoritesViewHolder) viewHolder,i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createFavoritesViewHolder(viewGroup,i);
    }


    public class FavoritesViewHolder extends RecyclerView.ViewHolder {
        private ImageView photo;
        private TextView fullName;
        private TextView location;
        private TextView presence;
        private TextView mood;
        private View presenceIcon;

        public FavoritesViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.userPhoto);
            fullName = (TextView) itemView.findViewById(R.id.full_name);
            location = (TextView) itemView.findViewById(R.id.location);
            presence = (TextView) itemView.findViewById(R.id.presence);
            mood = (TextView) itemView.findViewById(R.id.mood);
            presenceIcon = (View)itemView.findViewById(R.id.presence_icon);

        }
    }

    /**
     * Any viewType other than favoriteViewType returns null.
     */
    public FavoritesViewHolder createFavoritesViewHolder(ViewGroup parent, int viewType) {
        FavoritesViewHolder viewHolder = null;
        switch (viewType) {
            case favoriteViewType:
                View favoritesView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_list_item, parent, false);
                viewHolder = new FavoritesViewHolder(favoritesView);
                break;
        }
        return viewHolder;

    }
    public void bindViewHolder(FavoritesViewHolder holder, int position) {
        // With no holder a row is inflated here, though the new holder is bound without ever being
        // attached to the list.
        if(holder == null){
            View view = inflater.inflate(R.layout.favorite_list_item, null,false);
            holder = new FavoritesViewHolder( view);
        }

        // Position must be within the list; an out-of-range position throws.
        Contact info = contacts.get(position);
        // The contact id must be non-empty before findPresence runs, because it calls
        // equalsIgnoreCase on the id; the record is then looked up again by the same linear scan.
        if(IrisUtils.isPresenceEnabled() && !TextUtils.isEmpty(info.getContactId()) &&  findPresence(info.getContactId()) != null ) {
            PresenceBean presenceBean = findPresence(info.getContactId());
            String locationResult = PresenceManager.getInstance().getLocationText(presenceBean);
            // A location takes priority over mood, and mood is shown only when there is no
            // location and the status text is non-empty.
            if(!TextUtils.isEmpty(locationResult)){
                holder.location.setVisibility(View.VISIBLE);
                holder.location.setText(locationResult);

                holder.mood.setVisibility(View.GONE);


            }
            else{
                holder.location.setVisibility(View.GONE);

                if (!TextUtils.isEmpty( presenceBean.getStatus()) ) {
                    holder.mood.setVisibility(View.VISIBLE);
                    // The status is read as HTML, turned into plain text, and then has its
                    // emoticons replaced.
                    holder.mood.setText(Emoticons.replaceEmoticons(Html.fromHtml(presenceBean.getStatus()).toString()));


                }
                else{
                    holder.mood.setVisibility(View.GONE);
                }
            }

            // A custom presence overrides the above: label and mood are hidden and the presence
            // text is written into the location view instead.
            if(PresenceManager.getInstance().isCustomPresence(presenceBean)){
                holder.presence.setVisibility(View.GONE);
                holder.mood.setVisibility(View.GONE);
                holder.location.setVisibility(View.VISIBLE);

                PresenceManager.getInstance().setPresenceText(holder.location, presenceBean,true);
            }
            else{
                PresenceManager.getInstance().setPresenceVisibility(holder.presence, presenceBean);
                PresenceManager.getInstance().setPresenceText(holder.presence,presenceBean,false);

            }

            PresenceManager.getInstance().setPresenceIcon(holder.presenceIcon, presenceBean, 3);



        }
        else{
            // Without a matching record, an offline record built from the offline label drives the
            // label and icon.
            if(IrisUtils.isPresenceEnabled()) {
                PresenceBean presenceBean = new PresenceBean(PresenceManager.getInstance().getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE));
                PresenceManager.getInstance().setPresenceText(holder.presence, presenceBean,false);
                PresenceManager.getInstance().setPresenceVisibility(holder.presence, presenceBean);
                PresenceManager.getInstance().setPresenceIcon(holder.presenceIcon, presenceBean, 3);
            }
            else{
                holder.presence.setVisibility(View.GONE);
                holder.presenceIcon.setVisibility(View.GONE);

            }
            // Location and mood are hidden explicitly so a recycled row does not keep another
            // contact's presence text.
            holder.location.setVisibility(View.GONE);
            holder.mood.setVisibility(View.GONE);
        }
        holder.fullName.setText(IrisUtils.getDisplayNameForDbContact(info));

        String displayLetter = IrisUtils.getInitialsFromDbContact(info);
        // The initials avatar is set at once so the row never shows a previous contact's photo
        // while the image loads.
        AvatarDrawable drawable = avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), displayLetter, 0, Paint.ANTI_ALIAS_FLAG);
        holder.photo.setImageDrawable(drawable);

        String url = info.getContactId();
        // A second initials drawable serves as the loader's default for the image keyed by contact
        // id.
        drawable = avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), displayLetter, 0, Paint.ANTI_ALIAS_FLAG);
        if (url != null) {

            ImageLoadManager.getInstance(context).displayImageWithDefault(url, drawable, holder.photo);

        } else {
            holder.photo.setImageDrawable(drawable);
        }



    }


    @Override
    public int getItemCount() {
        int retVal = 0;
        if(contacts != null) {
            retVal = contacts.size();
        }
        return retVal;
    }

    /**
     * Returns the first record whose JID equals jid ignoring case, skipping null entries; a null
     * or empty list or no match gives null, and jid must not be null.
     */
    private PresenceBean findPresence(String jid){
        if(presences != null && presences.size() > 0) {
            for (PresenceBean presenceBean : presences) {
                if(presenceBean != null && jid.equalsIgnoreCase(presenceBean.getJid()) ) {
                        return presenceBean;
                }
            }
        }

        return null;
    }

    /**
     * Null list or an out-of-range position gives null instead of throwing.
     */
    public Object getItem(int position) {
        Object retVal = null;
        if(contacts != null && position > -1 && position < contacts.size()) {
            retVal = contacts.get(position);
        }
        return retVal;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getItemViewType(int position) {
        return favoriteViewType;
    }
}
