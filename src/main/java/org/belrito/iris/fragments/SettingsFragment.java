/*
 * Builds and runs a settings screen. It is a RecyclerView list of PreferenceItem rows, and which
 * rows appear depends on config details, license flags, the app mode, resource booleans and stored
 * values. Row taps and switch toggles are routed by comparing each row's label with string
 * resources. On the first view creation a progress indicator is shown and background requests are
 * counted in loadCount. Replies that arrive through the local broadcast receiver or the
 * CallSettingsManager observer count that number down, and the indicator hides at zero. The
 * observer also rebuilds the whole list on every change. onDestroy unregisters both the receiver
 * registered in onCreate and the observer registered in bindViews.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.umslibrary.model.VCardBean;
import com.ikusicloud.SmartParrot.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.HubManager;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.logging.LogManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.AppPrefs;
import org.belrito.iris.util.FeatureFlags;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

public class SettingsFragment extends ToolbarFragment implements ItemClickSupport.OnItemClickListener {

    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Inflated layout kept so setupRecyclerView can find the RecyclerView inside it; it is set in
     * onCreateView, so setupRecyclerView must not run before that.
     */
    private View rootView;
    /**
     * Replaced by a new adapter with a freshly built item list each time setupRecyclerView runs;
     * label lookups in the receiver and refresh methods go to whichever instance is current.
     */
    private PreferenceAdapter adapter;
    private RecyclerView recyclerView;
    private PreferenceSwitchListener switchListener;
    /**
     * Current CallSettingsManager observer; bindViews swaps it for a new one and onDestroy
     * unregisters the last one.
     */
    private SettingsObserver settingsObserver;
    /**
     * Created once and reused, so the removeItemDecoration call in setupRecyclerView finds the
     * same instance and repeated setups do not stack dividers.
     */
    private ListDividerDecoration dividerDecoration;
    /**
     * Count of outstanding background loads: loadData adds one per request, and decrementLoadCount
     * subtracts one per reply and hides the progress at zero or below.
     */
    private int loadCount = 0;
    /**
     * Handler bound to the thread that constructs the fragment; SettingsObserver gets it so that
     * onChange is delivered on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set in onCreate and cleared on the first onViewCreated, so loadData runs once per fragment
     * instance even when the view is recreated.
     */
    private boolean initialLoad = false;

    /**
     * Handles the two local broadcast actions registered in onCreate; each matching action counts
     * as one finished load for the progress indicator.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Nothing is done once the fragment is detached, because the getString calls below
            // need an attached fragment.
            Activity activity = getActivity();
            if(activity != null) {
                if (getString(R.string.call_fwd_donotdisturb).equals(intent.getAction())) {
                    // The value is stored first so that later list rebuilds show it; the visible
                    // DND row is then updated only if present, since it is absent when DND is
                    // hidden by config or not licensed.
                    boolean data = intent.getBooleanExtra("donotdisturb_value", false);
                    PreferenceUtil.putBoolean("donotdisturb", data);
                    decrementLoadCount();

                    PreferenceItem preferenceItem = adapter.findItemByLabel(getString(R.string.dnd));
                    if (preferenceItem != null) {
                        preferenceItem.setSelected(data);
                        adapter.refresh();
                    }

                } else if("dual_persona_call_option_update".equals(intent.getAction())) {
                    AppLogger.logDebug(TAG, "update dual persona call option");
                    decrementLoadCount();
                    // The call-from row exists only with dual persona enabled and licensed, so the
                    // lookup can still return null and is checked.
                    if(IrisUtils.isDualPersonaEnabled()) {
                        final PreferenceItem preferenceItem = adapter.findItemByLabel(getString(R.string.call_from));
                        if (preferenceItem != null) {
                            setDualPersonaLabel(preferenceItem);
                            adapter.refresh();
                        }
                    }
                }

                // A one-shot launch flag in the arguments opens the call-from screen after the
                // first broadcast handled while attached; removing the key keeps later broadcasts
                // from opening it again.
                Bundle mBundle = getArguments();
                if(mBundle != null && mBundle.getBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", false)) {
                    if(getActivity() != null) {
                        ((HomeScreenActivity)getActivity()).disableMessagesAccessibility();
                        ((HomeScreenActivity)getActivity()).showCallFromScreen(getFragmentManager());
                        mBundle.remove("KEY_BUNDLE_LAUNCH_CALL_FROM");
                    }
                }
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered here, not in onCreateView, so it stays registered across view
        // recreation until onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getString(R.string.call_fwd_donotdisturb));
        intentFilter.addAction("dual_persona_call_option_update");

        // Options menu callbacks are enabled only on layouts where the isTablet resource is false.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);

        // Flags loadData as pending for the first onViewCreated.
        initialLoad = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout params are not resolved against
        // the container.
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);

        // Tracked on every view creation, not once per fragment instance.
        Analytics.getInstance().trackScreen("Settings");

        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: bindViews registers the observer, setupRecyclerView needs rootView
        // from onCreateView, and loadData then starts requests whose replies reach the observer
        // and the receiver.
        bindViews(view);
        setupRecyclerView();
        onLoadComplete();

        //additional background task we should perform when fragment view is ready
        if(initialLoad) {
            //data loading task
            initialLoad = false;
            loadData();
        }
    }

    /**
     * Each call unregisters the previous observer, registers a new one and keeps it in
     * settingsObserver. onDestroy unregisters that last one.
     */
    public void bindViews(final View root) {
        // getToolbar is called before the header is set; its return value is not kept.
        getToolbar();

        this.setHeader(getString(R.string.settings),  null, null, null, null);

        // Unregistering the previous observer first keeps repeated calls from leaving several
        // observers that would each rebuild the list.
        if (settingsObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(settingsObserver);
        }
        settingsObserver = new SettingsObserver(handler);
        CallSettingsManager.getInstance().registerObserver(settingsObserver);
    }


    /**
     * Rebuilds every row and a new adapter on each call. It runs from onViewCreated and from every
     * SettingsObserver change, so it must stay safe to repeat on the same RecyclerView.
     */
    public void setupRecyclerView(){

        if(dividerDecoration == null) {
            dividerDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }

        // A new listener is made for each setup and handed only to the adapter; it is not stored
        // in the switchListener field.
        PreferenceSwitchListener preferenceListener = new PreferenceSwitchListener();

        adapter = new PreferenceAdapter(getActivity(), buildPreferenceItems());
        adapter.setSwitchListener(preferenceListener);

        //recycler view
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        //layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        // A new LinearLayoutManager built from the app context replaces the previous one on each
        // setup.
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Removing before adding keeps exactly one divider decoration however many times this
        // method runs.
        recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.addItemDecoration(dividerDecoration);

        //assign adapter
        recyclerView.setAdapter(adapter);

        //touch support
        ItemClickSupport itemClickSupport = ItemClickSupport.attachTo(recyclerView);
        itemClickSupport.setOnItemClickListener(this);
    }

    /**
     * Called after data view has been loaded
     */
    public void onLoadComplete(){

    }

    /**
     * perform necessary background data load upon fragment created
     */

    public void loadData() {

        // The progress indicator is shown on the UI thread and stays until decrementLoadCount
        // brings loadCount to zero or less, or until onDestroy hides it.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                IrisUtils.showProgress(getActivity(), "");
            }
        });

        // This request is counted once; the dual persona branch of the receiver is what counts it
        // down.
        CallingModuleManager.getInstance().checkDualPersona();
        loadCount += 1;

        // The feature with id 200 is requested only when it exists and is supported, so this adds
        // one or two to loadCount. For example, starting from 0 with the feature supported,
        // loadCount becomes 2 and needs two decrements before the progress hides.
        CallSettingsManager.FeatureData<?> dndFeature = CallSettingsManager.getInstance().getFeature(200);
        if (dndFeature != null && dndFeature.isSupported()) {
            CallSettingsManager.getInstance().requestFeature(dndFeature);
            loadCount += 1;
        }
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
        // Inflates the main menu into the toolbar and passes the listener on for its item clicks.
        fragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);

        // onPrepareOptionsMenu is run directly on the freshly inflated menu so its items are
        // prepared right away.
        onPrepareOptionsMenu(toolbar.getMenu());

        // The close icon is set with a null click listener here.
        fragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, (View.OnClickListener) null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Toolbar menu clicks reuse the fragment's onOptionsItemSelected handling.
        return onOptionsItemSelected(item);
    }

    @Override
    protected void setNavigation(boolean handlingMenu, int icon, View.OnClickListener listener) {
        ((HomeScreenActivity)this.getActivity()).configureHomeButton(handlingMenu, listener, icon);
    }

    /**
     * Builds the ordered row list from the current config, licenses and stored values. Row types
     * follow the inline labels: 128 spacer, 1 header, 2 navigation, 8 slide switch, 2048 info.
     * Click and toggle handlers find rows by label, so each label must appear in the list at most
     * once for lookups to hit the intended row.
     */
    private ArrayList<PreferenceItem> buildPreferenceItems(){

        ArrayList<PreferenceItem> settingsListItems = new ArrayList<>();
        PreferenceItem preference = new PreferenceItem();

        preference = new PreferenceItem();
        preference.setType(128); // spacer
        settingsListItems.add(preference);

        ConfigDetailsBean configDetailsBean = IrisUtils.getConfigDetails();

        // The call settings row needs a non-null config that has web call settings enabled and a
        // non-empty URL.
        boolean callSettingsFeatureEnabled = configDetailsBean != null &&
                       configDetailsBean.isWebCallSettingsEnabled() &&
                       !TextUtils.isEmpty(configDetailsBean.getWebCallSettingsUrl());


        // Call settings are also shown in ML mode if the webCallSettingsUrl is specified
        if (IrisUtils.isMlMode() && !TextUtils.isEmpty(getString(R.string.webCallSettingsUrl))) {
            // In ML mode, a non-empty webCallSettingsUrl resource turns the row on even when the
            // config check above failed.
            callSettingsFeatureEnabled = true;
        }

        if (callSettingsFeatureEnabled) {
            AppLogger.logDebug(TAG, "call settings enabled");
            preference = new PreferenceItem();
            preference.setLabel(getString(R.string.call_settings));
            preference.setType(2); // navigation
            settingsListItems.add(preference);
        }

        // These license flags come from the util FeatureFlags; the config visibility flags below
        // default to true, so with a null config only the license decides.
        boolean callForwardAlwaysFeatureEnabled = FeatureFlags.getInstance().isCallForwardAlwaysLicensed();
        boolean dndFeatureEnabled = FeatureFlags.getInstance().isDoNotDisturbLicensed();
        boolean callFromOptionEnabled = FeatureFlags.getInstance().isCallFromLicensed();

        boolean showDND = true;
        boolean showCallFwd = true;

        if (configDetailsBean != null) {
            showDND = configDetailsBean.isShowDnd();
            showCallFwd = configDetailsBean.isShowCallForwarding();
        }

        // The DND switch shows the value stored under "donotdisturb", which the receiver writes;
        // it defaults to off.
        if (showDND && dndFeatureEnabled) {
            preference = new PreferenceItem();
            preference.setType(8); // slide switch
            preference.setLabel(getString(R.string.dnd));
            preference.setSelected(PreferenceUtil.getBoolean("donotdisturb", false));
            settingsListItems.add(preference);
        }

        // Add call forwarding to list if enabled in the config and is part of license
        if (showCallFwd && callForwardAlwaysFeatureEnabled) {
            preference = new PreferenceItem();
            preference.setType(2); // navigation
            preference.setLabel(getString(R.string.call_forward));
            settingsListItems.add(preference);
        }

        //calling settings
        preference = new PreferenceItem();
        preference.setType(2); // navigation
        preference.setLabel(getString(R.string.calling));

        String value;
        // Maps the stored outgoing call option to status text: 0 call_through, 1 call_back, 2
        // this_phone, 3 the VoIP label, and any other value dialing_unavailable.
        int option = CallSettings.getInstance().getOutgoingCallOption();

        if(option == 1){
            value = getString(R.string.call_back);
        }
        else if (option == 0){
            value = getString(R.string.call_through);
        }
        else if (option == 2){
            value = getString(R.string.this_phone);
        }
        else if (option == 3){
            value = IrisUtils.getVoipLabel();
        }
        else{
            value = getString(R.string.dialing_unavailable);
        }
        preference.setStatus(value);
        settingsListItems.add(preference);

        //call from
        if(callFromOptionEnabled && IrisUtils.isDualPersonaEnabled()) {
            // Added only when call-from is licensed and dual persona is on; its status comes from
            // setDualPersonaLabel, which the receiver also uses when an update arrives.
            preference = new PreferenceItem();
            preference.setType(2); // navigation
            preference.setLabel(getString(R.string.call_from));
            setDualPersonaLabel(preference);
            settingsListItems.add(preference);
        }

        //hub settings
        if(IrisUtils.isFullMode() && HubManager.getInstance().isHubSettingsEnabled()) {

            //spacer
            preference = new PreferenceItem();
            preference.setType(128);
            settingsListItems.add(preference);

            // The hub row shows On when "HUB_ENABLED" has never been stored.
            boolean hubEnabled = PreferenceUtil.getBoolean("HUB_ENABLED", true);

            preference = new PreferenceItem();
            preference.setType(2); // navigation
            preference.setLabel(getString(R.string.UC_One_Hub));
            if (hubEnabled) {
                preference.setStatus(getString(R.string.on));
            } else {
                preference.setStatus(getString(R.string.off));
            }
            settingsListItems.add(preference);
        }
        else{
            AppLogger.logDebug(TAG, "Hub settings is disabled. not showing Hub Preference Items.");
        }

        /*
        Show webex option
         */
        if (IrisUtils.isWebexCrossLaunchEnabled()) {
            preference = new PreferenceItem();
            preference.setType(2); // navigation
            preference.setLabel(getString(R.string.meeting));

            // getMeetingPlatform reads the current user's vCard; only a case-insensitive "webex"
            // selection shows the personal room text, and every other value shows my_room.
            if ("webex".equalsIgnoreCase(this.getMeetingPlatform())) {
                preference.setStatus(getString(R.string.webex_my_personal_room));
            } else {
                preference.setStatus(getString(R.string.my_room));
            }

            settingsListItems.add(preference);
        }

        // The analytics row is shown when allowUserControl is true, except when
        // disableBelriToTracking is true and providerTrackingId is empty. For example true, true
        // and "" gives false. With a null context the row stays visible.
        boolean isAnalyticsSettingsVisible = true;
        Context context = getAppContext();

        if (context != null) {
            isAnalyticsSettingsVisible = IrisUtils.getBooleanResource(context, R.bool.allowUserControl, true);
            boolean isBelritoAnalyticsDisabled = IrisUtils.getBooleanResource(context, R.bool.disableBelriToTracking, false);
            String trackingId = IrisUtils.getStringResource(context, R.string.providerTrackingId, null);
            if (isAnalyticsSettingsVisible && isBelritoAnalyticsDisabled && TextUtils.isEmpty(trackingId)) {
                isAnalyticsSettingsVisible = false;
            }
        }

        if (isAnalyticsSettingsVisible) {
            boolean isSendAnalyticsEnabled = true;

            if (context != null) {
                // The sendAnalytics resource only supplies the default for a user who has never
                // stored a value for the switch.
                isSendAnalyticsEnabled = IrisUtils.getBooleanResource(context, R.bool.sendAnalytics, true);
            }
            preference = new PreferenceItem();
            preference.setType(8); // slide switch
            preference.setLabel(getString(R.string.send_analytics));
            preference.setSelected(PreferenceUtil.getAppBoolean("send_analytics", isSendAnalyticsEnabled));
            settingsListItems.add(preference);
        }

        //spacer
        preference = new PreferenceItem();
        preference.setType(128);
        settingsListItems.add(preference);

        if (Call911Manager.shouldShowEmergencyLocationUpdateAtWill()) {
            preference = new PreferenceItem();
            preference.setType(2); // navigation
            preference.setLabel(getString(R.string.update_911_location));
            settingsListItems.add(preference);
        }

        if (IrisUtils.isUpdatePasswordEnabled()) {
            preference = new PreferenceItem();
            preference.setType(2); // navigation
            preference.setLabel(getString(R.string.update_password));
            // The row is disabled while a call is in progress; refreshPasswordPreference
            // recomputes this flag later on the current adapter.
            preference.setEnabled(!CallingModuleManager.getInstance().isCallInProgress());
            settingsListItems.add(preference);
        }

        // Attachment Section
        if (IrisUtils.isFullMode() && org.belrito.iris.core.FeatureFlags.getInstance().isAttachmentsAvailable()) {
            preference = new PreferenceItem();
            preference.setType(1); // header
            preference.setLabel(getString(R.string.attachments));
            settingsListItems.add(preference);

            preference = new PreferenceItem();
            preference.setType(2); // navigation
            preference.setLabel(getString(R.string.auto_download));

            // get the saved option
            int autoDownloadOptionValue = PreferenceUtil.getAppInt("AUTODOWNLOAD_OPTIONS", 0);
            String downLoadOption = null;
            if (autoDownloadOptionValue == 0) {
                downLoadOption = getString(R.string.never);
            } else if (autoDownloadOptionValue == 1) {
                downLoadOption = getString(R.string.wifi);
            } else if (autoDownloadOptionValue == 2) {
                downLoadOption = getString(R.string.wifi_cellular);
            }

            preference.setStatus(downLoadOption);
            settingsListItems.add(preference);
        }

        //troubleshooting
        preference = new PreferenceItem();
        preference.setType(1); // header
        preference.setLabel(getString(R.string.troubleshooting));
        settingsListItems.add(preference);

        // When disable_logging is true, both the detailed logging switch and the email-logs row
        // with its disclaimer are left out.
        boolean disableLogging = getResources().getBoolean(R.bool.disable_logging);
        if (!disableLogging) {
            preference = new PreferenceItem();
            preference.setType(8); // slide switch
            preference.setLabel(getString(R.string.detailed_logging));
            // LogManager.getInstance is called before the enable_logging flag is read; its return
            // value is not used here.
            LogManager.getInstance(context);
            preference.setSelected(PreferenceUtil.getAppBoolean("enable_logging", true));
            settingsListItems.add(preference);
        }

        preference = new PreferenceItem();
        preference.setType(8); // slide switch
        preference.setLabel(getString(R.string.crash_reporting));
        preference.setSelected(PreferenceUtil.getAppBoolean("crash_reporting", true));
        settingsListItems.add(preference);

        if (!disableLogging) {
            //Email logs to support
            preference = new PreferenceItem();
            preference.setType(2); // navigation
            preference.setStatus("");
            preference.setLabel(getString(R.string.email_logs_to_support));
            settingsListItems.add(preference);

            preference = new PreferenceItem();
            preference.setType(2048); // info
            // The disclaimer is built by formatting the privacy policy string into the message
            // template.
            String disclaimerMsg = String.format(getString(R.string.email_logs_disclaimer_message),
                    getString(R.string.privacy_policy));
            preference.setLabel(disclaimerMsg);
            settingsListItems.add(preference);
        }

        //notifications
        boolean enabled = getResources().getBoolean(R.bool.test_notification_alert_enabled);

        // The Notifications header needs full mode, but the test alert row below only needs the
        // resource, so outside full mode that row appears without the header.
        if(enabled && IrisUtils.isFullMode()){
            preference = new PreferenceItem();
            preference.setType(1); // header
            preference.setLabel(getString(R.string.notifications));
            settingsListItems.add(preference);
        }

        if (enabled) {
            preference = new PreferenceItem();
            preference.setType(2); // navigation
            preference.setLabel(getString(R.string.create_notification_alert));
            preference.setSelected(true);
            settingsListItems.add(preference);
        }

        if (IrisUtils.isFullMode()) {
            preference = new PreferenceItem();
            preference.setType(8); // slide switch
            preference.setLabel(getString(R.string.chat_heads));
            preference.setSelected(PreferenceUtil.getFlag("IS_HEADSUP", false));
            settingsListItems.add(preference);
        }

        // The call control switch needs both the runtime IrisUtils check and the xsiWidgetEnabled
        // resource to be true.
        boolean isXsiWidgetEnabled = IrisUtils.isXsiWidgetEnabled() && getResources().getBoolean(R.bool.xsiWidgetEnabled);
        if (isXsiWidgetEnabled) {
            preference = new PreferenceItem();
            preference.setType(8); // slide switch
            preference.setLabel(getString(R.string.call_control_notification));
            preference.setSelected(IrisUtils.isCallControlNotificationEnabled());
            settingsListItems.add(preference);
        }

        //contacts
        if (configDetailsBean != null) {
            // Each contact row depends on its own config flag; the shared header is added when at
            // least one of the three flags is on.
            boolean contactDisplayNameOrderEnabled = configDetailsBean.getContactDisplayNameOrderEnabled();
            boolean contactSortOrderEnabled = configDetailsBean.getContactSortOrderEnabled();
            boolean contactShortNamesEnabled = configDetailsBean.getContactShortNamesEnabled();

            if (contactDisplayNameOrderEnabled || contactSortOrderEnabled || contactShortNamesEnabled) {
                preference = new PreferenceItem();
                preference.setType(1); // header
                preference.setLabel(getString(R.string.contacts_header));
                settingsListItems.add(preference);
            }

            if (contactDisplayNameOrderEnabled) {
                preference = new PreferenceItem();
                preference.setType(2); // navigation
                preference.setLabel(getString(R.string.display_by));
                // Status comes from the in-memory IrisUtils fields, which the click dialogs update
                // together with the stored preferences.
                if (IrisUtils.displayFirstNameFirst) {
                    preference.setStatus(getString(R.string.first_name_first));
                } else {
                    preference.setStatus(getString(R.string.last_name_first));
                }
                settingsListItems.add(preference);
            }

            if (contactSortOrderEnabled) {
                preference = new PreferenceItem();
                preference.setType(2); // navigation
                preference.setLabel(getString(R.string.sort_by));
                if (IrisUtils.sortByFirstName) {
                    preference.setStatus(getString(R.string.first_name));
                } else {
                    preference.setStatus(getString(R.string.last_name));
                }
                settingsListItems.add(preference);
            }

            if (contactShortNamesEnabled) {
                preference = new PreferenceItem();
                preference.setType(2); // navigation
                preference.setLabel(getString(R.string.short_name));
                // The stored "shortName" key becomes a radio id through getShortNameId, and
                // getShortNameValue with forPref false turns that id into display text.
                preference.setStatus(getShortNameValue(false, getShortNameId()));
                settingsListItems.add(preference);
            }
        }
        return settingsListItems;
    }

    /**
     * Observer registered with CallSettingsManager. Every change rebuilds the list, and a change
     * carrying the "observer:dismissprogress" URI also counts as one finished load.
     */
    class SettingsObserver extends ContentObserver {

        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Exceptions from rebuilding, or from a null URI, are logged rather than thrown out of
            // onChange.
            try {
                super.onChange(selfChange, uri);
                // The whole URI string is compared, ignoring case.
                if (uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
                    //progress dismissed
                    decrementLoadCount();
                }

                // The rebuild comes after the load-count update and runs only while attached,
                // because setupRecyclerView needs the activity and string resources.
                Activity activity = getActivity();
                if(activity != null) {
                    setupRecyclerView();
                }
            } catch (Exception ex) {
                AppLogger.logException(TAG, ex.getMessage(), ex);
            }
        }
    }

    /*! Switch change listener helper class */
    public class PreferenceSwitchListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Reads the row position stored as an Integer tag under preference_slideswitch, then
         * applies the change as on.
         */
        public void onChecked(View view) {

            // The tag must be present and hold an Integer, or the unboxing cast fails.
            int position = (Integer)view.getTag(R.id.preference_slideswitch);

            PreferenceItem preferenceItem = (PreferenceItem) adapter.getItem(position);

            applyPreferenceChange(view, preferenceItem, true);
        }

        public void onUnchecked(View view) {

            // Same lookup as onChecked, applied as off.
            int position = (Integer)view.getTag(R.id.preference_slideswitch);

            PreferenceItem preferenceItem = (PreferenceItem) adapter.getItem(position);
            applyPreferenceChange(view, preferenceItem, false);
        }

        /**
         * Chooses the action by comparing the row label with string resources. Each branch stores
         * or requests the new state and then syncs the row's selection from what was actually
         * stored.
         */
        private void applyPreferenceChange(View view, PreferenceItem preferenceItem, boolean selection) {
            if(preferenceItem.getLabel() == getString(R.string.detailed_logging)) {
                // setLoggingEnabledEverywhere is called only when the row's selection matches the
                // current file-logging state, and the row is then synced to the real state. For
                // example, row off and logging off with the user turning it on: logging is enabled
                // and the row becomes selected.
                Runnable grantRunnable = () -> {
                    Context context = getAppContext();
                    LogManager debugUtil = LogManager.getInstance(context);

                    if (preferenceItem.isSelected() && debugUtil.isFileLoggingEnabled()) {
                        debugUtil.setLoggingEnabledEverywhere(selection);
                    } else if (!preferenceItem.isSelected() && !debugUtil.isFileLoggingEnabled()) {
                        debugUtil.setLoggingEnabledEverywhere(selection);
                    }
                    preferenceItem.setSelected(debugUtil.isFileLoggingEnabled());
                };
                Runnable denyRunnable = () -> {
                    if (view instanceof CompoundButton) {
                        ((CompoundButton) view).setChecked(false);
                    }
                };

                // Turning logging on first asks for storage permission, and denial unchecks the
                // switch; turning it off applies at once.
                if (selection) {
                    PermissionManager.requestStorageWithDenial(getActivity(), grantRunnable, denyRunnable);
                } else {
                    grantRunnable.run();
                }
                Analytics.getInstance().getInternalEvents().logTroubleshooting("Toggle Detail Logging",
                        (selection ? "on" : "off"));

            } else if(preferenceItem.getLabel() == getString(R.string.send_analytics)) {
                // The row takes the value read back from storage rather than the toggle argument.
                PreferenceUtil.putAppBoolean("send_analytics", selection);
                preferenceItem.setSelected(PreferenceUtil.getAppBoolean("send_analytics", true));

                Analytics.getInstance().getInternalEvents().logTroubleshooting("Toggle Send Analytics",
                        (selection ? "on" : "off"));

            } else if (preferenceItem.getLabel() == getString(R.string.chat_heads)) {
                Runnable grantRunnable = () -> {
                    // The flag is saved, the row is synced from storage, and turning it off also
                    // stops IMHeadService when an activity is attached.
                    PreferenceUtil.putFlag("IS_HEADSUP", selection);
                    ((PreferenceItem) preferenceItem).setSelected(PreferenceUtil.getFlag("IS_HEADSUP", false));

                    if (!selection && SettingsFragment.this.getActivity() != null) {
                        SettingsFragment.this.getActivity().stopService(new Intent(SettingsFragment.this.getActivity(), IMHeadService.class));
                    }
                };
                Runnable denyRunnable = () -> {
                    if (view instanceof CompoundButton) {
                        ((CompoundButton) view).setChecked(false);
                    }
                };

                // Overlay permission is requested only when enabling without it; otherwise the
                // change applies immediately, and on denial the switch is unchecked.
                if (selection && !PermissionManager.hasOverlayPermission(getActivity())) {
                    PermissionManager.requestOverlayPermission(getActivity(), grantRunnable, denyRunnable);
                } else {
                    grantRunnable.run();
                }
            } else if(preferenceItem.getLabel().equalsIgnoreCase(getString(R.string.crash_reporting))) {
                // Crash reporting is stored and then read back, with true as the default.
                PreferenceUtil.putAppBoolean("crash_reporting", selection);
                ((PreferenceItem)preferenceItem).setSelected(PreferenceUtil.getAppBoolean("crash_reporting", true));

            } else if(preferenceItem.getLabel().equalsIgnoreCase(getString(R.string.call_control_notification))) {

                // The analytics event name and its lower-cased copy record the new state.
                if (selection) {
                    Analytics.getInstance().trackSettings("Call Control Notification - On",
                            "Call Control Notification - On".toLowerCase(Locale.ENGLISH));
                } else {
                    Analytics.getInstance().trackSettings("Call Control Notification - Off",
                            "Call Control Notification - Off".toLowerCase(Locale.ENGLISH));
                }

                // Stored under "call_control_notification" and read back into the row, with true
                // as the default.
                PreferenceUtil.putBoolean("call_control_notification", selection);
                ((PreferenceItem)preferenceItem).setSelected(PreferenceUtil.getBoolean("call_control_notification", true));

                //start/stop notification service
                IrisUtils.startNotificationService(getActivity(), "notification_signin");

            } else if(preferenceItem.getLabel().equalsIgnoreCase(getString(R.string.dnd))) {
                // The DND flag is not written here; the task gets the new value, and the
                // receiver's DND branch is what stores the flag and updates the row.
                CallSettingsManager.FeatureToggleTask op = new CallSettingsManager.FeatureToggleTask(getActivity(), selection);
                op.execute();
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // setChecked calls on a button that has this listener attached, such as those in the
            // deny runnables, also arrive here.
            if(isChecked){
                onChecked(buttonView);
            }else{
                onUnchecked(buttonView);
            }
        }
    }

    /**
     * Routes a row tap by its label. Navigation rows open HomeScreenActivity screens, switch rows
     * apply the inverse of their current selection, and contact rows open choice dialogs.
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View view) {
        Context context = view.getContext();
        // Spacer, header and info rows match no branch, so tapping them does nothing.
        final PreferenceItem preferenceItem = (PreferenceItem) adapter.getItem(position);

        if (preferenceItem != null) {
            if (preferenceItem.getLabel() == this.getString(R.string.calling)) {
                ((HomeScreenActivity) getActivity()).disableMessagesAccessibility();
                ((HomeScreenActivity) getActivity()).showDialingServiceScreen(getFragmentManager());
            } else if (preferenceItem.getLabel() == this.getString(R.string.meeting)) {
                ((HomeScreenActivity) getActivity()).disableMessagesAccessibility();
                ((HomeScreenActivity) getActivity()).showMeetingScreen(getFragmentManager());
            } else if(preferenceItem.getLabel() == this.getString(R.string.auto_download)) {
                ((HomeScreenActivity) getActivity()).disableMessagesAccessibility();
                ((HomeScreenActivity) getActivity()).showAutoDownloadScreen(getFragmentManager());
            } else if (preferenceItem.getLabel() == this.getString(R.string.email_logs_to_support)) {
                // Email logs are sent through LogManager using the tapped view's context.
                LogManager debugUtil = LogManager.getInstance(context);
                debugUtil.sendLogEmail(getActivity());
                Analytics.getInstance().getInternalEvents().logTroubleshooting("Send Support Logs", null);
            } else if(preferenceItem.getLabel() == this.getString(R.string.create_notification_alert)) {

                // Test alert: one of these string ids is picked at random, and a notification is
                // raised whose text contains the current time in milliseconds, so repeated taps
                // give different messages.
                int[] resId = {R.string.network_unavailable, R.string.message_retrieval_failed,
                        R.string.message_delivery_failed, R.string.bw_error_111020, R.string.bw_error_111021,
                        R.string.bw_error_111022, R.string.bw_error_111023, R.string.bw_error_111024,
                        R.string.bw_error_111025, R.string.invalidpassword, R.string.user_name_missing,
                        R.string.password_missing, R.string.phone_number_missing,
                        R.string.bw_error_configuration_not_assigned};
                SecureRandom r = new SecureRandom();
                int reId = resId[r.nextInt(resId.length)];
                // Html.fromHtml strips markup from the chosen string before it is added to the
                // text.
                Notification2 bean = new Notification2(reId, this.getString(R.string.testing_notification) +
                        System.currentTimeMillis() + " "  + Html.fromHtml(this.getString(reId)).toString(),
                        System.currentTimeMillis());
                SystemNotificationManager.getInstance().raise(bean);

            } else if (preferenceItem.getLabel() == this.getString(R.string.detailed_logging)
                    || preferenceItem.getLabel() == this.getString(R.string.send_analytics)
                    || preferenceItem.getLabel() ==  this.getString(R.string.chat_heads)
                    || preferenceItem.getLabel() ==  this.getString(R.string.crash_reporting)
                    || preferenceItem.getLabel() ==  this.getString(R.string.call_control_notification)) {
                // Applies the opposite of the row's current selection through the stored switch
                // listener and then redraws; nothing happens while that field is null.
                if(switchListener != null) {
                    switchListener.applyPreferenceChange(view, preferenceItem, !preferenceItem.isSelected());
                    adapter.refresh();
                }
            } else if (preferenceItem.getLabel() == this.getString(R.string.UC_One_Hub)) {
                ((HomeScreenActivity) getActivity()).openHubScreen(getFragmentManager());
            } else if (preferenceItem.getLabel() == getString(R.string.display_by)) {
                // The dialog preselects from the stored "displayFirstNameFirst" flag: index 0 is
                // first name first, index 1 is last name first.
                final CharSequence[] items = {getString(R.string.first_name_first), getString(R.string.last_name_first)};

                int checkedItem;
                boolean displayFirstNameFirst = PreferenceUtil.getBoolean("displayFirstNameFirst", true);
                if (displayFirstNameFirst) {
                    checkedItem = 0;
                } else {
                    checkedItem = 1;
                }

                IrisUtils.showSingleChoiceDialog(context, items, checkedItem, getString(R.string.display_by), (dialog, item) -> {
                    // The choice is written to preferences, the IrisUtils field and AppPrefs so
                    // every reader sees the same order; then the row status and any
                    // MessagesFragment selection are reset.
                    boolean firstNameFirst = (item == 0);
                    PreferenceUtil.putBoolean("displayFirstNameFirst", firstNameFirst);

                    IrisUtils.displayFirstNameFirst = firstNameFirst;

                    if(firstNameFirst){
                        AppPrefs.setDisplayNameOrder("first");
                    }
                    else{
                        AppPrefs.setDisplayNameOrder("last");
                    }

                    dialog.dismiss();

                    preferenceItem.setStatus(firstNameFirst
                            ? SettingsFragment.this.getString(R.string.first_name_first)
                            : SettingsFragment.this.getString(R.string.last_name_first));
                    adapter.refresh();

                    // MessagesFragment is looked up by tag; when it is absent, no other screen is
                    // reset.
                    MessagesFragment messagesFragment = (MessagesFragment)getActivity().getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
                    if(messagesFragment != null) {
                        messagesFragment.resetSelection();
                    }
                });
            } else if (preferenceItem.getLabel() == getString(R.string.sort_by)) {
                final CharSequence[] items = {getString(R.string.first_name), getString(R.string.last_name)};

                int checkedItem;
                // Preselects from "sortByFirstName", which defaults to true: index 0 first name,
                // index 1 last name.
                boolean sortByFirstName = PreferenceUtil.getBoolean("sortByFirstName", true);
                if (sortByFirstName) {
                    checkedItem = 0;
                } else {
                    checkedItem = 1;
                }

                IrisUtils.showSingleChoiceDialog(context, items, checkedItem, getString(R.string.sort_by), (dialog, item) -> {
                    // The choice is stored, copied into IrisUtils, and shown on the row;
                    // MessagesFragment is reset as in the display-by dialog.
                    boolean firstNameFirst = (item == 0);

                    PreferenceUtil.putBoolean("sortByFirstName", firstNameFirst);

                    IrisUtils.sortByFirstName = firstNameFirst;

                    dialog.dismiss();

                    preferenceItem.setStatus(firstNameFirst
                            ? SettingsFragment.this.getString(R.string.first_name)
                            : SettingsFragment.this.getString(R.string.last_name));
                    adapter.refresh();

                    MessagesFragment messagesFragment = (MessagesFragment)getActivity().getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
                    if(messagesFragment != null) {
                        messagesFragment.resetSelection();
                    }
                });
            } else if (preferenceItem.getLabel() == getString(R.string.call_settings)) {
                ((HomeScreenActivity)getActivity()).showCallSettingsScreen(getFragmentManager());
            } else if(preferenceItem.getLabel() == getString(R.string.call_forward)) {
                ((HomeScreenActivity)getActivity()).showCallForwardSettingsScreen(201, getFragmentManager());
            } else if (preferenceItem.getLabel() == this.getString(R.string.update_911_location)) {
                // The screen view is tracked before the location update starts.
                Analytics.getInstance().trackScreen("Update 911 Location");

                // The update uses the user name and password from the current XSI session login.
                Call911Manager.updateEmeregencyLocationOnDemand(getActivity(),
                        XsiSessionManager.getInstance().getLoginCredentials().getUserName(),
                        XsiSessionManager.getInstance().getLoginCredentials().getPassword());
            } else if(preferenceItem.getLabel() == getString(R.string.update_password)){
                ((HomeScreenActivity)getActivity()).showSystemNotification(getFragmentManager());
            } else if(preferenceItem.getLabel() == this.getString(R.string.call_from)) {
                ((HomeScreenActivity)getActivity()).showCallFromScreen(getFragmentManager());
            } else if (preferenceItem.getLabel() == this.getString(R.string.short_name)) {
                // The short name choice is saved from the dialog's radio listener, not here.
                showShortNameDialog(preferenceItem);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Hides any remaining progress whatever loadCount is, resets the home button, unregisters
        // the observer and the receiver, and then restores message accessibility.
        super.onDestroy();

        IrisUtils.hideProgress();
        ((HomeScreenActivity)getActivity()).configureHomeButton(false, null, -1);

        if(settingsObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(settingsObserver);
        }

        if(receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }

        ((HomeScreenActivity)getActivity()).enableMessagesAccessibility();
    }

    /**
     * Turns chat heads on once overlay drawing is allowed: on API 23 and up it checks
     * Settings.canDrawOverlays, and below that the SYSTEM_ALERT_WINDOW permission. It never turns
     * the flag off; without permission or an adapter nothing changes.
     */
    public void refreshChatHeadsPreference() {

        boolean overlayEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlayEnabled = Settings.canDrawOverlays(getContext());
        } else {
            overlayEnabled = getActivity().checkCallingOrSelfPermission("android.permission.SYSTEM_ALERT_WINDOW") == PackageManager.PERMISSION_GRANTED;
        }

        if (overlayEnabled && adapter != null) {
            final PreferenceItem preferenceItem = adapter.findItemByLabel(getString(R.string.chat_heads));
            if (preferenceItem != null) {
                // The flag is forced on and read back, so the row reflects what was stored.
                PreferenceUtil.putFlag("IS_HEADSUP", true);
                preferenceItem.setSelected(PreferenceUtil.getFlag("IS_HEADSUP", false));

            }

            // The list is redrawn whenever permission is granted, even if the chat heads row is
            // absent.
            adapter.refresh();
        }
    }

    /**
     * Maps the stored persona option to a status: 0 business, 1 personal, 2 hidden number. Any
     * other value leaves the row's existing status unchanged.
     */
    private void setDualPersonaLabel(PreferenceItem bean) {

        int callOption = AppPreferences.getPersonaManagement();
        switch (callOption) {
            case 0:
                bean.setStatus(getString(R.string.dual_persona_business_label));
                break;
            case 1:
                bean.setStatus(getString(R.string.dual_persona_personal_label));
                break;
            case 2:
                bean.setStatus(getString(R.string.dual_persona_hidden_number));
                break;
        }
    }

    /**
     * The check is zero or below rather than exactly zero, so extra replies still hide the
     * progress and loadCount may go negative. For example, 2 becomes 1 with the progress still
     * shown, then 0 and it hides.
     */
    private void decrementLoadCount() {
        loadCount -= 1;
        if(loadCount <= 0) {
            IrisUtils.hideProgress();
        }
    }

    /**
     * Recomputes the update password row's enabled state from call progress; it does nothing when
     * detached, finishing, or before the adapter exists.
     */
    public void refreshPasswordPreference() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && adapter != null) {
            final PreferenceItem preferenceItem = adapter.findItemByLabel(getString(R.string.update_password));
            if (preferenceItem != null) {
                preferenceItem.setEnabled(!CallingModuleManager.getInstance().isCallInProgress());
                adapter.refresh();
            }
        }
    }

    // this method translate the shortname value in the shared preference to the id (for the radio button) or the text string to show.
    public int getShortNameId() {
        int rid = R.id.fullName;
        // The default "fullname" and any unknown stored string both give R.id.fullName.
        switch (PreferenceUtil.getString("shortName", "fullname")) {
            case "firstinit":
                rid = R.id.firstNameLastInitail;
                break;
            case "lastinit":
                rid = R.id.firstInitialLastName;
                break;
            case "firstonly":
                rid = R.id.firstNameOnly;
                break;
            case "lastonly":
                rid = R.id.lastNameOnly;
                break;
            case "fullname":  // fall through
            default:
                break;
        }
        return rid;
    }

    // this method translate the id (from the radio button) to the value to save in the shared preference and the text string to show.
    public String getShortNameValue(boolean forPref, int rid) {
        String val;
        // forPref true returns the stored key, and false returns the display string; unknown ids
        // fall back to full name. getShortNameValue(true, getShortNameId()) returns the stored key
        // for each of the five known keys, e.g. "lastinit" goes to firstInitialLastName and back
        // to "lastinit".
        switch (rid) {
            case R.id.fullName:
                val = (forPref ? "fullname" : getString(R.string.fullName));
                break;
            case R.id.firstNameLastInitail:
                val = (forPref ? "firstinit" : getString(R.string.first_name_last_initial));
                break;
            case R.id.firstInitialLastName:
                val = (forPref ? "lastinit" : getString(R.string.first_initial_last_name));
                break;
            case R.id.firstNameOnly:
                val = (forPref ? "firstonly" : getString(R.string.first_name_only));
                break;
            case R.id.lastNameOnly:
                val = (forPref ? "lastonly" : getString(R.string.last_name_only));
                break;
            default:
                val = (forPref ? "fullname" : getString(R.string.fullName));
                break;
        }
        return val;
    }

    /**
     * Shows a radio group preset to the stored short name. Choosing an option saves it at once,
     * updates the row and MessagesFragment, and closes the dialog, so the only button is Cancel.
     */
    public void showShortNameDialog(final PreferenceItem preferenceItem) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
        View root = getActivity().getLayoutInflater().inflate(R.layout.short_name_format_selection, null);
        RadioGroup rb = (RadioGroup) root.findViewById(R.id.radioButtons);
        // check() is called before the change listener is attached, so presetting the selection
        // does not save anything.
        rb.check(getShortNameId());

        builder.setCustomView(root);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.short_name));
        builder.setNegativeButton(R.string.cancel,
                (dialog, which) -> dialog.dismiss());
        // The dialog is created before the radio listener is set, so the lambda can dismiss it
        // after saving.
        final CustomAlertDialog alertDialog = builder.create();

        rb.setOnCheckedChangeListener((group, checkedId) -> {
            String str = getShortNameValue(true, checkedId);
            // The key is stored both in PreferenceUtil and through AppPrefs, matching the stored
            // key to the display text set on the row.
            PreferenceUtil.putString("shortName", str);
            AppPrefs.setShortName(str);
            preferenceItem.setStatus(getShortNameValue(false, checkedId));
            adapter.refresh();

            MessagesFragment messagesFragment = (MessagesFragment)getActivity().getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
            if(messagesFragment != null) {
                messagesFragment.resetSelection();
            }

            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Returns the platform selection from the current user's vCard, or "ucone" when the database
     * manager or vCard is missing or the selection is empty.
     */
    private String getMeetingPlatform() {
        String platformId = "ucone";
        // The app context is cast to IrisApp to reach its database manager.
        DatabaseManager databaseManager = ((IrisApp) this.getAppContext()).getDatabaseManager();

        if (databaseManager != null) {
            //addressbook
            String currentJid = HttpManager.getInstance().getCurrentJid();
            // The vCard is looked up by the current JID from HttpManager.
            VCardBean bean = databaseManager.getVCard(currentJid);
            if (bean != null) {
                if (!TextUtils.isEmpty(bean.getPlatformSelection())) {
                    platformId = bean.getPlatformSelection();
                } else {
                    platformId = "ucone";
                }
            }
        }
        return platformId;
    }
}
