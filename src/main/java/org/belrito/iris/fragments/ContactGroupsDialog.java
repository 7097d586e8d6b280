/*
 * Shows a dialog where the user picks which contact groups one contact belongs to. onCreate
 * resolves the contact's stored id and takes a snapshot of its current groups. onViewCreated wires
 * the views and asks the contacts manager for all groups; these arrive in onItemsLoaded and become
 * MemberGroup rows whose flags start from that snapshot. Tapping a row flips its flag, Done sends
 * the selected groups to syncContactGroups and logs add/remove analytics, and the dialog closes
 * when onResult gets status 200, 300 or 400.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.Contact;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.belrito.iris.adapter.GroupListAdapter2;
import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callback.ListCallback;
import org.belrito.iris.callback.VoidCallback;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.http.ResultCallback2;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;

public class ContactGroupsDialog extends BaseDialogFragment implements DialogInterface.OnDismissListener, View.OnClickListener,ResultCallback2, ListCallback, ItemClickSupport.OnItemClickListener{
	public static final String TAG = ContactGroupsDialog.class.getSimpleName();

    /**
     * Implemented in showAddGroupDialog, where the chosen name is kept as pendingGroupName and the
     * group list is reloaded so the new group can be preselected.
     */
    public interface GroupNameListener {

        void onGroupNameChosen(String groupName);
    }
    
    /**
     * One row of the list: a group plus whether the contact is, or will be, in it; the adapter
     * shows a list of these and onItemClick flips selected.
     */
    public class MemberGroup{
        Group group;
        boolean selected;
        public Group getGroup() {
        	return group;
        }
        public boolean getSelected() {
        	return selected;
        }

        public void setSelected(boolean isAlreadyInGroup){
            selected = isAlreadyInGroup;
        }
    }

	/**
	 * Raw Comparator that casts both arguments to GroupMember, so passing anything else throws
	 * ClassCastException; used only to sort group member lists in onItemsLoaded.
	 */
	public class NameComparator implements Comparator
	{
		@Override
        public int compare(Object lhs, Object rhs)
        {
	        return compareByName((GroupMember) lhs, (GroupMember) rhs);
        }

		/**
		 * Contacts with a first name come before those without. Two contacts without one compare
		 * as equal.
		 */
		public int compareByName(GroupMember lhs, GroupMember rhs)
		{
			// Uses case-sensitive String.compareTo, so "Zed" sorts before "anna"; "Anna" against a
			// null first name gives -1, and null against null gives 0. A member whose getContact()
			// is null throws NullPointerException here.
			if(lhs.getContact().getFirstname() != null && rhs.getContact().getFirstname() != null)
			{
				return lhs.getContact().getFirstname().compareTo(rhs.getContact().getFirstname());
			}
			else if(lhs.getContact().getFirstname() != null)
			{
				return -1;
			}
			return rhs.getContact().getFirstname() != null ? 1 : 0;
		}
	}

    ArrayList<Group> allGroups;
    /**
     * Snapshot of the contact's groups from onCreate; buildMemberGroups sets initial flags from it
     * and it is never reloaded.
     */
    ArrayList<Group> contactGroups;
	/**
	 * After the first load this same instance belongs to the adapter, so reloads must clear and
	 * refill it rather than replace it.
	 */
	ArrayList<MemberGroup> memberGroups = new ArrayList<MemberGroup>();
	/**
	 * Baseline of flags that submitGroupChanges compares against to decide which groups were added
	 * or removed.
	 */
	ArrayList<MemberGroup> originalMemberGroups = new ArrayList<MemberGroup>();

	GroupListAdapter2 adapter;
	RecyclerView groupRecyclerView;

	VoidCallback dismissListener;

    private Contact contact;

	String contactId;

    private View rootView;
    private View emptyView;

    private TextView doneText;
    private TextView cancelText;
    private EditText groupNameEdit;
    private View addGroupButton;
    private ImageView addGroupIcon;

    /**
     * Name from the add-group callback, cleared once a reloaded group with exactly that name is
     * found.
     */
    private String pendingGroupName;
    private ListDividerDecoration dividerDecoration;

    public ContactGroupsDialog() {

    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);

        // Requires arguments holding a Serializable under "contact"; without them this throws.
        contact = (Contact) getArguments().getSerializable("contact");

        org.belrito.iris.datamodel.db.Contact dbContact = null;

        // The lookup key is the impId when it is non-empty, otherwise the contact's id, and both
        // go through getContactByImpId.
        if (!TextUtils.isEmpty(contact.getImpId())) {
           dbContact =  ContactsManager.getInstance().getContactByImpId(contact.getImpId());
        }
        else
        {
            dbContact =  ContactsManager.getInstance().getContactByImpId(contact.getId());
        }


        // If no stored contact is found, the impId is used as is, which may be empty when the
        // lookup fell back to getId.
        if(dbContact != null) {
            contactId = dbContact.getPrivateId();
        }
        else
        {
            contactId = contact.getImpId();
        }

        // The cast assumes the manager returns an ArrayList; a different List type throws
        // ClassCastException.
        contactGroups = (ArrayList<Group>) ContactsManager.getInstance().getGroupsForContact(contactId);
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.select_group, null, false);
		// Routes dismissal to onDismiss, which notifies dismissListener.
		getDialog().setOnDismissListener(this);
		
		Toolbar toolBar = rootView.findViewById(R.id.content_tool_bar);
		setToolbar(toolBar);
		return rootView;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run before loadGroups, because onItemsLoaded uses groupRecyclerView and
        // emptyView.
        initViews(view);
        resizeDialog();
        prepareData();
        loadGroups();
    }

    public void initViews(View root)
    {
        cancelText = root.findViewById(R.id.cancel);
        cancelText.setOnClickListener(this);

        doneText = root.findViewById(R.id.done);
        doneText.setOnClickListener(this);

        emptyView = root.findViewById(R.id.nothingView);

        ImageView groupIcon = root.findViewById(R.id.groups_big);
        IrisUtils.tintImageView(groupIcon, R.color.ControlBackground);

        groupNameEdit = root.findViewById(R.id.group_name);

        groupRecyclerView = root.findViewById(R.id.groupList);

        addGroupButton = root.findViewById(R.id.add_group);
        addGroupButton.setOnClickListener(this);

        addGroupIcon = root.findViewById(R.id.profile_addToGroup);
        IrisUtils.tintImageView(addGroupIcon, R.color.PrimaryBackground);

        TextView addGroupStaticText = root.findViewById(R.id.grpName);
        addGroupStaticText.setTextColor(Branding.resolveColor(getContext(), R.color.PrimaryButton));

        // The decoration object is kept across view recreation and added to each new RecyclerView.
        if (dividerDecoration == null) {
            dividerDecoration = new ListDividerDecoration(getContext(),R.drawable.list_divider);
        }

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        groupRecyclerView.setLayoutManager(mLayoutManager);
        groupRecyclerView.addItemDecoration(dividerDecoration);

        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(groupRecyclerView);
        itemClickSupport.setOnItemClickListener(this);

    }

    /**
     * Empty; called between initViews and loadGroups.
     */
    public void resizeDialog()
    {}

    public void prepareData(){

    }
	public void loadGroups()
	{
		// This dialog is the ListCallback, so results come back through onItemsLoaded, which moves
		// its work onto the UI thread.
		ContactsManager.getInstance().loadGroups(this);
	}
	
	
	
	@Override
	public void onClick(View v){
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.done:
                submitGroupChanges();
                break;
            case R.id.add_group:
                // let user add his own group
                showAddGroupDialog();
                break;
        }
    }

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// dismissListener must be set through setDismissListener first, or this throws
		// NullPointerException.
		dismissListener.onDismissed();
		super.onDismiss(dialog);
	}
	
	private void submitGroupChanges()
    {
        // The progress indicator is hidden only in onResult, for statuses 200, 300 or 400.
        IrisUtils.showProgress(getActivity(), "");
        // This local list shadows the field, so the onCreate snapshot is left unchanged.
        java.util.List<Group> contactGroups = new ArrayList<Group>();

        for (MemberGroup memberGroup : memberGroups) {
            if (memberGroup.selected) {
                contactGroups.add(memberGroup.getGroup());
            }
        }

        // iterate through the list of all groups and identify if user added/removed any group
        for (MemberGroup newMemberGroup: memberGroups) {
            for (MemberGroup oldMemberGroup : originalMemberGroups) {
                if (newMemberGroup.getGroup().getGroupId().equalsIgnoreCase(oldMemberGroup.getGroup().getGroupId())) {
                    // group id are same
                    if (newMemberGroup.selected && !oldMemberGroup.selected) {
                        // group is added in this instance of time
                        Analytics.getInstance().trackGroupAdded();
                    }
                    else if (!newMemberGroup.selected && oldMemberGroup.selected) {
                        // group is removed in this instance of time
                        Analytics.getInstance().trackGroupRemoved();
                    }
                }
            }
        }

		// Sends the full list of selected groups, not just changes; the outcome arrives in
		// onResult.
		ContactsManager.getInstance().syncContactGroups(contact, contactGroups, this);
	}
	
	@Override
    public void onItemsLoaded(final List results)
    {
		runOnUi(new Runnable() {

			@Override
			public void run() {
				// Null or empty results only show the empty view and leave any existing adapter
				// and rows as they were.
				if (results != null && results.size() > 0)
				{
                    emptyView.setVisibility(View.GONE);
                    List<Group> allResults  = results;
                    // A non-null adapter means this is a reload, for example after a group was
                    // created.
                    if (adapter != null) {
                        // the list is reloaded, so the existing adapter is updated
                        allGroups.clear();

                        for (Group group : allResults) {
                            // Sorts each group's member list in place by first name before the
                            // groups are stored.
                            java.util.Collections.sort(group.getGroupMembers(), new NameComparator());
                        }

                        allGroups.addAll(allResults);


                        // Copies current flags before rebuilding, since buildMemberGroups resets
                        // them from the snapshot; e.g. if the user ticked "Work" and then created
                        // "Family", Work stays ticked and Family is ticked through
                        // pendingGroupName.
                        ArrayList<MemberGroup> previousMemberGroups = new ArrayList<MemberGroup>(memberGroups);
                        memberGroups.clear();
                        memberGroups.addAll(buildMemberGroups());
                        for (MemberGroup memberGroup : memberGroups) {
                            for (MemberGroup previous : previousMemberGroups) {
                                if (memberGroup.getGroup().getGroupId().equalsIgnoreCase(previous.getGroup().getGroupId())) {
                                    memberGroup.setSelected(previous.selected);
                                }
                            }
                        }

                        // Exact, case-sensitive name match; only the first match is ticked, and if
                        // none matches the name stays pending for the next reload.
                        if (!TextUtils.isEmpty(pendingGroupName)) {
                            for (MemberGroup memberGroup : memberGroups) {
                                if (memberGroup.getGroup().getGroupName().equals(pendingGroupName)) {
                                    memberGroup.setSelected(true);
                                    pendingGroupName = "";
                                    break;
                                }
                            }
                        }
                        // The baseline is rebuilt from the onCreate snapshot, not from current
                        // flags, so analytics compare against the contact's original groups.
                        originalMemberGroups.clear();
                        originalMemberGroups.addAll(buildMemberGroups());

                        adapter.notifyDataSetChanged();
                    }
					else {
                        // First load: the list built here is handed to the adapter and later
                        // reloads mutate it in place.
                        allGroups = new ArrayList<Group>(results);
                        memberGroups = buildMemberGroups();
                        originalMemberGroups = buildMemberGroups();
                        adapter = new GroupListAdapter2(getAppContext(), memberGroups,ContactGroupsDialog.this);
                        // Stable ids let the RecyclerView keep track of rows across
                        // notifyDataSetChanged.
                        adapter.setHasStableIds(true);
                        groupRecyclerView.setAdapter(adapter);
                    }
				}
                else {
                    emptyView.setVisibility(View.VISIBLE);
				}
			}
		});
    }

    public ArrayList<MemberGroup> buildMemberGroups() {
        ArrayList<MemberGroup> tempMemberGroup = new ArrayList<MemberGroup>();
        // With no loaded groups this returns an empty list.
        if (allGroups != null && allGroups.size() > 0) {
            for (Group temp : allGroups) {
                MemberGroup memberGroup = new MemberGroup();
                memberGroup.group = temp;
                boolean isExist = false;
                // Selection relies on Group.equals, so the initial state comes from the groups
                // fetched for this contact in onCreate; that list is never refreshed here, so
                // reloads rebuild selection from the same snapshot and the reload then carries
                // the user's toggles over.
                if (contactGroups != null && contactGroups.size() > 0 && contactGroups.contains(temp)) {
                    isExist = true;
                }
                memberGroup.selected = isExist;
                tempMemberGroup.add(memberGroup);
            }
        }
        return tempMemberGroup;
    }

	@Override
	public void onResult(int status)
	{
		// Any other status leaves the dialog and progress indicator as they are.
		if (status == 200 || status == 300 || status == 400)
		{
			runOnUi(new Runnable()
			{
				@Override
				public void run()
				{
					IrisUtils.hideProgress();
					dismiss();
				}
			});
		}
	}

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // The position indexes the adapter's list, which is the memberGroups instance, so the flip
        // changes the state that submitGroupChanges reads.
        MemberGroup memberGroup = (MemberGroup) adapter.getItem(position);
        memberGroup.setSelected(!memberGroup.selected);
        adapter.notifyDataSetChanged();
    }

    public void setDismissListener(VoidCallback dismissListener)
	{
		this.dismissListener = dismissListener;
	}

    /**
     * If the host activity is null the add-group dialog is not shown and nothing else happens.
     */
    public void showAddGroupDialog() {
        AddGroupFragment addGroupFragment = new AddGroupFragment();
        addGroupFragment.setOnGroupCreatedListener(new GroupNameListener() {
            @Override
            public void onGroupNameChosen(String groupName) {
                pendingGroupName = groupName;
                loadGroups();
            }
        });
        BaseFragmentActivity activity = getHostActivity();
        if (activity != null) {
            activity.getFragmentDelegate().showDialog(addGroupFragment,AddGroupFragment.TAG);
        }
    }

}
