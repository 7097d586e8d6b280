/*
 * Shows a list of member groups, each row holding the group's name and a check box that mirrors
 * the group's selected flag. RecyclerView calls onCreateViewHolder and onBindViewHolder, which
 * hand off to createGroupViewHolder and bindGroupViewHolder. Rows are read from the list given to
 * the three-argument constructor. That list is held by reference, so changes the caller makes to
 * it show up the next time a row is bound.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.fragments.ContactGroupsDialog;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

public class GroupListAdapter2 extends RecyclerView.Adapter{


    /**
     * Set only by the three-argument constructor. createGroupViewHolder reads it, so an adapter
     * built with the empty constructor has no context to use there.
     */
    Context context;
    LayoutInflater inflater;
    /**
     * Stays null when the empty constructor is used, in which case getItemCount reports zero rows.
     */
    ArrayList<ContactGroupsDialog.MemberGroup> groups;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGroupViewHolder((GroupViewHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent,viewType);
    }

    public GroupListAdapter2() {

    }

    public GroupListAdapter2(Context context, ArrayList<ContactGroupsDialog.MemberGroup> allGroups, View.OnClickListener onClickListener) {
        this.context = context;
        groups = allGroups;
        // Used only when bindGroupViewHolder is handed a null holder and must inflate a row
        // itself.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {

        View groupNamesView = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_gruop_list_item, parent, false);


        Drawable background;
        // Context.getDrawable(int) exists from API 21, so older releases go through
        // Resources.getDrawable instead.
        if (Build.VERSION.SDK_INT >= 21) {
            background = context.getDrawable(R.drawable.list_selector);
        } else {
            background = context.getResources().getDrawable(R.drawable.list_selector);
        }
        // mutate() gives this drawable its own state, so the branding colours applied next do not
        // change other drawables loaded from the same resource.
        background = background.mutate();
        Branding.applyColorDrawableStates(context, background, R.color.PrimaryButton, R.color.PrimaryButtonReverse);


        GroupViewHolder groupMembers = new GroupViewHolder(groupNamesView);
        // A tap on the box falls through to the row, whose click the dialog's ItemClickSupport
        // turns into a toggle of the group.
        groupMembers.getCheckBox().setClickable(false);

        return groupMembers;
    }

    public void bindGroupViewHolder(GroupViewHolder holder, int position) {
        GroupViewHolder viewHolder = holder;
        View v = null;

        if (viewHolder == null) {
            v = inflater.inflate(R.layout.select_gruop_list_item, null, false);
            viewHolder = new GroupViewHolder(v);
            v.setTag(viewHolder);
        }

        // The check box graphic is re-tinted on every bind, including when a holder is recycled.
        Drawable background = IrisUtils.getTintedDrawableCompat(R.drawable.checkbox_selector, R.color.PrimaryBackground);
        viewHolder.getCheckBox().setButtonDrawable(background);

        // The position indexes straight into groups, so it must lie between 0 and getItemCount() -
        // 1.
        ContactGroupsDialog.MemberGroup item = (ContactGroupsDialog.MemberGroup)getItem(position);
        if (viewHolder != null) {
            viewHolder.getNameView().setText(item.getGroup().getName());
            viewHolder.getCheckBox().setChecked(item.getSelected());
        }

    }



    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the group's own id rather than its position, so the id stays with the
        // group if the list is reordered.
        return groups.get(position).getGroup().getId();
    }

    @Override
    public int getItemCount() {
        int retVal = 0;

        if (groups != null) {
            retVal = groups.size();
        }

        return retVal;
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;

        private CheckBox checkBox;

        public GroupViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.grpName);
            checkBox = (CheckBox)itemView.findViewById(R.id.grpCheckBox);
        }

        public TextView getNameView() {
            return nameView;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }
    }


}
