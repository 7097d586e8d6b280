/*
 * Shows the contact groups that ContactsManager loads and lets the user open or delete a row.
 * onResume requests the groups with this fragment as the ListCallback. onItemsLoaded then replaces
 * the groups list on the UI thread and refreshes GroupListAdapter, which holds the same list. The
 * adapter also receives this fragment as its click listener, so a row's delete button lands in
 * onClick. onClick deletes through ContactsManager and reloads the list when any result returns. A
 * row tap asks HomeScreenActivity to open that group's members.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.GroupListAdapter;
import org.belrito.iris.callback.ListCallback;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.http.ResultCallback2;
import org.belrito.iris.util.ItemClickSupport;

/**
 * Drawer screen listing the contact groups; a tap opens the group's members, the row's delete
 * button deletes the group.
 */
public class GroupsFragment extends ToolbarFragment implements ItemClickSupport.OnItemClickListener, ListCallback<Group>,
        View.OnClickListener {

    public static final String TAG = GroupsFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView recyclerView;
    private GroupListAdapter adapter;
    /**
     * Shared with the adapter, so it is cleared and refilled in place and never replaced.
     */
    private List<Group> groups = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setHeader(getString(R.string.groups), null, null, null, null);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getAppContext()));
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), R.drawable.list_divider));
        // Passing this as the row click listener is how the delete buttons reach onClick.
        adapter = new GroupListAdapter(getContext(), groups, this);
        recyclerView.setAdapter(adapter);
        ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up groups that changed elsewhere.
        ContactsManager.getInstance().loadGroups(this);
    }

    @Override
    public void onItemsLoaded(final List<Group> items) {
        // The list change and the adapter notify happen together on the UI thread, where the
        // RecyclerView reads the list.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                groups.clear();
                // A null result empties the list rather than keeping the old groups.
                if (items != null) {
                    groups.addAll(items);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View v) {
        Group group = (Group) adapter.getItem(position);
        if (group != null) {
            ((HomeScreenActivity) getActivity()).openGroupMembersFromGroup(getFragmentManager(), group);
        }
    }

    /**
     * The row's delete button carries its group as the tag.
     */
    @Override
    public void onClick(View view) {
        // Clicks from any other view, or from a view whose tag is not a Group, are ignored.
        if (view.getId() == R.id.swipeDelete && view.getTag() instanceof Group) {
            final Group group = (Group) view.getTag();
            ContactsManager.getInstance().deleteGroup(group.getGroupId(), new ResultCallback2() {
                @Override
                public void onResult(int result) {
                    AppLogger.logDebug(TAG, "Delete group result " + result);
                    // The list reloads for any result code, so it shows the stored state whether
                    // or not the delete succeeded.
                    ContactsManager.getInstance().loadGroups(GroupsFragment.this);
                }
            });
        }
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseFragment, Toolbar.OnMenuItemClickListener listener) {
        baseFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        baseFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, (View.OnClickListener) null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void setNavigation(boolean isMenu, int icon, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).configureHomeButton(isMenu, listener, icon);
    }
}
