package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActivityListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel.TargetType;
import com.belrito.android.umslibrary.model.LinkBean;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ikusicloud.SmartParrot.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import org.belrito.iris.adapter.LeftMenuAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callback.BooleanCallback;
import org.belrito.iris.callback.DataModelCallback;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.ContactCache;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.datamodel.SliderListItem;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.DialerFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.MessageHistoryFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.ToolbarFragment;
import org.belrito.iris.fragments.VoicemailFragment;
import org.belrito.iris.fragments.WebPageFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.receiver.PackageUpdateReceiver;
import org.belrito.iris.util.ContactHelper;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

public class HomeScreenActivity extends BaseFragmentActivity implements SearchView.OnQueryTextListener,
        MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, CallActivityListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataModelCallback {
    private TextView titleTextView;

    private boolean isActivityPaused;

    private BooleanCallback locationListener;
    private ContactsObserver contentObserver;

    private Dialog dialog;

    private RelativeLayout offlineBanner;

    private boolean isBackgrounded;

    private AccessibilityManager accessibilityManager;

    private Timer timer;

    MenuItem searchMenuItem;

    private LeftMenuAdapter menuAdapter;

    private ArrayList<SliderListItem> menuItems;

    private Handler handler = new Handler();

    private PackageUpdateReceiver packageUpdateReceiver = null;

    /**
     * This runnable removes the contact stored under the app name; this class never posts it.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            ContactHelper.deleteContact(XsiSessionManager.getInstance().getAppName());
        }
    };

    /**
     * Opens the screen named by the deep link's host; returns false for unsupported hosts.
     */
    public boolean handleDeepLink(Uri uri, View view) {
        // -1 means no fragment was chosen; launchFragment below runs only for a real id.
        int deepLinkFragmentId = -1;
        String deepLinkResult;
        String host = uri.getHost();
        String refUrl = uri.getQueryParameter("ref");

        // This is the default reported to analytics when a recognised host still resolves nothing,
        // for example a weblink whose ref matches no configured link.
        deepLinkResult = "unrecognized scheme";

        // uri.getHost() can be null, for example for an opaque URI, and switching on a null String
        // throws NullPointerException.
        switch (host) {
            case "messages":
                deepLinkFragmentId = 1001;
                break;

            case "favorites":
                deepLinkFragmentId = 1005;
                break;

            case "groups":
                deepLinkFragmentId = 1006;
                break;

            case "directory":
                deepLinkFragmentId = 1007;
                break;

            case "availability":
                deepLinkFragmentId = 1031;
                break;

            case "dialpad":
                deepLinkFragmentId = 1009;
                break;

            case "voicemail":
                deepLinkFragmentId = 1025;
                break;

            case "about":
                deepLinkFragmentId = 1019;
                break;

            case "settings":
                deepLinkFragmentId = 1015;
                break;

            case "profile":
                deepLinkFragmentId = 1032;
                break;

            case "location":
                deepLinkFragmentId = 1033;
                break;

            case "callsettings":
                deepLinkFragmentId = 1034;
                break;

            case "callroom":
                deepLinkFragmentId = 1002;
                break;

            case "callhistory":
                deepLinkFragmentId = 1010;
                break;

            case "weblink":
                AppLogger.logVerbose("HomeScreenActivity", "Launching Support Links fragment");
                ConfigDetailsBean configDetailsBean = getConfigDetails();
                if (configDetailsBean != null) {
                    LinkBean mLinkBean = configDetailsBean.getLinkBean();
                    // A missing link configuration, or any type other than "direct", falls back to
                    // the generic support links screen. When the bean is present, getType() must
                    // be non-null here.
                    if (mLinkBean == null || !mLinkBean.getType().equals("direct")) {
                        deepLinkFragmentId = 1018;

                    } else {
                        // The first link whose ref matches the query parameter case-insensitively
                        // wins, and later duplicates are ignored. An empty ref on either side
                        // never matches.
                        for (int i = 0; i < (mLinkBean.getLinks() != null ? mLinkBean.getLinks().size() : 0); i++) {
                            String ref = mLinkBean.getLinks().get(i).getRef();
                            if (!TextUtils.isEmpty(ref) && !TextUtils.isEmpty(refUrl) && ref.equalsIgnoreCase(refUrl)) {
                                LinkBean.Link link = mLinkBean.getLinks().get(i);
                                if (link != null && link.getUrl() != null) {
                                    // A target of "main" shows the link inside this activity; any
                                    // other or missing target opens it through openWebLink.
                                    if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
                                        showWebLinkView(link);
                                    } else {
                                        openWebLink(link, true, true);
                                    }
                                    deepLinkResult = "OK";
                                    // This break leaves only the for loop; the switch's own break
                                    // follows.
                                    break;
                                }
                            }
                        }
                    }
                }
                break;

            case "close":
                dismissWebLinkView();
                // "close" returns early, so it is not tracked in analytics.
                return true;

            default:
                AppLogger.logDebug("DeepLink", "URL not supported");
                // Unknown hosts return false and are not tracked in analytics, so callers can
                // handle the URI themselves.
                return false;
        }

        if (deepLinkFragmentId != -1) {
            deepLinkResult = "OK";
            launchFragment(-1, deepLinkFragmentId, null, view);
        }
        // Every handled host except "close" is tracked, with "OK" or the fallback result.
        Analytics.getInstance().getInternalEvents().trackDeepLink(uri.toString(), deepLinkResult);

        return true;
    }

    public ConfigDetailsBean getConfigDetails() {
        return IrisUtils.getConfigDetails();
    }

    /**
     * This returns true when the visible fragment does not match the configured landing page. A
     * null fragment is never treated as wrong.
     */
    private boolean isWrongLandingFragment(Fragment currentFrag) {
        if (currentFrag == null) {
            return false;
        }
        TargetType landingPage = getLandingPage();
        boolean isModelChanged = false;

        // Only these four landing types are checked; any other type never counts as a mismatch.
        if ((landingPage == TargetType.MESSAGING && !(currentFrag instanceof MessageHistoryFragment))
                || (landingPage == TargetType.RECENT_CALLS && !(currentFrag instanceof CallHistoryFragment))
                || (landingPage == TargetType.WEB_VIEW && !(currentFrag instanceof WebPageFragment))
                || (landingPage == TargetType.DIAL_PAD && !(currentFrag instanceof DialerFragment))) {
            isModelChanged = true;

        }
        if (isModelChanged) {
            // A reset is applied now only if the fragment delegate is resumed; otherwise it is
            // flagged for later so the back stack is not changed while paused.
            if (getFragmentDelegate().isResumed()) {
                resetToLandingPage();
            } else {
                getFragmentDelegate().setUpdateLandingPage(true);
            }
        }
        return isModelChanged;
    }

    public void resetToLandingPage() {
        // The loop runs until the back stack count reaches zero, so each iteration must remove an
        // entry or it never ends.
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        TargetType landingPage = getLandingPage();
        // Any landing type other than web view or recent calls, dial pad included, resets to the
        // messages screen.
        if (landingPage == TargetType.WEB_VIEW) {
            showPrimaryWebFragment(getConfigDetails() == null);
        } else if (landingPage == TargetType.RECENT_CALLS) {
            showCallsFragment(null, null);
        } else {
            showMessagesFragment(null, null);
        }
        // This clears the deferred flag set by isWrongLandingFragment.
        getFragmentDelegate().setUpdateLandingPage(false);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog mMucInviteDialog) {
        this.dialog = mMucInviteDialog;
    }

    public void refreshCurrentFragment() {
        if (isLandingPageVisible()) {
            Fragment mFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (mFragment instanceof MessageHistoryFragment) {
                ((MessageHistoryFragment) mFragment).refreshView();
            } else if (mFragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment) mFragment).updateTitle();
            } else if (mFragment instanceof DialerFragment) {
                ((DialerFragment) mFragment).resetDialer();
            }
        }
    }

    public boolean isContentFrameEmpty() {
        boolean isEmpty = true;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null) {
            // A fragment that is found but not yet added still counts as empty.
            isEmpty = !fragment.isAdded();
        }
        return isEmpty;
    }

    public boolean isMessagesOrCallsShowing() {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager()
                    .findFragmentByTag("SplitViewFragment");
            if (splitViewFragment != null
                    && (!splitViewFragment.isFragmentAbsent(MessageHistoryFragment.TAG) || !splitViewFragment
                    .isFragmentAbsent(MessageDetailsFragment.LOG_TAG))) {
                return true;
            }
        } else {
            Fragment mFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (mFragment instanceof MessageHistoryFragment) {
                return true;
            } else {
                mFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (mFragment instanceof MessageHistoryFragment || mFragment instanceof MessageDetailsFragment) {
                    return true;
                }
            }
        }
        return false;
    }

    public void updateWebViewOnDismiss(boolean isDialogDismiss) {
        TargetType landingPage = getLandingPage();
        if (landingPage == TargetType.WEB_VIEW) {
            Fragment landingFrag = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            // The web landing page is refreshed only when exactly one back stack entry remains, or
            // when a dialog was dismissed.
            if (landingFrag != null && landingFrag instanceof WebPageFragment
                    && (getSupportFragmentManager().getBackStackEntryCount() == 1 || isDialogDismiss)) {
                ((WebPageFragment) landingFrag).refreshIfPageFocus();
            }
        }
    }

    /**
     * Refresh call history fragment
     */
    public void refreshCallsFragment() {
        CallHistoryFragment callsFragment = (CallHistoryFragment) getSupportFragmentManager()
                .findFragmentByTag(CallHistoryFragment.TAG);
        if (callsFragment != null) {
            callsFragment.loadData();
        }
    }

    public TargetType getLandingPage() {

        // A value of -1 means the user has no saved preference; the server-provided landing type
        // is used then.
        int type = PreferenceUtil.getUserInt("landing_page", -1);

        if (type != -1) {
            try {
                // The stored int is used as an index into TargetType's declaration order, so
                // reordering or inserting enum constants changes which landing page a saved
                // preference selects. An out-of-range index throws, is logged, and falls through
                // to the server-provided target type.
                return TargetType.values()[type];

            } catch (Exception e) {
                AppLogger.logException("HomeScreenActivity", "Error while get landing page", e);
            }
        }
        return HttpManager.getInstance().getLandingTargetType();
    }

    /**
     * Handles settings intent
     */
    private void handleSettingsIntent(Intent intent) {
        AppLogger.logDebug("HomeScreenActivity", "handleSettingIntent");
        // Only the two settings actions are handled, compared case-insensitively. A null intent or
        // an empty action is ignored.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())
                && (intent.getAction().equalsIgnoreCase("notification_settings") || intent.getAction()
                        .equalsIgnoreCase("widget_settings"))) {

            if (intent.getAction().equalsIgnoreCase("notification_settings")) {
                Analytics.getInstance().trackSettings("Settings - Notification", "call control settings - notification");
            } else {
                Analytics.getInstance().trackSettings("Settings - Widget", "call control settings - widget");
            }
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            // Tablets show settings in the main dialog; phones push a SettingsFragment onto the
            // content frame.
            if (isTablet) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 2006);
                bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", IrisUtils.isDualPersonaEnabled());
                showMainDialog(bundle);
            } else {
                final FragmentManager manager = getSupportFragmentManager();
                Fragment mFragment = manager.findFragmentByTag(SettingsFragment.TAG);
                // If a SettingsFragment already exists, nothing is pushed, which prevents
                // duplicate settings screens.
                if (mFragment == null) {
                    FragmentTransaction fragmentTransaction = manager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right);
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    // Unless the directory is showing, the back stack is trimmed to at most one
                    // entry before settings is added.
                    if (!(fragment instanceof DirectoryFragment)) {
                        while (manager.getBackStackEntryCount() > 1) {
                            manager.popBackStack();
                        }
                    }
                    Fragment fragmentSettings = new SettingsFragment();
                    Bundle mBundle = new Bundle();
                    mBundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", IrisUtils.isDualPersonaEnabled());
                    fragmentSettings.setArguments(mBundle);
                    fragmentTransaction.replace(R.id.content_frame, fragmentSettings, SettingsFragment.TAG);
                    fragmentTransaction.addToBackStack(null);
                    if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
                        searchMenuItem.collapseActionView();
                    }
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * This walks the fragment tree recursively. Fragments without an activity are not updated
     * themselves, but their children are still visited.
     */
    private void propagateOnlineState(FragmentManager fragmentManager, boolean online) {
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment != null) {
                    FragmentManager childFragmentManager = null;
                    if (fragment.getActivity() != null) {
                        if (fragment instanceof BaseDialogFragment) {
                            ((BaseDialogFragment) fragment).setOnline(online);
                        } else if (fragment instanceof ToolbarFragment) {
                            ((ToolbarFragment) fragment).setOnline(online);
                        } else if (fragment instanceof PhoneNumberFragment) {
                            ((PhoneNumberFragment) fragment).setNetworkErrorVisible(online);
                        }
                    }
                    childFragmentManager = fragment.getChildFragmentManager();
                    if (childFragmentManager != null) {
                        propagateOnlineState(childFragmentManager, online);
                    }
                }
            }
        }
    }

    private void registerPackageReceiver() {
        try {
            // Package broadcasts are registered only on Android O and later. Registration failures
            // are logged, not thrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppLogger.logDebug("HomeScreenActivity", "Registering Package update Receiver");
                if (packageUpdateReceiver == null) {
                    packageUpdateReceiver = new PackageUpdateReceiver();
                }
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                intentFilter.addDataScheme("package");
                registerReceiver(packageUpdateReceiver, intentFilter);
            }
        } catch (Exception e) {
            AppLogger.logException("HomeScreenActivity", e.getMessage(), e);
        }
    }

    private void unregisterPackageReceiver() {
        try {
            AppLogger.logDebug("HomeScreenActivity", "Unregistering Package update Receiver");
            // The receiver field is cleared after unregistering, so repeat calls do nothing.
            if (packageUpdateReceiver != null) {
                unregisterReceiver(packageUpdateReceiver);
                packageUpdateReceiver = null;
            }
        } catch (Exception e) {
            AppLogger.logException("HomeScreenActivity", e.getMessage(), e);
        }
    }

    /**
     * Update call control widget state based on widget preference
     */
    private void updateXsiWidget(Context context) {
        // The widget stays enabled only when both the user setting and the build resource allow
        // it. Otherwise the notification preference is cleared and the widget component is
        // disabled.
        if (IrisUtils.isXsiWidgetEnabled()
                && getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
            AppLogger.logDebug("HomeScreenActivity", "update XSI Widget");
            ComponentName receiver = new ComponentName(context,
                    CallFeatureWidgetProvider.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            // The sign-in notification variant depends on whether call-control notification or
            // widget is enabled.
            String intentStr = IrisUtils.isCallControlNotificationEnabled() || IrisUtils.isCallControlWidgetEnabled()
                    ? "notification_signin_call_from"
                    : "notification_signin";
            IrisUtils.startNotificationService(this, intentStr);
        } else {

            PreferenceUtil.putUserBoolean("call_control_notification", false);
            IrisUtils.startNotificationService(context, "notification_signout");
            ComponentName receiver = new ComponentName(context,
                    CallFeatureWidgetProvider.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    public void refreshNotificationFragment() {
        FragmentManager fragmentManager;
        // On tablets the voicemail fragment lives in the main dialog's child manager, which may be
        // null.
        if (getResources().getBoolean(R.bool.isTablet)) {
            fragmentManager = getMainDialogChildFragmentManager();
        } else {
            fragmentManager = getSupportFragmentManager();
        }
        if (fragmentManager != null) {
            VoicemailFragment fragment = (VoicemailFragment) fragmentManager
                    .findFragmentByTag(VoicemailFragment.TAG);
            if (fragment != null) {
                fragment.pausePlayer();
            }
        }
    }

    public void enableMessagesAccessibility() {
        // Accessibility importance changes only when an accessibility service is enabled and the
        // messages fragment has a view.
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            MessageHistoryFragment messagesFragment =
                    (MessageHistoryFragment) getSupportFragmentManager().findFragmentByTag(MessageHistoryFragment.TAG);
            if (messagesFragment != null && messagesFragment.getView() != null) {
                messagesFragment.getView().setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
    }

    public void disableMessagesAccessibility() {
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            MessageHistoryFragment messagesFragment =
                    (MessageHistoryFragment) getSupportFragmentManager().findFragmentByTag(MessageHistoryFragment.TAG);
            if (messagesFragment != null && messagesFragment.getView() != null) {
                messagesFragment.getView().setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * ContactsObserver reacts to call settings completion, phonebook contact changes and vCard updates.
     */
    class ContactsObserver extends ContentObserver {

        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                // Every branch runs inside the try, so a bad URI or a missing menu list is logged
                // instead of crashing the observer callback.
                super.onChange(selfChange, uri);
                if (uri.toString().equalsIgnoreCase("observer:callsettingsCompleted")) {
                    IrisUtils.hideProgress();
                    handleLaunchIntent(getIntent());
                    // The observer unregisters itself after the first completion, so
                    // handleLaunchIntent runs once per registration.
                    CallSettingsManager.getInstance().unregisterObserver(contentObserver);
                    // This item is built only to look up the matching entry with indexOf, so the
                    // 0, 0 arguments are placeholders and matching depends on SliderListItem's
                    // equals.
                    SliderListItem sliderListItem = new SliderListItem(getResources().getInteger(R.integer.menu_use_voip), 0, 0);
                    int findIdx = menuItems.indexOf(sliderListItem);
                    if (findIdx != -1) {
                        SliderListItem foundItem = menuItems.get(findIdx);
                        // VoIP counts as active only when the calling module is in VoIP mode and
                        // the outgoing option equals 3; the same test is used in applySwitchState.
                        boolean isVoipActive = CallingModuleManager.getInstance().isVoipMode()
                                && CallSettings.getInstance().getOutgoingCallOption() == 3;
                        // The adapter is notified only when the stored selection actually differs,
                        // which avoids redundant list redraws.
                        if (foundItem.isSelected() != isVoipActive) {
                            foundItem.setSelected(isVoipActive);
                            menuAdapter.notifyDataSetChanged();
                        }
                    }
                } else if (uri.toString().equalsIgnoreCase(
                        "content://com.android.contacts")) {
                    ContactCache.getInstance().refreshAll();
                } else if (uri.toString().equals(getString(R.string.vcardupdate))) {
                    if (menuAdapter != null) {
                        menuAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                AppLogger.logException("HomeScreenActivity", e.getMessage(), e);
            }
        }

    }

    /**
     * VoipSwitchListener handles the VoIP switch of the slider menu.
     */
    public class VoipSwitchListener implements CompoundButton.OnCheckedChangeListener {

        public void onSwitchOn(View view) {
            // The list position is stored as a view tag under preference_slideswitch; the cast
            // fails if the tag is missing or is not an Integer.
            int position = (Integer) ((View) view).getTag(R.id.preference_slideswitch);

            final SliderListItem listItem = menuItems.get(position);
            applySwitchState(listItem, true);
        }

        public void onSwitchOff(View view) {
            int position = (Integer) ((View) view).getTag(R.id.preference_slideswitch);

            final SliderListItem listItem = menuItems.get(position);
            applySwitchState(listItem, false);
        }

        private void applySwitchState(final SliderListItem item, final boolean selected) {
            IrisUtils.showProgress(HomeScreenActivity.this, "");
            // The settings update and SIP reconnect run on a worker thread; the menu adapter is
            // touched only inside runOnUiThread below.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    int callingOption;
                    if (selected) {
                        callingOption = 3;
                        // Remember the current outgoing option so it can be restored when VoIP is switched off.
                        PreferenceUtil.putUserInt("lastOutgoingCallOption",
                                CallSettings.getInstance().getOutgoingCallOption());
                    } else {
                        // This restores the option saved when VoIP was last switched on. If none
                        // was saved, the default calling option from CallSettingsManager is used.
                        callingOption = PreferenceUtil.getUserInt("lastOutgoingCallOption",
                                CallSettingsManager.getInstance().getDefaultCallingOption());
                    }
                    IrisUtils.updateOutgoingCallOption(callingOption);
                    CallingModuleManager.getInstance().reconnectSip();

                    CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeature(207);
                    CallSettingsManager.getInstance().startFeatureLoad(featureData);

                    // Only when VoIP is being turned off is option 3 passed to
                    // restoreOutgoingOption, after the remembered option has already been applied
                    // above.
                    if (!selected) {
                        CallSettingsManager.getInstance().restoreOutgoingOption(3);
                    }
                    // The menu item's selection reflects the resulting state rather than the
                    // switch position. If the reconnect or feature update leaves VoIP inactive,
                    // the item ends up unselected even though the user switched it on.
                    boolean isVoipActive = CallingModuleManager.getInstance().isVoipMode()
                            && CallSettings.getInstance().getOutgoingCallOption() == 3;

                    AppLogger.logDebug("HomeScreenActivity", "Outgoing Call Option :" + isVoipActive);
                    item.setSelected(isVoipActive);
                    // Adapter changes and hiding the progress shown in applySwitchState must
                    // happen on the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            int position = menuAdapter.findPositionById(getResources().getInteger(
                                    R.integer.menu_use_voip));
                            menuAdapter.setSelectedPosition(position);
                            IrisUtils.hideProgress();
                        }
                    });
                }
            });
            thread.start();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                onSwitchOn(buttonView);
            } else {
                onSwitchOff(buttonView);
            }
        }

    }

    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.logDebug("HomeScreenActivity", "Received message during network state change");
            NetworkStatus.refresh();
            NetworkInfo currentNetworkInfo = NetworkStatus.getNetworkInfo(context);
            if (currentNetworkInfo != null && currentNetworkInfo.isConnected()) {
                // Despite its name, this field holds whether a connected network was found, and
                // that value is what gets propagated to fragments below.
                isBackgrounded = true;
                // A fast login is attempted on reconnect only when the stored login status equals
                // 101; other statuses, or -1 when unset, skip it.
                if (PreferenceUtil.getUserInt("LOGIN_STATUS", -1) == 101) {
                    String loggedInUserName = PreferenceUtil.getGlobalString("uName", null);
                    String loggedInPassword = PreferenceUtil.getSavedPassword();

                    int tokenType = PreferenceUtil.getGlobalInt("uTokenType", -1);
                    performFastLogin(loggedInUserName, loggedInPassword, tokenType);
                }
                offlineBanner.setVisibility(View.GONE);
            } else {
                isBackgrounded = false;
                offlineBanner.setVisibility(View.VISIBLE);
            }
            // Fragments are updated even when the network is lost, so their offline state always
            // follows the latest broadcast.
            propagateOnlineState(getSupportFragmentManager(), isBackgrounded);
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
        }
    }
}
