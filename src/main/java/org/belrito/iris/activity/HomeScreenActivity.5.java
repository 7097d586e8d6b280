package org.belrito.iris.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.belrito.android.common.activity.CallActivityListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.contact.Contact;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.ikusicloud.SmartParrot.R;
import java.util.ArrayList;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.attachments.AttachmentDownloadManager;
import org.belrito.iris.attachments.AttachmentUploadManager;
import org.belrito.iris.callback.DataModelCallback;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.CallHistoryManager;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.core.FeatureFlags;
import org.belrito.iris.core.HubManager;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.datamodel.MenuItem2;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.CallForwardFragment2;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.DialerFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.MessageHistoryFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.fragments.VoicemailFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.http.DnsResolver;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.CacheManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

public class HomeScreenActivity extends BaseFragmentActivity implements SearchView.OnQueryTextListener, MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, CallActivityListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DataModelCallback {


    private Toolbar mToolbar;
    private boolean mbProcessingLink = false;
    private boolean mIsBackgrounded;
    private DrawerLayout mDrawerLayout;

    private ArrayList<MenuItem2> mMenuDataObj;
    private  String CURRENT_FRAGMENT_TAG = null;
    private View mAnchorView;
    private rx.subscriptions.CompositeSubscription mSubscriptions;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest = null;

    MenuItem searchMenuItem;
    private String currentQuery;

    /**
     * Shows the call history list, either as a fragment or in the main dialog, after popping the
     * back stack down to the call list and resetting app state. A null args or fragmentManager is
     * replaced with a default.
     */
    public void showCallsFragment(Bundle args, android.support.v4.app.FragmentManager fragmentManager) {
        popBackStackToTag(CallHistoryFragment.TAG);
        resetAppState();

        if (args == null) {
            args = new Bundle();
        }

        // The call list stays in a fragment when it is the landing page, on phones, or when the
        // caller already chose a fragmentId; only a tablet with another landing page and no
        // fragmentId goes to the main dialog.
        boolean showCallFilterSpinner = getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS
                || !getResources().getBoolean(R.bool.isTablet) ||
                args.getInt("fragmentId", -1) != -1;

        // Because the third test reads "fragmentId", writing 2004 here means a later call with
        // these same args takes the fragment branch.
        if (!showCallFilterSpinner) {
            // On tablets the call history opens in the main dialog instead
            args.putInt("fragmentId", 2004);
            showMainDialog(args);
        }else {

            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            // Without a manager passed in, the activity's own support fragment manager is used, so
            // callers may pass null.
            android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            CURRENT_FRAGMENT_TAG = "Conversation Summary";
            Analytics.getInstance().trackScreen(CURRENT_FRAGMENT_TAG);
            int containerId = R.id.content_frame;
            // As the landing page, the call list replaces the menu frame with no animation rather
            // than sliding into the content frame.
            if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
                resetAppState();
                transaction.setTransition(0);
                containerId = R.id.menu_frame;
            } else {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right);
            }
            Fragment fragment = fragmentManager.findFragmentByTag(
                    CallHistoryFragment.TAG);
            // An existing fragment under the tag is reused as it is, so the args given here reach
            // only a new instance; an old one keeps its first arguments.
            if (fragment == null) {
                AppLogger.logDebug("HomeScreenActivity", "CallsFragment not found");
                fragment = new CallHistoryFragment();
                fragment.setArguments(args);
            } else {
                AppLogger.logDebug("HomeScreenActivity", "CallsFragment found");
            }
            // The transaction goes on the back stack under CallHistoryFragment.TAG, the same tag
            // popBackStackToTag is given at the start of this method.
            transaction.addToBackStack(CallHistoryFragment.TAG);
            transaction.replace(containerId, fragment, CallHistoryFragment.TAG);
            transaction.commitAllowingStateLoss();

