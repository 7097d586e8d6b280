package org.belrito.iris.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActivityListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.ClientSettings;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.ikusicloud.SmartParrot.R;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callback.DataModelCallback;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.core.HubManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.ContactProfileFragment2;
import org.belrito.iris.fragments.DialerFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.MessageHistoryFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.WebPageFragment;
import org.belrito.iris.receiver.PackageUpdateReceiver;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.SavedContactSync;
import org.belrito.iris.util.SessionRefresher;

public class HomeScreenActivity extends BaseFragmentActivity implements
        SearchView.OnQueryTextListener, MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, CallActivityListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataModelCallback {

    private static final String TAG = "HomeScreenActivity";

    private static final long KEEP_ALIVE_INTERVAL_TIME = 20000l;// 20 seconds

    private ContactsObserver contentObserver;

    private boolean isActive;

    private boolean isBackgrounded;

    private boolean isProcessingLink;

    private boolean fragmentHandlingMenus = false;

    private LocationRequest locationRequest = null;

    private Toolbar toolbar;

    private View overlayView;

    private String currentFragmentTag = null;

    private Handler handler = new Handler();

    private Drawable actionBarBackground;

    private ViewGroup contentContainer;

    private Toolbar menuToolbar;

    private RelativeLayout offlineBanner;

    private DrawerLayout drawerLayout;

    private View anchorView;

    private TextView subtitleView;

    private rx.subscriptions.CompositeSubscription subscriptions;

    private PackageUpdateReceiver packageUpdateReceiver = null;

    /**
     * Check connectivity state changes
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    /**
     * Search menu item
     */
    MenuItem searchMenuItem;

    private GoogleApiClient googleApiClient;

    /**
     * Refreshes the current session, posted periodically
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            SessionRefresher.refresh(XsiSessionManager.getInstance().getLoginCredentials());
        }
    };

    /**
     * Sets up the search menu item
     * 
     * @param menu
     *            Menu.
     */
    public void initSearchMenu(Menu menu) {
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        IrisUtils.tintDrawable(searchItem.getIcon(), R.color.PrimaryText);
        MenuItemCompat.setContentDescription(searchItem,
                getString(R.string.ctd_searchButton));
        MenuItemCompat
                .setOnActionExpandListener(
                        searchItem,
                        new MenuItemCompat.OnActionExpandListener() {
                            @Override
                            public boolean onMenuItemActionExpand(
                                    MenuItem item) {
                                AppLogger
                                        .logVerbose(TAG,
                                                "Setting visibility of FAB button to invisible based on search option expansion");
                                final SearchView searchView = (SearchView) item
                                        .getActionView();
                                searchView
                                        .setOnQueryTextListener(HomeScreenActivity.this);
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                Fragment f = null;
                                // When the landing page is messaging, MessageHistoryFragment lives
                                // in menu_frame. Otherwise it is looked up in content_frame.
                                if (getLandingPage() == DeploymentModel.TargetType.MESSAGING) {
                                    f = fragmentManager
                                            .findFragmentById(R.id.menu_frame);
                                } else {
                                    f = fragmentManager
                                            .findFragmentById(R.id.content_frame);
                                }
                                if (f != null
                                        && f instanceof MessageHistoryFragment) {
                                    ((MessageHistoryFragment) f)
                                            .setFabVisible(false);
                                }

                                // Returning false here would cancel the expansion.
                                return true; // Return true to expand action
                                             // view
                            }

                            @Override
                            public boolean onMenuItemActionCollapse(
                                    MenuItem item) {
                                AppLogger
                                        .logVerbose(TAG,
                                                "Setting visibility of FAB button to visible based on search option expansion");
                                final SearchView searchView = (SearchView) item
                                        .getActionView();
                                // A child fragment manager of the main dialog takes precedence
                                // when present, and the support manager is the fallback. The same
                                // rule applies in the focus listener.
                                FragmentManager fm = getMainDialogChildFragmentManager();
                                if (fm == null) {
                                    fm = getSupportFragmentManager();
                                }
                                Fragment f = fm
                                        .findFragmentById(R.id.content_frame);
                                // Collapsing search from a DirectoryFragment pops it off the
                                // stack. The argument tells popFragment whether the device is a
                                // tablet.
                                if (f instanceof DirectoryFragment) {
                                    popFragment(getResources().getBoolean(
                                            R.bool.isTablet));
                                } else if (f instanceof MessageHistoryFragment) {
                                    ((MessageHistoryFragment) f)
                                            .setFabVisible(true);
                                    // The collapse is posted so it does not run re-entrantly
                                    // inside this collapse callback.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            toolbar.collapseActionView();
                                        }
                                    });
                                }

                                f = fm.findFragmentById(R.id.menu_frame);
                                if (f instanceof MessageHistoryFragment) {
                                    ((MessageHistoryFragment) f)
                                            .setFabVisible(true);
                                    configureHomeButton(
                                            false,
                                            (View.OnClickListener) null,
                                            -1);
                                    // The posted runnable collapses menuToolbar and hides its
                                    // cancel button after the current collapse has finished.
                                    // findViewById must find toolbar_cancel, or setVisibility
                                    // throws.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            menuToolbar.collapseActionView();
                                            View view = menuToolbar
                                                    .findViewById(R.id.toolbar_cancel);
                                            view.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                return true; // Return true to collapse action
                                             // view
                            }
                        });

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();
        searchView
                .setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        FragmentManager fm = getMainDialogChildFragmentManager();
                        if (fm == null) {
                            fm = getSupportFragmentManager();
                        }
                        Fragment f = fm.findFragmentById(R.id.content_frame);
                        if (f instanceof DirectoryFragment) {
                            ((DirectoryFragment) f).updateEmptyViews(hasFocus);
                        }

                    }
                });

        searchView
                .setSearchableInfo(searchManager
                        .getSearchableInfo(getComponentName()));
        // Keeping the field expanded means it shows as a text box as soon as the action view
        // expands, not as an icon.
        searchView.setIconifiedByDefault(false);

        searchMenuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The field is refreshed on each prepare because the menu can be rebuilt and the old
        // MenuItem would go stale. onBackPressed relies on this field.
        searchMenuItem = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a fragment owns the menus, the activity reports every item as unhandled, so the
        // fragment gets to process it.
        return fragmentHandlingMenus ? false : super
                .onOptionsItemSelected(item);
    }

    /**
     * Override onBackPressed
     */
    @Override
    public void onBackPressed() {
        // The back press is handled in a fixed order: the split view dialog, then the drawer, then
        // expanded search, then the fragment-specific rules. Only the first case that matches
        // acts.
        final SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager()
                .findFragmentByTag("SplitViewFragment");
        if (fragment != null && fragment.isAdded()) {
            // On tablet landscape the split view is dismissed without navigating back inside it
            // first.
            if (!IrisUtils.isTabletLandscape()) {
                fragment.navigateBack();
            }
            fragment.dismiss();
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            AppLogger.logVerbose(TAG, "Closing the Navigation Drawer");
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (searchMenuItem != null
                && searchMenuItem.isActionViewExpanded()) {
            AppLogger.logVerbose(TAG, "Closing the Expanded SearchView");
            searchMenuItem.collapseActionView();
        } else {
            Fragment tempFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.menu_frame);

            // With content_frame empty and a top-level screen in menu_frame, back sends the task
            // to the background instead of finishing the activity.
            if (isContentFrameEmpty()) {
                if (tempFragment instanceof MessageHistoryFragment
                        || tempFragment instanceof WebPageFragment
                        || tempFragment instanceof CallHistoryFragment
                        || tempFragment instanceof DialerFragment) {
                    AppLogger
                            .logVerbose(TAG,
                                    " Move the task containing this activity to the back of the activity stack");
                    moveTaskToBack(true);
                    return;
                }
            } else {

                Fragment fragment = getSupportFragmentManager()
                        .findFragmentById(R.id.content_frame);
                if (fragment != null) {
                    // Leaving a detail view clears the matching selection in the list shown in
                    // menu_frame, so no row stays highlighted.
                    if (fragment instanceof MessageDetailsFragment) {
                        if (tempFragment instanceof MessageHistoryFragment) {
                            ((MessageHistoryFragment) tempFragment)
                                    .clearSelection(true);
                        }
                    } else if (fragment instanceof ContactProfileFragment
                            || fragment instanceof ContactProfileFragment2) {
                        if (tempFragment instanceof CallHistoryFragment) {
                            ((CallHistoryFragment) tempFragment)
                                    .clearSelectedCallLog();
                            ((CallHistoryFragment) tempFragment)
                                    .deselectPosition(true);
                        }
                    } else if (fragment instanceof NewCallFragment) {
                        ((NewCallFragment) fragment).closeAndReturn();
                        return;
                    }
                }

            }

            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Called when the activity is resumed
     */
    @Override
    protected void onResume() {
        super.onResume();
        // True only when onPause has already run. The first resume after creation takes the else
        // branch, which defers the calling setup and post-load tasks to a posted runnable.
        if (isActive) {
            isActive = false;

            if (isContentFrameEmpty()) {
                setNavigationButton(true, null, -1);
            }

            CallingModuleManager.getInstance().refreshVisualVoiceMail();

            if (CallingModuleManager.isConfigured()) {
                if (CallingModuleManager.getInstance().isVoipMode()
                        && CallSettings.getInstance().getOutgoingCallOption() == 3) {
                }
                CallingModuleManager.getInstance().getCallUiHelper().resume();
            }

            // The refresh is re-armed on every resume after a pause. onDestroy removes it, so a
            // pending refresh never outlives the activity.
            postDelayed2(refreshRunnable, KEEP_ALIVE_INTERVAL_TIME);
            HubManager.getInstance().sendHeartbeat();

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    NewCallFragment.TAG);
            // A visible NewCallFragment left over from before the pause is removed once no call is
            // in progress. It stays while a call is active.
            if (fragment != null && fragment.isVisible()) {
                if (!CallingModuleManager.getInstance().isCallInProgress()) {
                    popFragment(false);
                }
            }

            // The fragment delegate can ask for a landing page reset. That request is only
            // honoured on a resume that follows a pause.
            if (getFragmentDelegate().getUpdateLandingPage()) {
                resetToLandingPage();
            }
            if (IrisUtils.isPresenceEnabled()) {
                handlePushMessage(false);
            }

        } else {

            // Posting defers this work until after the current resume pass. The isFinishing check
            // stops it from running if the activity was closed in the meantime.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (HomeScreenActivity.this != null
                            && !HomeScreenActivity.this.isFinishing()) {
                        if (CallingModuleManager.isConfigured()) {
                            if (CallingModuleManager.getInstance()
                                    .isVoipMode()
                                    && CallSettings.getInstance()
                                            .getOutgoingCallOption() == 3) {
                            }
                            CallingModuleManager.getInstance()
                                    .getCallUiHelper().resume();
                        }
                        CallingModuleManager.getInstance()
                                .startCallWaitThread();

                        runPostLoadTasks();
                    }
                }
            });

        }
        // The banner is re-evaluated on every resume because connectivity may have changed while
        // the activity was not in the foreground.
        if (NetworkStatus.getInstance().isConnected(this)) {
            offlineBanner.setVisibility(View.GONE);
        } else {
            offlineBanner.setVisibility(View.VISIBLE);
        }
    }

    private void runPostLoadTasks() {
        // Posting on overlayView defers these tasks until the view hierarchy has been laid out,
        // which matches the "After UI get loaded" log.
        overlayView.post(new Runnable() {
            @Override
            public void run() {
                AppLogger.logDebug(TAG, "After UI get loaded");
                if (IrisUtils.isPresenceEnabled()) {
                    handlePushMessage(false);
                }
                pullCall(true);
                updateXsiWidget(HomeScreenActivity.this);
                SavedContactSync syncSavedContacts = new SavedContactSync(
                        HomeScreenActivity.this);
                syncSavedContacts.syncIfStale();
                // This schedules the first session refresh 20000 ms after the UI loads. It runs
                // once per post.
                handler.postDelayed(refreshRunnable, KEEP_ALIVE_INTERVAL_TIME);
            }
        });
    }

    @Override
    protected void onPause() {
        // The call UI helper is paused before super.onPause, mirroring resume, which runs after
        // super.onResume.
        if (CallingModuleManager.isConfigured()) {
            CallingModuleManager.getInstance().getCallUiHelper().stopCallHandling();
        }
        super.onPause();
        DialManager.getInstance().dismissProgress();
        // isActive is raised here and cleared again in onResume, so onResume can tell a return
        // from pause apart from the first resume after creation.
        isActive = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Post-resume work is posted so that it runs after onPostResume returns. The isFinishing
        // check skips it if the activity is closing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (HomeScreenActivity.this != null
                        && !HomeScreenActivity.this.isFinishing()) {
                    if (CallingModuleManager.isConfigured()) {
                        CallingModuleManager.getInstance().getCallUiHelper()
                                .startCallHandling();
                    }
                    Call911Manager
                            .checkEmergencyCalling(HomeScreenActivity.this);
                    checkTokenExpiration();
                }
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering throws if the receiver is not registered, so the failure is logged instead
        // of crashing onStop.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ex) {
            AppLogger.logException(TAG, ex.getMessage(), ex);
        }
        IrisUtils.hideProgress();
        // The time the app went to the background is stored in preferences, so later code can
        // measure how long it was away.
        PreferenceUtil.init();
        PreferenceUtil.putLong("BACKGROUND_START_TIME",
                System.currentTimeMillis());
    }

    /**
     * Called when Activity is destroyed
     */
    @Override
    protected void onDestroy() {
        AppLogger.logDebug(TAG, "HomeScreenActivity onDestroy Started");
        // Sign-out runs before super.onDestroy. isProcessingLink is passed through so the calling
        // module can tell a link-driven teardown apart from a normal one.
        if (CallingModuleManager.isConfigured()) {
            CallingModuleManager.getInstance().signOut(isProcessingLink);
        }
        super.onDestroy();
        removeCallbacks(refreshRunnable);
        AppLogger.logDebug(TAG, "HomeScreenActivity onDestroy Completed");
        unregisterPackageReceiver();
        // Both observers are unregistered inside one try, so if the first call throws, the second
        // one is skipped. Either way the error is only logged.
        try {
            getContentResolver().unregisterContentObserver(contentObserver);
            CallSettingsManager.getInstance().unregisterObserver(
                    contentObserver);
        } catch (Exception exception) {
            AppLogger.logException(TAG, "Error while unregister observer",
                    exception);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();
        ClientSettings ucConfiguration = CallController.getInstance()
                .getUCConfiguration();
        // The meeting invite menu is added only for the shortcut_more_layout view. The guest join
        // link item is shown only when a guest client URI is configured.
        if (ucConfiguration.isMeetingInviteEnabled()) {
            if (view.getId() == R.id.shortcut_more_layout) {
                inflater.inflate(R.menu.send_meeting_invite_menu, menu);

                if (!TextUtils.isEmpty(ucConfiguration.getGuestClientUri())) {
                    MenuItem item = menu
                            .findItem(R.id.copyGuestJoinLink);
                    item.setVisible(true);
                } else {
                    MenuItem item = menu
                            .findItem(R.id.copyGuestJoinLink);
                    item.setVisible(false);
                }
            }
        }

        // context menu for Call Room to add extension number and to copy
        // phone number
        if (view.getId() == R.id.shortcut_call_room_layout
                || view instanceof WebView || view.getId() == R.id.slider) {
            inflater.inflate(R.menu.dialing_service_menu, menu);

        }

        // add phone number to context menu
        String selectedNumber = null;
        // Only the slider carries a number in its R.id.data tag. For other views, selectedNumber
        // stays null and no intent is attached.
        if (view.getId() == R.id.slider) {
            selectedNumber = (String) view.getTag(R.id.data);
        }

        // This loop covers items from both inflated menus, so every item routes to
        // onMenuItemClick. When a number is present, each item also gets an intent carrying it as
        // "callingNumber".
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            menu.getItem(i).setOnMenuItemClickListener(this);

            if (!TextUtils.isEmpty(selectedNumber)) {
                Intent intent = new Intent();
                intent.putExtra("callingNumber", selectedNumber);
                menu.getItem(i).setIntent(intent);
            }
        }

    }

    public void setMessagesVisible(boolean visibility) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentById(R.id.menu_frame);
        if (f != null && f instanceof MessageHistoryFragment) {
            ((MessageHistoryFragment) f).setFabVisible(visibility);
        }
    }

    public void showMessages() {
        showMessagesFragment((Bundle) null, (FragmentManager) null);
    }


    public void showMessagesFragment(Bundle bundle, FragmentManager fm) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (getLandingPage() == DeploymentModel.TargetType.MESSAGING) {
            popBackStackToTag(MessageHistoryFragment.TAG);
        }
        // On tablets without a messaging landing page, messages open in the split view, unless the
        // caller already supplied a fragmentId. Because the id 2008 is written into the bundle, a
        // later pass with the same bundle takes the other branch.
        if (getLandingPage() != DeploymentModel.TargetType.MESSAGING
                && getResources().getBoolean(R.bool.isTablet)
                && bundle.getInt("fragmentId", -1) == -1) {
            bundle.putInt("fragmentId", 2008);
            showSplitView(bundle);
        } else {
            if (fm == null) {
                fm = getSupportFragmentManager();
            }
            FragmentTransaction ft = fm.beginTransaction();

            int containerResId;
            // A messaging landing page or an explicit fragmentId places the fragment in menu_frame
            // without animation and resets the app state first. Otherwise it slides into
            // content_frame.
            if (getLandingPage() == DeploymentModel.TargetType.MESSAGING
                    || bundle.getInt("fragmentId", -1) != -1) {
                resetAppState();
                ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                containerResId = R.id.menu_frame;
            } else {
                ft.setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right);
                containerResId = R.id.content_frame;

            }
            currentFragmentTag = "Conversation Summary";
            Fragment f = fm.findFragmentByTag(MessageHistoryFragment.TAG);

            // Only a newly created fragment is added to the back stack. A found one is replaced in
            // place with new arguments.
            if (f == null) {
                AppLogger.logDebug(TAG, "MessagesFragment not found");
                f = new MessageHistoryFragment();
                ft.addToBackStack(MessageHistoryFragment.TAG);
            } else {
                AppLogger.logDebug(TAG, "MessagesFragment found");
            }

            // This only works before the fragment is attached. Setting arguments on a found
            // fragment that is already added throws IllegalStateException.
            f.setArguments(bundle);

            ft.replace(containerResId, f, MessageHistoryFragment.TAG);

            Analytics.getInstance().trackScreen(currentFragmentTag);

            ft.commitAllowingStateLoss();
            invalidateOptionsMenu();
        }

    }

    private void showPrimaryWebFragment(boolean showProgress) {
        popBackStackToTag(WebPageFragment.TAG);
        // On tablets, the content pane and its toolbar are hidden so the web page fills the
        // screen.
        if (this.getResources().getBoolean(R.bool.isTablet)) {
            this.findViewById(R.id.content_frame).setVisibility(View.GONE);
            this.findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_NONE);

        // When not returning from pause, the whole back stack is cleared so the web page becomes
        // the root.
        if (!isActive) {
            while (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
        }

        Fragment f = fragmentManager.findFragmentByTag(WebPageFragment.TAG);

        if (f == null) {
            AppLogger.logDebug(TAG, "PrimaryWebFragment not found");
            f = new WebPageFragment();
            LinkBean.Link link = null;
            // Without a loaded deployment model, the stored landing_page_url is used, with
            // about:blank as the default.
            if (getConfigDetails() != null
                    && getConfigDetails().getDeploymentModel() != null) {
                link = getConfigDetails().getDeploymentModel()
                        .getLandingPageLink();
            } else {
                AppLogger
                        .logDebug(TAG, "Config not loadded sending blank");
                link = new LinkBean.Link();
                link.setUrl(PreferenceUtil.getString("landing_page_url",
                        "about:blank"));
            }

            ((WebPageFragment) f).setLink(link);
            ((WebPageFragment) f).setLoadingState(showProgress);
            ft.addToBackStack(WebPageFragment.TAG);

        } else {
            AppLogger.logDebug(TAG, "PrimaryWebFragment found");
        }

        ft.replace(R.id.menu_frame, f, WebPageFragment.TAG);

        ft.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    /**
     * The back stack is cleared only when menu_frame already shows the fragment with this tag. The
     * tag comparison ignores case.
     */
    private void popBackStackToTag(String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment menuFragment = fragmentManager.findFragmentById(R.id.menu_frame);
        if ((menuFragment != null) && (!TextUtils.isEmpty(menuFragment.getTag()))
                && menuFragment.getTag().equalsIgnoreCase(tag)) {
            while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }

    public void showSplitView(Bundle bundle) {
        final SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager()
                .findFragmentByTag("SplitViewFragment");
        // An open split view dialog is reused with the new bundle. Otherwise a new one is added
        // under the tag "SplitViewFragment", which onBackPressed looks up.
        if (fragment != null && fragment.getDialog() != null
                && fragment.getDialog().isShowing()) {
            fragment.showFragment(bundle);
        } else {
            AppLogger.logVerbose(TAG, "Launching SplitViewFragment");
            SplitViewFragment splitViewFragment = new SplitViewFragment();
            splitViewFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.add(splitViewFragment, "SplitViewFragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
