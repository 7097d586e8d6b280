/*
 * Shows and edits the Anywhere call settings that CallSettingsManager caches under feature 207, as
 * a RecyclerView list. The list has an alert-all-locations switch, one row per stored location and
 * an add-location row. The view asks the manager to load the feature, and a LocationObserver
 * registered with the manager rebuilds the whole list and hides the progress dialog whenever a
 * change is reported. Switch flips are written straight into the list's PreferenceItem objects.
 * Clicking the toolbar view with id toolbar_cancel runs SaveAnywhereTask, which compares an edited
 * copy of the cached settings with the original, sends any difference, reloads the feature and
 * pops the screen.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.AnywhereSettings;
import com.belrito.android.xsilibrary.core.ServiceError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.image.AsyncTaskBase;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;

/**
 * This class provides the functionality to manage the settings of BWKS Anywhere
 */
public class AnywhereFragment extends ToolbarFragment implements View.OnClickListener, ItemClickSupport.ItemClickListener{

    public static final String TAG = AnywhereFragment.class.getSimpleName();
    private View rootView;
    private PreferenceAdapter adapter;
    private RecyclerView.ItemDecoration itemDivider;
    private RecyclerView recyclerView;
    /**
     * Kept so SaveAnywhereTask can read the switch state; SwitchListener updates this same object
     * through the adapter, and it is replaced each time the list is rebuilt.
     */
    private PreferenceItem allLocationsItem;
    /**
     * Non-null only while registered with CallSettingsManager; onStop and onDestroy set it back to
     * null so each registration is undone once.
     */
    private LocationObserver observer;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so
     * LocationObserver.onChange is delivered on that thread's queue.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isTablet resource turns the fragment's own options menu off on tablets and on
        // elsewhere.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the container plays no part in the root's layout.
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        Analytics.getInstance().trackScreen("BroadWorks Anywhere");
        return rootView;
    }

    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is first built from whatever settings are already cached, then a load is
        // started; its completion reaches the observer registered in setupView, which rebuilds the
        // list.
        setupView(view);
        setupRecyclerView();
        setupData();
        requestAnywhereData();
    }

    public void setupView(@Nullable View view){
        getToolbar();
        setHeader(Branding.getBrandedString(getContext(),R.string.broadworks_anywhere), null, null,null,getString(R.string.save));
        // Clicks on this view go to onClick, which starts the save only for the id toolbar_cancel.
        getCancelView().setOnClickListener(this);
        // The observer is registered on every view creation, and again in onStart after a stop;
        // it is cleared in onStop or onDestroy, so the list refreshes only while the screen is shown.
        observer = new LocationObserver(handler);
        CallSettingsManager.getInstance().registerObserver(observer);

    }

    /**
     * Builds a fresh adapter from the current cached settings on every call, so it serves both
     * first setup and each refresh from LocationObserver.
     */
    public void setupRecyclerView() {
        if (itemDivider == null) {
            itemDivider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }
        SwitchListener preferenceListener = new SwitchListener();
        adapter = new PreferenceAdapter(getActivity(), buildPreferenceItems());
        adapter.setSwitchListener(preferenceListener);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removing before adding keeps repeated calls from stacking the same divider on the list.
        recyclerView.removeItemDecoration(itemDivider);
        recyclerView.addItemDecoration(itemDivider);
        recyclerView.setAdapter(adapter);
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(recyclerView);
        itemClickSupport.setOnItemClickListener(this);
    }

    public void setupData(){

    }

    /**
     * The progress dialog is shown only when the feature exists and is available, and
     * LocationObserver hides it when the manager reports a change. If the feature is missing,
     * nothing is requested and the list stays as built from the cache.
     */
    public void requestAnywhereData() {
        // feature id 207 holds the BroadWorks Anywhere settings
        CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeature(207);
        if (featureData != null && featureData.isAvailable()) {
            IrisUtils.showProgress(getActivity(), "");
            AppLogger.logVerbose(TAG, "Requesting for any where data");
            CallSettingsManager.getInstance().startFeatureLoad(featureData);
        }
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener menuItemClickListener) {
        baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, menuItemClickListener);
        // Applies the fragment's menu preparation to the menu that was just inflated into the
        // toolbar.
        onPrepareOptionsMenu(toolbar.getMenu());
        baseDialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * resId is ignored and the arrow drawable is always used; the cast requires the host activity
     * to be HomeScreenActivity.
     */
    @Override
    protected void setNavigation(boolean visible, int resId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).configureHomeButton(visible, listener, R.drawable.action_top_nav_arrow);
    }

    /**
     * Returns false unless feature 207 is available, loaded and holds settings; otherwise returns
     * the alert-all-locations flag, which seeds the switch.
     */
    private boolean isAnywhereEnabled() {
        CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeature(207);
        if (featureData != null && featureData.isAvailable()) {
            if (featureData.isLoaded()) {
                AnywhereSettings mAnyWhereData = (AnywhereSettings) featureData.getData();
                if (mAnyWhereData != null) {
                    return mAnyWhereData.isAlertAllLocations();
                }
            }
        }
        return false;
    }

    /**
     * Appends one row per location to the given list and returns that same list. Nothing is added
     * when the feature is unavailable, not yet loaded, holds no settings or has an empty location
     * list.
     */
    private ArrayList<PreferenceItem> addLocationItems(ArrayList<PreferenceItem> itemList) {
        AppLogger.logVerbose(TAG, "Populating the BWKS Anywhere data");
        CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeature(207);
        if (featureData != null && featureData.isAvailable()) {
            if (featureData.isLoaded()) {
                AnywhereSettings mAnyWhereData = (AnywhereSettings) featureData.getData();
                if (mAnyWhereData != null) {
                    ArrayList<AnywhereLocation> locDataArrayList = mAnyWhereData.getAnywhereLocations();
                    if (locDataArrayList != null && locDataArrayList.size() > 0) {
                        for (AnywhereLocation locData : locDataArrayList) {
                            PreferenceItem bean = new PreferenceItem();
                            // Each row gets type 2 and group 7; onItemClick uses group 7 to open
                            // the edit screen with the row's label, which is the phone number.
                            bean.setType(2);
                            bean.setLabel(locData.getPhoneNumber());
                            // A null description is shown as an empty sub-label.
                            bean.setSubLabel(locData.getDescription() == null ? "" : locData.getDescription());
                            bean.setStatus(locData.isActive() ? getString(R.string.on) : getString(R.string.off));
                            bean.setGroupId(7);
                            itemList.add(bean);
                        }
                    }
                }
            }
        }
        return itemList;
    }

    /**
     * Item order: a type 128 item, the alert-all switch (type 8), another type 128 item, the
     * location rows, a further type 128 item only if rows were added, then the add-location row
     * (type 16). For example, two locations give 3 + 2 + 1 + 1 = 7 items, and none gives 4.
     */
    private ArrayList<PreferenceItem> buildPreferenceItems() {
        ArrayList<PreferenceItem> list = new ArrayList<>();
        PreferenceItem bean;

        bean = new PreferenceItem();
        bean.setType(128);
        list.add(bean);

        allLocationsItem = new PreferenceItem();
        allLocationsItem.setType(8);
        allLocationsItem.setLabel(getString(R.string.alert_all_locations));
        allLocationsItem.setSelected(isAnywhereEnabled());
        list.add(allLocationsItem);

        bean = new PreferenceItem();
        bean.setType(128);
        list.add(bean);

        // addLocationItems mutates the list in place, so comparing sizes tells whether any
        // location rows were added.
        int beforeSize = list.size();
        addLocationItems(list);
        if (beforeSize != list.size()) {
            bean = new PreferenceItem();
            bean.setType(128);
            list.add(bean);
        }

        bean = new PreferenceItem();
        bean.setType(16);
        bean.setLabel(getString(R.string.add_location));
        list.add(bean);

        return list;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        PreferenceItem preferenceItem = (PreferenceItem) adapter.getItem(position);
        if (preferenceItem != null) {
            if (getString(R.string.add_location).equals(preferenceItem.getLabel())) {
                ((HomeScreenActivity) getActivity()).showAddLocationScreen(null, getFragmentManager());
            }
            if (preferenceItem.getGroupId() == 7) {
                ((HomeScreenActivity) getActivity()).showAddLocationScreen(preferenceItem.getLabel(), getFragmentManager());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers only if onStop cleared the observer, so the registration made in setupView is
        // not doubled.
        if (observer == null) {
            observer = new LocationObserver(handler);
            CallSettingsManager.getInstance().registerObserver(observer);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (observer != null) {
            // While stopped, reloads that finish do not rebuild the list; onStart registers a new
            // observer on return.
            CallSettingsManager.getInstance().unregisterObserver(observer);
            observer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers destruction without a preceding stop; the null check stops a second unregister.
        if (observer != null) {
            CallSettingsManager.getInstance().unregisterObserver(observer);
            observer = null;
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.toolbar_cancel){
            SaveAnywhereTask saveOperation = new SaveAnywhereTask();
            saveOperation.execute();
        }
    }

    /**
     * onPreExecute builds the updated settings and decides whether to send, doInBackground sends
     * them, and onPostExecute reports the outcome and closes the screen. errorCode stays 0 unless
     * a caught exception sets it, and 0 is read as success.
     */
    class SaveAnywhereTask extends AsyncTaskBase<Void, Void, Boolean> {
        private int errorCode;
        private String errorMessage;
        private AnywhereSettings updatedData;
        private AnywhereSettings originalData;
        /**
         * Set when there is nothing to send; doInBackground then returns true without calling
         * saveAnywhereData.
         */
        private boolean skipSave;

        @Override
        protected void onPreExecute() {
            AppLogger.logVerbose(AnywhereFragment.TAG, "Updating the Anywhere data in the server");
            CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeature(207);
            if (featureData != null && featureData.isAvailable() && featureData.isLoaded()) {
                originalData = (AnywhereSettings) featureData.getData();
                if (originalData != null) {
                    updatedData = new AnywhereSettings();
                    CallSettingsManager.getInstance().copyAnywhereData(updatedData, originalData);
                    boolean enabled = false;
                    // The overall enabled flag is true if at least one location is active. For
                    // example, locations flagged off, on, off give true, and an empty list gives
                    // false.
                    for (AnywhereLocation data : updatedData.getAnywhereLocations()) {
                        if (data.isActive()) {
                            enabled = true;
                            break;
                        }
                    }
                    updatedData.setEnabled(enabled);
                    // Reads the switch state through allLocationsItem, which SwitchListener keeps
                    // in step with the switch.
                    updatedData.setAlertAllLocations(allLocationsItem.isSelected());
                    // If the copied settings match the originals there is nothing to send, so the
                    // task skips the send and reports success; returning skips the progress
                    // dialog.
                    if (CallSettingsManager.getInstance().isSameAnywhereData(originalData, updatedData)) {
                        skipSave = true;
                        return;
                    }
                }
                IrisUtils.showProgress(rootView.getContext(), "");
            } else {
                // Without loaded settings there is nothing to compare, so the save is skipped and
                // reported as success.
                skipSave = true;
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (skipSave) {
                return true;
            }
            try {
                CallSettingsManager.getInstance().saveAnywhereData(updatedData, originalData);
            } catch (XsiRequestException e) {
                ServiceError xsiError = e.getXsiError();
                errorMessage = xsiError.getErrorMessage();
                errorCode = xsiError.getErrorCode();
            } catch (UnauthorizedXsiException ex) {
                errorMessage = ex.getMessage();
                errorCode = -2;
            } catch (MissingCredentialsException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (NetworkProblemException ex) {
                errorMessage = ex.getMessage();
                errorCode = -1;
            } catch (XsiException e) {
                errorMessage = e.getMessage();
                errorCode = -3;
            }
            // Example: a NetworkProblemException leaves errorCode at -1, so false is returned.
            return (errorCode == 0 ? true : false);
        }

        @Override
        protected void onPostExecute(Boolean val) {
            AppLogger.logVerbose(TAG, "Updating the Anywhere data in the server- status :" + val);
            // On failure the progress dialog is hidden and the screen is still popped after
            // the notification is raised.
            if (!val) {
                // The notification carries the recorded code and message, stamped with the current
                // time.
                Notification2 bean = new Notification2(errorCode, errorMessage, System.currentTimeMillis());
                SystemNotificationManager.getInstance().raise(bean);
                IrisUtils.hideProgress();
            } else {
                CallSettingsManager.FeatureData<?> feature = CallSettingsManager.getInstance().getFeature(207);
                if (feature != null && feature.isAvailable() && feature.isLoaded()) {
                    // Resetting and then requesting the feature reloads the saved settings instead
                    // of keeping the cached copy; the reload's change notification later reaches
                    // LocationObserver.
                    feature.reset();
                    CallSettingsManager.getInstance().requestFeature(feature);
                }
                IrisUtils.hideProgress();
            }
            ((HomeScreenActivity) getActivity()).popFragment(getResources().getBoolean(R.bool.isTablet));
        }
    }

    /**
     * Writes switch flips into the adapter's PreferenceItem objects, which is how the alert-all
     * switch state reaches SaveAnywhereTask. It relies on each switch view carrying its adapter
     * position as an integer tag under preference_slideswitch.
     */
    public class SwitchListener implements CompoundButton.OnCheckedChangeListener {

        public void onSwitchOn(View view) {
            int position = (int) view.getTag(R.id.preference_slideswitch);
            PreferenceItem preferenceItem = (PreferenceItem) adapter.getItem(position);
            if (preferenceItem != null)
                preferenceItem.setSelected(true);
        }

        public void onSwitchOff(View view) {
            int position = (int) view.getTag(R.id.preference_slideswitch);
            PreferenceItem preferenceItem = (PreferenceItem) adapter.getItem(position);
            if (preferenceItem != null)
                preferenceItem.setSelected(false);
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                onSwitchOn(compoundButton);
            } else {
                onSwitchOff(compoundButton);
            }
        }
    }

    /**
     * Receives change notifications from CallSettingsManager. The observer:dismissprogress URI
     * only hides the progress dialog. Any other URI rebuilds the list and then hides the dialog.
     * Exceptions are logged rather than thrown.
     */
    class LocationObserver extends ContentObserver {

        public LocationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                if (uri.toString().equalsIgnoreCase("observer:dismissprogress"))
                    IrisUtils.hideProgress();
                else {
                    Activity activity = getActivity();
                    // getActivity() returns null once the fragment is detached, and in that case
                    // the list is not rebuilt.
                    if (activity != null) {
                        setupRecyclerView();
                    }
                    IrisUtils.hideProgress();
                }
            } catch (Exception e) {
                AppLogger.logException(TAG, e.getMessage(), e);
            }
        }
    }
}
