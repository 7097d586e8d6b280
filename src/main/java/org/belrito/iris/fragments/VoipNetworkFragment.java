/*
 * Lets the user choose between VoIP calls on all networks or on Wi-Fi only, shown as a two-choice
 * list in a RecyclerView. buildPreferenceItems reads the current choice from AppPreferences, and
 * the client configuration decides whether the choice can be changed. onItemClick writes the
 * tapped choice to both AppPreferences and CallSettings, then rebuilds the whole list so the
 * selection marks follow the stored value. The toolbar shows the main menu and a back arrow, and
 * an options menu is requested only when the isTablet resource is false.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.ClientSettings;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.ItemClickSupport;

/**
 * Fragment for displaying the VoIP over general networks settings
 *
 */
public class VoipNetworkFragment extends ToolbarFragment implements View.OnClickListener, ItemClickSupport.OnItemClickListener {

    public static final String TAG = VoipNetworkFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private ListDividerDecoration divider;
    private View rootView;
    private PreferenceAdapter adapter;
    private Handler handler = new Handler();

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
        initViews(view);
        setupHeader();
        setupFooter();
        setupRecyclerView();
    }

    public void initViews(View rootView) {
        getToolbar();
        setHeader(getString(R.string.voip_network), null, null, null, null);
    }

    public void setupHeader() {

    }

    public void setupFooter() {
    }

    public void setupRecyclerView() {
        // The divider is created once; the remove-then-add below stops each rebuild triggered by
        // onItemClick from adding it a second time.
        if (divider == null)
            divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);

        // A new adapter is built from fresh items on every call, so the selected and enabled
        // states come from AppPreferences and the client configuration as they are now.
        adapter = new PreferenceAdapter(getActivity(), buildPreferenceItems());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.removeItemDecoration(divider);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);

        ItemClickSupport itemClickSupport = ItemClickSupport.attachTo(recyclerView);
        itemClickSupport.setOnItemClickListener(this);
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseFragment, Toolbar.OnMenuItemClickListener listener) {
        baseFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        baseFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, (View.OnClickListener) null);

    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }


    @Override
    protected void setNavigation(boolean isMenu, int icon, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).configureHomeButton(isMenu, listener, R.drawable.action_top_nav_arrow);
    }


    private ArrayList<PreferenceItem> buildPreferenceItems() {
        // build the list of preference items for the adapter
        ArrayList<PreferenceItem> items = new ArrayList<>();
        PreferenceItem item;

        boolean enableItems = true;

        // Header label
        item = new PreferenceItem();
        // Types 128 and 64 and group id 8 are handed to PreferenceAdapter as they are; onItemClick
        // uses group 8 to recognise the two choices.
        item.setType(128);
        items.add(item);

        // A missing configuration leaves both choices enabled.
        ClientSettings ucConfiguration = CallController.getInstance().getUCConfiguration();
        if (ucConfiguration != null) { // a fixed always-on or always-off state disables the choice
            if (ucConfiguration.getVoipOverCellularState().equals("always-on")
                    || ucConfiguration.getVoipOverCellularState().equals("always-off"))
                enableItems = false;
        }
        
        item = new PreferenceItem();
        item.setType(64);
        item.setLabel(getString(R.string.all_network));
        item.setGroupId(8);
        // Exactly one of the two items is selected, since both read the same flag with opposite
        // sense; for example, a true flag selects all networks.
        item.setSelected(AppPreferences.isVoipOverCellularEnabled());
        item.setEnabled(enableItems);
        items.add(item);
        item = new PreferenceItem();
        item.setType(64);
        item.setLabel(getString(R.string.wifi_only));
        item.setGroupId(8);
        item.setSelected(!AppPreferences.isVoipOverCellularEnabled());
        item.setEnabled(enableItems);
        items.add(item);

        AppLogger.logDebug(TAG, "VoIP over cellular network enabled " + AppPreferences.isVoipOverCellularEnabled());

        return items;
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {

        PreferenceItem item = (PreferenceItem) adapter.getItem(position);

        if (item != null) {
            if (item.getGroupId() == 8) {
                // The choice is found by comparing its label, ignoring case, with the same
                // resource strings used in buildPreferenceItems. Example: tapping the Wi-Fi only
                // row stores false in both places, and the rebuilt list then selects that row and
                // clears the all-networks row.
                if (item.getLabel().equalsIgnoreCase(view.getResources().getString(R.string.all_network))) {
                    AppPreferences.setVoipOverCellularEnabled(true);
                    CallSettings.getInstance().setVOIPOverCellularState(true);
                } else if (item.getLabel().equalsIgnoreCase(view.getResources().getString(R.string.wifi_only))) {
                    AppPreferences.setVoipOverCellularEnabled(false);
                    CallSettings.getInstance().setVOIPOverCellularState(false);
                }

                AppLogger.logDebug(TAG, "VoIP network selected " + item.getLabel());
                // Disabled items take no taps: PreferenceAdapter disables their row views.
                setupRecyclerView();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_cancel:
                break;
        }
    }
}
