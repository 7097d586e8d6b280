/*
 * Lists the participants of a room in a RecyclerView with one row layout, pairing each
 * MUCParticipant with the PresenceBean whose jid equals its nickname, ignoring case. Binding takes
 * one of three paths: guests get only name and avatar; participants with a found presence, when
 * presence is enabled, get a role, location or mood line plus presence text and icon from
 * PresenceManager; all others get a built offline presence or no presence views. Only the first
 * row can be labelled room owner, when the room id IrisUtils derives from its nickname matches the
 * adapter's room id. Avatars start as initials drawn by StyledTextFactory and are then passed to
 * ImageLoadManager with the nickname as the image key.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.ikusicloud.SmartParrot.R;

import java.util.List;

import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.emoticon.Emoticons;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.IrisUtils;

public class ParticipantsAdapter
        extends RecyclerView.Adapter {


    private List<MUCParticipant> participants;
    private List<PresenceBean> presences;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Every row reports this view type, and it is the only value createParticipantViewHolder
     * builds a holder for.
     */
    private final int viewType = 1;
    /**
     * Overwritten on every bind, so it only ever holds the nickname of the row bound last.
     */
    private String nickname;
    private StyledTextFactory avatarFactory;
    private String roomId;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindParticipantViewHolder((ParticipantViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createParticipantViewHolder(parent, viewType);
    }

    /**
     * Both lists are kept by reference; presences are searched by jid on each bind.
     */
    public ParticipantsAdapter(Context context, List<MUCParticipant> objects, List<PresenceBean> users, String roomId) {
        this.context = context;
        this.participants = objects;
        this.presences = users;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.avatarFactory = new StyledTextFactory(context);
        this.roomId = roomId;
    }

    @Override
    public int getItemViewType(int position) {

    	int type;
        type =viewType;
        return type;
    }

    /**
     * Gives null for any view type other than 1.
     */
    public ParticipantViewHolder createParticipantViewHolder(ViewGroup parent, int viewType) {
        ParticipantViewHolder holder = null;
        switch (viewType) {
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.participants_list_item, parent, false);
                holder = new ParticipantViewHolder(view);
                break;
            }
        }
        return holder;
    }

    public void bindParticipantViewHolder(ParticipantViewHolder holder, int position) {
        MUCParticipant participant = participants.get(position);
        nickname = participant.getNickname();
		
        // Guest rows hide all five extra views, leaving only name and avatar.
        if (participant.isGuest()) {
            holder.roleView.setVisibility(View.GONE);
            holder.locationView.setVisibility(View.GONE);
            holder.moodView.setVisibility(View.GONE);
            holder.presenceView.setVisibility(View.GONE);
            holder.presenceIcon.setVisibility(View.GONE);

        } else if (IrisUtils.isPresenceEnabled() && !TextUtils.isEmpty(nickname) && (findPresence(nickname) != null)) {
        	PresenceBean presence = findPresence(nickname);
        	String location = PresenceManager.getInstance().getLocationText(presence);
        	
        	boolean isRoomOwner = false;
        	// The owner check runs only for position 0, and roomId must be non-null here because
        	// equalsIgnoreCase is called on it.
        	if (position == 0){
        		String id = IrisUtils.getRoomId(null, nickname);
        		if (roomId.equalsIgnoreCase(id)){
        			isRoomOwner = true;
        		}
        	}

        	if (isRoomOwner) {
        		holder.roleView.setText(context.getString(R.string.room_owner));
        		holder.roleView.setVisibility(View.VISIBLE);
        		holder.locationView.setVisibility(View.GONE);
        		holder.moodView.setVisibility(View.GONE);
        	} else {
        	    holder.roleView.setVisibility(View.GONE);
        	    
        	    // A location text takes priority over mood; the mood is shown only without a
        	    // location, with HTML markup stripped and emoticons replaced.
        	    if (!TextUtils.isEmpty(location)) {
        	        holder.locationView.setVisibility(View.VISIBLE);
        	        holder.locationView.setText(location);
        	        holder.moodView.setVisibility(View.GONE);
        	    } else {
        	        
        	        holder.locationView.setVisibility(View.GONE);
        	        if (!TextUtils.isEmpty(presence.getStatus())) {
        	            holder.moodView.setVisibility(View.VISIBLE);
        	            holder.moodView.setText(Emoticons.replaceEmoticons(Html.fromHtml(presence.getStatus()).toString()));
        	        } else {
        	            holder.moodView.setVisibility(View.GONE);
        	        }
        	    }
        	}
        	
        	// For a custom presence the presence text is written into the location view instead of
        	// the presence view, replacing any mood or location chosen above; for the room owner
        	// the location view stays hidden.
        	if (PresenceManager.getInstance().isCustomPresence(presence)) {
        	    holder.presenceView.setVisibility(View.GONE);
        	    if (! isRoomOwner) {
            	    holder.moodView.setVisibility(View.GONE);
            	    holder.locationView.setVisibility(View.VISIBLE);
                    PresenceManager.getInstance().setPresenceText(holder.locationView, presence, true);
        	    }
        	} else {
                PresenceManager.getInstance().setPresenceVisibility(holder.presenceView, presence);
                PresenceManager.getInstance().setPresenceText(holder.presenceView, presence, false);
        	}
            PresenceManager.getInstance().setPresenceIcon(holder.presenceIcon, presence, 3);

        } else {
        	// A PresenceBean built from the offline label lets the offline look go through the
        	// same PresenceManager calls as a real presence.
        	if (IrisUtils.isPresenceEnabled()) {
        	    String label = PresenceManager.getInstance().getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE);
        		PresenceBean presence = new PresenceBean(label);
        		PresenceManager.getInstance().setPresenceText(holder.presenceView, presence, false);
        		PresenceManager.getInstance().setPresenceVisibility(holder.presenceView, presence);
        		PresenceManager.getInstance().setPresenceIcon(holder.presenceIcon, presence, 3);
        	}else {
        		holder.presenceView.setVisibility(View.GONE);
        		holder.presenceIcon.setVisibility(View.GONE);
        	}
            holder.locationView.setVisibility(View.GONE);
            holder.moodView.setVisibility(View.GONE);
            holder.roleView.setVisibility(View.GONE);
        }

        holder.nameView.setText(IrisUtils.composeDisplayName(null, participant.getFirstName(), participant.getLastName(), nickname, false));

        // Initials come from first and last name, falling back to the nickname when those give
        // nothing.
        String initials = IrisUtils.getInitialsFromNames(participant.getFirstName(), participant.getLastName());
        if (TextUtils.isEmpty(initials)){
            initials = IrisUtils.getInitialsFromNames(participant.getNickname(), null);
        }
        holder.avatarView.setImageDrawable(avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), initials, 0, 1));

        // The nickname is the image key; a null nickname leaves only the initials drawable.
        String imageUrl = nickname;
        AvatarDrawable avatar = avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), initials, 0, 1);
        if ( imageUrl != null) {
            ImageLoadManager.getInstance(context).displayImage(imageUrl, avatar, holder.avatarView);
        } else {
            holder.avatarView.setImageDrawable(avatar);
        }
    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return participants != null ? participants.size() : 0;
    }

    public MUCParticipant getParticipant(int position) {
        return participants != null ? participants.get(position) : null;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Linear scan returning the first presence whose jid equals the given value ignoring case, so
     * "ABC" matches "abc"; a null or empty list gives null. The argument must be non-null, which
     * the caller ensures by checking the nickname first.
     */
    private PresenceBean findPresence(String jid){
        if ((presences != null) && (presences.size() > 0)){
            for (PresenceBean entry : presences){
                if (jid.equalsIgnoreCase(entry.getJid())){
                    return entry;
                }
            }
        }
        return null;
    }
    
    public class ParticipantViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatarView;
        private TextView nameView;
        private TextView locationView;
        private TextView moodView;
        private View presenceIcon;
        private TextView presenceView;
        private TextView roleView;

        public ParticipantViewHolder(View itemView) {
            super(itemView);

            avatarView = (ImageView) itemView.findViewById(R.id.userPhoto);
            nameView = (TextView) itemView.findViewById(R.id.full_name);
            locationView = (TextView) itemView.findViewById(R.id.location);
            moodView = (TextView) itemView.findViewById(R.id.mood);
            presenceIcon = (View) itemView.findViewById(R.id.presence_icon);
            presenceView = (TextView) itemView.findViewById(R.id.presence);
            roleView = (TextView) itemView.findViewById(R.id.role);
        }
    }
}
