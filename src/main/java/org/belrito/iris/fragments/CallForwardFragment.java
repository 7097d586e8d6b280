/*
 * Shows the call forwarding settings screen as a list with a leading section item and an "always"
 * row whose on/off status comes from the call settings manager's cached data for feature 201. When
 * the view is created it sets the toolbar header, builds the list from the cache, then asks the
 * server for fresh data and shows a progress indicator. A content observer, registered in onStart
 * and unregistered in onStop, rebuilds the list from the cache and hides the progress when the
 * manager reports a change. Tapping a row opens the detailed settings screen for the feature
 * matching that row's label.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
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

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.xsilibrary.core.CallForwardNoAnswer;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;

public class CallForwardFragment extends ToolbarFragment implements ItemClickSupport.OnItemClickListener {

        public static final String TAG = CallForwardFragment.class.getSimpleName();

        private View rootView;
        private RecyclerView recyclerView;
        private PreferenceAdapter adapter;
        private CallForwardObserver observer;
        private ListDividerDecoration divider;
        private Handler handler = new Handler();

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The options menu is only turned on for phones; on tablets the toolbar menu is
                // set up through setupToolbar by the parent dialog.
                setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // rootView is kept because setupRecyclerView looks up the recycler view through
                // it, including later rebuilds from the observer.
                rootView = inflater.inflate(R.layout.common_recyclerview, null, false);

                Analytics.getInstance().trackScreen("Call Forwarding");

                return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);

                // The order matters: initViews captures the toolbar's title views that setHeader
                // writes to, the list is filled from cached data first, and the server request
                // afterwards leads to a rebuild through the observer.
                initViews(view);
                setupRecyclerView();
                refreshList();
                requestCallForwardInfo();
        }

        /**
         * Initialize the views
         */
        public void initViews(View view) {
                // The returned toolbar is ignored; the call picks the active toolbar (the default
                // one, since no arguments are passed) and stores its title, subtitle, count,
                // presence and cancel views so setHeader on the next line can fill or hide them.
                getToolbar();
                setHeader(getString(R.string.call_forward), null, null, null, null);
        }

        /**
         * Setup the recycler view
         */
        public void setupRecyclerView() {
                // The divider is created once and reused, so every rebuild from the observer works
                // with the same decoration instance.
                if(divider == null) {
                        divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
                }

                // A fresh adapter is built on every call from the current cached feature state, so
                // each rebuild replaces the whole list rather than updating rows.
                adapter = new PreferenceAdapter(getActivity(), buildPreferenceItems());

                recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
                recyclerView.setLayoutManager(mLayoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                // Removing before adding keeps repeated calls from attaching the same divider
                // twice.
                recyclerView.removeItemDecoration(divider);
                recyclerView.addItemDecoration(divider);
                recyclerView.setAdapter(adapter);

                ItemClickSupport itemClickSupport = ItemClickSupport.addTo(recyclerView);
                itemClickSupport.setOnItemClickListener(this);
        }

        /**
         * Build list of call settings preferences and build the data model for it
         */
        public ArrayList<PreferenceItem> buildPreferenceItems() {
                // Create an array of Preference Item
                ArrayList<PreferenceItem> prefItems = new ArrayList<>();

                // First Item which is returned is always treated as Section Divider
                PreferenceItem prefBean = new PreferenceItem();
                prefBean.setType(128);
                prefItems.add(prefBean);

                prefBean = new PreferenceItem();
                prefBean.setType(2);
                prefBean.setLabel(getString(R.string.call_fwd_always));
                // 201: call forwarding always
                boolean bRet = isFeatureEnabled(201);
                // The status defaults to the "off" string and only switches to "on" when
                // isFeatureEnabled confirms the feature is active; no cached data gives "off".
                String fwdState = getString(R.string.off);
                if(bRet) {
                        fwdState = getString(R.string.on);
                }

                prefBean.setStatus(fwdState);
                prefItems.add(prefBean);
                return prefItems;
        }

        public void refreshList() {
        }

        /**
         * Method to return toggle state of call forward for the given feature
         *
         * @param featureId called to check if call forward features is on/off.
         * @return true if the call forward feature is on
         */
        private boolean isFeatureEnabled(int featureId){
                CallForwardNoAnswer mCallForwardData = null;

                // Check if this feature is controlled by us and is available
                CallSettingsManager.FeatureData<?> data = CallSettingsManager.getInstance().getFeature(featureId);
                // Returns true only when the feature exists, is supported, is available, and its
                // data is present and reports active; every other case, including null data, gives
                // false.
                if(data != null && data.isSupported() && data.isAvailable()) {
                        // Retrieve the call forward data
                        mCallForwardData = (CallForwardNoAnswer) data.getData();
                        if(mCallForwardData != null) {
                                return mCallForwardData.isActive();
                        }
                }
                return false;
        }

        /**
         * Method to request call forward data asynchronously from server
         */
        public void requestCallForwardInfo() {
                AppLogger.logDebug(TAG, "Requesting for updated call forward info");
                // bProgress records whether a request was actually sent, so the progress indicator
                // is never shown when nothing will later come back to hide it.
                boolean bProgress = false;
                // Retrieve the call forward data (201: call forwarding always)
                CallSettingsManager.FeatureData<?> data = CallSettingsManager.getInstance().getFeature(201);
                // Unlike isFeatureEnabled, sending the request only needs the feature to be
                // supported, not available.
                if(data != null && data.isSupported()){
                // Request for feature data
                CallSettingsManager.getInstance().requestFeature(data);
                bProgress = true;
                }
                if (bProgress) {
                        IrisUtils.showProgress(getActivity(), "");
                }


        }

        /**
         * Observer for call forward on android
         */
        class CallForwardObserver extends ContentObserver {

                public CallForwardObserver(Handler handler) {
                        super(handler);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                        try {
                                super.onChange(selfChange, uri);
                                // That URI only asks to hide the progress; any other URI rebuilds
                                // the list from the cache and then hides the progress as well.
                                if (uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
                                        IrisUtils.hideProgress();
                                } else {
                                        Activity hostActivity = getActivity();
                                        // getActivity is null once the fragment is detached, and
                                        // setupRecyclerView needs the activity for its adapter, so
                                        // the rebuild is skipped then.
                                        if (hostActivity != null) {
                                                setupRecyclerView();
                                        }
                                        IrisUtils.hideProgress();
                                }
                        } catch (Exception exp) {
                                // Any exception during the update is logged here instead of
                                // propagating into the code that dispatched the change.
                                AppLogger.logException(TAG, exp.getMessage(), exp);
                        }
                }

        }

        @Override
        protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseInstance, Toolbar.OnMenuItemClickListener menuListener) {
                // onPrepareOptionsMenu shows only items whose ids appear in getMenuOptionIds; this
                // class keeps the inherited empty array, so every dialpad menu item ends up
                // hidden. A null listener makes the dialog use its own navigation listener.
                baseInstance.inflateToolbarMenu(toolbar, R.menu.dialpad, menuListener);
                onPrepareOptionsMenu(toolbar.getMenu());
                baseInstance.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
        }

        @Override
        protected boolean handleMenuItem(MenuItem item) {
                // This class does not override onOptionsItemSelected, so the Fragment default
                // result is returned.
                return onOptionsItemSelected(item);
        }

        @Override
        protected void setNavigation(boolean handlingMenu, int icon, View.OnClickListener listener) {
                ((HomeScreenActivity) getActivity()).configureHomeButton(handlingMenu, listener, icon);
        }

        @Override
        public void onStart() {
                super.onStart();
                // Register observer for receiving any messages from base layer
                observer = new CallForwardObserver(handler);
                // A new observer is registered on each start and unregistered in onStop, so list
                // rebuilds only happen while the fragment is started.
                CallSettingsManager.getInstance().registerObserver(observer);
        }

        @Override
        public void onStop() {
                super.onStop();
                // Unregister the observer registered for call forward
                if (observer != null) {
                        CallSettingsManager.getInstance().unregisterObserver(observer);
                }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
                ((HomeScreenActivity) getActivity()).configureHomeButton(false, null, -1);
        }


        @Override
        public void onItemClick(RecyclerView recyclerView, int position, View view) {
                // Rows are matched by label string, not position; position 0, the section item
                // with no label, matches none of the branches and does nothing.
                PreferenceItem pref = (PreferenceItem)adapter.getItem(position);

                // Feature ids: 201 always, 202 no answer, 203 busy, 204 not reachable
                if(pref != null) {
                        if (getString(R.string.call_fwd_always).equals(pref.getLabel())){
                                ((HomeScreenActivity)getActivity()).showCallForwardSettingsScreen(201,getFragmentManager());
                }
                        else if (getString(R.string.call_fwd_no_answer).equals(pref.getLabel())){
                                ((HomeScreenActivity)getActivity()).showCallForwardSettingsScreen(202,getFragmentManager());
                        }
                        else if (getString(R.string.call_fwd_not_reachable).equals(pref.getLabel())){
                                ((HomeScreenActivity)getActivity()).showCallForwardSettingsScreen(204,getFragmentManager());
                        }
                        else if (getString(R.string.call_fwd_busy).equals(pref.getLabel())){
                                ((HomeScreenActivity)getActivity()).showCallForwardSettingsScreen(203,getFragmentManager());
                }
        }
        }
}
