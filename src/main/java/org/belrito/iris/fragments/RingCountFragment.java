/*
 * Lists ring-count choices for a call-forward feature and records the one the user taps. Rows come
 * from the cached CallForwardNoAnswer of the feature named by "call_fwd_id", held in a field after
 * the first read. A tap copies the cached active flag, forward number and ring-splash flag into a
 * new CallForwardNoAnswer with the chosen count and writes it to the cache. It then rebuilds the
 * list so the selected row moves.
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

import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.CallSettingsManager.FeatureData;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.xsilibrary.core.CallForwardNoAnswer;

public class RingCountFragment extends ToolbarFragment implements ItemClickSupport.OnItemClickListener {
    public static final String TAG = RingCountFragment.class.getSimpleName();
    private View rootView;
    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    private Handler handler = new Handler();
    private ListDividerDecoration itemDecoration;
    private int callForwardId;
    /**
     * Filled from the cache on the first createItems call, then replaced by each value written in
     * onItemClick.
     */
    private CallForwardNoAnswer callForwardData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is only enabled on non-tablet layouts.
        setHasOptionsMenu(! getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView sets callForwardId, which createItems reads through setupRecyclerView.
        initView(view);
        setupRecyclerView();
        setupOptions();
        setupData();
    }

    public void initView(View root) {
        getToolbar();
        setHeader(getString(R.string.number_of_rings), null, null, null, null);
        // Bundle.getInt returns 0 when the key is absent.
        callForwardId = getArguments().getInt("call_fwd_id");
    }

    public void setupRecyclerView() {
        if (itemDecoration == null) {
            itemDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }
        adapter = new PreferenceAdapter(getActivity(), createItems());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removing the decoration before adding it keeps rebuilds from stacking dividers.
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        //Item click listener
        ItemClickSupport itemClickSupport = ItemClickSupport.attachTo(recyclerView);
        itemClickSupport.setOnItemClickListener(this);
    }

    private CallForwardNoAnswer getCallForwardData(int featureId) {
        FeatureData<?> featureData = CallSettingsManager.getInstance().getFeature(featureId);
        // Null unless the feature is present, supported and loaded.
        if (featureData != null && featureData.isSupported() && featureData.isLoaded()) {
            return (CallForwardNoAnswer) featureData.getData();
        }

        return null;
    }

    private void saveCallForwardData(int featureId, CallForwardNoAnswer callForwardData ) {
        FeatureData<CallForwardNoAnswer> featureData =
                (FeatureData<CallForwardNoAnswer>) CallSettingsManager.getInstance().getFeature(featureId);
        // The write is skipped when the feature is not loaded.
        if (featureData != null && featureData.isSupported() && featureData.isLoaded()) {
            featureData.setData(callForwardData);
        }
    }

    public ArrayList<PreferenceItem> createItems() {
        ArrayList<PreferenceItem> items = new ArrayList<PreferenceItem>();
        // The cache is read only while the field is null, so later rebuilds show the value stored
        // by onItemClick.
        if (callForwardData == null) {
            callForwardData = getCallForwardData(callForwardId);
        }


        //starts with padding view
        PreferenceItem paddingView = new PreferenceItem();
        paddingView.setType(128);
        items.add(paddingView);

        //General section entries
        for (int index=0; index <10; index++) {
            if (index == 1) continue;

            PreferenceItem entryItem = new PreferenceItem();
            entryItem.setType(64);
            if (index == 0) {
                entryItem.setLabel(getString(R.string.none));
            } else {
                entryItem.setLabel(String.valueOf(index));
            }
            //If this selection is allowed to the user
            entryItem.setEnabled(true);
            //Mark the currently configured number of rings
            if (callForwardData != null) {
                // A row is selected when its index equals the stored count. For example, a count
                // of 3 selects row "3", while a count of 1 or above 9 selects no row.
                entryItem.setSelected(callForwardData.getNbRings() == index);
            }

            items.add(entryItem);
        }

        return items;
    }


    public void setupOptions() {
    }

    public void setupData() {
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener menuListener) {
        // Uses the dialpad menu and the close icon for navigation.
        fragment.inflateToolbarMenu(toolbar, R.menu.dialpad, menuListener);
        onPrepareOptionsMenu(toolbar.getMenu());
        fragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem menuItem) {
        return onOptionsItemSelected(menuItem);
    }

    @Override
    protected void setNavigation(boolean navigation, int navigationIcon, View.OnClickListener listener) {
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        activity.configureHomeButton(navigation, listener, navigationIcon);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        PreferenceItem item = (PreferenceItem) adapter.getItem(position);

        if (item != null) {

            // The count is parsed from the tapped row's label with 0 as the default; for example,
            // the row labelled 4 yields 4.
            int noOfRings = 0;
            if (item.getLabel() != getString(R.string.none)) {
                noOfRings = IrisUtils.parseIntOrDefault(item.getLabel(), 0);
            }

            CallForwardNoAnswer callForwardData = getCallForwardData(callForwardId);
            // When no loaded cache exists, nothing is saved and the field keeps its old value, but
            // the list is still rebuilt.
            if (callForwardData != null) {
                CallForwardNoAnswer cfna = new CallForwardNoAnswer(callForwardData.isActive(),
                        callForwardData.getForwardNumber(),
                        callForwardData.isRingSplashEnabled(),
                        noOfRings);

                saveCallForwardData(callForwardId, cfna);
                this.callForwardData = cfna;
            }

            // Rebuilding re-runs createItems with the updated field, so the selected flag follows
            // the tap.
            setupRecyclerView();
        }
    }

}
