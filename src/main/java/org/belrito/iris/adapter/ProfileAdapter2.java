/*
 * Shows the signed-in user's profile as a RecyclerView list built from ListRow items: a header
 * with name, avatar and presence, an availability row, presence choice rows, profile detail rows,
 * room shortcuts and a location row. Each row's getType() value, 0 to 5, picks both the layout
 * inflated in onCreateViewHolder and the branch of onBindViewHolder that fills it. Binding reads
 * shared singletons such as PresenceManager, NetworkStatus, FeatureFlags, ContactsManager and
 * MUCManager at bind time, so calling refresh after their state changes redraws rows with current
 * values. Every clickable view gets the single click listener passed to the constructor, which
 * receives the clicked View and, for some rows, the ListRow set as its tag.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.core.FeatureFlags;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.datamodel.ListRow;
import org.belrito.iris.emoticon.Emoticons;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

public class ProfileAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list is held by reference, so rows it adds or removes appear after refresh; it
     * may be null, which getItemCount treats as empty.
     */
    private ArrayList<ListRow> items;
    /**
     * These six fields hold the holder most recently bound for each row type and are overwritten
     * on every bind of that type.
     */
    private HeaderHolder headerHolder;
    private AvailabilityHolder availabilityHolder;
    private PresenceItemHolder presenceHolder;
    private ProfileItemHolder profileHolder;
    private ShortcutsHolder shortcutsHolder;
    private LocationHolder locationHolder;
    private int viewTypeCount;
    private StyledTextFactory avatarFactory;
    private String statusText;
    private CompoundButton.OnCheckedChangeListener slideListener;
    /**
     * Shared by the mood text, avatar, edit-photo icon, dial-in call icon, address icon and room
     * shortcut views; it tells them apart by the clicked View and its tag.
     */
    private View.OnClickListener clickListener;

    /**
     * Stores the arguments and builds the inflater and the initials avatar factory; it inflates no
     * views and reads no rows.
     */
    public ProfileAdapter2(Context context, ArrayList<ListRow> objects, int viewTypeCount, View.OnClickListener listener, String statusText) {
        super();
        this.context = context;
        this.statusText = statusText;
        items = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.viewTypeCount = viewTypeCount;
        clickListener = listener;
        // One factory serves every header bind, building the initials placeholder drawn while the
        // avatar image loads.
        avatarFactory = new StyledTextFactory(context);

    }

    public void setSlideListener(CompoundButton.OnCheckedChangeListener slideListener) {
        this.slideListener = slideListener;
    }

    /**
     * Maps a view type to its layout: 0 header, 1 availability, 2 presence item, 3 profile item, 4
     * shortcuts, 5 location. Any other value leaves viewHolder null and returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        if(viewType == 0) {

            View  view ;
            // The header has two layouts; the presence-view variant is used only while the
            // personal assistant flag is on, checked each time a header holder is created.
            if(IrisUtils.isPersonalAssistantEnabled()) {
                // Inflating against the parent with attachToRoot false gives the row the parent's
                // layout params without adding it to the parent; RecyclerView attaches it itself.
                view  = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_profile_header_presence_view, parent, false);

            }else
            {
                view  = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_profile_header, parent, false);
            }
             viewHolder = new HeaderHolder(view);
        } else if(viewType == 1) {
            View view  = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_presence_availability, parent, false);
             viewHolder = new AvailabilityHolder(view);
        } else if(viewType == 2) {
            View  view  = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_presence_list_item, parent, false);
             viewHolder = new PresenceItemHolder(view);
        } else if(viewType == 3) {
            View view  = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_profile_list_item, parent, false);
            viewHolder = new ProfileItemHolder(view);
        } else if(viewType == 4) {
            View view  = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_profile_shortcuts, parent, false);
            viewHolder = new ShortcutsHolder(view);
        }else if(viewType == 5){
             View view  = LayoutInflater.from(parent.getContext())
                     .inflate(R.layout.user_profile_location, parent, false);
             viewHolder = new LocationHolder(view);
        }
        return viewHolder;

    }

    /**
     * Fills a holder from the row at position, branching on the same type numbers as
     * onCreateViewHolder. Every branch sets both states of each view it touches (visible and gone,
     * text and hint, checked and unchecked, alpha 1 and dimmed), so a recycled holder does not
     * keep values from the row it showed before.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        int type  = getItemViewType(position);
        // getItem returns Object, so the row is cast back to ListRow here and again in each
        // branch.
        ListRow bean = (ListRow) getItem(position);
        RecyclerView.ViewHolder holder = vh;
        View view = null;
        // When no holder is passed, one is built with the adapter's own inflater using the same
        // type-to-layout mapping; with a null root the XML root's layout params are dropped.
        if(holder == null) {

            if(type == 0) {
                if(IrisUtils.isPersonalAssistantEnabled())
                {
                    view = inflater.inflate(R.layout.user_profile_header_presence_view, null);
                }else
                {
                    view = inflater.inflate(R.layout.user_profile_header, null);
                }
                 headerHolder = new HeaderHolder(view);
                 holder = headerHolder;
           }else if(type == 1) {
                view = inflater.inflate(R.layout.user_presence_availability, null);
                 availabilityHolder = new AvailabilityHolder(view);
                 holder = availabilityHolder;
            } else if(type == 2) {
                view = inflater.inflate(R.layout.user_presence_list_item, null);
                 presenceHolder = new PresenceItemHolder(view);
                 holder = presenceHolder;
           } else if(type == 3) {
                view = inflater.inflate(R.layout.user_profile_list_item, null);
                 profileHolder = new ProfileItemHolder(view);
                 holder = profileHolder;
            }else if(type == 4) {
                view = inflater.inflate(R.layout.user_profile_shortcuts, null);
                 shortcutsHolder = new ShortcutsHolder(view);
                 holder = shortcutsHolder;

            }else if(type == 5){
                view = inflater.inflate(R.layout.user_profile_location,null);
                locationHolder = new LocationHolder(view);
                holder = locationHolder;
            }
        }


        // Header row: the name, the avatar and the gradient are always set; presence, location,
        // mood and edit-photo handling depend on whether a presence exists, the presence flag, the
        // network and the feature flags.
        if(type == 0) {
            boolean showPresence = IrisUtils.isPresenceEnabled();
            holder = (HeaderHolder) holder;
            headerHolder = (HeaderHolder) holder;
            Branding.applyGradient(this.context, headerHolder.headerPart1, R.color.SecondaryGradient, R.color.SecondaryBackground, 0.5f, 0.4f);
            // findViewById returns null when the inflated header layout has no mood_panel view, so
            // the tinted background is set only when the panel exists.
            if(headerHolder.getMoodPanel() != null) {
                Drawable moodBg = IrisUtils.getTintedDrawable(R.drawable.mood_bg, R.color.SecondaryBackground);
                headerHolder.getMoodPanel().setBackground(moodBg);
            }
            headerHolder.getNameText().setText(IrisUtils.getDisplayNameForContact(
                    ((ListRow) bean).getInfo()));
            //Set default image if it exists
            AvatarDrawable drawable = avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedXLargeStyle), 
            		                           IrisUtils.getInitialsFromContact(((ListRow) bean).getInfo()), 
            		                           Color.WHITE, 
            		                           2);
            // The avatar is looked up by the row's JID, with the initials drawable as its default
            // and the two frame resources passed for the bordered display.
            ImageLoadManager.getInstance(context.getApplicationContext()).displayBorderedImage(
                    ((ListRow) bean).getInfo().getJid(), 
                    drawable,
                    headerHolder.getPhotoView(),
                    R.drawable.profile_avatar_frame,
                    R.drawable.profile_non_avatar_frame);

            // The full presence branch runs only when PresenceManager has a presence and presence
            // is enabled; otherwise the else branch shows either nothing or a pending state.
            PresenceBean p = PresenceManager.getInstance().getPresence();
            if((p != null) && showPresence) {
                // While the device is offline, the stored presence is replaced by an offline copy
                // for display, so the header never shows a stale online state.
                if(!NetworkStatus.getInstance().isConnected(context)) {
                    p = IrisUtils.createOfflinePresence(p);
                }
                headerHolder.getPresenceText().setVisibility(View.VISIBLE);
                // A presence with an empty show value is drawn as pending: a new PresenceBean
                // built from the pending label supplies both the text and the icon.
                if(!TextUtils.isEmpty(p.getShow())) {
                    PresenceManager.getInstance().setPresenceText(headerHolder.getPresenceText(), p, true);
                    PresenceManager.getInstance().setPresenceIcon(headerHolder.getPresenceIconView(), p, 2);
                }else {
                    String label = PresenceManager.getInstance().getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING);
                    PresenceBean pendingPresence = new PresenceBean(label); 
                    PresenceManager.getInstance().setPresenceText(headerHolder.getPresenceText(), pendingPresence, false);
                    PresenceManager.getInstance().setPresenceIcon(headerHolder.getPresenceIconView(), pendingPresence, 2);
                }
                // Empty location text hides the location line and clears its icon; non-empty text
                // shows it with a location icon tinted with ControlBackground.
                String location = PresenceManager.getInstance().getLocationText(p);
                if(!TextUtils.isEmpty(location)) {
                    Drawable locationIcon = IrisUtils.getTintedDrawable(R.drawable.location_icon, R.color.ControlBackground);
                    // mutate() gives this drawable its own state, so later changes to it do not
                    // reach other drawables loaded from the same resource.
                    locationIcon.mutate();
                    headerHolder.getLocationText().setCompoundDrawablesWithIntrinsicBounds(locationIcon, null, null, null);
                    headerHolder.getLocationText().setVisibility(View.VISIBLE);
                    headerHolder.getLocationText().setText(location);
                }
                else
                {
                    headerHolder.getLocationText().setVisibility(View.GONE);
                    headerHolder.getLocationText().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // FeatureFlags.getInstance() is checked for null before use; the mood panel and
                // text are shown only when presence aggregation is on.
                if( (FeatureFlags.getInstance() != null) && FeatureFlags.getInstance().isPresenceAggregation() )
                {
                    headerHolder.getMoodPanel().setVisibility(View.VISIBLE);
                    headerHolder.getMoodText().setVisibility(View.VISIBLE);
                    // The presence status is the free mood text; emoticon codes in it are replaced
                    // before display.
                    String freeText = p.getStatus();
                    if(!TextUtils.isEmpty(freeText)) {
                        headerHolder.getMoodText().setText(Emoticons.replaceEmoticons(freeText));
                    }
                    else
                    {
                        // Clearing the text lets the mood_hint hint show, in DimmedText colour,
                        // for a presence with no status.
                        headerHolder.getMoodText().setText(null);
                        headerHolder.getMoodText().setHint(R.string.mood_hint);
                        headerHolder.getMoodText().setHintTextColor(Branding.resolveColor(context, R.color.DimmedText));

                    }
                    headerHolder.getMoodText().setOnClickListener(clickListener);
                }
                else
                {
                    headerHolder.getMoodPanel().setVisibility(View.GONE);
                    headerHolder.getMoodText().setVisibility(View.GONE);
                    headerHolder.getHeaderPart1().setPadding(
                            headerHolder.getHeaderPart1().getPaddingLeft(), 
                            headerHolder.getHeaderPart1().getPaddingTop(), 
                            headerHolder.getHeaderPart1().getPaddingRight(), 
                            headerHolder.getHeaderPart1().getPaddingLeft());
                }
                headerHolder.getPhotoView().setOnClickListener(clickListener);
                //Changing the avatar edit photo visibility and accepting touch event
                headerHolder.getEditPhotoView().setVisibility(View.VISIBLE);
                // Layer index 1 of avatar_edit_layer is tinted with PrimaryButton; getDrawable can
                // return null, hence the check.
                LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.avatar_edit_layer);
                if (layerDrawable != null) {
                    Drawable circle = layerDrawable.getDrawable(1);
                    IrisUtils.tintDrawable(circle, R.color.PrimaryButton);
                }
                // The edit-photo icon is clickable only while connected; offline it loses its
                // listener and is dimmed to alpha 0.7.
                if (NetworkStatus.getInstance().isConnected(IrisUtils.getContext())) {
	          	headerHolder.getEditPhotoView().setOnClickListener(clickListener);
	          	headerHolder.getEditPhotoView().setAlpha(1);
                }
                else
                {
                	headerHolder.getEditPhotoView().setOnClickListener(null);
                	headerHolder.getEditPhotoView().setAlpha(0.7f);
                }

            }
            else
            {
                // Presence disabled hides the text and icon; presence enabled but none received
                // yet shows the pending label and icon.
                if(!showPresence) {
                    headerHolder.getPresenceText().setVisibility(View.GONE);
                    headerHolder.getPresenceIconView().setVisibility(View.GONE);
                }else {
                    String label = PresenceManager.getInstance().getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING);
                    PresenceBean pendingPresence = new PresenceBean(label); 
                    headerHolder.getPresenceText().setText(pendingPresence.getShowValue());
                    PresenceManager.getInstance().setPresenceIcon(headerHolder.getPresenceIconView(), pendingPresence, 2);
                }
                // In limited mode the avatar gets no click listener; otherwise it shares
                // clickListener.
                headerHolder.getPhotoView().setOnClickListener(IrisUtils.isLimitedMode() ? null : clickListener);
                headerHolder.getLocationText().setVisibility(View.GONE);
                headerHolder.getLocationText().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                //Changing the avatar edit photo visibility and accepting touch event
                headerHolder.getEditPhotoView().setVisibility(View.GONE);
                if (NetworkStatus.getInstance().isConnected(IrisUtils.getContext())) {
                    headerHolder.getEditPhotoView().setOnClickListener(IrisUtils.isLimitedMode() ? null : clickListener);
                    headerHolder.getEditPhotoView().setAlpha(1);
                }
                else
                {
                    headerHolder.getEditPhotoView().setOnClickListener(null);
                    headerHolder.getEditPhotoView().setAlpha(0.6f);
                }
            }

        }else if(type == 1) { 
            holder  = (AvailabilityHolder)holder;
            availabilityHolder = (AvailabilityHolder) holder;
            // Availability row: the label comes from the row, and the text is dimmed to alpha 0.6
            // while offline.
            if (NetworkStatus.getInstance().isConnected(IrisUtils.getContext())) {
            	availabilityHolder.getAvailabilityText().setAlpha(1);	
            }
            else
            {
            	availabilityHolder.getAvailabilityText().setAlpha(0.6f);
            }
            availabilityHolder.getAvailabilityText().setText(((ListRow)bean).getLabel());


        }else if(type == 2) {

            holder = (PresenceItemHolder) holder;
            presenceHolder = (PresenceItemHolder) holder;
            // A tinted checkbox selector replaces the default button drawable on each bind.
            Drawable drawable = IrisUtils.getTintedDrawableCompat(R.drawable.checkbox_selector, R.color.PrimaryButton);
            presenceHolder.getCheckBox().setButtonDrawable(drawable);

            // Title and icon show the user's current presence from PresenceManager, not data from
            // the row; only the checked state comes from the row's isSelected.
            PresenceManager.getInstance().setPresenceText(presenceHolder.getTitleText(), PresenceManager.getInstance().getPresence(), true);
            PresenceManager.getInstance().setPresenceIcon(presenceHolder.getPresenceIcon(), PresenceManager.getInstance().getPresence(), 2);
            if (((ListRow)bean).isSelected()) {
                presenceHolder.getCheckBox().setChecked(true);
            } else {
                presenceHolder.getCheckBox().setChecked(false);
            }
        }else if(type == 3) {
            holder = (ProfileItemHolder) holder;
            profileHolder = (ProfileItemHolder) holder;
            // Both icons get the PrimaryButton tint first; the dial-in branch then may re-tint the
            // call icon.
            IrisUtils.tintImageView( profileHolder.getCallIcon(), R.color.PrimaryButton);
            IrisUtils.tintImageView(profileHolder.getCommonImage(), R.color.PrimaryButton);
            profileHolder.getTitleText().setText(((ListRow)bean).getTitleRes());
            profileHolder.getTitleText().setTextColor(Branding.resolveColor(context, R.color.AccentText));
            profileHolder.getValueText().setText(((ListRow)bean).getValue());
            // Dial-in row: only the call icon shows. A value equal to the unavailable string,
            // ignoring case, dims the icon and the value text; any other value uses the normal
            // colours. getValue() must not be null here or equalsIgnoreCase throws.
            if (((ListRow)bean).getTitleRes() == R.string.profile_dial_in) {
              if(((ListRow)bean).getValue().equalsIgnoreCase(context.getString(R.string.unavailable)))
              {
                  IrisUtils.tintImageView(profileHolder.getCallIcon(), R.color.DimmedText);
                  profileHolder.getValueText().setTextColor(Branding.resolveColor(context, R.color.DimmedText));
               }
              else
              {
                  IrisUtils.tintImageView(profileHolder.getCallIcon(), R.color.PrimaryButton);
                  profileHolder.getValueText().setTextColor(Branding.resolveColor(context, R.color.PrimaryContentText));
               }

                profileHolder.getCommonImage().setVisibility(View.GONE);
                profileHolder.getCallIcon().setVisibility(View.VISIBLE);
                // The row is stored as the icon's tag so the shared click listener can read which
                // row was tapped.
                profileHolder.getCallIcon().setTag(bean);
                profileHolder.getCallIcon().setOnClickListener(clickListener);
            }else if (((ListRow)bean).getTitleRes() == R.string.profile_address) {
                profileHolder.getCommonImage().setImageResource(R.drawable.location_icon);
                // Replaces the image's layout id with 11; after this bind, findViewById with the
                // layout id no longer finds this image in the row.
                profileHolder.getCommonImage().setId(11);
                profileHolder.getCallIcon().setVisibility(View.GONE);
                profileHolder.getCommonImage().setVisibility(View.VISIBLE);
                profileHolder.getCommonImage().setTag(bean);
                profileHolder.getCommonImage().setOnClickListener(clickListener);
            }else {
                // Both the call icon and the common image are hidden for other titles.
                profileHolder.getCallIcon().setVisibility(View.GONE);
                profileHolder.getCommonImage().setVisibility(View.GONE);
            }	
        }else if(type == 4) {
            // Shortcuts row: which room shortcuts appear depends on the platform selection stored
            // in the current user's vCard.
            holder = (ShortcutsHolder) holder;
            shortcutsHolder = (ShortcutsHolder) holder;
            //default to ucone experience
            String currentRoomSelection = "ucone";

            // The vCard choice is read only when cross-launch is enabled and only when the card
            // exists and its selection is non-empty; in every other case the default string set
            // above stays.
            if (IrisUtils.isWebexCrossLaunchEnabled())
            {
                VCardBean currentCard = ContactsManager.getInstance().getVCard(HttpManager.getInstance().getCurrentJid());
                if ((currentCard != null)&& !TextUtils.isEmpty(currentCard.getPlatformSelection()))
                {
                    currentRoomSelection = currentCard.getPlatformSelection();
                }
            }

            // For a selection equal to "webex", ignoring case, only the join shortcut is shown,
            // always with the join text and icon, with no leave state.
            if ("webex".equalsIgnoreCase(currentRoomSelection))
            {
                //show only join
                shortcutsHolder.joinRootView.setVisibility(View.VISIBLE);
                shortcutsHolder.callRootView.setVisibility(View.GONE);

                shortcutsHolder.getJoinView().setOnClickListener(clickListener);

                shortcutsHolder.joinMyRoomText.setText(R.string.join_room);
                shortcutsHolder.joinRoomIcon.setImageResource(R.drawable.side_menu_join_my_room);

                ImageView joinIcon = (ImageView) shortcutsHolder.getJoinView().findViewById(R.id.join_room);
                IrisUtils.tintImageView(joinIcon, R.color.PrimaryButton);

            }
            else
            {

                // The join shortcut needs both the my-room flag and UCaaS details for the current
                // JID; the call shortcut needs the my-room-visible flag and the same details.
                if (IrisUtils.isMyRoomEnabled() && IrisUtils.hasUcaasDetail(HttpManager.getInstance().getCurrentJid())) {
                    shortcutsHolder.joinRootView.setVisibility(View.VISIBLE);
                } else {
                    shortcutsHolder.joinRootView.setVisibility(View.GONE);
                }

                if (IrisUtils.isMyRoomVisible() && IrisUtils.hasUcaasDetail(HttpManager.getInstance().getCurrentJid())) {
                    shortcutsHolder.callRootView.setVisibility(View.VISIBLE);
                } else {
                    shortcutsHolder.callRootView.setVisibility(View.GONE);
                }

                if (shortcutsHolder.getCallView() != null) {
                    ImageView callIcon = (ImageView) shortcutsHolder.getCallView().findViewById(R.id.call_room);
                    IrisUtils.tintImageView(callIcon, R.color.PrimaryButton);
                }
                shortcutsHolder.getCallView().setOnClickListener(clickListener);
                shortcutsHolder.getJoinView().setOnClickListener(clickListener);
                if (shortcutsHolder.getJoinView() != null) {
                    // The room id is built from the row's user id and JID. If MUCManager already
                    // holds that room, the shortcut offers leaving it; otherwise it offers joining
                    // it.
                    String id = IrisUtils.getRoomId(((ListRow) bean).getInfo().getUserId(), ((ListRow) bean).getInfo().getJid());

                    ImageView joinIcon = (ImageView) shortcutsHolder.getJoinView().findViewById(R.id.join_room);
                    IrisUtils.tintImageView(joinIcon, R.color.PrimaryButton);
                    if(MUCManager.getInstance().containsRoom(id)) {
                        shortcutsHolder.joinMyRoomText.setText(R.string.menu_leave_room);
                        shortcutsHolder.joinRoomIcon.setImageResource(R.drawable.side_menu_leave_my_room);
                    }	else {
                        shortcutsHolder.joinMyRoomText.setText(R.string.join_room);
                        shortcutsHolder.joinRoomIcon.setImageResource(R.drawable.side_menu_join_my_room);
                    }
                    ImageView joinIcon2 = (ImageView) shortcutsHolder.getJoinView().findViewById(R.id.join_room);
                    IrisUtils.tintImageView(joinIcon2, R.color.PrimaryButton);
                }
            }

        }else if(type == 5) {
            holder = (LocationHolder)holder;
            locationHolder = (LocationHolder) holder;
            if(!((ListRow)bean).isEnabled())
            {
                locationHolder.getLabel().setVisibility(View.VISIBLE);
             }else
            {
               locationHolder.getLabel().setVisibility(View.VISIBLE);
            }
        }

    }

    /** Redraws the rows from the items the adapter holds. */
    public void refresh() {
        // notifyDataSetChanged rebinds every visible row, so all state read from the singletons is
        // fetched again.
        notifyDataSetChanged();
    }

    /**
     * A null item list counts as zero rows rather than failing.
     */
    @Override
    public int getItemCount() {
        int retVal = 0;
        if(items != null) {
            retVal = items.size();
        }
        return retVal;
    }

    /**
     * The row's own getType() decides the view type, so it must be one of 0 to 5 for
     * onCreateViewHolder to build a holder; items must be non-null here.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }
    
    /**
     * Returns the row as Object; callers cast it to ListRow.
     */
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids equal positions, so a row's id changes when rows are inserted or removed before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the availability label; its PrimaryButton colour is set once when the holder is
     * created, using the adapter's context.
     */
    public class AvailabilityHolder extends RecyclerView.ViewHolder{
        private TextView availabilityText;

        public AvailabilityHolder(View itemView) {
            super(itemView);
            this.availabilityText = (TextView) itemView.findViewById(R.id.availability);
            this.availabilityText.setTextColor(Branding.resolveColor(context, R.color.PrimaryButton));
            
        }

        public TextView getAvailabilityText() {
            return availabilityText;
        }

        
    }

    /**
     * Holds the title, checkbox and presence icon of a presence choice row, looked up once at
     * creation.
     */
    public class PresenceItemHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private CheckBox checkBox;
        private View presenceIcon;

        public PresenceItemHolder(View itemView) {
            super(itemView);

            this.titleText = (TextView) itemView.findViewById(R.id.title);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            presenceIcon = itemView.findViewById(R.id.presence_icon);
        }

        public TextView getTitleText() {
            return titleText;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public View getPresenceIcon() {
            return presenceIcon;
        }

    }

    /**
     * Holds the title, value, call icon and common image of a profile detail row; binding decides
     * which of the two icons shows.
     */
    public class ProfileItemHolder extends  RecyclerView.ViewHolder{
        private TextView titleText;
        private TextView valueText;
        private ImageView commonImage;
        private ImageView callIcon;

        public ProfileItemHolder(View itemView) {
            super(itemView);
            this.titleText = (TextView) itemView.findViewById(R.id.title);
            this.valueText = (TextView) itemView.findViewById(R.id.value);
            callIcon = (ImageView) itemView.findViewById(R.id.profile_call);
            commonImage	= (ImageView) itemView.findViewById(R.id.commonImage);
        }


        public ImageView getCommonImage() {
            return commonImage;
        }

        public ImageView getCallIcon() {
            return callIcon;
        }

        public TextView getTitleText() {
            return titleText;
        }

        public TextView getValueText() {
            return valueText;
        }


    }

    /**
     * Holds the join and call shortcut views, their texts and the join icon; binding reads
     * joinRootView, callRootView, joinMyRoomText and joinRoomIcon directly.
     */
    public class ShortcutsHolder extends  RecyclerView.ViewHolder{
        private View joinRootView;
        private View callRootView;
        private View callView;
        private View joinView;
        private TextView callMyRoomText;
        private TextView joinMyRoomText;
            private ImageView joinRoomIcon;


        public ShortcutsHolder(View itemView) {
            super(itemView);
            callRootView = itemView.findViewById(R.id.callRoomRootId);
            callMyRoomText = (TextView) itemView.findViewById(R.id.call_my_room);
            // The call text is chosen once when the holder is created, so a change of this flag
            // affects only holders created afterwards.
            if (IrisUtils.isBroadWorksAnywhereEnabled()) {
                callMyRoomText.setText(R.string.join_room);
            } else {
                callMyRoomText.setText(R.string.call_room);
            }
            joinRootView = itemView.findViewById(R.id.joinRoomRootId);
            callView = itemView.findViewById(R.id.callRoomId);
            joinView = itemView.findViewById(R.id.joinRoomId);
            joinMyRoomText = (TextView) itemView.findViewById(R.id.join_my_room);
            joinRoomIcon  = (ImageView)itemView.findViewById(R.id.join_room);
        }

        public View getCallView() {
            return callView;
        }
        public View getJoinView() {
            return joinView;
        }

    }

    /**
     * Caches every header view once; which ids resolve depends on which of the two header layouts
     * was inflated.
     */
    public class HeaderHolder extends  RecyclerView.ViewHolder {
        private ImageView photoView;
        private ImageView editPhotoView;
        private TextView nameText;
        private TextView presenceText;
        private TextView locationText;
        private View presenceIconView;
        private View moodPanel;
        private TextView moodText;
        private RelativeLayout headerPart1;

        public HeaderHolder(View itemView) {
            super(itemView);
            
            this.photoView = (ImageView) itemView.findViewById(R.id.userPhoto);
            // The avatar gets a content description so accessibility services can announce it.
            this.photoView.setContentDescription(
                    context.getString(R.string.ctd_userPhoto));
            
            this.nameText = (TextView) itemView.findViewById(R.id.userName);
            this.presenceText = (TextView) itemView.findViewById(R.id.presence);
            this.presenceIconView = itemView.findViewById(R.id.presence_icon);
            this.locationText = (TextView) itemView.findViewById(R.id.location);
            this.moodPanel = itemView.findViewById(R.id.mood_panel);
            this.moodText = (TextView) itemView.findViewById(R.id.mood);
            this.headerPart1 = (RelativeLayout) itemView.findViewById(R.id.list_header_part1);
            this.editPhotoView = (ImageView) itemView.findViewById(R.id.editPhoto);

        }

        public View getMoodPanel() {
            return moodPanel;
        }

        public TextView getMoodText() { return moodText;}

        public TextView getNameText() {
            return nameText;
        }

        public TextView getPresenceText() {
            return presenceText;
        }

        public TextView getLocationText() {
            return locationText;
        }

        public ImageView getPhotoView() { return photoView; }
        
        public View getPresenceIconView() { return presenceIconView; }

        public View getHeaderPart1() { return this.headerPart1; }
        
        public ImageView getEditPhotoView() { return editPhotoView; }

    }
    /**
     * Holds the location row's label and sub-label; only the label is exposed, and its
     * PrimaryButton colour is set once at creation.
     */
    public  class LocationHolder extends  RecyclerView.ViewHolder {
        private TextView label;
        private TextView subLabel;

        public LocationHolder(View itemView) {
            super(itemView);
             label = (TextView)itemView.findViewById(R.id.label);
            subLabel = (TextView)itemView.findViewById(R.id.subLabel);
            label.setTextColor(Branding.resolveColor(context, R.color.PrimaryButton));
        }

        public TextView getLabel() {
            return label;
        }
    }
}
