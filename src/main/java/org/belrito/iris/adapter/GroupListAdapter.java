/*
 * Binds a list of groups to RecyclerView rows showing the group name, a swipe delete button tagged
 * with its group, and avatars for up to three members. An ellipsis image appears when a group has
 * more than three members. onBindViewHolder picks a branch by member count (none, one, two, three
 * or more) and sets which of the three image views and the ellipsis are visible. Each shown member
 * gets an initials avatar on the content background colour. If that member's contact has a
 * resolved id, the id is handed to ImageLoadManager together with the avatar; otherwise the avatar
 * is set directly. The click listener given to the constructor is attached to the delete button
 * each time a row is bound.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import java.util.List;

import org.belrito.iris.customviews.StyledTextFactory;
import com.malinskiy.superrecyclerview.swipe.SimpleSwipeListener;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

/**
 * Adapter to be used in recycler view and is used to display group list.
 */
public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupViewHolder> {

    /**
     * The only view type, returned for every position and matched by case 1 in onCreateViewHolder.
     */
    private final int itemViewType = 1;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference; getItemCount and getItem treat null as an empty list, but
     * onBindViewHolder indexes it directly.
     */
    private List<Group> groups;
    private StyledTextFactory avatarFactory;
    /**
     * Attached to every row's delete button on each bind; the tag set alongside it identifies the
     * group.
     */
    private View.OnClickListener clickListener;

    public GroupListAdapter(Context context, List<Group> objects, View.OnClickListener clickListener) {
        this.context = context;
        this.groups = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.avatarFactory = new StyledTextFactory(context);
        this.clickListener = clickListener;
    }

    /**
     * Any view type other than 1 yields a null holder.
     */
    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        GroupViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.group_list_item, parent, false);
                Drawable d;
                // Context.getDrawable(int) exists from API 21; older versions go through
                // Resources.
                if (Build.VERSION.SDK_INT >= 21) {
                    d = context.getDrawable(R.drawable.list_selector);
                } else {
                    d = context.getResources().getDrawable(R.drawable.list_selector);
                }
                // mutate gives this drawable its own state, so tinting it leaves other drawables
                // from the same resource unchanged.
                d = d.mutate();
                Branding.applyColorDrawableStates(context, d, R.color.PrimaryButton, R.color.PrimaryButtonReverse);
                viewHolder = new GroupViewHolder(view);
                break;
            default:
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        // When no holder is passed, a row is inflated without a parent and given a swipe listener
        // that overrides no callbacks.
        if (holder == null) {
            View view = inflater.inflate(R.layout.group_list_item, null, false);
            holder = new GroupViewHolder(view);

            ((SwipeLayout) view).addSwipeListener(new SimpleSwipeListener() {});
        }
        final Group contact = groups.get(position);
        holder.getNameView().setText(contact.getGroupName());
        // Set on every bind rather than in the holder, so a recycled row always carries the
        // current listener.
        holder.getDeleteButton().setOnClickListener(clickListener);
        // The click listener reads this tag to know which group the button belongs to.
        holder.getDeleteButton().setTag(contact);

        // A null group, a null member list or an empty one hides all three avatars and the
        // ellipsis.
        if (contact == null || contact.getGroupMembers() == null || contact.getGroupMembers().size() <= 0) {
            holder.getPhotoView().setVisibility(View.GONE);
            holder.getSecondPhotoView().setVisibility(View.GONE);
            holder.getThirdPhotoView().setVisibility(View.GONE);
            holder.getEllipseView().setVisibility(View.GONE);
        } else if (contact.getGroupMembers().size() >= 3) {
            // A member whose contact is null leaves its image view's visibility and drawable as
            // they were before this bind.
            if (contact.getGroupMembers().get(0).getContact() != null) {
                holder.getPhotoView().setVisibility(View.VISIBLE);
                if (contact.getGroupMembers().get(0).getContact().getResolvedImpId() != null) {
                    String letter = IrisUtils.getInitialsFromDbContact(contact.getGroupMembers().get(0).getContact());
                    // The initials avatar is built before loading and passed to the loader
                    // together with the resolved id and target view.
                    ImageLoadManager.getInstance(context).displayImage(contact.getGroupMembers().get(0).getContact().getResolvedImpId(),
                            avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), letter, ContextCompat.getColor(context, R.color.ContentBackground), 1), holder.getPhotoView());

                } else {
                    holder.getPhotoView().setImageDrawable(avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), IrisUtils.getInitialsFromDbContact(contact.getGroupMembers().get(0).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1));

                }
            }
            // Second member, handled the same way as the first but in the second image view.
            if (contact.getGroupMembers().get(1).getContact() != null) {
                holder.getSecondPhotoView().setVisibility(View.VISIBLE);
                if (contact.getGroupMembers().get(1).getContact().getResolvedImpId() != null) {
                    String letter = IrisUtils.getInitialsFromDbContact(contact.getGroupMembers().get(1).getContact());
                    ImageLoadManager.getInstance(context).displayImage(contact.getGroupMembers().get(1).getContact().getResolvedImpId(),
                            avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), letter, ContextCompat.getColor(context, R.color.ContentBackground), 1), holder.getSecondPhotoView());

                } else {
                    holder.getSecondPhotoView().setImageDrawable(avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), IrisUtils.getInitialsFromDbContact(contact.getGroupMembers().get(1).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1));

                }
            }

            // Third member, handled the same way in the third image view.
            if (contact.getGroupMembers().get(2).getContact() != null) {
                holder.getThirdPhotoView().setVisibility(View.VISIBLE);
                if (contact.getGroupMembers().get(2).getContact().getResolvedImpId() != null) {
                    String letter = IrisUtils.getInitialsFromDbContact(contact.getGroupMembers().get(2).getContact());
                    ImageLoadManager.getInstance(context).displayImage(contact.getGroupMembers().get(2).getContact().getResolvedImpId(),
                            avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), letter, ContextCompat.getColor(context, R.color.ContentBackground), 1), holder.getThirdPhotoView());

                } else {
                    holder.getThirdPhotoView().setImageDrawable(avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), IrisUtils.getInitialsFromDbContact(contact.getGroupMembers().get(2).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1));
                }

            }
            if (contact.getGroupMembers().size() > 3) {
                holder.getEllipseView().setVisibility(View.VISIBLE);
            } else {
                holder.getEllipseView().setVisibility(View.GONE);
            }
        } else if (contact.getGroupMembers().size() == 2) {
            holder.getEllipseView().setVisibility(View.GONE);
            holder.getThirdPhotoView().setVisibility(View.GONE);
            if (contact.getGroupMembers().get(0).getContact() != null) {
                holder.getPhotoView().setVisibility(View.VISIBLE);
                if (contact.getGroupMembers().get(0).getContact().getResolvedImpId() != null) {
                    String letter = IrisUtils.getInitialsFromDbContact(contact.getGroupMembers().get(0).getContact());
                    ImageLoadManager.getInstance(context).displayImage(contact.getGroupMembers().get(0).getContact().getResolvedImpId(),
                            avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), letter, ContextCompat.getColor(context, R.color.ContentBackground), 1), holder.getPhotoView());

                } else {
                    holder.getPhotoView().setImageDrawable(avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), IrisUtils.getInitialsFromDbContact(contact.getGroupMembers().get(0).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1));

                }
            }
            if (contact.getGroupMembers().get(1).getContact() != null) {
                holder.getSecondPhotoView().setVisibility(View.VISIBLE);
                if (contact.getGroupMembers().get(1).getContact().getResolvedImpId() != null) {
                    String letter = IrisUtils.getInitialsFromDbContact(contact.getGroupMembers().get(1).getContact());
                    ImageLoadManager.getInstance(context).displayImage(contact.getGroupMembers().get(1).getContact().getResolvedImpId(),
                            avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), letter, ContextCompat.getColor(context, R.color.ContentBackground), 1), holder.getSecondPhotoView());

                } else {
                    holder.getSecondPhotoView().setImageDrawable(avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), IrisUtils.getInitialsFromDbContact(contact.getGroupMembers().get(1).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1));

                }
            }
        } else {
            holder.getEllipseView().setVisibility(View.GONE);
            holder.getSecondPhotoView().setVisibility(View.GONE);
            holder.getThirdPhotoView().setVisibility(View.GONE);
            if (contact.getGroupMembers().get(0).getContact() != null) {
                holder.getPhotoView().setVisibility(View.VISIBLE);
                if (contact.getGroupMembers().get(0).getContact().getResolvedImpId() != null) {
                    String letter = IrisUtils.getInitialsFromDbContact(contact.getGroupMembers().get(0).getContact());
                    ImageLoadManager.getInstance(context).displayImage(contact.getGroupMembers().get(0).getContact().getResolvedImpId(),
                            avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), letter, ContextCompat.getColor(context, R.color.ContentBackground), 1), holder.getPhotoView());

                } else {
                    holder.getPhotoView().setImageDrawable(avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), IrisUtils.getInitialsFromDbContact(contact.getGroupMembers().get(0).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1));

                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        int retVal = 0;

        if (groups != null)
            retVal = groups.size();

        return retVal;

    }

    /**
     * Returns the group at the given position, or null if the position is out of range.
     */
    public Object getItem(int position) {
        // Bounds-checked: with 2 groups, positions 0 and 1 return a group while -1 and 2 return
        // null.
        return ((groups != null) && (position > -1) && (groups.size() > position))
                ? groups.get(position)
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
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so a group's id changes when entries before it are added or
        // removed.
        return position;
    }


    /**
     * View holder for groups.
     *
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView photoView, secondPhotoView, thirdPhotoView, ellipseView;
        private Button deleteButton;

        public GroupViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.group_name);
            photoView = (ImageView) itemView.findViewById(R.id.groupPhoto);
            secondPhotoView = (ImageView) itemView.findViewById(R.id.groupPhoto1);
            thirdPhotoView = (ImageView) itemView.findViewById(R.id.groupPhoto2);
            ellipseView = (ImageView) itemView.findViewById(R.id.elipse);
            // Tints the ellipsis image with the primary background colour; it looks up the same
            // view stored in ellipseView just above.
            IrisUtils.tintImageView((ImageView) itemView.findViewById(R.id.elipse), R.color.PrimaryBackground);
            deleteButton = (Button) itemView.findViewById(R.id.swipeDelete);
        }

        public ImageView getEllipseView() {
            return ellipseView;
        }

        public ImageView getSecondPhotoView() {
            return secondPhotoView;
        }

        public ImageView getThirdPhotoView() {
            return thirdPhotoView;
        }

        public TextView getNameView() {
            return nameView;
        }

        public ImageView getPhotoView() {
            return photoView;
        }

        public Button getDeleteButton() {
            return deleteButton;
        }
    }

}