            invalidateOptionsMenu();

        }
    }


    /**
     * Opens the screen or action for a slider menu id. The fragment cases share one transaction,
     * which is committed at the end; Messages, Call History and direct Support Links return before
     * the commit. menuItemPosition is only read for Support Links, as an index into mMenuDataObj.
     */
    public void launchFragment(int menuItemPosition, int menuItemId, android.support.v4.app.FragmentManager fragmentManager, View view) {
        AppLogger.logVerbose("HomeScreenActivity", "Launching Support Links fragment");
        android.support.v4.app.FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);

            // Without a supplied manager, the back stack is cut down to a fixed depth unless the
            // directory is showing in the content frame.
            Fragment msgHistoryFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (!(msgHistoryFragment instanceof DirectoryFragment)) {
                int noOfEntriesToBePopped;
                // In tablet landscape two back stack entries are kept instead of one.
                if (IrisUtils.isTabletLandscape()) {
                    noOfEntriesToBePopped = 2;
                } else {
                    noOfEntriesToBePopped = 1;
                }

                // Pops one entry per pass until the depth is at most noOfEntriesToBePopped; a
                // shallower stack is left as it is.
                while (getSupportFragmentManager().getBackStackEntryCount() > noOfEntriesToBePopped) {
                    getSupportFragmentManager().popBackStack();
                }
            }

        } else {
            transaction = fragmentManager.beginTransaction();
        }
        String fragmentTag = null;

        switch (menuItemId) {
            // Messages
            case 1001:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Messages fragment");
                showMessages();
                return;

            // Call My Room
            case 1002:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Call My Room fragment");
                // With VoIP on, a context menu on the tapped view offers voice or video, handled
                // in onMenuItemClick; otherwise a call to the user's own contact starts at once
                // with mode 1.
                if (DialManager.getInstance().isVoipCallEnabled()) {
                    // Registering and then unregistering around openContextMenu shows the menu
                    // once without leaving the view long-press enabled.
                    registerForContextMenu(view);
                    openContextMenu(view);
                    unregisterForContextMenu(view);
                } else {
                    Contact ownContact = ContactsManager.getInstance().getOwnContactInfo();
                    DialManager.getInstance().dialContactWithUvs(HomeScreenActivity.this, ownContact, 1);
                }
                break;

            // Favorites
            case 1005:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Favories fragment");
                transaction.replace(R.id.content_frame, new FavoritesFragment(), FavoritesFragment.TAG);
                fragmentTag = FavoritesFragment.TAG;
                disableMessagesAccessibility();
                break;

            // Groups
            case 1006:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Groups fragment");
                transaction.replace(R.id.content_frame, new GroupsFragment(), GroupsFragment.TAG);
                fragmentTag = GroupsFragment.TAG;
                disableMessagesAccessibility();
                break;

            // Directory
            case 1007:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Directory fragment");
                transaction.replace(R.id.content_frame, new DirectoryFragment(), DirectoryFragment.TAG);
                fragmentTag = DirectoryFragment.TAG;
                disableMessagesAccessibility();
                break;

            // Call History
            case 1010:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Call History fragment");
                showCallsFragment(null, null);
                disableMessagesAccessibility();
                return;

            // Dialpad
            case 1009:
                AppLogger.logVerbose("HomeScreenActivity", "Launching DialPad fragment");
                transaction.replace(R.id.content_frame, new DialerFragment(), DialerFragment.TAG);
                fragmentTag = DialerFragment.TAG;
                disableMessagesAccessibility();
                break;

            // Voicemail
            case 1025:
                AppLogger.logVerbose("HomeScreenActivity", "Clicked on voice mail option");
                // Visual voicemail shows a list; failing that, the voicemail number is dialed if
                // the calling module is configured, and otherwise nothing opens.
                if (CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
                    transaction.replace(R.id.content_frame, new VoicemailFragment(), VoicemailFragment.TAG);
                    fragmentTag = VoicemailFragment.TAG;
                } else if (CallingModuleManager.isConfigured()) {
                    CallingModuleManager.getInstance().makeVoiceMailCall(1);
                }
                disableMessagesAccessibility();
                break;

            // Preferences
            case 1015:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Preferences fragment");
                transaction.replace(R.id.content_frame, new SettingsFragment(), SettingsFragment.TAG);
                fragmentTag = SettingsFragment.TAG;
                disableMessagesAccessibility();
                break;

            // Personal Assistant
            case 1014:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Personal Assistant fragment");
                transaction.replace(R.id.content_frame, new PersonalAssistantFragment(),
                        PersonalAssistantFragment.TAG);
                fragmentTag = PersonalAssistantFragment.TAG;
                break;

            // Call Forward
            case 1013:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Call Forward fragment");
                CallForwardFragment2 callFwdFragment = new CallForwardFragment2();
                Bundle arguments = new Bundle();
                arguments.putInt("call_fwd_id", 201);
                callFwdFragment.setArguments(arguments);
                transaction.replace(R.id.content_frame, callFwdFragment, CallForwardFragment2.TAG);
                fragmentTag = CallForwardFragment2.TAG;
                break;

            // Web Call Settings
            case 1034:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Call Settings fragment");
                transaction.replace(R.id.content_frame, new WebCallSettingsFragment(),
                        WebCallSettingsFragment.TAG);
                // The back stack entry is named with the directory tag, not
                // WebCallSettingsFragment.TAG.
                fragmentTag = DirectoryFragment.TAG;
                break;

            // Update Password
            case 1017:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Update Password fragment");
                // This opens the password update screen through the fragment delegate, outside
                // this transaction.
                showSystemNotification(null);
                break;

            // Support Links
            case 1018:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Support Links fragment");
                ConfigDetailsBean configDetails = getConfigDetails();
                if (configDetails != null) {
                    LinkBean link = configDetails.getLinkBean();
                    // For a "direct" link type, the menu item's own link opens at once and nothing
                    // goes on the back stack; any other type shows the link list. A null
                    // configuration adds nothing.
                    if (link != null && link.getType().equals("direct")) {
                        MenuItem2 item = mMenuDataObj.get(menuItemPosition);
                        LinkBean.Link l = item.getLink();
                        if (l != null && l.getUrl() != null) {

                            // A link whose target is "main" opens inside the app; any other target
                            // goes to openWebLink.
                            if (l.getTarget() != null && l.getTarget().equalsIgnoreCase("main")) {

                                showWebLinkView(l);
                            } else
                                openWebLink(l, true, true);
                        }
                        return;
                    } else {
                        transaction.replace(R.id.content_frame, new SupportLinksFragment(),
                                SupportLinksFragment.TAG);
                        fragmentTag = SupportLinksFragment.TAG;
                    }
                }

                break;
            // About
            case 1019:
                AppLogger.logVerbose("HomeScreenActivity", "Launching About fragment");
                AboutFragment aboutFragment = new AboutFragment();
                // About is shown through the fragment delegate, yet its tag still names an empty
                // back stack entry in this transaction.
                getFragmentDelegate().showDialog(aboutFragment, AboutFragment.TAG);
                fragmentTag = AboutFragment.TAG;
                break;

            // Help
            case 1020:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Help WebPage");
                IrisUtils.openHelpUrl();
                break;

            // Sign out
            case 1021:
                AppLogger.logVerbose("HomeScreenActivity", "Clicked on Signout option");
                CallSettingsManager.getInstance().logout(this);
                break;
            case 1029:
                AppLogger.logVerbose("HomeScreenActivity", "Clicked on call pull option");
                pullCall(false);
                break;
            case 1031:
                openSetAvailability();
                break;
            case 1033:
                openSetLocation();
                break;
            case 1032:
                // The drawer closes first so the profile is not left behind it.
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
                openUserProfile();
                break;
        }
        // Only cases that set a tag add a back stack entry; other cases commit with no entry.
        if (fragmentTag != null) {
            transaction.addToBackStack(fragmentTag);
        }
        // An open search view is collapsed so its query does not remain over the new screen.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the password update screen. The fragmentManager argument is filled in when null but is
     * never used after that, since the delegate displays the fragment.
     */
    public void showSystemNotification(android.support.v4.app.FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        UpdatePasswordFragment updatePasswordFragment = new UpdatePasswordFragment();
        getFragmentDelegate().showDialog(updatePasswordFragment, UpdatePasswordFragment.TAG);
    }
    /**
     * Handles taps on slider shortcuts, toolbar, presence and notification views. Most shortcuts
     * close the drawer first so the resulting screen or menu is not hidden by it.
     */
    @Override
    public void onClick(View view) {
        Contact ownContactInfo;
        switch (view.getId()) {
            case R.id.shortcut_more_layout:
                AppLogger.logDebug("HomeScreenActivity", "Onclick of More");
                mDrawerLayout.closeDrawers();
                registerForContextMenu(view);
                openContextMenu(view);
                unregisterForContextMenu(view);
                break;
            case R.id.shortcut_join_room_layout:
                mDrawerLayout.closeDrawers();
                // Data is refreshed before the room is joined or called so the room details are
                // current.
                refreshData();
                toggleRoom();
                break;
            case R.id.shortcut_pull_call_layout:
                mDrawerLayout.closeDrawers();
                pullCall(false);
                break;
            case R.id.shortcut_call_room_layout:
                mDrawerLayout.closeDrawers();
                refreshData();
                if (DialManager.getInstance().isVoipCallEnabled()) {
                    registerForContextMenu(view);
                    openContextMenu(view);
                    unregisterForContextMenu(view);
                } else {
                    ownContactInfo = ContactsManager.getInstance().getOwnContactInfo();
                    DialManager.getInstance().dialContactWithUvs(HomeScreenActivity.this, ownContactInfo, 1);
                }
                break;
            case R.id.toolbar_cancel:
                popFragment(false);
                break;
            case R.id.slider_header:
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
                openUserProfile();
                break;
            case R.id.sliderNotificationPanel:
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
                // Request code 10020 is used for both notification panels, so one result handler
                // covers the two entry points.
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
                break;
            case R.id.presence_container:
                // Availability can only be changed while the network is available; offline the tap
                // does nothing.
                if (NetworkStatus.getInstance().isNetworkAvailable(this))
                    openSetAvailability();
                break;
            case R.id.cancel:
                toggleSlidingLayer();
                break;
            case R.id.call_progress_bar:
                if (CallingModuleManager.getInstance().isCallInProgress()) {
                    CallingModuleManager.getInstance().showVideoCallDialog();
                }
                break;
            case R.id.notificationPanel:
                toggleSlidingLayer();
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
                break;
        }
    }

    /**
     * Method for clean up module
     */
    public void cleanUpData() {
        AppLogger.logDebug("HomeScreenActivity", "HomeScreenActivity cleanUpData Started");
        try {
            // A visible message history fragment is stopped by hand before its managers are reset
            // beneath it.
            MessageHistoryFragment fragment = (MessageHistoryFragment) getSupportFragmentManager()
                    .findFragmentByTag(MessageHistoryFragment.TAG);
            if (fragment != null) {
                fragment.onStop();
            }
            // A WebView must be created on the UI thread, so the cache clear is posted there and
            // may run after the rest of this method.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView webView = new WebView(HomeScreenActivity.this);
                    webView.clearCache(true);
                }
            });
            CacheManager.getInstance().clear();
            AttachmentUploadManager.getInstance().cancelUpload();
            clearCookies();
            IrisUtils.clearWebViewCache();
            // Subscriptions and local receivers are released before the managers they feed are
            // reset.
            mSubscriptions.unsubscribe();
            IrisUtils.cleanVoicemailDirectory(this);
            XsiSessionManager.getInstance().logout();
            android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(dndReceiver);
            android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(configCompleteReceiver);
            android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
            android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(signOutReceiver);

            DnsResolver.cancelRefresh();
            ContactsManager.getInstance().clearInstance();
            DialManager.getInstance().reset();
            MessageHistoryManager.getInstance().reset();
            CallHistoryManager.getInstance().reset();
            NetworkStatus.getInstance().reset();
            PresenceManager.getInstance().clearInstance();
            HubManager.getInstance().clearInstance();
            SystemNotificationManager.getInstance().destroy();

            HttpManager.getInstance().reset();
            ImageLoadManager.getInstance(this).recycle();

            AttachmentUploadManager.getInstance().reset();
            AttachmentDownloadManager.getInstance().reset();

            org.belrito.iris.util.FeatureFlags.clear();
            FeatureFlags.getInstance().reset();
            MUCManager.clearInstance();

            // The application context is cast to IrisApp to mark the session logged out and to
            // close and replace its database manager.
            Context currentContext = getApplicationContext();
            ((IrisApp) currentContext).setLoggedIn(false);
            ((IrisApp) currentContext).getDatabaseManager().closeConnections();
            ((IrisApp) currentContext).resetDatabaseManager();
            DnsResolver.reset();
            CallSettings.clear();
        } catch (Exception e) {
            AppLogger.logException("HomeScreenActivity", e.getMessage(), e);
        }
        AppLogger.logDebug("HomeScreenActivity", "HomeScreenActivity cleanUpData Completed");
    }

    /**
     * function to clear the cookies on sign out
     */
    private void clearCookies() {
        try {
            if (Build.VERSION.SDK_INT >= 22) {
                AppLogger.logDebug("HomeScreenActivity", "clear cookies above lollipop");
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                AppLogger.logDebug("HomeScreenActivity", "clear cookies below lollipop");
                CookieSyncManager cookieSyncMgr = CookieSyncManager.createInstance(this);
                // On older versions the removals sit between startSync and a final sync so the
                // empty store is written out.
                cookieSyncMgr.startSync();
                final CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMgr.stopSync();
                cookieSyncMgr.sync();
            }
        } catch (Exception exception) {
            AppLogger.logException("HomeScreenActivity", "Error while clearing cookies", exception);
        }
    }

    /**
     * Resets the unread badge count
     */
    private void resetAppState2() {
        // Reset badges
        ((IrisApp) getApplication()).updateUnreadBadge(0);
    }


    // ============================================================
    // UTILITY OPERATIONS
    // ============================================================
    public boolean isSigningOut() {
        return mbProcessingLink;
    }

    /**
     * Clear all iris notifications
     */
    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * On Signing out the application
     *
     * @param isPasswordUpdated whether the stored password is kept
     */
    public void signOut(boolean isPasswordUpdated) {
        mbProcessingLink = true;
        AppLogger.logDebug("HomeScreenActivity", "Signing out...");

        // Reset landing page information
        PreferenceUtil.removeGlobalKey("landing_page_url");
        PreferenceUtil.removeGlobalKey("landing_page_url_params");
        cancelNotifications();

        PreferenceUtil.putGlobalBoolean("autoLogin", false);
        Analytics.getInstance().trackSignOut();

        resetAppState2();

        PreferenceUtil.putUserString("KEY_GCM_TOKEN", null);
        // Cleanup password
        if (!isPasswordUpdated) {
            PreferenceUtil.getInstance().removePassword();
        }

        // Calls end before the HTTP logout so none remain active after the session ends.
        CallingModuleManager.getInstance().endAllCalls();

        HttpManager.getInstance().logout(this);
        IrisUtils.startNotificationService(this, "notification_signout");

        // Enable LaunchActivity
        IrisUtils.setLaunchActivityEnabled(this, true);
    }

    /**
     * Click listener for the call and My Room invitation menu items
     *
     * @param item Menu item
     * @return boolean
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String callingNumber = null;
        Intent intent = item.getIntent();
        if (intent != null && intent.hasExtra("callingNumber")) {
            callingNumber = intent.getStringExtra("callingNumber");
        }

        Contact ownContact;
        switch (item.getItemId()) {
            case R.id.voice_call:
                AppLogger.logDebug("HomeScreenActivity", "Establishing voice call");
                if (!TextUtils.isEmpty(callingNumber)) {
                    DialManager.getInstance().dialNumber(this, callingNumber, 1);
                } else {
                    ownContact = ContactsManager.getInstance().getOwnContactInfo();
                    DialManager.getInstance().dialContactWithUvs(HomeScreenActivity.this, ownContact, 1);
                }
                break;
            case R.id.video_call:
                AppLogger.logDebug("HomeScreenActivity", "Establishing video call");
                if (!TextUtils.isEmpty(callingNumber)) {
                    DialManager.getInstance().dialNumber(this, callingNumber, 2);
                } else {
                    ownContact = ContactsManager.getInstance().getOwnContactInfo();
                    DialManager.getInstance().dialContactWithUvs(HomeScreenActivity.this, ownContact, 2);
                }
                break;
            case R.id.copyMyRoomInvitation:
                AppLogger.logDebug("HomeScreenActivity", "Onclick of Copy My Room Invitation");
                String inviteText = MUCManager.getInstance().buildInvitationText();
                // An empty invitation text shows a toast rather than copying or sending an empty
                // message.
                if (!TextUtils.isEmpty(inviteText)) {
                    IrisUtils.copyToClipboard(this, inviteText);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.emailMyRoomInvitation:
                AppLogger.logDebug("HomeScreenActivity", "Onclick of Email My Room Invitation");
                String invitationText = MUCManager.getInstance().buildInvitationText();
                if (!TextUtils.isEmpty(invitationText)) {
                    // No recipients are set, so the user chooses them in the mail app.
                    String[] emailAddress = null;
                    String emailSubject = String.format(getString(R.string.myroom_invitation_subject), getString(R.string.app_full_name));
                    IrisUtils.sendEmailWithAttachment(this, emailSubject, invitationText, emailAddress, null);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.copyGuestJoinLink:
                AppLogger.logDebug("HomeScreenActivity", "Onclick of Copy Guest Join Link");
                String guestLinkText = MUCManager.getInstance().buildGuestLinkText();
                if (!TextUtils.isEmpty(guestLinkText)) {
                    IrisUtils.copyToClipboard(this, guestLinkText);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        return true;
    }



}
