/*
 * Backs a RecyclerView of contact search results that mixes real contacts with placeholder rows,
 * whose reserved ids turn them into a "no matches" message or a loading spinner. getItemViewType
 * classifies each row by its id, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it with a highlighted name, a title, an avatar with image fallback, a
 * group-membership checkbox and a favorite toggle. The favorites come from the app database in the
 * constructor, while the group id and member map come from setGroupMembers; binding consults both
 * through isFavorite and isInGroup. The setters for adapter type, search query, list type and
 * group only affect rows bound after they are called.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.Contact;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<Contact> contacts;
    /**
     * Read from the database once in the constructor and never null afterwards; isFavorite tests
     * membership in this list.
     */
    List<org.belrito.iris.datamodel.db.Contact> favorites;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts at 2 from the constructor; types 2 and 3 hide the favorite button, 4 shows it as an
     * add/remove toggle and makes hasContact test favorites instead of group membership.
     */
    private int adapterType;
    private String groupId;
    private String searchQuery;

    private StyledTextFactory avatarFactory;
    /**
     * Keyed by a contact's IMP id, or by its id when that is empty; stays null until
     * setGroupMembers runs, and isInGroup reads it directly.
     */
    private HashMap<String, org.belrito.iris.datamodel.db.Contact> groupMembers;

    private boolean mobileLink = false;

    /**
     * onCreateViewHolder switches on the literal values 1, 2 and 3, so these constants must keep
     * those values.
     */
    private final int viewTypeContact = 1;
    private final int viewTypeNoMatch = 2;
    private final int viewTypeProgress = 3;
    /**
     * Not used for display; it is only copied into the favorite button's tags so the click
     * listener can tell which list the row belongs to.
     */
    private int listType;


    /**
     * Attached to the favorite button of type 4 rows.
     */
    private View.OnClickListener clickListener;

    /**
     * The favorites snapshot is taken here, so a contact favorited later is not reflected until a
     * new adapter is built.
     */
    public ContactListAdapter(Context context, int textViewResourceId, List<Contact> contacts, View.OnClickListener listener) {
        this.context = context;
        this.contacts = contacts;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.avatarFactory = new StyledTextFactory(context);
        this.clickListener = listener;
        adapterType = 2;
        favorites = ((IrisApp) context.getApplicationContext()).getDatabaseManager().getFavorites();
        // Replacing a null result with an empty list lets isFavorite call contains without a null
        // check.
        if (favorites == null) {
            favorites = new ArrayList<org.belrito.iris.datamodel.db.Contact>();
        }
    }

    public void setAdapterType(int adapterType) {
        this.adapterType = adapterType;
    }

    public void setSearchQuery(String searchString){
        searchQuery = searchString;
    }

    public void setListType(int type){
        listType = type;
    }

    @Override
    public int getItemViewType(int position) {

        // Position must be within the list; an out-of-range position throws here before any
        // placeholder check.
        Contact info = contacts.get(position);

        // Reserved ids mark placeholder rows: no-match rows (-100, -200) and loading rows (-300, -400)
        if (!"-100".equalsIgnoreCase(info.getId()) && !"-200".equalsIgnoreCase(info.getId())) {
            // The string literals are the receivers, so a null id matches none of them: id null or
            // "42" gives viewTypeContact, "-300" gives viewTypeProgress.
            if ("-300".equalsIgnoreCase(info.getId()) || "-400".equalsIgnoreCase(info.getId())) {
                return viewTypeProgress;
            } else {
                return viewTypeContact;
            }
        } else {
            return viewTypeNoMatch;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 2 and 3 share one layout because it holds both the header text and a progress bar,
        // and binding picks which one is visible; any other type returns null.
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.directory_list_item, parent, false);
                Drawable crossfadeDrawable = null;
                // Context.getDrawable(int) exists only from API 21, so older releases go through
                // Resources.
                if (Build.VERSION.SDK_INT >= 21) {
                    crossfadeDrawable = context.getDrawable(R.drawable.list_selector);
                } else {
                    crossfadeDrawable = context.getResources().getDrawable(R.drawable.list_selector);
                }
                // mutate() gives this drawable its own state, so tinting it does not change other
                // drawables loaded from the same resource.
                crossfadeDrawable = crossfadeDrawable.mutate();
                Branding.applyColorDrawableStates(context, crossfadeDrawable, R.color.PrimaryButton, R.color.PrimaryButtonReverse);


                RecyclerView.ViewHolder viewHolder = new ContactViewHolder(view);
                return viewHolder;
            case 2:
            case 3:

                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.directory_results_nomatches, parent, false);

                ContactListAdapter.NoMatchViewHolder noMatchVH = new ContactListAdapter.NoMatchViewHolder(view);
                return noMatchVH;


        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);
        Contact detail = null;
        ContactViewHolder finalVH = null;
        // With no holder, a contact row is inflated directly, and it is also used for placeholder
        // positions because finalVH is set regardless of itemViewType.
        if(holder == null ) {
            View cView = inflater.inflate(R.layout.directory_list_item, null, false);
            finalVH = new ContactViewHolder(cView);
            cView.setTag(finalVH);
            holder = finalVH;
        } else if(itemViewType == viewTypeContact) {
            finalVH = (ContactViewHolder) holder;
        }

        // A position past the end of the list leaves detail null, which sends binding to the
        // trailing-spinner branch at the bottom.
        if(contacts != null && contacts.size() > position) {
            detail = contacts.get(position);
        }

        if(holder == null){
            return ;
        }

        String displayName=null;

        String url=null;

        if (detail != null) {
            if(itemViewType == viewTypeContact) {
                Drawable addDrawable = IrisUtils.getTintedDrawableCompat(R.drawable.checkbox_selector,R.color.PrimaryBackground);
                finalVH.checkBox.setButtonDrawable(addDrawable);

                // Recycled contact rows may still show the spinner set in the null-detail branch,
                // so the detail view and progress bar are reset first.
                finalVH.detailView.setVisibility(View.VISIBLE);
                finalVH.progressBar.setVisibility(View.GONE);
                if (detail.isLocalType()) {
                    displayName = IrisUtils.getDisplayNameForContact(detail);

                    finalVH.firstName.setText(displayName);
                    finalVH.lastName.setText("");

                    if(!TextUtils.isEmpty(searchQuery)) {
                        if(!TextUtils.isEmpty(displayName)) {
                            // Matching ignores case, and the highlight spans the query's length
                            // from the match: name "Anna Berg" with query "berg" gives indexOf 5
                            // and spans 5 to 9.
                            int indexOf = displayName.toLowerCase().indexOf(searchQuery.toLowerCase());
                            if (indexOf != -1) {
                                Spannable spanText = new SpannableString(displayName);
                                // Background colour, text colour and bold cover the same range; a
                                // name without a match keeps the plain text set just above.
                                spanText.setSpan(new BackgroundColorSpan(Branding.resolveColor(context,android.R.color.holo_blue_dark)), indexOf, indexOf + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spanText.setSpan(new ForegroundColorSpan(Branding.resolveColor(context,R.color.PrimaryText)), indexOf, indexOf + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spanText.setSpan(new StyleSpan(Typeface.BOLD), indexOf, indexOf + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                finalVH.firstName.setText(spanText);
                            }
                        }
                    }
                }
                else{
                    displayName = IrisUtils.getDisplayNameForContact(detail);

                    finalVH.firstName.setText(displayName);
                    finalVH.lastName.setText("");

                    if(!TextUtils.isEmpty(searchQuery) ) {

                        if(!TextUtils.isEmpty(displayName)) {
                            int indexOf = displayName.toLowerCase().indexOf(searchQuery.toLowerCase());
                            if(indexOf != -1) {
                                Spannable spanText = new SpannableString(displayName);
                                spanText.setSpan(new BackgroundColorSpan(Branding.resolveColor(context, android.R.color.holo_blue_dark)), indexOf, indexOf + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spanText.setSpan(new ForegroundColorSpan(Branding.resolveColor(context,R.color.PrimaryText)), indexOf, indexOf + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spanText.setSpan(new StyleSpan(Typeface.BOLD), indexOf, indexOf + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                finalVH.firstName.setText(spanText);
                            }
                        }
                    }


                }
                // The title line is hidden when empty so recycled rows do not keep an earlier
                // contact's title.
                if(!TextUtils.isEmpty(detail.getTitle())){
                    finalVH.group.setText(detail.getTitle());
                    finalVH.group.setVisibility(View.VISIBLE);
                }
                else{
                    finalVH.group.setVisibility(View.GONE);
                }

                String displayLetter = IrisUtils.getInitialsFromContact(detail);
                // Local contacts load their avatar from the photo URI and others from the IMP id;
                // either can be null, which triggers the fallback below.
                if (detail.isLocalType()) {
                    url = detail.getPhotoUri();
                } else {
                    url = detail.getImpId();
                }
                // Fallback for a missing image key: non-local contacts use the email, or the
                // number when the email is empty, and local contacts go through the chain below.
                if(url == null) {
                    if(!detail.isLocalType()) {
                        if(TextUtils.isEmpty(detail.getEmailAddress())) {
                            url = detail.getNumber();
                        }
                        else{
                            url = detail.getEmailAddress();
                        }
                    }
                    else{
                        // Local PhoneNumbers entries keep a null url and get only the letter
                        // avatar; other local contacts try IMP id, then email, then number.
                        if(!(detail instanceof PhoneNumbers)) {
                            if(TextUtils.isEmpty(detail.getImpId())) {
                                if(TextUtils.isEmpty(detail.getEmailAddress())) {
                                    url = detail.getNumber();
                                }
                                else{
                                    url = detail.getEmailAddress();
                                }
                            }else{
                                url = detail.getImpId();
                            }
                        }
                    }

                }

                // The initials avatar is shown alone when there is no url, and otherwise is passed
                // to the image loader as the default.
                AvatarDrawable drawable = avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), displayLetter, 0, Paint.ANTI_ALIAS_FLAG);
                if (url != null) {
                    if (detail.isLocalType()){
                        ImageLoadManager.getInstance(context).displayImageWithDefault(url, drawable, finalVH.photo);
                    } else {
                        ImageLoadManager.getInstance(context).displayImageWithDefault(url, drawable, finalVH.photo);
                    }                } else {
                    finalVH.photo.setImageDrawable(drawable);
                }




                // A non-empty groupId means a group is being edited, so every contact row shows a
                // checkbox.
                if(!TextUtils.isEmpty(groupId)) {
                    finalVH.checkBox.setVisibility(View.VISIBLE);
                    // Existing members are ticked, disabled and drawn at half opacity so they
                    // cannot be unticked; a contact matched only through its own group id is
                    // ticked but stays enabled at full opacity.
                    if(isInGroup(detail) || ( !TextUtils.isEmpty(detail.getGroupId()) && groupId.equalsIgnoreCase(detail.getGroupId()) ) ) {
                        finalVH.checkBox.setChecked(true);
                        finalVH.checkBox.setEnabled(!isInGroup(detail));
                        finalVH.detailView.setAlpha(isInGroup(detail) ? 0.5f : 1.0f);

                    }
                    else{
                        // Each branch sets checked, enabled and alpha explicitly because rows are
                        // recycled between contacts.
                        finalVH.checkBox.setChecked(false);
                        finalVH.checkBox.setEnabled(true);
                        finalVH.detailView.setAlpha(1.0f);

                    }
                }
                else{
                    // Outside group editing the checkbox is hidden and the row reset to full
                    // opacity.
                    finalVH.checkBox.setVisibility(View.GONE);
                    finalVH.checkBox.setEnabled(true);
                    finalVH.detailView.setAlpha(1.0f);

                }


                // Only types 2, 3 and 4 touch the favorite button; with any other type it keeps
                // whatever state the inflated or recycled view had.
                if(adapterType == 2) {
                    finalVH.favoriteButton.setVisibility(View.GONE);
                }
                else if(adapterType ==3) {
                    finalVH.favoriteButton.setVisibility(View.GONE);
                }
                else if(adapterType ==4) {

                    // This runs after the group block, so for type 4 the favorite state decides
                    // the row's alpha: favorites are dimmed to 0.5 and offer removal.
                    if(isFavorite(detail)) {
                        finalVH.favoriteButton.setImageResource(R.drawable.remove_favorite_selector);
                        IrisUtils.tintImageView(finalVH.favoriteButton, R.color.PrimaryBackground);
                        finalVH.detailView.setAlpha(0.5f);
                        finalVH.favoriteButton.setContentDescription(context.getString(R.string.remove_favorite));
                    }
                    else{
                        finalVH.favoriteButton.setImageResource(R.drawable.add_favorite_selector);
                        IrisUtils.tintImageView(finalVH.favoriteButton, R.color.PrimaryBackground);
                        finalVH.detailView.setAlpha(1.0f);
                        finalVH.favoriteButton.setContentDescription(context.getString(R.string.add_to_favorite));
                    }
                    // The keyed tags hand the click listener the row position and the list type.
                    finalVH.favoriteButton.setTag(R.id.contact_selected_position,position);
                    finalVH.favoriteButton.setTag(R.id.directory_result_list_type,listType);
                    finalVH.favoriteButton.setVisibility(View.VISIBLE);
                    finalVH.favoriteButton.setOnClickListener(clickListener);
                    // The untagged setTag stores the contact itself, separate from the keyed tags
                    // above.
                    finalVH.favoriteButton.setTag(detail);

                }



            } else{

                // Placeholder rows reach here; type 2 and 3 rows were both inflated as
                // NoMatchViewHolder.
                final NoMatchViewHolder noVH = (NoMatchViewHolder)holder;
                // A loading row shows only the spinner; a no-match row shows only the message.
                if(itemViewType == viewTypeProgress){
                    noVH.header.setVisibility(View.GONE);
                    noVH.progressBar.setVisibility(View.VISIBLE);
                }
                else {
                    noVH.header.setVisibility(View.VISIBLE);
                    noVH.progressBar.setVisibility(View.GONE);
                    if(detail.getId() == "-200") {
                        if(!NetworkStatus.getInstance().isNetworkAvailable(context)) {
                            noVH.header.setText(context.getString(R.string.unavailable_network));
                        }
                        else{
                            noVH.header.setText(context.getString(R.string.no_matches_found));
                        }
                    }
                    else {
                        noVH.header.setText(context.getString(R.string.no_matches_found));
                    }
                }
                // Clears any click listener left on the header, so the message row does nothing
                // when tapped.
                noVH.header.setOnClickListener(null);



            }


        }else{
            // With no contact at this position, the last position shows a loading spinner instead
            // of contact details.
            if(getItemCount() == (position+1)) {
                finalVH.detailView.setVisibility(View.GONE);
                finalVH.progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, giving 0 rows.
        int retVal = 0;
        if (contacts != null) {
            retVal = contacts.size();
        }
        return retVal;
    }

    /**
     * Builds a probe db Contact holding only the IMP id, or the contact id when the IMP id is
     * empty, and relies on that class's equals to find it in favorites.
     */
    public boolean isFavorite(Contact contactInfo) {
        org.belrito.iris.datamodel.db.Contact favContact = new org.belrito.iris.datamodel.db.Contact();
        if(TextUtils.isEmpty(contactInfo.getImpId())) {
            favContact.setContactId(contactInfo.getId());
        }
        else{
            favContact.setContactId(contactInfo.getImpId());
        }
        return favorites.contains(favContact);
    }

    /**
     * Out-of-range or negative positions, or a null list, give null instead of throwing.
     */
    public Object getItem(int position) {
        Object retVal = null;
        if (contacts != null && contacts.size() > position && position > -1) {
            retVal = contacts.get(position);
        }
        return retVal;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when rows are inserted or removed.
        return position;
    }

    /**
     * Looks up every view of a contact row once, so binding does not search the view tree again.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder{
        TextView firstName;
        TextView lastName;
        ImageView photo;
        View detailView;
        TextView group;
        CheckBox checkBox;

        ProgressBar progressBar;
        ImageView favoriteButton;



        public ContactViewHolder(View itemView) {
            super(itemView);

            detailView = itemView.findViewById(R.id.contact_detail_list_item);
            firstName = (TextView) itemView.findViewById(R.id.first_name);
            lastName = (TextView) itemView.findViewById(R.id.last_name);
            photo = (ImageView) itemView.findViewById(R.id.userPhoto);
            group = (TextView) itemView.findViewById(R.id.group);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            checkBox = (CheckBox)itemView.findViewById(R.id.checkBox);
            favoriteButton = (ImageView) itemView.findViewById(R.id.contact_favorite);

        }
    }

    /**
     * Holds the two views of the placeholder layout; binding shows one and hides the other.
     */
    class NoMatchViewHolder extends RecyclerView.ViewHolder{
        TextView header;
        ProgressBar progressBar;


        public NoMatchViewHolder(View itemView) {
            super(itemView);
            header = (TextView) itemView.findViewById(R.id.directory_header);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

        }
    }


    /**
     * members must not be null, since the HashMap copy constructor throws on null.
     */
    public void setGroupMembers(String groupId,HashMap<String,org.belrito.iris.datamodel.db.Contact> members) {
        this.groupId = groupId;

        // Copying keeps later edits by the caller from changing which rows count as members.
        this.groupMembers = new HashMap<String, org.belrito.iris.datamodel.db.Contact>(members);
    }


    /**
     * Uses the same key rule as the member map, IMP id first and id as fallback; calling it before
     * setGroupMembers throws on the null map.
     */
    public boolean isInGroup(Contact info) {
        String tempId = info.getImpId();
        if(TextUtils.isEmpty(tempId)){
            tempId = info.getId();
        }
        if(groupMembers.containsKey(tempId)) {
            return true;
        }
        else{
            return false;
        }
    }

    public void setMobileLink(boolean linkStatus){
        mobileLink = linkStatus;
    }

    /**
     * Whether the contact is already taken: a favorite in the favorites list (type 4), otherwise
     * a member of the group being edited.
     */
    public boolean hasContact(Contact info) {
        if (adapterType == 4) {
            return isFavorite(info);
        }
        // The empty-groupId check runs first, so isInGroup is never reached while the member map
        // is still null.
        return !TextUtils.isEmpty(groupId) && isInGroup(info);
    }

}
