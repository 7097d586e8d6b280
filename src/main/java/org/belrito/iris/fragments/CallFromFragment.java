/*
 * Shows the identities an outgoing call can be placed from (business number, personal mobile
 * number, hidden number) as a single-choice list and passes the chosen one to
 * DialManager.configureDualPersona. Each row's selected state comes from the stored persona
 * option: 0 business, 1 personal, 2 hidden. A tap shows a progress indicator, and the local
 * broadcast "dual_persona_call_option_update" later hides it and rebuilds the list from the newly
 * stored option. The receiver is registered in onCreate and unregistered in onDestroy, and list
 * building needs the view stored in onCreateView.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Lets the user choose which identity outgoing calls are made from.
 */
public class CallFromFragment extends ToolbarFragment implements ItemClickSupport.OnItemClickListener {

    private static final String TAG = "CallFromFragment";
    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    /**
     * Created once and reused so that refreshPreferenceList can remove and re-add the same
     * instance, leaving exactly one divider on the list however often it is rebuilt.
     */
    private ListDividerDecoration _listDivider;
    private View fragmentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug(TAG, "launched CallFromFragment");

        // Options menu is enabled only when the isTablet resource is false, i.e. on phones.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        // Registration here is paired with unregisterReceiver in onDestroy, so updates reach this
        // fragment for its whole lifetime, not just while it is visible.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dualPersonaReceiver,
                new IntentFilter("dual_persona_call_option_update"));
    }

    private BroadcastReceiver dualPersonaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("dual_persona_call_option_update"
                    .equals(action)) {
                AppLogger.logDebug(TAG, "update dual persona call option");
                Activity activity = getActivity();
                // Skip the refresh once the fragment is no longer attached
                if (activity != null) {
                    // Hides the progress shown by onItemClick, then rebuilds rows so the checked
                    // item reflects the option just stored.
                    IrisUtils.hideProgress();
                    refreshPreferenceList();
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Kept in a field because refreshPreferenceList finds the RecyclerView through it,
        // including when called later from the broadcast receiver.
        fragmentView = inflater.inflate(R.layout.fragment_call_from, null, false);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        onFirstLayout();
        onSecondLayout();
        // Builds the list once now that the view exists; later rebuilds come only from the
        // broadcast receiver.
        refreshPreferenceList();
    }

    public void initViews(View root) {

        getToolbar();
        setHeader(getString(R.string.call_from),
                null, null, null, null);
    }

    public void onFirstLayout() {
    }

    public void onSecondLayout() {
    }

    /**
     * Creates a fresh adapter from buildPreferenceItems on every call and reattaches layout
     * manager, animator, divider and click support to the same RecyclerView. Must run after
     * onCreateView has set fragmentView.
     */
    public void refreshPreferenceList() {

        AppLogger.logDebug(TAG, "create preference adapter");
        if (_listDivider == null) {
            _listDivider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }
        adapter = new PreferenceAdapter(getActivity(), buildPreferenceItems());
        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.callFromRecyclerView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removing before adding keeps the divider from stacking when this runs again on the same
        // RecyclerView.
        recyclerView.removeItemDecoration(_listDivider);
        recyclerView.addItemDecoration(_listDivider);
        recyclerView.setAdapter(adapter);
        final ItemClickSupport itemClickSupport = ItemClickSupport.addTo(recyclerView);
        // Routes row taps to onItemClick below.
        itemClickSupport.setOnItemClickListener(this);
    }


    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener menuClickListener) {

        dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, menuClickListener);
        onPrepareOptionsMenu(toolbar.getMenu());
        dialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, (View.OnClickListener) null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem menuItem) {
        return onOptionsItemSelected(menuItem);
    }

    @Override
    protected void setNavigation(boolean isMenu, int navIcon, View.OnClickListener navListener) {
        // Assumes the host is HomeScreenActivity; any other host makes the cast throw.
        HomeScreenActivity homeActivity = (HomeScreenActivity) getActivity();
        homeActivity.configureHomeButton(isMenu, navListener, R.drawable.action_top_nav_arrow);
    }

    /**
     * Builds up to three rows in a fixed order: business, personal, then hidden. A row is selected
     * when the stored option equals its code. Example: option 1 with both numbers present gives
     * business unselected, personal selected, hidden unselected; if neither number qualifies, only
     * the hidden row appears.
     */
    private ArrayList<PreferenceItem> buildPreferenceItems() {
        boolean isChecked;
        ArrayList<PreferenceItem> items = new ArrayList<PreferenceItem>();
        CallSettings callSettings = CallSettings.getInstance();
        int dualPersonaOption = com.belrito.android.common.config.AppPreferences.getPersonaManagement();
        AppLogger.logDebug(TAG, "Dual persona call option " + dualPersonaOption);

        UserProfileData userProfile = CallingModuleManager.getInstance().getUserProfile();
        if (userProfile != null) {
            userProfile.getOwnPhoneNumber();
            String businessNumber;
            if (userProfile != null) {
                businessNumber = userProfile.getOwnPhoneNumber();
            } else {
                businessNumber = PreferenceUtil.getUserString(
                        "KEY_CALL_FROM_BUSINESS_NUMBER", null);
            }
            // The business row is added only when a non-empty number was found.
            if (!TextUtils.isEmpty(businessNumber)) {
                PreferenceItem item = new PreferenceItem();
                item.setType(64);
                item.setLabel(getString(R.string.dual_persona_business_label));
                item.setSubLabel(businessNumber);
                item.setGroupId(4);
                isChecked = (dualPersonaOption == 0);
                item.setSelected(isChecked);
                items.add(item);
            }
        }

        String mobileNumber = callSettings.getOwnPhoneNumber();
        // The personal row needs a non-empty own number, mobility enabled, and a non-empty mobile
        // identity name for that number.
        if (!TextUtils.isEmpty(mobileNumber) && callSettings.hasMobility() && !TextUtils
                .isEmpty(CallingModuleManager.getInstance().getMobileIdentityName
                        (mobileNumber))) {
            PreferenceItem item = new PreferenceItem();
            item.setType(64);
            item.setLabel(getString(R.string.dual_persona_personal_label));
            item.setSubLabel(mobileNumber);
            item.setGroupId(4);
            isChecked = (dualPersonaOption == 1);
            item.setSelected(isChecked);
            items.add(item);
        }
        // always add hidden number
        PreferenceItem item = new PreferenceItem();
        item.setType(64);
        item.setLabel(getString(R.string.dual_persona_hidden_number));
        item.setGroupId(4);
        // The hidden row is checked only for option 2, so an option matching no shown row leaves
        // every row unchecked.
        isChecked = (dualPersonaOption == 2);
        item.setSelected(isChecked);
        items.add(item);

        return items;
    }


    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dualPersonaReceiver);
        HomeScreenActivity homeActivity = (HomeScreenActivity) getActivity();
        // Same HomeScreenActivity cast as setNavigation; runs after unregistering so no refresh
        // can arrive during teardown.
        homeActivity.enableMessagesAccessibility();
        super.onDestroy();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View view) {

        // Stays visible until the update broadcast arrives and the receiver hides it.
        IrisUtils.showProgress(getActivity(), "");
        PreferenceItem item = (PreferenceItem) adapter.getItem(position);
        // Stays 3 when the label matches none of the three strings, and that value is still passed
        // to configureDualPersona.
        int dualPersonaOption = 3;
        // Matching by label text, ignoring case, against the same strings used to build the rows
        // makes the option independent of position. Example: with no business row, position 0 is
        // the personal row and yields 1.
        if (item.getLabel().equalsIgnoreCase(view.getResources().getString(R.string.dual_persona_business_label))) {
            dualPersonaOption = 0;

        } else if (item.getLabel().equalsIgnoreCase(view.getResources().getString(R.string.dual_persona_personal_label))) {
            dualPersonaOption = 1;
        } else if (item.getLabel().equalsIgnoreCase(view.getResources().getString(R.string.dual_persona_hidden_number))) {
            dualPersonaOption = 2;
        }
        AppLogger.logDebug(TAG, "Dual persona call option selected : " + dualPersonaOption);
        DialManager.getInstance().configureDualPersona(getActivity(), dualPersonaOption);
    }
}
