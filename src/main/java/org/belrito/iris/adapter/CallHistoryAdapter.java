/*
 * Binds a list of call log entries to swipeable rows in a RecyclerView that uses a single view
 * type. Names, initials and photo keys come from CallHistoryManager's cached display info.
 * getDisplayName falls back to the caller number and then to the unavailable string. The selection
 * is held by reference and highlighted only on tablet landscape, or when the HomeScreenActivity
 * passed to the constructor lands on recent calls. Every row's delete button shares one click
 * listener and carries its entry as the view tag, and callers edit the list they passed in and
 * then call refresh.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.helper.JidUtils;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.CallHistoryManager;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.CallLogViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<CallLogEntry> callLogs;
    private View.OnClickListener clickListener;
    /**
     * Compared by reference in isSelected, so only the exact instance passed to setSelected is
     * highlighted, never an equal copy.
     */
    private CallLogEntry selectedInfo;
    /**
     * Fixed at construction, so a later change of landing page does not reach this adapter.
     */
    private boolean recentCallsMode;
    private StyledTextFactory letterIconFactory;
    private final int itemType = 1; // only one item type

    /**
     * Class to store a reference to the view objects used for populating each row of the CallLog call
     */
    class CallLogViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout rootLayout;
        private TextView fullName;
        private ImageView callTypeIcon;
        private ImageView userPhoto;
        private TextView number;
        private TextView lastCallTime;
        private TextView dateTime;
        private TextView huntGroupName;
        private ImageView huntGroupIcon;
        private SwipeLayout swipeLayout;
        private Button swipeDelete;

        /**
         * Finds each child view once per inflated row so binding avoids repeated lookups;
         * swipeLayout and swipeDelete have no getters and are read directly by the adapter.
         */
        public CallLogViewHolder(View itemView) {
            super(itemView);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.root);
            fullName = (TextView) itemView.findViewById(R.id.full_name);
            userPhoto = (ImageView) itemView.findViewById(R.id.userPhoto);
            callTypeIcon = (ImageView) itemView.findViewById(R.id.callTypeIcon);
            number = (TextView) itemView.findViewById(R.id.number);
            huntGroupIcon = (ImageView) itemView.findViewById(R.id.hunt_group_icon);
            huntGroupName = (TextView) itemView.findViewById(R.id.hunt_group_name);
            lastCallTime = (TextView) itemView.findViewById(R.id.lastCallTime);
            dateTime = (TextView) itemView.findViewById(R.id.date_time_view);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            swipeDelete = (Button) itemView.findViewById(R.id.swipeDelete);
        }

        public ImageView getCallTypeIcon() {
            return callTypeIcon;
        }

        public ImageView getUserPhoto() {
            return userPhoto;
        }

        public TextView getFullName() {
            return fullName;
        }

        public TextView getNumber() {
            return number;
        }

        public TextView getLastCallTime() {
            return lastCallTime;
        }

        public LinearLayout getRootLayout() {
            return rootLayout;
        }

        public TextView getDateTime() {
            return dateTime;
        }

        public TextView getHuntGroupName() {
            return huntGroupName;
        }

        public ImageView getHuntGroupIcon() {
            return huntGroupIcon;
        }
    }

    /**
     * The row whose swipe most recently started opening; onStartOpen closes it before recording
     * the new one, so that listener keeps at most one row open.
     */
    private SwipeLayout openSwipeLayout;

    /**
     * The context must be a HomeScreenActivity or the cast in the constructor throws
     * ClassCastException. The list is kept by reference, so edits to it appear once refresh is
     * called.
     */
    public CallHistoryAdapter(Context context, ArrayList<CallLogEntry> objects, View.OnClickListener clickListener) {
        this.context = context;
        this.callLogs = objects;
        this.clickListener = clickListener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.letterIconFactory = new StyledTextFactory(context);
        // set call mode
        recentCallsMode = (((HomeScreenActivity) context)
                .getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS);
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CallLogViewHolder mViewHolder = null;
        // getItemViewType only ever returns 1, and any other value would leave the returned holder
        // null.
        switch (viewType) {
        case 1:
            View callHistoryView = LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.call_list_item, parent, false);
            mViewHolder = new CallLogViewHolder(callHistoryView);
            break;
        }
        return mViewHolder;
    }

    public boolean isSelected(CallLogEntry callLogInfo) {
        return callLogInfo == selectedInfo;
    }

    @Override
    public void onBindViewHolder(CallLogViewHolder holder, int position) {
        // Throws if position is outside the list; RecyclerView only asks for positions below
        // getItemCount.
        final CallLogEntry info = callLogs.get(position);
        // check to see if we're recycling items
        if (holder == null) {
            // set up the swipe layout
            View v = inflater.inflate(R.layout.call_list_item, null, false);
            holder = new CallLogViewHolder(v);
            holder.swipeLayout.setSwipeEnabled(true);
            // Only onStartOpen has a body; the other callbacks are empty implementations the
            // interface requires.
            holder.swipeLayout.addSwipeListener(
                    new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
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
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                }
            });
        }

        //set the delete button data
        holder.swipeDelete.setOnClickListener(clickListener);
        // The entry is the tag so the shared clickListener can tell which row's delete button was
        // pressed.
        holder.swipeDelete.setTag(info);

        // set the selected background
        if (isSelected(info) && (IrisUtils.isTabletLandscape() || recentCallsMode)) {
            // Selection is shown only on tablet landscape or in recent-calls mode; otherwise even
            // the selected row stays transparent. Both branches set a colour so a recycled row
            // never keeps an old highlight.
            holder.getRootLayout().setBackgroundColor(Branding.resolveColor(context, R.color.Separators));
        } else {
            holder.getRootLayout().setBackgroundColor(Color.TRANSPARENT);
        }

        // set call type icon and name color
        holder.getCallTypeIcon().setVisibility(View.GONE);
        // Colour and icon are chosen from isPlaced first, then isMissed, and every branch makes
        // the icon visible again, so the GONE set just above never survives.
        if (info.isPlaced()) {
            holder.getFullName().setTextColor(Branding.resolveColor(holder.getFullName().getContext(), R.color.AccentMissedCalls));
            holder.getCallTypeIcon().setVisibility(View.VISIBLE);
            holder.getCallTypeIcon().setImageResource(R.drawable.missed_call);
        } else {
            holder.getFullName().setTextColor(Branding.resolveColor(holder.getFullName().getContext(), R.color.PrimaryContentText));
            // set call type icon
            if (info.isMissed()) {
                holder.getCallTypeIcon().setVisibility(View.VISIBLE);
                holder.getCallTypeIcon().setImageResource(R.drawable.outgoing_call);
            } else {
                holder.getCallTypeIcon().setVisibility(View.VISIBLE);
                holder.getCallTypeIcon().setImageResource(R.drawable.incoming_call);
            }
        }

        // set contact name/callerId name/display number
        String displayName = getDisplayName(info);

        // look up the cached display info
        String displayLetter = null;
        String imageUri = null;
        // Null when nothing is cached for the entry; imageUri and displayLetter then stay null and
        // the row falls through to the generic user icon.
        CallHistoryManager.CachedDisplayInfo displayInfo = CallHistoryManager.getInstance().getDisplayInfo(info);
        if (displayInfo != null) {
            imageUri = displayInfo.getImageUri();
            displayLetter = displayInfo.getDisplayLetter();
        }

        // set display name
        holder.getFullName().setText(displayName);

        // hide placeholder numbers for calls that are not enhanced
        String displayNumber = info.getCallerDisplayNumber();
        // For a non-enhanced call an empty, Unavailable or Anonymous number, in any letter case,
        // is shown blank; enhanced calls keep the number as given.
        if (!info.isEnhanced()
                && (TextUtils.isEmpty(displayNumber)
                || "Unavailable".equalsIgnoreCase(displayNumber)
                || "Anonymous".equalsIgnoreCase(displayNumber))) {
            displayNumber = "";
        }
        holder.getNumber().setText(displayNumber);

        // set the hunt group info
        if (info.isHuntGroupRedirect() && !TextUtils.isEmpty(info.getRedirectingName())) {
            // Shown only for hunt-group redirects that have a redirecting name; otherwise both
            // views are hidden so a recycled row drops stale group info.
            holder.getHuntGroupName().setText(info.getRedirectingName());
            holder.getHuntGroupIcon().setImageResource(R.drawable.huntgroup_arrow);
            holder.getHuntGroupIcon().setVisibility(View.VISIBLE);
            holder.getHuntGroupName().setVisibility(View.VISIBLE);
        } else {
            holder.getHuntGroupIcon().setVisibility(View.GONE);
            holder.getHuntGroupName().setVisibility(View.GONE);
        }

        // check if the call was enhanced and do something different with the time
        holder.getDateTime().setVisibility(info.isEnhanced() ? View.VISIBLE : View.GONE);
        // Enhanced calls get the duration appended after a middle dot, so a duration of 2:15
        // yields the label followed by " · 2:15". Non-enhanced calls show the label alone in a
        // different view.
        String dateTime = IrisUtils.formatDateTimeLabel(info.getTime().getTime()).toString();
        // After this block exactly one of dateTime and lastCallTime is visible, whichever path is
        // taken.
        if (info.isEnhanced()) {
            String callDuration = info.getFormattedDuration();
            if (!JidUtils.isBlank(callDuration)) {
                dateTime += " \u00b7 " + callDuration;
            }
            holder.getDateTime().setVisibility(View.VISIBLE);
            holder.getLastCallTime().setVisibility(View.GONE);
            holder.getDateTime().setText(dateTime);
        } else {
            holder.getDateTime().setVisibility(View.GONE);
            holder.getLastCallTime().setVisibility(View.VISIBLE);
            holder.getLastCallTime().setText(dateTime);
        }

        // set image
        if (!context.getString(R.string.unavailable).equalsIgnoreCase(displayName)
                && !TextUtils.isEmpty(displayLetter)) {
            // A letter avatar is built only when the name is not the unavailable string and a
            // letter is cached. It is the placeholder while the photo loads, or the final image
            // when there is no URI.
            AvatarDrawable mAvatarDrawable = letterIconFactory.createStyledText(
                    context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle),
                    displayLetter, 0, 1);

            if (imageUri != null) {
                ImageLoadManager.getInstance(context).displayImage(imageUri,
                        mAvatarDrawable, holder.getUserPhoto());
            } else {
                holder.getUserPhoto().setImageDrawable(mAvatarDrawable);
            }
        } else {
            // Fallback for unavailable callers and for entries without a cached letter.
            holder.getUserPhoto().setImageResource(R.drawable.native_user_icon);
            IrisUtils.tintImageView(holder.getUserPhoto(), R.color.PrimaryBackground);
        }
    }

    /** Redraws the rows from the items the adapter holds. */
    public void refresh() {
        // Rebinds every row; use it after editing the list passed to the constructor or after
        // calling setSelected.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        int retVal = 0;
        if (callLogs != null) {
            retVal = callLogs.size();
        }
        return retVal;
    }

    public Object getItem(int position) {
        // Unlike getItemCount, this has no guard against a null list.
        return callLogs.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Always 1, the only case onCreateViewHolder handles.
        return 1;
    }

    public void setSelected(CallLogEntry selector) {
        // Takes effect only when the row is rebound, for example after refresh.
        selectedInfo = selector;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so they change whenever rows are inserted or removed above.
        return position;
    }

    /**
     * Retrieve a displayable name for the specified callLogInfo.
     *
     * @param info the CallLogEntry object being displayed to the user
     * @return the string value of the display name
     */
    public String getDisplayName(CallLogEntry info) {
        // retrieve the cached contact information
        String displayName = null;
        // Same cache lookup as onBindViewHolder; the cached name is used when it is a real name.
        CallHistoryManager.CachedDisplayInfo displayInfo = CallHistoryManager.getInstance().getDisplayInfo(info);
        if (displayInfo != null) {
            displayName = displayInfo.getName();
        }

        // if it's blank/Unavailable/Anonymous/Private or the caller name is Unknown, take the number
        // if the number is blank, use the unavailable string
        if (TextUtils.isEmpty(displayName)
                || "Unavailable".equalsIgnoreCase(displayName)
                || "Anonymous".equalsIgnoreCase(displayName)
                || "Unknown".equalsIgnoreCase(info.getCallerDisplayName())
                || "Private".equalsIgnoreCase(displayName)) {
            // Falls back to the number when the cached name is empty, Unavailable, Anonymous or
            // Private, or when the entry's own caller display name is Unknown. For example, a
            // cached name "Private" with number "1001" gives "1001".
            displayName = info.getCallerDisplayNumber();
            if (TextUtils.isEmpty(displayName)) {
                // Uses the context from IrisUtils here, not the adapter's own context.
                displayName = IrisUtils.getContext().getString(R.string.unavailable);
            }
        }
        return displayName;
    }
}
