/*
 * Shows a three-choice list for automatic downloading and stores the chosen option as a user
 * integer preference under "AUTODOWNLOAD_OPTIONS". When the view is created, the fragment sets its
 * header, builds the rows from the stored value (0, 1 or 2) and hooks click handling into the
 * RecyclerView. Tapping a choice writes its number back and moves the single selection mark to
 * that row. The selectedItem field tracks the marked row and is reset each time the rows are
 * rebuilt.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.umslibrary.model.PreferenceItem;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

public class AutoDownloadFragment extends ToolbarFragment implements View.OnClickListener,
        ItemClickSupport.OnItemClickListener {
    public static final String TAG = AutoDownloadFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    private View rootView;
    private PreferenceItem selectedItem;
    private ListDividerDecoration itemDivider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment adds options-menu handling only when the isTablet resource is false, so
        // tablets skip it.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent and kept in rootView, because setupRecyclerView
        // looks up the list through this field rather than through its own argument.
        rootView =  inflater.inflate(R.layout.common_recyclerview, null, false);
        Analytics.getInstance().trackScreen("Auto Download");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first three calls set the header or do nothing; setupRecyclerView builds the rows
        // and attaches the adapter.
        initViews(view);
        setupExtras();
        setupData();
        setupRecyclerView();
    }

    public void initViews(View root) {
        getToolbar();
        setHeader(getString(R.string.auto_download), null, null, null, null);
    }


    public void setupExtras() {
        // currently not extras for this screen
    }

    public void setupData() {
        // list data is built in setupRecyclerView
    }

    public void setupRecyclerView() {

        // The divider is created once per fragment instance and then reused. Removing it before
        // adding it keeps a repeated setupRecyclerView call from stacking a second divider on the
        // same list.
        if (itemDivider == null) {
            itemDivider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }
        adapter = new PreferenceAdapter(getActivity(), buildPreferenceItems());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.removeItemDecoration(itemDivider);
        recyclerView.addItemDecoration(itemDivider);
        recyclerView.setAdapter(adapter);

        // Row taps are delivered to onItemClick on this fragment.
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(recyclerView);
        itemClickSupport.setOnItemClickListener(this);
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment context, Toolbar.OnMenuItemClickListener onMenuItemClick) {
        // The menu is inflated and then passed through onPrepareOptionsMenu, so the toolbar shows
        // the same prepared items as the options menu would.
        context.inflateToolbarMenu(toolbar, R.menu.dialpad, onMenuItemClick);
        onPrepareOptionsMenu(toolbar.getMenu());
        context.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem menuItem) {
        // Toolbar menu taps are routed into the standard options-item handler.
        return onOptionsItemSelected(menuItem);
    }

    @Override
    protected void setNavigation(boolean showMenu, int drawerItemId, View.OnClickListener onClick) {
        ((HomeScreenActivity)getActivity()).configureHomeButton(showMenu, onClick, R.drawable.action_top_nav_arrow);
    }

    @Override
    public void onClick(View view) {
        // no button clicks to handle on this screen
    }

    /**
     * Row positions line up with the stored values: position 1 is 0 (never), position 2 is 1
     * (Wi-Fi) and position 3 is 2 (Wi-Fi and cellular). A stored value outside 0..2 marks no row
     * and leaves selectedItem null.
     */
    private ArrayList<PreferenceItem> buildPreferenceItems() {
        ArrayList<PreferenceItem> preferenceItems = new ArrayList<PreferenceItem>();
        int prefValue = PreferenceUtil.getUserInt("AUTODOWNLOAD_OPTIONS", 0);
        selectedItem = null;

        PreferenceItem item = new PreferenceItem();
        // This type-128 row sits at position 0 and has no label; onItemClick ignores it.
        item.setType(128);
        preferenceItems.add(0, item);

        PreferenceItem item2 = new PreferenceItem();
        item2.setType(64);
        item2.setLabel(getString(R.string.never));
        item2.setSelected(0 == prefValue);
        // For example, a stored value of 1 marks only item3, so selectedItem ends as item3.
        selectedItem = item2.isSelected() ? item2 : selectedItem;
        preferenceItems.add(item2);


        PreferenceItem item3 = new PreferenceItem();
        item3.setType(64);
        item3.setLabel(getString(R.string.wifi));
        item3.setSelected(1 == prefValue);
        selectedItem = item3.isSelected() ? item3 : selectedItem;
        preferenceItems.add(item3);

        PreferenceItem item4 = new PreferenceItem();
        item4.setType(64);
        item4.setLabel(getString(R.string.wifi_cellular));
        item4.setSelected(2 == prefValue);
        selectedItem = item4.isSelected() ? item4 : selectedItem;
        preferenceItems.add(item4);

        return preferenceItems;
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        // handle clicks on list here
        if (position == 0) {
            // The position-0 header row cannot be chosen.
            return;
        }
        PreferenceItem item = (PreferenceItem) adapter.getItem(position);
        String title = item.getLabel();
        // The choice is mapped by comparing the row's label with localized strings. Any label that
        // is neither never nor Wi-Fi saves 2.
        PreferenceUtil.putUserInt("AUTODOWNLOAD_OPTIONS", getString(R.string.never).equals(title) ? 0 : getString(R.string.wifi).equals(title) ? 1 : 2);
        // Clearing the old mark before setting the new one keeps exactly one row selected.
        // notifyDataSetChanged then redraws every row so both changes show.
        selectedItem.setSelected(false);
        item.setSelected(true);
        selectedItem = item;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // The cast assumes the host activity is a HomeScreenActivity.
        super.onDestroy();
        ((HomeScreenActivity) getActivity()).enableMessagesAccessibility();
    }

}
