/*
 * Shows the Settings & About screen as a RecyclerView of preference rows built from resource flags
 * and stored global booleans. When the view is created, setupViews configures the toolbar and
 * registers a ContentObserver with CallSettingsManager, and then buildPreferenceList creates a
 * fresh adapter. The observer calls buildPreferenceList again on each change, and onDestroy
 * unregisters it. Row clicks are routed by comparing the row label with string resources. Switch
 * changes from the adapter go through PreferenceSwitchListener, which writes the new value and
 * then reloads the item's selected state from storage or the logging manager.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.ikusicloud.SmartParrot.R;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.PreferenceItem;

import java.util.ArrayList;

import org.belrito.iris.activity.DialogDelegate;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.logging.LogManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Fragment to show settings and about preference list
 */
public class SettingsAboutFragment extends BaseDialogFragment implements ItemClickSupport.OnItemClickListener {
    public static final String TAG = SettingsAboutFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    private View rootView;
    private View.OnClickListener backClickListener;
    private SettingsObserver settingsObserver;
    private PreferenceSwitchListener preferenceListener;
    private ListDividerDecoration divider;
    /**
     * The handler is given to SettingsObserver, so change callbacks are delivered on this
     * handler's thread rather than the notifier's.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // STYLE_NO_FRAME draws no dialog frame, so the AppDialogTheme style governs the look.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        // The screen is tracked each time the content view is created, not once per fragment
        // instance.
        Analytics.getInstance().trackScreen("Settings & About");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupViews must run before buildPreferenceList; the two hooks run only after the list is
        // attached.
        setupViews(view);
        buildPreferenceList();
        this.onSetupAfterViews();
        this.onSetupFinished();

    }

    /**
     * Initialize toolbar with arrow and Settings &amp; About title and register for settings changes
     */
    public void setupViews(View root) {
        setCloseIcon(R.drawable.action_top_nav_arrow);
        setTitle(R.string.settings_about);
        setActionVisibility(View.GONE);

        settingsObserver = new SettingsObserver(handler);
        CallSettingsManager.getInstance().registerObserver(settingsObserver);

        if (this.backClickListener == null)
            this.backClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popBackStackIfNeeded();
                }
            };
    }

    public void buildPreferenceList() {
        // The divider is created once and reused. Removing it before adding it again keeps
        // rebuilds from stacking duplicate dividers.
        if (divider == null)
            this.divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);

        // setup list to be used for the settings preference screen
        PreferenceSwitchListener switchListener = new PreferenceSwitchListener();

        // build a new adapter
        adapter = new PreferenceAdapter(getActivity(), buildPreferenceItems());
        // A new adapter and switch listener are made on every build, so a rebuild triggered by the
        // observer picks up current stored values.
        adapter.setSwitchListener(switchListener);

        // setting the recyclerview id and adapter
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.removeItemDecoration(divider);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);

        // attaching the click listener on the recyclerview
        ItemClickSupport itemClickSupport = ItemClickSupport.attachTo(recyclerView);
        itemClickSupport.setOnItemClickListener(this);

    }

    public void onSetupAfterViews() {
    }

    public void onSetupFinished() {
    }

    /**
     * Builds the list of preference items shown on this screen
     *
     * @return list of PreferenceItem objects
     */
    private ArrayList<PreferenceItem> buildPreferenceItems() {
        ArrayList<PreferenceItem> list = new ArrayList<>();
        PreferenceItem prefItem = new PreferenceItem();

        // add top spacer
        PreferenceItem spacerTop = new PreferenceItem();
        spacerTop.setType(128);
        list.add(spacerTop);

        // add help
        if (!TextUtils.isEmpty(getString(R.string.helpURL))) {
            prefItem = new PreferenceItem();
            prefItem.setType(2);
            prefItem.setLabel(getString(R.string.help));
            list.add(prefItem);
        }
        // add about
        prefItem = new PreferenceItem();
        prefItem.setType(2);
        prefItem.setLabel(getString(R.string.about));
        list.add(prefItem);

        // add bottom spacer
        PreferenceItem spacerBottom = new PreferenceItem();
        spacerBottom.setType(128);
        list.add(spacerBottom);

        // Check against a configuration parameter to determine whether the App needs to
        // show the send analytics section
        Context context = getAppContext();
        boolean showSendAnalyticsSection = true;
        if (context != null) {
            // configuration parameter allowUserControl can override sending analytics
            showSendAnalyticsSection = IrisUtils.getBooleanResource(context, R.bool.allowUserControl, true);
            boolean vendorTrackingDisabled = IrisUtils.getBooleanResource(context, R.bool.disableBelriToTracking,false);
            String providerStringID = IrisUtils.getStringResource(context, R.string.providerTrackingId, null);

            // Example: allowUserControl true, disableBelriToTracking true and an empty
            // providerTrackingId hide the row. Changing any one of the three keeps it.
            if (showSendAnalyticsSection &&
                    vendorTrackingDisabled &&
                    TextUtils.isEmpty(providerStringID))
            {
                // Built-in tracking is disabled and no provider tracking id is configured,
                // so the user controlled send analytics option is not offered
                showSendAnalyticsSection = false;
            }
        }

        // add send analytics if user is allowed to control sharing of analytics data
        if (showSendAnalyticsSection) {
            boolean sendAnalytics = true;
            if (context != null) {
                sendAnalytics = IrisUtils.getBooleanResource(context, R.bool.sendAnalytics, true);
            }

            prefItem = new PreferenceItem();
            prefItem.setType(8);
            prefItem.setLabel(getString(R.string.send_analytics));
            // The stored "send_analytics" value wins; the sendAnalytics resource only supplies the
            // default when nothing is stored.
            prefItem.setSelected(PreferenceUtil.getGlobalBoolean("send_analytics", sendAnalytics));
            list.add(prefItem);
        }

        // add troubleshooting
        prefItem = new PreferenceItem();
        prefItem.setType(1);
        prefItem.setLabel(getString(R.string.troubleshooting));
        list.add(prefItem);

        // add detailed logging if it is enabled for the build.
        boolean logsDisabledByBuild = getResources().getBoolean(R.bool.disable_logging);
        if (!logsDisabledByBuild) {
            prefItem = new PreferenceItem();
            prefItem.setType(8);
            prefItem.setLabel(getString(R.string.detailed_logging));
            LogManager.getInstance(context);

            // Detailed logging shows as on when no value has been stored.
            prefItem.setSelected(PreferenceUtil.getGlobalBoolean("enable_logging", true));
            list.add(prefItem);
        }

        // Add Crash Reporting
        prefItem = new PreferenceItem();
        prefItem.setType(8);
        prefItem.setLabel(getString(R.string.crash_reporting));
        prefItem.setSelected(PreferenceUtil.getGlobalBoolean("crash_reporting", true));
        list.add(prefItem);

        // add email logs if it is not disabled by the build.
        if (!logsDisabledByBuild) {
            prefItem = new PreferenceItem();
            prefItem.setType(2);
            prefItem.setStatus("");
            prefItem.setLabel(getString(R.string.email_logs_to_support));
            list.add(prefItem);

            // add the disclaimer about what information is in the logs.
            prefItem = new PreferenceItem();
            prefItem.setType(2048);
            // The privacy policy label is passed as the format argument of the disclaimer message.
            String disclaimer = String.format(getString(R.string.email_logs_disclaimer_message),
                    getString(R.string.privacy_policy));
            prefItem.setLabel(disclaimer);
            list.add(prefItem);
        }

        return list;
    }

    /**
     * Item click listener
     *
     * @param recyclerView Recycler view instance of preference adapter
     * @param position     - clicked position
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View view) {
        // Routing is by label text, so the string resources must differ. If two matched strings
        // were equal, the earlier branch would always win.
        Context context = view.getContext();
        // Rows for which the adapter returns null are ignored.
        PreferenceItem preferenceItem = (PreferenceItem) adapter.getItem(position);
        if (preferenceItem != null) {
            //If it's help, open the help page
            if (TextUtils.equals(preferenceItem.getLabel(), getString(R.string.help))) {
                IrisUtils.openHelpUrl();
            } else if (TextUtils.equals(preferenceItem.getLabel(), getString(R.string.about))) { //If it's about section, Launch the about Page
                this.showAboutScreen();
            } else if (TextUtils.equals(preferenceItem.getLabel(), getString(R.string.email_logs_to_support))) {
                // sends the logs
                LogManager debugUtil = LogManager.getInstance(context);
                debugUtil.sendLogEmail(getActivity());
                Analytics.getInstance().getInternalEvents().logTroubleshooting("Send Support Logs", null);
            } else if (TextUtils.equals(preferenceItem.getLabel(), getString(R.string.detailed_logging)) ||
                    TextUtils.equals(preferenceItem.getLabel(), getString(R.string.send_analytics)) ||
                    TextUtils.equals(preferenceItem.getLabel(), getString(R.string.crash_reporting))) {
                if (preferenceListener != null) {
                    preferenceListener.applyPreference(view, preferenceItem,
                            !preferenceItem.isSelected());

                    // Notify the adapter to rebuild and refresh to get any new items
                    adapter.refreshItems();
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // De-register for settings manager
        CallSettingsManager.getInstance().unregisterObserver(settingsObserver);
        // After the observer is unregistered, the back stack is popped here too, under the same
        // guard as the back button.
        this.popBackStackIfNeeded();
    }

    /**
     * Pops only when the state is not yet saved, since popping after save throws, and when more
     * than one entry exists. With a count of 1, nothing happens.
     */
    public void popBackStackIfNeeded() {
        FragmentManager manager  = this.getActivity().getSupportFragmentManager();
        if (!manager.isStateSaved() && manager.getBackStackEntryCount() > 1) {
            manager.popBackStack();
        }
    }

    class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        /**
         * Rebuilds the preference list when the observed settings change
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Any failure during the rebuild is logged and swallowed, so the notifier never sees
            // the exception.
            try {
                super.onChange(selfChange, uri);
                Activity activity = getActivity();
                // Skip rebuilding once the fragment is detached, since buildPreferenceList needs a
                // context and the root view.
                if(activity != null) {
                    buildPreferenceList();
                }
            } catch (Exception ex) {
                AppLogger.logException(TAG, ex.getMessage(), ex);
            }
        }

    }

    public void showAboutScreen() {
        AppLogger.logInfo(TAG, "Launching About Screen");
        Activity activity = getActivity();
        // When detached, nothing is shown.
        if (activity != null) {
            DialogDelegate delegate = DialogDelegate.attach(activity);
            AboutFragment dialog = new AboutFragment();
            delegate.showDialog(dialog, AboutFragment.TAG);
        }

    }

    public class PreferenceSwitchListener implements CompoundButton.OnCheckedChangeListener {

        /* switch on */
        public void onSwitchOn(View view) {
            // The adapter must tag each switch with its Integer position under this key; a missing
            // tag fails when unboxed.
            int position = (Integer) view.getTag(R.id.preference_slideswitch);
            PreferenceItem item = (PreferenceItem) adapter.getItem(position);
            applyPreference(view,item,true);
        }

        /* switch off */
        public void onSwitchOff(View view) {
            int position = (Integer) view.getTag(R.id.preference_slideswitch);
            PreferenceItem item = (PreferenceItem) adapter.getItem(position);
            applyPreference(view, item,false);
        }

        private void applyPreference(View view, PreferenceItem item, boolean selected) {
            if (TextUtils.equals(item.getLabel(), getString(R.string.detailed_logging))) {
                // Logging changes only when the item's shown state matches the current
                // file-logging state: on with on, or off with off. In every case the item is then
                // reset to the actual file-logging state, so a skipped change leaves the switch
                // truthful.
                Runnable activateLogging = () -> {
                    Context ctx = getAppContext();
                    LogManager debugUtil = LogManager.getInstance(ctx);
                    if (item.isSelected() && debugUtil.isFileLoggingEnabled()) {
                        debugUtil.setLoggingEnabledEverywhere(selected);
                    } else if (!item.isSelected() && !debugUtil.isFileLoggingEnabled()) {
                        debugUtil.setLoggingEnabledEverywhere(selected);
                    }
                    item.setSelected(debugUtil.isFileLoggingEnabled());
                };
                // Passed as the second callback to the storage request; it unchecks the switch
                // when the view is a CompoundButton.
                Runnable abort = () -> {
                    if (view instanceof CompoundButton) {
                        ((CompoundButton) view).setChecked(false);
                    }
                };
                // Turning logging on waits for storage permission; turning it off applies at once.
                if (selected) {
                    PermissionManager.requestStorageWithDenial(SettingsAboutFragment.this.getActivity(), activateLogging, abort);
                } else {
                    activateLogging.run();
                }
                // The toggle is logged right away, before the permission outcome is known.
                Analytics.getInstance().getInternalEvents().logTroubleshooting("Toggle Detail Logging",
                        selected ? "on" : "off");
            } else if (TextUtils.equals(item.getLabel(), getString(R.string.send_analytics))) {
                PreferenceUtil.putGlobalBoolean("send_analytics", selected);
                // The value is read back from storage, with true as the default, so the item
                // reflects what was actually saved.
                item.setSelected(PreferenceUtil.getGlobalBoolean("send_analytics", true));
                Analytics.getInstance().getInternalEvents().logTroubleshooting("Toggle Send Analytics",
                        selected ? "on" : "off");
            } else if (item.getLabel().equalsIgnoreCase(getString(R.string.crash_reporting))) {
                PreferenceUtil.putGlobalBoolean("crash_reporting", selected);
                item.setSelected(PreferenceUtil.getGlobalBoolean("crash_reporting", true));
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each checked change is forwarded to the on or off handler, which looks up the item
            // by the view's position tag.
            if (isChecked) {
                onSwitchOn(buttonView);
            } else {
                onSwitchOff(buttonView);
            }
        }
    }
}
