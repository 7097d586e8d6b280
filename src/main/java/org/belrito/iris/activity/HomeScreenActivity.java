/*
 * Runs the main signed-in screen: a navigation drawer with the slider menu, a menu_frame holding
 * the landing-page fragment (messages, call history, dial pad or web page, chosen by
 * getLandingPage), and a content_frame above it for detail screens, while tablets send many
 * screens to a split view or a common dialog. onCreate builds the views and then posts
 * restoreSession, which either sends the user back to login or registers local broadcast
 * receivers, the contacts observer and the Google API client and handles the launch intent,
 * sometimes after a background fast login. The lifecycle callbacks share the isActive flag, set in
 * onPause and read in onStart and onResume, to tell a first start from a return. updateSliderMenu
 * rebuilds the menuItems list in place, and menuAdapter works on that same list. Intents, deep
 * links, push broadcasts and drawer taps all end in fragment transactions committed with
 * commitAllowingStateLoss, and cleanUpData and signOut tear down the session-wide singletons.
 */
package org.belrito.iris.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.CallActivityListener;
import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.ClientSettings;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel.TargetType;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean.Link;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.ikusicloud.SmartParrot.R;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapter.LeftMenuAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.attachments.AttachmentDownloadManager;
import org.belrito.iris.attachments.AttachmentUploadManager;
import org.belrito.iris.callback.BooleanCallback;
import org.belrito.iris.callback.DataModelCallback;
import org.belrito.iris.callback.VoidCallback;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.callbacks.dialog.CallDialogFragment;
import org.belrito.iris.core.CallHistoryManager;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.ContactCache;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.core.FeatureFlags;
import org.belrito.iris.core.HubManager;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.datamodel.MenuItem2;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.db.ContactDetail2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.AnywhereFragment;
import org.belrito.iris.fragments.AnywhereLocationFragment;
import org.belrito.iris.fragments.AutoDownloadFragment;
import org.belrito.iris.fragments.AvailabilityDialogFragment;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.CallForwardFragment2;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.ContactProfileFragment2;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.fragments.DialerFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupMembersFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.GuestRequestsFragment;
import org.belrito.iris.fragments.HubSettingsFragment;
import org.belrito.iris.fragments.MeetingPlatformFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.fragments.NewChatDialogFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.PhoneNumberConfigFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.PresenceLocationFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.fragments.ToolbarFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.VoicemailFragment;
import org.belrito.iris.fragments.VoipNetworkFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.fragments.WebLinkDialog;
import org.belrito.iris.fragments.WebPageFragment;
import org.belrito.iris.http.DnsResolver;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.receiver.PackageUpdateReceiver;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.CacheManager;
import org.belrito.iris.util.ContactHelper;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.SavedContactSync;
import org.belrito.iris.util.SessionRefresher;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import rx.Observable;

/**
 * The activity is its own listener for search queries, context-menu items, view clicks and long
 * clicks, calling-module requests, Google API connection events and system notification selection,
 * so most routing below dispatches on view or menu ids inside these callbacks.
 */
public class HomeScreenActivity extends BaseFragmentActivity implements SearchView.OnQueryTextListener,
        MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, CallActivityListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataModelCallback {
    private TextView titleText;
    private TextView subtitleText;
    /**
     * Built the first time setUpRecyclerView runs and reused after that. It opens the drawer when
     * it is closed and closes it when it is open, and is attached to the navigation icon of
     * menuToolbar.
     */
    private View.OnClickListener clickListener;
    private Status googleApiStatus;
    private boolean isPaused;
    private View headerView;
    /**
     * Created in restoreSession and unsubscribed in cleanUpData, so any caller of cleanUpData must
     * run after restoreSession has assigned it.
     */
    private rx.subscriptions.CompositeSubscription subscriptions;
    private Dialog currentDialog;
    /**
     * The slider view. getUiControls sets its width on tablets, and runPostLoadTasks uses its post
     * queue to run work once it is attached.
     */
    private View overlayView;
    /**
     * Assigned late in restoreSession. Until then enableMessagesAccessibility and
     * disableMessagesAccessibility see null and do nothing.
     */
    private AccessibilityManager accessibilityManager;
    /**
     * Built once by buildGoogleApiClient with the location API. resumeConnectivity connects it, or
     * asks PresenceManager for a location fix when it is already connected.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Rebuilt each time requestLocationUpdates is granted, and used only to build the location
     * settings check.
     */
    private LocationRequest locationRequest = null;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread in
     * the order they were posted. onCreate relies on that order: setUpRecyclerView runs first,
     * then restoreSession, then the resumeConnectivity call that onStart defers.
     */
    private Handler handler = new Handler();

    /**
     * Registered with registerReceiver on every resumeConnectivity and unregistered in onStop.
     * Both calls sit in try blocks that log a failure instead of throwing it.
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    private Toolbar toolbar;

    private ViewGroup contentContainer;
    /**
     * Compared with the clock when the drawer opens. A value of zero, or one more than 60 seconds
     * in the past, triggers a presence request, after which it is set back to zero.
     */
    private long lastActionTime = 0L;
    /**
     * Written by ConnectivityReceiver and passed to every fragment through propagateOnlineState.
     */
    private boolean networkConnected;
    /**
     * Non-null while a login-token fetch is pending. beginAwaitLoginToken refuses a second fetch
     * until the 20-second timer or cancelAwaitLoginToken clears it.
     */
    private Timer timer;

    /**
     * Created on first use by registerPackageReceiver on API 26 and later. It is set back to null
     * when unregistered, so a second unregister finds null and does nothing.
     */
    private PackageUpdateReceiver packageUpdateReceiver = null;

    /**
     * Handles the do-not-disturb broadcast: it stores the new state as a user preference and
     * updates the subtitle of the call-type slider row.
     */
    private BroadcastReceiver dndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isDNDOn = intent.getBooleanExtra("donotdisturb_value", false);

            PreferenceUtil.putUserBoolean("donotdisturb", isDNDOn);

            // Repopulating the list for updating
            MenuItem2 newItem = new MenuItem2(getResources().getInteger(R.integer.menu_call_type_id), 0, 0);
            // The probe item carries only the call-type id, with no text or icon, so indexOf finds
            // the real row through MenuItem2 equality. A result of -1 means the row is not in the
            // current menu, and only the adapter refresh runs. menuItems is filled by
            // updateSliderMenu, which setUpRecyclerView runs before restoreSession registers this
            // receiver.
            int position = menuItems.indexOf(newItem);

            if (position != -1) {
                MenuItem2 call = menuItems.get(position);

                if (call != null) {
                    // A subtitle of 0 clears the line, so turning DND off removes the label.
                    call.setSubTitle(isDNDOn ? R.string.dnd_enabled : 0);
                }
            }

            menuAdapter.refresh();

        }
    };

    /**
     * Handles the push broadcast. Its 'message' bundle carries a 'type' string; each known type
     * goes to one handler and any other type is ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getBundleExtra("message");
            String pushType = data.getString("type");

            // A new text always triggers syncMessages. The drawer icon switches to the badged
            // drawable only when messages are not the landing page and no message screen is
            // visible.
            if ("NewText".equals(pushType)) {
                AppLogger.logDebug("HomeScreenActivity", "[GCM] App will do the updating of all the messages");

                if (getLandingPage() != DeploymentModel.TargetType.MESSAGING && !isMessagesOrCallsShowing()) {
                    AppLogger.logVerbose("HomeScreenActivity",
                                         "Updating the Messages Hamburger Icon on new message received.");

                    // Only layer 0 of the badge drawable is tinted. If the drawable cannot be
                    // loaded, the plain menu icon is used instead.
                    LayerDrawable layers = (LayerDrawable) ContextCompat.getDrawable(HomeScreenActivity.this,
                                                                                      R.drawable.drawer_with_vm_count);

                    if (layers != null) {
                        Drawable iconDrawable = layers.getDrawable(0);
                        IrisUtils.tintDrawable(iconDrawable, R.color.PrimaryText);
                    }

                    menuToolbar.setNavigationIcon(layers != null ? layers : actionBarBackground);
                }

                HttpManager.getInstance().syncMessages();
            } else if ("SelfPresence".equals(pushType)) {
                AppLogger.logDebug("HomeScreenActivity", "[GCM] App will do the updating of user presence");
                // refreshPresence runs the adapter's presence update on the UI thread.
                refreshPresence();
            } else if ("MucInvite".equals(pushType)) {
                AppLogger.logDebug("HomeScreenActivity", "[GCM] App will display dialog for MUC Invite");

                MUCManager.getInstance().showNextRoomInvite(HomeScreenActivity.this);
            } else if ("GcJoin".equalsIgnoreCase(pushType)
                    || "MUC_JOIN_REQUEST".equals(pushType)) {
                AppLogger.logDebug("HomeScreenActivity", "[GCM] App will display dialog for MUC GC Join");
                MUCManager.getInstance().updateGuestPendingNotification();
            } else if ("MUC_JOIN_ACCEPTED".equals(pushType)) {
                AppLogger.logDebug("HomeScreenActivity", "App will display dialog for MUC Access Request");

                // The nested 'data' bundle carries the accepted request for MUCManager to process.
                Bundle dataBundle = data.getBundle("data");
                MUCManager.getInstance().processAcceptedJoinRequest(dataBundle);

            } else if ("MUC_JOIN_REJECTED".equals(pushType)) {
                AppLogger.logDebug("HomeScreenActivity", "App will display dialog for MUC Access Rejected");

                data.getBundle("data");
                MUCManager.getInstance().processRejectedJoinRequest(HomeScreenActivity.this);
            }
        }
    };

    /**
     * Receives the app-wide sign-out broadcast. For a non-null action that matches ignoring case,
     * it tells the session manager to show its alert and runs signOut(false), which also removes
     * the saved password.
     */
    private BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                AppLogger.logDebug("HomeScreenActivity", action);

                if ("connect.app.SIGN_OUT".equalsIgnoreCase(action)) {
                    SessionManager.getInstance().setShowAlertDialog(true);

                    signOut(false);
                }
            }
        }
    };

    /**
     * True while a fragment has taken over the toolbar's home button through configureHomeButton.
     * onOptionsItemSelected then returns false without calling super, so the item is not handled
     * here.
     */
    private boolean fragmentHandlingMenus = false;
    /**
     * Runs when the configuration load finishes. It rebuilds the slider menu, checks that
     * menu_frame still holds the fragment for the current landing type, updates the link of a web
     * landing page and reloads call history.
     */
    private BroadcastReceiver configCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSliderMenu();
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            // On a mismatch, isWrongLandingFragment resets to the landing page now, or defers that
            // to onResume when the activity is not resumed, and the web link update below is
            // skipped.
            boolean isMisMatch = isWrongLandingFragment(fragment);

            if (!isMisMatch) {
                // Only a web landing page with a deployment model is updated. Other landing
                // fragments get only the slider and call-history refreshes.
                if (fragment instanceof WebPageFragment && getConfigDetails() != null
                                && getConfigDetails().getDeploymentModel() != null) {
                    LinkBean.Link landingUrlLink = getConfigDetails().getDeploymentModel().getLandingPageLink();

                    if (landingUrlLink != null && !TextUtils.isEmpty(landingUrlLink.getUrl())) {
                        String currentLoaded = ((WebPageFragment) fragment).getLandingUrl();
                        // A different landing URL reloads the page with the new link and no
                        // loading state. The same URL only swaps the link object through
                        // setLinkKeepUrl, without calling forceRefresh.
                        if (!landingUrlLink.getUrl().equals(currentLoaded)) {
                            AppLogger.logDebug("HomeScreenActivity", "Refresh landing page");
                            // refresh the page through its own
                            // mechanism.
                            ((WebPageFragment) fragment).setLoadingState(false);
                            ((WebPageFragment) fragment).setLink(getConfigDetails().getDeploymentModel()
                                                                         .getLandingPageLink());
                            ((WebPageFragment) fragment).forceRefresh();
                        } else {
                            ((WebPageFragment) fragment).setLinkKeepUrl(getConfigDetails().getDeploymentModel()
                                                                                .getLandingPageLink());
                        }
                    }
                }
            }

            refreshCallsFragment();
        }
    };

    /**
     * Shows the error text from the broadcast. Pressing the positive button logs out through
     * HttpManager and stores autoLogin as false.
     */
    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMsg = intent.getStringExtra("error_message");

            IrisUtils.showAlertDialog(HomeScreenActivity.this, getString(R.string.error), errorMsg,
                                      getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Log out user if credential is not
                                // correct
                                HttpManager.getInstance().logout(HomeScreenActivity.this);

                                // set auto-login off
                                PreferenceUtil.putGlobalBoolean("autoLogin", false);
                            }
                        }
                    });
        }
    };

    /**
     * Runs SessionRefresher with the current login credentials, the same work refreshRunnable does
     * below.
     */
    private Runnable sessionRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            SessionRefresher.refresh(XsiSessionManager.getInstance().getLoginCredentials());
        }
    };

    /**
     * Set true in onPause and cleared at the start of the paused branch in onResume, so it is true
     * only between a pause and the next resume. onStart reads it to tell a return from the first
     * start, and showPrimaryWebFragment empties the back stack only while it is false.
     */
    private boolean isActive;

    /**
     * The tinted menu drawable used as the default navigation icon. updateHamburgerIcon falls back
     * to it and recreates it if it is null.
     */
    private Drawable actionBarBackground;

    /**
     * Created in restoreSession. It is registered with the contacts provider and, on the restore
     * path, with CallSettingsManager, and onDestroy unregisters it from both.
     */
    private ContactsObserver contentObserver;

    /**
     * Builds the views and toolbar at once and posts the session work. restoreSession therefore
     * runs on a later pass of the main queue, after the setUpRecyclerView call that getUiControls
     * posted first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(R.layout.activity_home, savedInstanceState);

        AppLogger.logDebug("HomeScreenActivity", "onCreate");

        // A fresh start with an already loaded profile needs no observer registration
        boolean lRegisterContentObserver;

        // A fresh launch (no saved state) that already has a user profile needs no observer and no
        // fast login. Any other case, such as a restore after the process was killed, registers
        // the observer so the launch intent waits for call settings.
        if (savedInstanceState == null
                && XsiSessionManager.getInstance().getUserProfileData() != null) {
            lRegisterContentObserver = false;
        } else {
            lRegisterContentObserver = true;
        }

        // Fast login runs only on the observer path and only when the session has no username. For
        // example, a restore after the process died leaves the username null, so both flags are
        // true.
        boolean lDoFastLogin = (XsiSessionManager.getInstance()
                                        .getLoginUsername() == null && lRegisterContentObserver);

        initReceivers();

        // A null root makes getUiControls show the landing page. onConfigurationChanged passes the
        // decor view instead, so the existing fragments are reattached.
        getUiControls(null);

        setupToolbar();

        handler.post(new Runnable() {
            @Override
            public void run() {
                restoreSession(savedInstanceState, lRegisterContentObserver, lDoFastLogin);
            }
        });
    }

    private DrawerLayout drawerLayout;

    private Toolbar menuToolbar;

    private SlidingLayer slidingLayer;

    private RecyclerView recyclerView;

    private LeftMenuAdapter menuAdapter;

    private View contentView;

    private RelativeLayout offlineBanner;

    private ImageView avatarImage;

    private RecyclerView.LayoutManager layoutManager;

    MenuItem searchMenuItem;

    /**
     * The list behind the slider adapter. Row 0 is an empty placeholder, and updateSliderMenu
     * clears and refills this same list object.
     */
    private ArrayList<MenuItem2> menuItems;

    /**
     * The screen name last sent to analytics. 'Conversation Summary' is used for both messages and
     * call history.
     */
    private String currentFragmentTag = null;

    /**
     * The latest search text. applySearchQuery stores it and openMessageToJoin passes it to
     * message details as queryString.
     */
    private String currentQuery;

    /**
     * The config-complete receiver is registered here in onCreate, earlier than the receivers in
     * restoreSession, so a configuration that completes during startup still rebuilds the menu.
     */
    private void initReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(configCompleteReceiver,
                                                                 new IntentFilter("on_config_complete"));

        if (IrisUtils.isUcaasMode()) {
            ((IrisApp) getApplication()).checkBranding();
        }

        // Both singletons keep this activity for their own UI work.
        CallingModuleManager.getInstance().setActivity(this);
        MUCManager.getInstance().setActivity(this);
    }

    /**
     * Runs once, posted from onCreate. It sends the user to login when canInitialize fails or no
     * saved username and password exist. Otherwise it registers receivers, the Google client and
     * the observers, and handles the launch intent either at once or after call settings complete.
     */
    private void restoreSession(Bundle savedInstanceState, boolean lRegisterContentObserver, boolean lDoFastLogin) {

        AppLogger.logDebug("HomeScreenActivity", "HomeScreenActivity onCreate savedInstanceState "
                + (savedInstanceState == null ? "is null" : "not null"));

        // The sign-out receiver is registered before the login checks, and cleanUpData on the
        // early-exit paths unregisters it again.
        LocalBroadcastManager.getInstance(this).registerReceiver(signOutReceiver,
                                                                 new IntentFilter("connect.app.SIGN_OUT"));

        subscriptions = new rx.subscriptions.CompositeSubscription();

        // isFinishing covers the case where the activity finished before this posted runnable ran.
        if (this != null && !isFinishing()) {
            contentObserver = new ContactsObserver(new Handler());

            final Intent tempIntent = getIntent();

            // A voice-call action is passed to the calling module before the login checks. Every
            // other action waits until after them, at the second handleModuleIntent call below.
            if (tempIntent != null
                    && "action_voice_call".equalsIgnoreCase(tempIntent.getAction())) {
                handleModuleIntent(tempIntent);
            }

            // On either early exit, the data is cleaned up, login is started, and the activity
            // finishes without registering the remaining receivers.
            if (!canInitialize()) {
                AppLogger.logVerbose("HomeScreenActivity", "canLaunchActivity(): Start launching the LoginActivity,"
                                             + " Since the logged info was not available");
                cleanUpData();
                SessionManager.getInstance().startLogin(this);

                finish();
                return;
            }

            if (IrisUtils.isAlwaysFinishActivities(this)) {
                AppLogger.logVerbose("HomeScreenActivity",
                                     "Developer option with Always finish activity is enabled");
                // finish all stacked fragments
                for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); ++i) {
                    // popBackStack only queues the pop, so the entry count stays the same during
                    // the loop and one pop is queued for each entry.
                    getSupportFragmentManager().popBackStack();
                }
            }

            // The saved credentials and token type. A token type of -1 means none is stored.
            String loggedInUserName = PreferenceUtil.getGlobalString("uName", null);
            String loggedInPassword = PreferenceUtil.getSavedPassword();
            int token = PreferenceUtil.getGlobalInt("uTokenType", -1);

            if (TextUtils.isEmpty(loggedInUserName) || TextUtils.isEmpty(loggedInPassword)) {
                // launch login screen
                AppLogger.logVerbose("HomeScreenActivity",
                                     "Either username or password is empty,"
                                             + "so launching the LoginActivity");
                cleanUpData();

                SessionManager.getInstance().startLogin(this);

                finish();
                return;
            }

            handleLaunchBwksExtra(savedInstanceState);

            // On the observer path, the launch intent is handled later, when ContactsObserver sees
            // the call-settings-completed notification. Otherwise it is handled right away in the
            // else branch.
            if (lRegisterContentObserver) {
                CallSettingsManager.getInstance().registerObserver(contentObserver);

                AppLogger.logVerbose("HomeScreenActivity", "HomeScreenActivity.onCreate called after kill");

                if (lDoFastLogin) {
                    AppLogger.logDebug("HomeScreenActivity", "Trying fast login in HomeScreenActivity");

                    // The raw configuration is requested before signing in again.
                    HttpManager.getInstance().getRawConfig();

                    // A progress spinner is shown only when the launch intent has something to
                    // open. openVoicemailIfRequested and the deep-link paths hide it later.
                    if (needsLaunchAction()) {
                        IrisUtils.showProgress(this, "");
                    }

                    if (IrisUtils.isNetworkAvailable()) {
                        doFastLogin(loggedInUserName, loggedInPassword, token);
                    } else {
                        // With no network, status 101 is stored, and ConnectivityReceiver retries
                        // the fast login with the same saved credentials once the network is back.
                        PreferenceUtil.putUserInt("LOGIN_STATUS", 101);
                    }
                } else {
                    AppLogger.logVerbose("HomeScreenActivity", "Started reinitializing the UMS");
                    // Without fast login, the UMS client is set up again on its own thread, off
                    // the UI thread.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            HttpManager.getInstance().initUmsIfNeeded();
                        }
                    }).start();
                }
            } else {
                handleLaunchIntent(getIntent());
            }

            // The do-not-disturb, push and error receivers are registered only here, after the
            // login checks have passed.
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(dndReceiver, new IntentFilter(getString(R.string.call_fwd_donotdisturb)));

            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(messageReceiver,
                        new IntentFilter(getString(R.string.gcm_broadcast_event_name)));

            // The client is built before resumeConnectivity first runs, because onStart posts that
            // call behind this runnable.
            buildGoogleApiClient();

            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(errorReceiver, new IntentFilter(getString(R.string.ucaas_error)));

            // All launch actions except a voice call reach the calling module here, after the
            // login checks.
            if (tempIntent != null && !"action_voice_call".equalsIgnoreCase(tempIntent
                    .getAction())) {
                handleModuleIntent(tempIntent);
            }

            MUCManager.getInstance().handleLaunchIntent(this, tempIntent);

            registerPackageReceiver();

            // The separate launch activity is disabled while the user is signed in; signOut
            // enables it again.
            IrisUtils.setLaunchActivityEnabled(HomeScreenActivity.this, false);

            accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

            // Passing true includes changes to descendant URIs, so any change under the contacts
            // URI reaches ContactsObserver.onChange.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);

            // Settings intents are handled one pass later, after the transactions committed above.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleSettingsIntent(getIntent());
                }
            });
        }
    }

    /**
     * Signs in again on a background thread with the saved credentials. The result is stored as
     * LOGIN_STATUS on the main thread: 102 sends the user to login, 100 runs the post-login tasks,
     * and any other value is only stored. An error from the observable only rebuilds the slider
     * menu.
     */
    private void doFastLogin(final String loggedInUserName, final String loggedInPassword, final int token) {
        AppLogger.logDebug("HomeScreenActivity", "Inside doFastLogin( )");

        new Thread(() -> {
            Observable<Integer> observable = LoginHelper.signInAsync(this, loggedInUserName, loggedInPassword, token);

            // subscribeOn runs the sign-in on the computation scheduler and observeOn delivers the
            // status on the main thread, so the handlers below can touch views.
            observable.subscribeOn(rx.schedulers.Schedulers.computation())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(status -> {
                PreferenceUtil.putUserInt("LOGIN_STATUS", status);

                // A failed fast login takes the same exit as the checks in restoreSession: clean
                // up, start login, finish.
                if (status == 102) {
                    AppLogger.logVerbose("HomeScreenActivity", "Since FastLogin got failed, launching the LoginActivity");
                    cleanUpData();
                    SessionManager.getInstance().startLogin(this);

                    finish();
                } else if (status == 100) {
                    AppLogger.logVerbose("HomeScreenActivity", "FastLogin Success");

                    // Fragment and menu updates are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This block already runs on the main thread because of observeOn, so
                            // runOnUiThread executes it immediately.
                            openVoicemailIfRequested();

                            // Select landing page fragment
                            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

                            // A call-history landing fragment is asked to select its first entry.
                            if (fragment != null && fragment instanceof CallHistoryFragment) {
                                ((CallHistoryFragment) fragment).selectFirstIfLanding();
                            }

                            if (IrisUtils.isMlMode()) {
                                updateSliderMenu();
                            }
                        }
                    });

                    // Voicemail is refreshed with a one-hour value, 3,600,000 ms.
                    CallingModuleManager.getInstance()
                            .refreshVoiceMail(TimeUnit.HOURS.toMillis(1));

                    // The password expiry check is posted to run after this status handler
                    // returns.
                    HomeScreenActivity.this.postOnMainHandler(new Runnable() {
                        @Override
                        public void run() {
                            checkPasswordExpiry();
                        }
                    });
                }
            }, error -> updateSliderMenu());
        }).start();
    }

    // True when the launch intent asks to open a message, call a number or contact, or show voicemail
    private boolean needsLaunchAction() {
        // A message id in the intent returns true at once. Otherwise the result is false only when
        // all three conditions hold: the launch action is not 'message', the launch type is
        // neither 'number' nor 'contact', and the intent is not a voicemail action with visual
        // voicemail on. For example, a plain launcher start gives false and a launch type of
        // 'contact' gives true.
        boolean needsAction = true;

        String msgId = getIntent().getStringExtra("msgId");

        if (!TextUtils.isEmpty(msgId)) {
            return needsAction;
        }

        String type = getIntent().getStringExtra("launch-type");
        String action = getIntent().getStringExtra("launch-action");

        if ((TextUtils.isEmpty(action) || !"message"
                .equalsIgnoreCase(action))
                && (TextUtils.isEmpty(type) || (!"number"
                .equalsIgnoreCase(type) && !"contact"
                .equalsIgnoreCase(type)))
                && (!"action_voicemail".equalsIgnoreCase(getIntent().getAction())
                        || !CallingModuleManager.getInstance().isVisualVoiceMailEnabled())
                ) {
            needsAction = false;
        }

        return needsAction;
    }

    /**
     * Shows voicemail only for the voicemail action with visual voicemail enabled, after hiding
     * the spinner that the fast-login path showed.
     */
    private void openVoicemailIfRequested() {
        // Select voicemail tab
        Intent intent = getIntent();

        if (intent != null && "action_voicemail".equalsIgnoreCase(intent.getAction())
                && CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
            IrisUtils.hideProgress();
            showVoiceMail();
        }
    }

    /**
     * Reads the deep-link extras in this order. A message id opens that message. Otherwise a
     * launch action of 'message' opens a chat thread, a launch type calls a number, contact or
     * room, and anything else goes to the calling module. A share intent is checked afterwards,
     * unless a locally found contact was called and the method returned early.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent != null) {
            // Handle Deep link
            String launchAction = null;
            String launchType = null;
            String msgId = intent.getStringExtra("msgId");

            if (!TextUtils.isEmpty(msgId)) {
                AppLogger.logVerbose("DeepLink", "Launching the ChatWindowFragment by using Message Id");
                openMessageById(msgId);
            } else {
                List<String> recipients = intent.getStringArrayListExtra("recipients");
                String type = intent.getStringExtra("launch-type");
                launchType = type;
                launchAction = intent.getStringExtra("launch-action");

                // Message deep links open only in full mode and need a thread id; otherwise
                // nothing opens.
                if ("message".equalsIgnoreCase(launchAction)) {

                    if (IrisUtils.isFullMode()) {
                        // check thread-id
                        String threadId = intent.getStringExtra("threadId");

                        if (threadId != null) {
                            AppLogger.logVerbose("DeepLink",
                                                 "Launching the ChatWindowFragment by using Thread Id");
                            openChatThread(threadId, recipients, type);
                        }
                    }
                } else if (!TextUtils.isEmpty(type)) {
                    // Only the first recipient is used, as the number, the contact id or the room
                    // id.
                    if (recipients != null && recipients.size() > 0) {
                        String internalId = recipients.get(0);

                        // Spaces are removed before IrisUtils strips the phone separators.
                        if ("number".equalsIgnoreCase(type)) {
                            AppLogger.logDebug("DeepLink",
                                               "Calling Number thru deep link : number=" + internalId);
                            // Call the number
                            callNumber(IrisUtils.stripPhoneSeparators(internalId.replace(" ", "")));
                        } else {
                            AppLogger.logDebug("DeepLink",
                                               "Calling Room thru deep link : type=" + type + ", recipient=" + internalId);

                            // The recipient is looked up in the local database first. A contact
                            // type dials the contact's first number and returns; any other type
                            // looks for a bridge entry.
                            DatabaseManager databaseManager = ((IrisApp) getApplicationContext()).getDatabaseManager();
                            org.belrito.iris.datamodel.db.Contact contact = databaseManager.findContact(internalId);
                            String bridgeId = null;

                            if (contact != null) {
                                if ("contact"
                                        .equalsIgnoreCase(type)) {
                                    String number = IrisUtils.getFirstNumber(contact);

                                    AppLogger.logDebug("DeepLink",
                                                       "Calling Number thru deep link : number=" + internalId);
                                    // Call the number
                                    callNumber(number);
                                    return;
                                }

                                // The first bridge entry found ends the scan. bridgeId stays null
                                // when there is no such entry or no local contact.
                                final List<ContactDetail2> contactNumberList = contact.getContactNumbers();

                                if (contactNumberList != null) {
                                    for (ContactDetail2 number : contactNumberList) {
                                        // type 3 entries hold the room's bridge
                                        if (number.getType().intValue() == 3) {
                                            bridgeId = XsiSessionManager.resolveBridgeId(number.getNumber());

                                            String roomId = number.getRoomId();

                                            AppLogger.logDebug("DeepLink",
                                                               "Deep link invocation. Found bridge details in DB for " + internalId
                                                                       + "\t" + "Bridge: " + bridgeId + ", " + "roomId: " + roomId);

                                            break;
                                        }
                                    }
                                }
                            }

                            // When the contact is not known locally, it is fetched from the server
                            // on a new thread and the dial runs back on the UI thread. This code
                            // hides the spinner only on the failure path.
                            if (bridgeId == null) {
                                IrisUtils.showProgress(this, "");

                                // Not known locally, so the contact is requested from the server
                                new Thread(() -> {
                                    final String impId = internalId;
                                    AppLogger.logDebug("DeepLink",
                                                       "Deep link Requesting contact details for " + impId);
                                    com.belrito.android.xsilibrary.contact.Contact contactInfo = XsiSessionManager.getInstance()
                                            .getContactByImpId(impId);

                                    if (contactInfo != null) {
                                        if ("contact"
                                                .equalsIgnoreCase(type)) {

                                            String number = IrisUtils.getFirstNumber(ContactsManager.getInstance().convertInfoToContact(contactInfo));

                                            runOnUiThread(() -> DialManager.getInstance().dialNumber(this, number, 1));
                                        } else {
                                            // A room call is tracked in analytics before dialling
                                            // with the fetched contact's room details.
                                            Analytics.getInstance().trackCallContactRoom(null);
                                            runOnUiThread(() -> DialManager.getInstance().dialContactWithUvs(this, contactInfo, 1));
                                        }
                                    } else {
                                        AppLogger.logDebug("DeepLink",
                                                           "Deep link invocation failed for type " + type + " for " + impId);
                                        runOnUiThread(() -> IrisUtils.hideProgress());
                                    }
                                }).start();
                            } else {
                                // A local contact with a bridge entry is dialled directly, without
                                // the server lookup.
                                Analytics.getInstance().trackCallContactRoom(null);
                                DialManager.getInstance().dialContact(this, contact, 1);
                            }
                        }
                    }
                } else {
                    // With no launch type and no message action, the action and the recipients are
                    // passed to the calling module; either may be null.
                    CallingModuleManager.getInstance().handleDeepLink(launchAction, recipients);
                }
            }

            // handleShareIntent returns true only when it opened a new chat from shared text.
            if (!handleShareIntent(intent)) {
                AppLogger.logVerbose("HomeScreenActivity", "Displaying progress bar only when activity is not launched by SEND intent");

                if (!IrisUtils.isLimitedMode() && HttpManager.getInstance().hasConfig()
                        && !TextUtils.isEmpty(launchType) && !launchType.equalsIgnoreCase("GcJoin")) {
                }
            }
        }
    }

	private static final String TAG = "HomeScreenActivity";

	/**
	 * Stored when location permission is granted. It is told the final outcome, either by the
	 * settings check or by onActivityResult with request code 10010.
	 */
	private BooleanCallback locationListener;
	private Status locationStatus;
	private boolean stateFlag;
	private View anchorView;
	/**
	 * Created together with the adapter in updateSliderMenu. The drawer's touch handler uses it to
	 * flip the VoIP row.
	 */
	private VoipSwitchListener currentFragmentHolder;

	/**
	 * Returns true for every intent; a share intent is only logged.
	 */
	@Override
	public boolean canInitialize()
	{
		boolean canInitialize = true;
		String action = getIntent().getAction();
		if (Intent.ACTION_SEND.equals(action))
		{
			AppLogger.logVerbose(TAG, "canLaunchActivity(): Called this activity via Share Intent");
		}
		return canInitialize;
	}

	/**
	 * Opens a new chat with the shared text only in full mode, for an ACTION_SEND whose type is
	 * exactly 'text/plain'. The comparison is case-sensitive, and every other intent returns
	 * false.
	 */
	private boolean handleShareIntent(Intent intent)
	{
		String action = intent.getAction();
		String type = intent.getType();
		if (IrisUtils.isFullMode() && Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type))
		{
			String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
			// launchFromFab is true, so openNewChatWithText stores the fab flag and leaves the
			// chat type 2 out of the arguments.
			openNewChatWithText(true, null, 2, sharedText);
			return true;
		}
		return false;
	}

	/**
	 * The database read runs on a new thread and the message opens on the UI thread. An unknown id
	 * opens nothing.
	 */
	private void openMessageById(final String msgId)
	{
		(new Thread(new Runnable() {
			public void run()
			{
				final IrisApp app = (IrisApp) getApplication();
				final MessageBean messageBean = app.getDatabaseManager().getMessageById(msgId);
				if (messageBean != null)
				{
					HomeScreenActivity.this.runOnUiThread(new Runnable() {
						public void run()
						{
							HomeScreenActivity.this.openMessage(messageBean);
						}
					});
				}
			}
		})).start();
	}

	/**
	 * Looks up the thread's messages off the UI thread. If there are messages, the first one is
	 * opened. If there are none, a new chat starts with a placeholder contact for each recipient
	 * id. If there are neither messages nor recipients, nothing opens.
	 */
	private void openChatThread(final String threadId, final List<String> recipients, final String type)
	{
		(new Thread(() -> {
			final IrisApp app = (IrisApp) getApplication();
			ArrayList<MessageBean> msgList = app.getDatabaseManager().getMessagesByThread(threadId, 1, type);
			if (msgList == null || msgList.size() == 0)
			{
				if (recipients != null && recipients.size() != 0)
				{
					List<Contact> contactList = new ArrayList<>();
					for (String jid : recipients)
					{
						// Each placeholder uses the recipient id as both its id and its IMP id,
						// with blank strings for every other field.
						Contact contactInfo = new Contact();
						contactInfo.setImpId(jid);
						contactInfo.setId(jid);
						contactInfo.setMobile("");
						contactInfo.setNumber("");
						contactInfo.setEmailAddress("");
						contactInfo.setDisplayName("");
						contactInfo.setExtension("");
						contactInfo.setPersonalNumber("");
						contactList.add(contactInfo);
					}
					// A 'chat' type (any case) opens chat type 2; any other type opens chat type
					// 4.
					HomeScreenActivity.this.runOnUiThread(() -> {
						HomeScreenActivity.this.openNewChat(false, contactList,
								"chat".equalsIgnoreCase(type) ? 2 : 4);
						IrisUtils.hideProgress();
					});
				}
			}
			else
			{
				HomeScreenActivity.this.runOnUiThread(() ->
						HomeScreenActivity.this.openMessage(msgList.get(0))
				);
			}
		})).start();
	}

	/**
	 * The configured number of warning days is used when present. When the config or its value is
	 * missing, or the lookup throws Resources.NotFoundException, the default from resources is
	 * used.
	 */
	private int getPasswordExpiryWarnDays()
	{
		try
		{
			ConfigDetailsBean configDetailsBean = IrisUtils.getConfigDetails();
			if (configDetailsBean != null && configDetailsBean.getPasswordExpiryWarnBeforeDays() != null)
				return configDetailsBean.getPasswordExpiryWarnBeforeDays();
		}
		catch (Resources.NotFoundException e)
		{
			AppLogger.logException(TAG, "Error in get PasswordExpiryWarnBeforeDays", e);
		}
		return getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays);
	}

	/**
	 * Runs only when updating the password is enabled and a profile is loaded. The expiry value is
	 * parsed with IrisUtils.parseMillis and compared as days. A value from 1 up to the warning
	 * window shows the reminder; a negative value calls LoginHelper.storeUserName; 0 does nothing.
	 * For example, with a 7-day window and 5 days left, a reminder last shown 30 hours ago is
	 * shown again.
	 */
	private void checkPasswordExpiry()
	{
		boolean updatePasswordMenuEnabled = IrisUtils.isUpdatePasswordEnabled();
		if (updatePasswordMenuEnabled)
		{
			UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
			if (userProfileData != null)
			{
				String expiryDays = userProfileData.getPasswordExpiresDays();
				if (!TextUtils.isEmpty(expiryDays))
				{
					long days = IrisUtils.parseMillis(expiryDays);
					long minimum_expiry_day = getPasswordExpiryWarnDays();
					AppLogger.logDebug(TAG, "Checking the Password expiry to show the dialog asking the user to update the password. [ExpiryDays:" + expiryDays + "]");
					if (days > 0 && days <= minimum_expiry_day)
					{
						// The time the reminder was last shown is stored per current JID.
						long lastPasswordUpdateTimeShown = PreferenceUtil.getInstance().getPasswordDialogTime(HttpManager.getInstance().getCurrentJid());
						long currentTime = System.currentTimeMillis();
						//reminding to update the password for every 24 hours.
						if (currentTime >= 86400000L + lastPasswordUpdateTimeShown)
						{
							AppLogger.logDebug(TAG, "Displaying Password Expiry dialog");
							IrisUtils.handlePasswordExpiry(HomeScreenActivity.this, days);
						}
					}
					else if (days < 0 && days <= 0)
					{
						AppLogger.logDebug(TAG, "Launching the Update Password page since the password was already expired.[ExpiryDays:" + expiryDays + "]");
						LoginHelper.storeUserName(HomeScreenActivity.this);
					}
				}
			}
			else
				AppLogger.logDebug(TAG, "User profile Data is null, skipping expiry check");
		}
	}

	/**
	 * Warns before the login token expires. The stored value is in seconds since the epoch, and -1
	 * means no expiry. The remaining time is cut to whole hours and bucketed: over 72 and up to 96
	 * hours gives 3 days, over 48 gives 2, over 24 gives 1, and 24 or less, including a time
	 * already past, gives 0. More than 96 hours leaves Integer.MAX_VALUE and shows no dialog. For
	 * example, 60 hours left gives 2.
	 */
	private void checkTokenExpiration()
	{
		Long tokenExpiration = PreferenceUtil.getTokenExpiration();
		if (tokenExpiration != -1)
		{
			tokenExpiration = tokenExpiration * 1000;
			long hours = TimeUnit.MILLISECONDS.toHours(tokenExpiration - System.currentTimeMillis());
			AppLogger.logDebug(TAG, "Checking the token expiration to show the dialog asking the user to relogin. [ExpiryDays:" + tokenExpiration + "]");
			int days = Integer.MAX_VALUE;
			if (hours > 72 && hours <= 96)
			{
				days = 3;
			} else if (hours > 48 && hours <= 72)
			{
				days = 2;
			} else if (hours > 24 && hours <= 48)
			{
				days = 1;
			} else if (hours <= 24)
			{
				days = 0;
			}
			if (days <= 3)
				IrisUtils.handleTokenExpiry(HomeScreenActivity.this, days);
		}
	}

	/**
	 * Updates the toolbar for the fragment in content_frame, except AnywhereLocationFragment,
	 * whose toolbar is left as it is. An empty frame does nothing.
	 */
	public void refreshCurrentFragment2()
	{

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment != null && !(fragment instanceof AnywhereLocationFragment))
		{
			updateToolbarForFragment(fragment);
		}
	}

	/**
	 * Sets up the content toolbar for a fragment. The call dialog hides it; five editing screens
	 * get a Save button and a narrower title area; the landing fragment gets the drawer icon; the
	 * presence anchor is hidden outside the chat screens. It ends by updating the status bar and
	 * fullscreen state.
	 */
	public void updateToolbarForFragment(Fragment fragment)
	{
		// The options menu is rebuilt after this method returns, from the main handler.
		postOnMainHandler(new Runnable()
		{
			@Override
			public void run()
			{
				invalidateOptionsMenu();
			}
		});
		if (fragment instanceof CallDialogFragment)
		{
			toolbar.setVisibility(View.GONE);
		}
		else
		{
			updateToolbarVisibility();
		}

		if (fragment instanceof AnywhereLocationFragment //
				|| fragment instanceof AnywhereFragment //
				|| fragment instanceof UserProfileFragment //
				|| fragment instanceof CallForwardFragment2 //
				|| fragment instanceof MeetingPlatformFragment)
		{
			TextView mSave = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
			mSave.setText(R.string.save);
			mSave.setVisibility(View.VISIBLE);
			// measure(0, 0) passes UNSPECIFIED specs, which gives the button's natural width
			// before it has been laid out.
			mSave.measure(0, 0);
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Point p = new Point();
			wm.getDefaultDisplay().getSize(p);
			int width = mSave.getMeasuredWidth();

			// The title area gets the screen width minus the Save button, the navigation icon and
			// a fixed 100 px. For example, 1080 - 150 - 168 - 100 leaves 662 px.
			int w = p.x - width - getResources().getDimensionPixelSize(R.dimen.toolbar_nav_icon_width) - 100;

			View toolbarRootView = toolbar.findViewById(R.id.customToolbarRoot);
			if (toolbarRootView != null)
			{
				ViewGroup.LayoutParams params = toolbarRootView.getLayoutParams();
				params.width = w;
				toolbarRootView.setLayoutParams(params);
			}
		}
		else
		{
			// On other screens, the button goes back to its Cancel label and is hidden, and the
			// title area returns to wrap_content.
			TextView mSave = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
			if (mSave != null)
			{
				mSave.setText(R.string.cancel);
				mSave.setVisibility(View.GONE);
			}
			{
				View toolbarRootView = toolbar.findViewById(R.id.customToolbarRoot);
				if (toolbarRootView != null)
				{
					ViewGroup.LayoutParams params = toolbarRootView.getLayoutParams();
					params.width = WindowManager.LayoutParams.WRAP_CONTENT;
					toolbarRootView.setLayoutParams(params);
				}
			}

		}
		// The fragment that matches the current landing type gets the drawer navigation icon.
		if ((getLandingPage() == DeploymentModel.TargetType.MESSAGING && fragment instanceof MessagesFragment) //
				|| (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && fragment instanceof WebPageFragment)
				|| (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS && fragment instanceof CallHistoryFragment) //
				|| (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD && fragment instanceof DialerFragment))
		{
			setNavigationButton(true, null, -1);
		}

		// With a single back-stack entry and a web landing page, the page is asked to refresh with
		// 101; resumeConnectivity passes 100 to the same method.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1 && getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && fragment != null && fragment instanceof WebPageFragment)
		{
			((WebPageFragment) fragment).refreshOnFocusOrForeground(101);
		}
		if (!(fragment instanceof MessageDetailsFragment) && !(fragment instanceof ChatFragment))
		{
			// The anchorView field is reassigned here to the toolbar presence view. callNumber
			// later opens its context menu on whichever view this field holds.
			anchorView = toolbar.findViewById(R.id.toolbar_presence);
			if (anchorView != null)
				anchorView.setVisibility(View.GONE);
		}
		updateSystemUi();
	}


	/**
	 * Fullscreen is used only while a call is in progress and the call dialog is in content_frame.
	 * During a call, the red call bar shows on tablets, when content_frame is empty, or when it
	 * holds anything other than the call, new-call or dialer screens. Otherwise the bar is cleared
	 * and hidden, and the drawer icon is refreshed 200 ms later. For example, a call on a phone
	 * with the dialer open hides the bar.
	 */
	public void updateSystemUi()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (CallingModuleManager.getInstance().isCallInProgress() && fragment instanceof CallDialogFragment)
		{
			enterFullscreen();
		}
		else
		{
			exitFullscreen();
		}

		if (CallingModuleManager.getInstance().isCallInProgress() && (getResources().getBoolean(R.bool.isTablet) || //
				(isContentFrameEmpty() || //
						(!(fragment instanceof CallDialogFragment) //
								&& !(fragment instanceof NewCallFragment) //
								&& !(fragment instanceof DialerFragment)))))
		{
			setStatusBarColor(R.color.SymbolicRed);
			contentContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			((TextView) contentContainer.findViewById(R.id.callProgressText)).setText("");
			setStatusBarColor(R.color.PrimaryBackground);
			contentContainer.setVisibility(View.GONE);

			// The icon update is delayed 200 ms through a handler on the calling thread's looper.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					updateHamburgerIcon();
				}
			}, 200L);
		}
	}

	/**
	 * Writes the duration only while the call bar is visible; a hidden bar keeps the text cleared
	 * by updateSystemUi.
	 */
	public void updateCallDuration(String callDuration)
	{
		if (contentContainer.getVisibility() == View.VISIBLE)
		{
			TextView textView = (TextView) contentContainer.findViewById(R.id.callProgressText);
			textView.setText(callDuration);
		}
	}

	private void enterFullscreen()
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.INVISIBLE);
	}

	/**
	 * View.VISIBLE has the value 0, so this clears every system UI flag that enterFullscreen set.
	 */
	private void exitFullscreen()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
	}

	/**
	 * After a pause, connectivity resumes at once with afterStop true. On the first start the call
	 * is posted, so it runs after restoreSession, which onCreate posted earlier and which builds
	 * the Google API client.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (isActive)
		{
			resumeConnectivity(true);
		}
		else
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					resumeConnectivity(false);
				}
			});
		}
	}

	/**
	 * Restores what onStop released: location through the Google client, the connectivity
	 * receiver, a message fetch when one is forced or due, the password expiry check, and, after a
	 * stop, a refresh of the web landing page.
	 */
	private void resumeConnectivity(boolean afterStop)
	{
		if (googleApiClient != null)
		{
			if (googleApiClient.isConnected())
			{
				// update location
				PresenceManager.getInstance().fetchLocation(googleApiClient);
			}
			else
				googleApiClient.connect();
		}
		try
		{
			// The connectivity broadcast is sticky, so the receiver usually runs soon after this
			// with the current network state, which also sets the offline banner.
			registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		catch (Exception e)
		{
			AppLogger.logException(TAG, e.getMessage(), e);
		}
		if (NetworkStatus.getInstance().isNetworkAvailable(this))
		{
			boolean shouldForceMH = PreferenceUtil.getGlobalBoolean("FORCE_MH", false);
			// A fetch runs when FORCE_MH is set, the background sync is stale, or presence is
			// enabled. The flag is cleared first, so one forced request covers one forced fetch.
			if (shouldForceMH || IrisUtils.isBackgroundSyncStale() || IrisUtils.isPresenceEnabled())
			{
				PreferenceUtil.putGlobalBoolean("FORCE_MH", false);

				AppLogger.logDebug(TAG, "Request for get messages");
				// Messages since the last MH sync time are requested; a failed request is ignored.
				HttpManager.getInstance().fetchMessages(
						PreferenceUtil.getLastMhSyncTime(), new Callback<MessageResponse>()
						{
							@Override
							public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response)
							{

								// With presence on, presence is requested and the web landing page
								// refreshed. runOnUiThread runs the refresh directly when the
								// callback is already on the main thread.
								if (IrisUtils.isPresenceEnabled())
								{
									AppLogger.logDebug(TAG, "Get Presence");
									handlePushMessage(false);
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											updateWebViewOnDismiss(false);
										}
									});
								}
							}

							@Override
							public void onFailure(Call<MessageResponse> call, Throwable t)
							{

							}
						});
			}
		}
		PreferenceUtil.getInstance();
		// BACKGROUND_START_TIME is reset to 0 here; onStop writes the current time.
		PreferenceUtil.putUserLong("BACKGROUND_START_TIME", 0L);
		postOnMainHandler(new Runnable() {
			@Override
			public void run()
			{
				checkPasswordExpiry();
			}
		});
		// The IMHeadService is stopped each time this runs.
		stopService(new Intent(this, IMHeadService.class));
		// Only a return from the background refreshes the web landing page, found by its tag, with
		// value 100.
		if (afterStop && getLandingPage() == DeploymentModel.TargetType.WEB_VIEW)
		{
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(WebPageFragment.TAG);
			if (fragment != null)
			{
				((WebPageFragment) fragment).refreshOnFocusOrForeground(100);
			}
		}
	}

	/**
	 * Once location permission is granted, stores the listener and checks the device location
	 * settings for a balanced-power request. If the settings are satisfied, the listener gets true
	 * at once. If they need a change, the system dialog opens with request code 10010 and
	 * onActivityResult answers. Any other status leaves the listener uncalled. googleApiClient
	 * must already exist; restoreSession builds it.
	 */
	public void requestLocationUpdates(BooleanCallback locationListener)
	{
		PermissionManager.requestLocationPermission(this, () -> {
			this.locationListener = locationListener;
			locationRequest = new LocationRequest();
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			// The interval is 60,000 ms (one minute) and the fastest interval is 3,600,000 ms (one
			// hour).
			locationRequest.setInterval(60000L);
			locationRequest.setFastestInterval(3600000L);
			final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
			builder.setAlwaysShow(true);

			final PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
			result.setResultCallback(new ResultCallback()
			{
				@Override
				public void onResult(Result result)
				{
					handleLocationSettings((LocationSettingsResult) result);
				}

				public void handleLocationSettings(LocationSettingsResult result)
				{
					locationStatus = result.getStatus();
					switch (locationStatus.getStatusCode())
					{
						case LocationSettingsStatusCodes.SUCCESS:
							// All location settings are satisfied.
							AppLogger.logDebug(TAG, "Location::log Device Location service is already enabled.");
							result.getLocationSettingsStates();
							if (HomeScreenActivity.this.locationListener != null)
							{
								HomeScreenActivity.this.locationListener.onToggled(locationStatus.getStatusCode() == LocationSettingsStatusCodes.SUCCESS);
							}
							break;
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							// Location settings are not satisfied, but this can be fixed
							// by showing the user a dialog.
							try
							{
								AppLogger.logDebug(TAG, "Location::log Requesting for user action to enabled the Device Location service for balanced power accuracy.");
								locationStatus.startResolutionForResult(HomeScreenActivity.this, 10010);
							}
							catch (IntentSender.SendIntentException e)
							{
								AppLogger.logException(TAG, e.getMessage(), e);
							}
							break;
						default:
							break;
					}
				}
			});
		});
	}

	/**
	 * Handles the same three intent paths as startup. setIntent is not called, so getIntent()
	 * elsewhere still returns the first launch intent.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		AppLogger.logDebug(TAG, "onNewIntent called");
		handleLaunchIntent(intent);
		MUCManager.getInstance().handleLaunchIntent(this, intent);
		handleModuleIntent(intent);
	}

	/**
	 * A voicemail action with visual voicemail enabled shows voicemail, posted, but only when
	 * login credentials exist. Any other intent goes to the calling module when it is configured.
	 * The settings check runs in every case, including a null intent, which handleSettingsIntent
	 * ignores.
	 */
	private void handleModuleIntent(Intent intent)
	{
		AppLogger.logDebug(TAG, "Handel calling module intent");
		if (intent != null)
		{
			if ("action_voicemail".equalsIgnoreCase(intent.getAction()) && CallingModuleManager.getInstance().isVisualVoiceMailEnabled())
			{
				if (XsiSessionManager.getInstance().getLoginCredentials() != null)
					postOnMainHandler(() -> showVoiceMail());
			}
			else if (CallingModuleManager.isConfigured())
			{
				CallingModuleManager.getInstance().broadcastIntent(intent);
			}
		}
		handleSettingsIntent(intent);
	}

	/**
	 * Builds the client only once, with this activity as the connection and failure callback;
	 * resumeConnectivity does the connecting.
	 */
	protected synchronized void buildGoogleApiClient()
	{
		if (googleApiClient == null)
		{
			AppLogger.logVerbose(TAG, "Building Google API Client for GCM");
			googleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
		}
	}

	/**
	 * Rebuilds the slider rows in place: the list is cleared and refilled rather than replaced, so
	 * the adapter keeps its reference to the same list. The adapter and the VoIP switch listener
	 * are created on the first call only; later calls just notify the adapter.
	 */
	public void updateSliderMenu()
	{
		AppLogger.logDebug(TAG, "update slider menu");
		if (menuItems == null)
			menuItems = new ArrayList<>();
		else
			menuItems.clear();
		menuItems.addAll(loadSliderItems(this, R.array.leftslidemenu));
		// Support links and the voicemail removal work on the rows loadSliderItems has just
		// loaded.
		createWebLinks();
		addVoicemailMenu(false);

		if (menuAdapter == null)
		{

			menuAdapter = new LeftMenuAdapter(this, menuItems);
			menuAdapter.setOnItemClickListener(this);
			// Long clicks are handled only outside UCaaS mode.
			if (!IrisUtils.isUcaasMode())
			{
				menuAdapter.setOnItemLongClickListener(this);
			}
			currentFragmentHolder = new VoipSwitchListener();
			menuAdapter.setCheckedChangeListener(currentFragmentHolder);

		}
		else
		{
			menuAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Keeps the dial pad row in step with calls: it is removed during a call and inserted above
	 * the third divider otherwise. Nothing changes when the dial pad is disabled, the adapter does
	 * not exist yet, or the dial pad is the landing page.
	 */
	public void updateDialpadMenu()
	{
		if (isDialpadEnabled())
		{
			if (menuAdapter != null)
			{
				if (getLandingPage() != DeploymentModel.TargetType.DIAL_PAD)
				{
					if (CallingModuleManager.getInstance().isCallInProgress())
					{
						removeSliderItem(R.array.menu_dialpad, true);
					}
					else
					{
						insertSliderItem(R.array.menu_dialpad, R.array.menu_divider_3, false);
					}
				}
			}
		}
	}

	public boolean isDialpadEnabled()
	{
		ConfigDetailsBean mConfig = getConfigDetails();
		// No configuration yet counts as enabled.
		return mConfig != null ? mConfig.isDialpadDisplayEnabled() : true; // if null value return true
	}

	/**
	 * Removes the row that equals a probe built from the item resource, then notifies the adapter.
	 * A missing row or a null list leaves everything unchanged.
	 */
	private void removeSliderItem(int itemId, boolean redraw)
	{
		MenuItem2 sliderListItem = createSliderItem(this, itemId);
		if (menuItems != null)
		{
			if (menuItems.contains(sliderListItem))
			{
				int index = menuItems.indexOf(sliderListItem);
				menuItems.remove(index);
				if (menuAdapter != null)
				{
					menuAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Adds the row once, at the current index of the given divider, which moves the divider down
	 * one place. The divider must be in the list. The selected flag is applied only to the VoIP
	 * row.
	 */
	private void insertSliderItem(int itemId, int portionToDetect, boolean isHighLighted)
	{
		MenuItem2 sliderListItem = createSliderItem(this, itemId);
		if (!menuItems.contains(sliderListItem))
		{
			if (itemId == R.array.menu_usevoip)
			{
				sliderListItem.setSelected(isHighLighted);
			}
			MenuItem2 aboveItem = createSliderItem(this, portionToDetect);
			int portion = menuItems.indexOf(aboveItem);
			menuItems.add(portion, sliderListItem);
			if (menuAdapter != null)
			{
				menuAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only a SettingsFragment already present under its tag is refreshed.
	 */
	public void refreshSettingsFragment()
	{
		SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
		if (fragment != null)
			fragment.refreshPasswordPreference();
	}

    /**
     * The title and count views of the notification panel. setUpSlidingLayer finds them and
     * showSystemNotification fills them.
     */
    private TextView titleView;
    private TextView subtitleView;

    /**
     * Get UI components for left fragment and content fragment and register
     * all the click listeners.
     *
     * @param root null on a fresh start, in which case the landing page is shown
     */
    @Override
    public void getUiControls(View root) {
        // The views are looked up again on each call, because onConfigurationChanged calls this
        // after setContentView.
        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        menuToolbar = (Toolbar) findViewById(R.id.menu_tool_bar);
        toolbar = (Toolbar) findViewById(R.id.content_tool_bar);
        offlineBanner = (RelativeLayout) findViewById(R.id.network_error_bar);
        overlayView = findViewById(R.id.slider);
        recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        contentContainer = (ViewGroup) findViewById(R.id.call_progress_bar);

        actionBarBackground = android.support.v4.content.ContextCompat.getDrawable(HomeScreenActivity.this, R.drawable.action_menu);
        IrisUtils.tintDrawable(actionBarBackground, R.color.PrimaryText);

        menuToolbar.setBackgroundColor(Branding.resolveColor(HomeScreenActivity.this, R.color.PrimaryBackground));
        menuToolbar.setNavigationIcon(actionBarBackground);

        toolbar.setBackgroundColor(Branding.resolveColor(HomeScreenActivity.this, R.color.PrimaryBackground));

        // The content toolbar is the action bar. The menu toolbar is separate and only carries the
        // drawer icon.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (root == null) {

            // Any landing type other than web, recent calls and dial pad shows messages.
            if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
                showPrimaryWebFragment(false);
            } else if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
                showCallsFragment(null, null);
            } else if (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD) {
                showDialPad(null, null);
            } else {
                showMessages();
            }
        }

        // On tablets the slider menu takes a share of the screen width
        if (getResources().getBoolean(R.bool.isTablet)) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            ViewGroup.LayoutParams layout = overlayView.getLayoutParams();
            // On a landscape tablet the slider gets a third of the width. In portrait it gets 60%
            // below 600 px, 50% up to 800 px and 43% above that, so 720 px gives 360 and 1200 px
            // gives 516.
            if (IrisUtils.isTabletLandscape()) {
                layout.width = outMetrics.widthPixels / 3;
            } else {
                if (outMetrics.widthPixels < 600) {
                    layout.width = (int) (0.6 * outMetrics.widthPixels);
                } else if (outMetrics.widthPixels <= 800) {
                    layout.width = (int) (0.5 * outMetrics.widthPixels);
                } else {
                    layout.width = (int) (0.43 * outMetrics.widthPixels);
                }
            }
            overlayView.setLayoutParams(layout);
        }

        // Posted, so the recycler view is set up after onCreate returns and before restoreSession,
        // which is posted later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setUpRecyclerView();
            }
        });

    }

    /**
     * Fills the slider list and attaches the adapter, then wires the drawer listener, the
     * navigation click, row tap handling and the sliding layer.
     */
    private void setUpRecyclerView() {
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        updateSliderMenu();
        recyclerView.setAdapter(menuAdapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        contentContainer.setOnClickListener(this);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                try {
                    // Opening the drawer refreshes voicemail with 360 seconds, 360,000 ms.
                    CallingModuleManager.getInstance().refreshVoiceMail(TimeUnit.SECONDS.toMillis(360));
                    hideKeyboard();

                    HomeScreenActivity.this.onDrawerOpened();

                    // The notification line in the header shows only while there are system
                    // notifications.
                    if (SystemNotificationManager.getInstance().getCount() > 0) {
                        menuAdapter.getPresenceHolder().setNotificationVisibility(View.VISIBLE);
                    } else {
                        menuAdapter.getPresenceHolder().setNotificationVisibility(View.GONE);
                    }
                    menuAdapter.getPresenceHolder().refresh(getApplicationContext());
                    // Refresh buddy presence if more than 60 sec expired
                    // since the last update.
                    if (IrisUtils.isPresenceEnabled()) {

                        // Presence is fetched when no request time is recorded or more than 60,000
                        // ms have passed.
                        if (lastActionTime == 0 || System.currentTimeMillis() - lastActionTime > 60 * 1000) {
                            handlePushMessage(false);
                            // Reset the last update time for buddy
                            // presence
                            lastActionTime = 0;
                        }
                    }

                    // Refresh server data unless in limited mode
                    if (!IrisUtils.isLimitedMode()) {
                        refreshData();
                    }

                    // All of this sits in one try block, so a failure skips the remaining steps
                    // and is only logged.
                    refreshFeatureCodes();
                    menuAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    AppLogger.logException("HomeScreenActivity", e.getMessage(), e);
                }
            }


            @Override
            public void onDrawerClosed(View drawerView) {
                // With nothing on top of it, the web landing page is refreshed when the drawer
                // closes, and the menu scrolls back to the top.
                if (isContentFrameEmpty() && getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
                    Fragment f = getSupportFragmentManager().findFragmentByTag(WebPageFragment.TAG);
                    if (f != null) {
                        WebPageFragment fragment = (WebPageFragment) f;
                        fragment.refreshOnPageFocus();
                    }
                }
                recyclerView.getLayoutManager().scrollToPosition(0);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        setNavigationButton(true, null, -1);
        // Only one toggle listener is created across repeated setups.
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (drawerLayout.isDrawerOpen(Gravity.START))
                        drawerLayout.closeDrawer(Gravity.START);
                    else
                        drawerLayout.openDrawer(Gravity.START);

                }
            };
        }

        menuToolbar.setNavigationOnClickListener(clickListener);

        // The detector reports only completed single taps, so drags and scrolls over the rows are
        // not taken as selections.
        final GestureDetector mGestureDetector = new GestureDetector(HomeScreenActivity.this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

        });

        // Taps are handled in onInterceptTouchEvent. Returning true consumes the touch; returning
        // false lets the row's own views, such as the VoIP switch, receive it.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                boolean returnValue = false;

                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                if (child != null && mGestureDetector.onTouchEvent(motionEvent)) {
                    int position = recyclerView.getChildAdapterPosition(child);

                    // Row 0 is the empty placeholder that loadSliderItems puts at the top.
                    if (position == 0) {
                        // The first row takes no taps
                    } else {
                        if (position != -1) {
                            MenuItem2 listItem = menuItems.get(position);
                            final MenuItem2 item = menuItems.get(position);

                            // The VoIP row flips its switch through the listener and consumes the
                            // tap. The hit-rect branch runs only when no listener exists.
                            if (item.getId() == getResources().getInteger(R.integer.menu_use_voip)) {
                                if (currentFragmentHolder != null) {
                                    currentFragmentHolder.applySwitchState(listItem, !listItem.isSelected());
                                    return true;
                                }
                                View slideSwitch = child.findViewById(R.id.slideswitch);
                                if (slideSwitch != null) {
                                    Rect rect = new Rect();
                                    slideSwitch.getHitRect(rect);
                                    return false;
                                }
                            }
                            // The apps divider cannot be selected.
                            if (item.getId() == getResources().getInteger(R.integer.menu_divider_apps_id)) {
                                return false;
                            }

                            drawerLayout.closeDrawers();

                            if (position < 0 && position >= menuItems.size()) {
                                return false;
                            }
                            int fragmentId = menuItems.get(position).getId();
                            // On tablets the detail-pane screens open in the common dialog with
                            // their id and row position; everything else goes through
                            // launchFragment.
                            if(getResources().getBoolean(R.bool.isTablet) && shouldShowInDetailPane(fragmentId)) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("fragmentId", fragmentId);
                                bundle.putInt("position", position);
                                showMainDialog(bundle);
                            } else {
                                launchFragment(position, fragmentId, null, null);
                            }
                        }
                        returnValue = true;
                    }
                }
                return returnValue;
            }

            // Returns true for ids 1005, 1006, 1007, 1009, 1013, 1014 and 1015, for 1025 when
            // visual voicemail is on, and for 1018 when the link type is not 'direct'. Anything
            // else returns false. For example, 1025 without visual voicemail returns false, so
            // launchFragment places a voicemail call instead.
            private boolean shouldShowInDetailPane(int fragmentId) {
                if((fragmentId != 1005 && fragmentId != 1006 &&
                        fragmentId != 1007 && fragmentId != 1009 &&
                        fragmentId != 1013 && fragmentId != 1014 &&
                        fragmentId != 1015 &&
                        (fragmentId != 1025 || !CallingModuleManager.getInstance().isVisualVoiceMailEnabled()))) {

                    ConfigDetailsBean mConfigData = getConfigDetails();
                    if (mConfigData != null) {
                        LinkBean mLinkBean = mConfigData.getLinkBean();
                        if (fragmentId == 1018 && mLinkBean != null &&
                                !mLinkBean.getType().equals("direct")) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }
        });

        // The sliding layer is set up last, after the drawer wiring.
        setUpSlidingLayer();

    }

    /**
     * Gets updated user data from the server.
     */
    private void refreshData() {
        // Only the user's own vCard is requested.
        HttpManager.getInstance().fetchOwnVCard();
    }

    /**
     * Requests presence information of the buddies.
     */
    public void handlePushMessage(boolean pushMessageTriggered) {
        // Requests user presence through HttpManager.
        HttpManager.getInstance().getUserPresence(null);
    }

    private void onDrawerOpened() {

    }

    /**
     * Init sliding layer UI component.
     */
    private void setUpSlidingLayer() {
        // A full-width layer of fixed height, pinned to the bottom of its RelativeLayout parent.
        slidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
        slidingLayer.setStickTo(-5);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) slidingLayer
                .getLayoutParams();
        rlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rlp.height = getResources().getDimensionPixelSize(R.dimen.layer_height);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        slidingLayer.setLayoutParams(rlp);

        avatarImage = (ImageView) findViewById(R.id.cancel);
        Drawable drawable = avatarImage.getDrawable();
        if (drawable != null) {
            // mutate() gives this image its own drawable state, so the tint does not change other
            // users of the same resource.
            IrisUtils.tintDrawable(drawable.mutate(), R.color.TertiaryContentText);
        }
        avatarImage.setOnClickListener(this);
        // anchorView starts as the notification panel; updateToolbarForFragment may later point it
        // at the toolbar presence view.
        anchorView = findViewById(R.id.notificationPanel);
        anchorView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.notification);
        subtitleView = (TextView) findViewById(R.id.notificationCount);

        // Registering as the notification listener and the one-hour voicemail refresh both wait
        // 500 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemNotificationManager.getInstance().setListener(HomeScreenActivity.this);
                CallingModuleManager.getInstance()
                        .refreshVoiceMail(
                                TimeUnit.HOURS
                                        .toMillis(1));
            }
        }, 500);

    }

    /**
     * Fills the system notification panel and updates the menu icon.
     */
    public void showSystemNotification(Notification2 systemNotificationBean) {

        // The count label appears only when the manager holds notifications, and its text is
        // formatted from notification_count.
        titleView.setText(systemNotificationBean.getMessage());

        if (SystemNotificationManager.getInstance().getCount() > 0) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(String.format(getString(R.string.notification_count), SystemNotificationManager.getInstance().getCount()));
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        // The presence header shows the notification first, then the drawer icon picks its badge.
        openHubScreen(systemNotificationBean);
        updateHamburgerIcon();
    }

    /**
     * Counts the non-null entries in the support manager's fragment list; a null list gives 0.
     */
    private int countFragments() {
        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> list = manager.getFragments();
        int count = 0;
        if (list != null) {
            for (Fragment f : list) {
                if (f != null) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * This method will return true if the current main fragment is the host page.
     */
    private boolean isAtRootScreen() {
        // True at the landing level: one back-stack entry, a single fragment, or an empty content
        // frame. Message details over a messaging landing page, or a contact profile over a
        // recent-calls landing page, also count.
        DeploymentModel.TargetType landingPage = getLandingPage();
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return getSupportFragmentManager().getBackStackEntryCount() == 1 || countFragments() == 1 || isContentFrameEmpty() ||
                (frag != null && (
                        (landingPage == DeploymentModel.TargetType.MESSAGING && frag instanceof MessageDetailsFragment)
                                || (landingPage == DeploymentModel.TargetType.RECENT_CALLS && (frag instanceof ContactProfileFragment || frag instanceof ContactProfileFragment2))));

    }

    /**
     * At the root level the drawer icon gets one badge, chosen in this order: system
     * notifications, voicemail count, unread conversations (web landing page in full mode), missed
     * calls. With none of these, the plain icon is used. For example, two notifications and one
     * voicemail give the notification badge. Away from the root, the icon is left unchanged.
     */
    private void updateHamburgerIcon() {
        if (isAtRootScreen()) {
            LayerDrawable layerDrawable = null;

            if (SystemNotificationManager.getInstance().getCount() > 0) {
                AppLogger.logVerbose("HomeScreenActivity", "Updating the Hamburger Icon");
                layerDrawable = (LayerDrawable) android.support.v4.content.ContextCompat.getDrawable(HomeScreenActivity.this, R.drawable.drawer_with_notification);
                if (layerDrawable != null) {
                    // Layers 3, 1 and 0 of the notification drawable are tinted separately.
                    IrisUtils.tintDrawable(layerDrawable.getDrawable(3), R.color.AppNotification);
                    IrisUtils.tintDrawable(layerDrawable.getDrawable(1), R.color.PrimaryBackground);
                    IrisUtils.tintDrawable(layerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (CallingModuleManager.getInstance().getVoiceMailCount() > 0) {
                AppLogger.logVerbose("HomeScreenActivity", "Updating the VM Hamburger Icon");
                layerDrawable = (LayerDrawable) android.support.v4.content.ContextCompat.getDrawable(HomeScreenActivity.this, R.drawable.drawer_with_vm_count);
                if (layerDrawable != null) {
                    IrisUtils.tintDrawable(layerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && IrisUtils.isFullMode() && MessageHistoryManager.getInstance().getUnreadConversationCount() > 0) {
                AppLogger.logVerbose("HomeScreenActivity", "Updating the Messages Hamburger Icon");
                layerDrawable = (LayerDrawable) android.support.v4.content.ContextCompat.getDrawable(HomeScreenActivity.this, R.drawable.drawer_with_vm_count);
                if (layerDrawable != null) {
                    IrisUtils.tintDrawable(layerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (CallingModuleManager.getInstance().getMissedCallCount() > 0) {
                AppLogger.logVerbose("HomeScreenActivity", "Updating the VM Hamburger Icon");
                layerDrawable = (LayerDrawable) android.support.v4.content.ContextCompat.getDrawable(HomeScreenActivity.this, R.drawable.drawer_with_vm_count);
                if (layerDrawable != null) {
                    IrisUtils.tintDrawable(layerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (actionBarBackground == null) {
                actionBarBackground = android.support.v4.content.ContextCompat.getDrawable(HomeScreenActivity.this, R.drawable.action_menu);
                IrisUtils.tintDrawable(actionBarBackground, R.color.PrimaryText);
            }

            menuToolbar.setNavigationIcon(layerDrawable == null ? actionBarBackground : layerDrawable);
            menuToolbar.setNavigationContentDescription(R.string.side_menu_icon);
        }
    }

    /**
     * Passes the notification to the presence header of the slider. It does not open any screen,
     * unlike the openHubScreen(FragmentManager) overload.
     */
    public void openHubScreen(Notification2 systemNotificationBean) {

        if (menuAdapter.getPresenceHolder() != null) {
            menuAdapter.getPresenceHolder().setSystemNotification(this, systemNotificationBean);
        }

    }

    /**
     * Runs on the UI thread, so it can be called from any thread; the layer opens or closes with
     * animation.
     */
    public void toggleSlidingLayer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (slidingLayer.isOpened()) {
                    slidingLayer.closeLayer(true);
                } else {
                    slidingLayer.openLayer(true);
                }
            }
        });
    }

    /**
     * Applies the contact name display and sort preferences, and adds the back-stack listener that
     * keeps the toolbar matched to the visible fragment.
     */
    @Override
    public void setupToolbar() {
        // Saved sort settings take precedence; without them IrisUtils applies its defaults.
        if (PreferenceUtil.getUserBoolean("contactDisplaySortSettings", false)) {
            IrisUtils.displayFirstNameFirst = PreferenceUtil.getUserBoolean("displayFirstNameFirst", true);
            IrisUtils.sortByFirstName = PreferenceUtil.getUserBoolean("sortByFirstName", true);
        } else {
            IrisUtils.applyContactSortSettings();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {

                Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // With an empty content frame the toolbar follows the landing fragment in
                // menu_frame. Otherwise it follows the content fragment, and the title size is
                // adjusted to the subtitle.
                if (isContentFrameEmpty()) {
                    Fragment messageFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                    updateToolbarForFragment(messageFragment);
                }else {
                    updateToolbarForFragment(f);
                    adjustTitleSize((TextView) toolbar.findViewById(R.id.toolbar_subtitle), (TextView) toolbar.findViewById(R.id.toolbar_title));
                }

                AppLogger.logDebug("HomeScreenActivity", "onBackStackChange " + f);
                // At the root, the landing fragment is refreshed on each back-stack change.
                refreshCurrentFragment();
            }
        });
    }

    @Override
    public void setupListeners() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key press is consumed here and acted on in onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * onCreateContextMenu makes this activity the click listener of every context item, and
     * onMenuItemClick does the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // initSearchMenu wires the search view each time the options menu is created.
        initSearchMenu(menu);
        return true;
    }

    /**
     * The delay before refreshRunnable runs after a resume or after the post-load tasks.
     */
    private static final long KEEP_ALIVE_INTERVAL_TIME = 20000l;// 20 seconds

    /**
     * Set by signOut and not cleared in this class. onDestroy passes it to the calling module, and
     * openUrl opens nothing while it is true.
     */
    private boolean signingOut;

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
        // The search icon is tinted and given a content description for accessibility.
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
                                // The query listener is attached when the search view expands.
                                final SearchView searchView = (SearchView) item
                                        .getActionView();
                                searchView
                                        .setOnQueryTextListener(HomeScreenActivity.this);
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                Fragment f = null;
                                // When the landing page is messaging, MessagesFragment lives
                                // in menu_frame. Otherwise it is looked up in content_frame.
                                if (getLandingPage() == DeploymentModel.TargetType.MESSAGING) {
                                    f = fragmentManager
                                            .findFragmentById(R.id.menu_frame);
                                } else {
                                    f = fragmentManager
                                            .findFragmentById(R.id.content_frame);
                                }
                                // The messages fragment's floating button is hidden while
                                // searching.
                                if (f != null
                                        && f instanceof MessagesFragment) {
                                    ((MessagesFragment) f)
                                            .setFabVisible(false);
                                }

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
                                // Fragments inside the common dialog are checked before the
                                // activity's own.
                                FragmentManager fm = getMainDialogChildFragmentManager();
                                if (fm == null) {
                                    fm = getSupportFragmentManager();
                                }
                                Fragment f = fm
                                        .findFragmentById(R.id.content_frame);
                                // Collapsing search closes a directory screen (inside the dialog
                                // on tablets). A messages screen gets its button back, and the
                                // toolbar's action view is collapsed on the next pass.
                                if (f instanceof DirectoryFragment) {
                                    popFragment(getResources().getBoolean(
                                            R.bool.isTablet));
                                } else if (f instanceof MessagesFragment) {
                                    ((MessagesFragment) f)
                                            .setFabVisible(true);
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            toolbar.collapseActionView();
                                        }
                                    });
                                }

                                // A messages landing page also gets its button back, the home
                                // button returns to the drawer, and the menu toolbar's cancel view
                                // is hidden.
                                f = fm.findFragmentById(R.id.menu_frame);
                                if (f instanceof MessagesFragment) {
                                    ((MessagesFragment) f)
                                            .setFabVisible(true);
                                    configureHomeButton(
                                            false,
                                            (View.OnClickListener) null,
                                            -1);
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
        // Focus changes update the directory's empty views.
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
        // The search field is shown expanded rather than as an icon.
        searchView.setIconifiedByDefault(false);

        searchMenuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // invalidateOptionsMenu rebuilds the menu, so the search item reference is taken again
        // here.
        searchMenuItem = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return fragmentHandlingMenus ? false : super
                .onOptionsItemSelected(item);
    }

    /**
     * Override onBackPressed
     */
    @Override
    public void onBackPressed() {
        // Back presses are handled in this order: a split view, an open drawer, an expanded
        // search, then the content screen. At a landing page the task moves to the background
        // instead of finishing.
        final SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager()
                .findFragmentByTag("SplitViewFragment");
        if (splitViewFragment != null && splitViewFragment.isAdded()) {
            // In tablet landscape the split view is dismissed without navigating back inside it.
            if (!IrisUtils.isTabletLandscape()) {
                splitViewFragment.navigateBack();
            }
            splitViewFragment.dismiss();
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

            if (isContentFrameEmpty()) {
                // Only these four landing fragments move the task back; any other menu_frame
                // fragment falls through to the default back handling.
                if (tempFragment instanceof MessagesFragment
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
                    // Leaving message details clears the selected row in the messages list.
                    if (fragment instanceof MessageDetailsFragment) {
                        if (tempFragment instanceof MessagesFragment) {
                            ((MessagesFragment) tempFragment)
                                    .clearSelection(true);
                        }
                    } else if (fragment instanceof ContactProfileFragment
                            || fragment instanceof ContactProfileFragment2) {
                        // Leaving a profile clears the selected call log and the row selection.
                        if (tempFragment instanceof CallHistoryFragment) {
                            ((CallHistoryFragment) tempFragment)
                                    .clearSelectedCallLog();
                            ((CallHistoryFragment) tempFragment)
                                    .deselectPosition(true);
                        }
                    } else if (fragment instanceof NewCallFragment) {
                        ((NewCallFragment) fragment).closeAndReturn();
                        // The new-call screen handles its own close, so the default back press is
                        // skipped.
                        return;
                    }
                }

            }

            // super pops the top back-stack entry or finishes the activity.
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
        // Returning after a pause: isActive is cleared, and the next pause sets it again.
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
                // On both branches the call UI helper resumes when the calling module is
                // configured.
                CallingModuleManager.getInstance().getCallUiHelper().resume();
            }

            // The session refresh runs 20 seconds after the resume.
            postOnMainHandlerDelayed(refreshRunnable, KEEP_ALIVE_INTERVAL_TIME);
            HubManager.getInstance().sendHeartbeat();

            // A visible new-call screen is closed once no call is in progress.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    NewCallFragment.TAG);
            if (fragment != null && fragment.isVisible()) {
                if (!CallingModuleManager.getInstance().isCallInProgress()) {
                    popFragment(false);
                }
            }

            // A landing-page change that isWrongLandingFragment deferred while the activity was
            // paused is applied now.
            if (getFragmentDelegate().getUpdateLandingPage()) {
                resetToLandingPage();
            }
            if (IrisUtils.isPresenceEnabled()) {
                handlePushMessage(false);
            }

        } else {

            // On the first resume, call handling, the call wait thread and the post-load tasks run
            // on the next pass, after restoreSession.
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
        // The offline banner follows the current connection on every resume.
        if (NetworkStatus.getInstance().isConnected(this)) {
            offlineBanner.setVisibility(View.GONE);
        } else {
            offlineBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once the slider view is attached: presence, a check of whether call pull is available,
     * the widget state, a saved-contacts sync when stale, and the delayed session refresh.
     */
    private void runPostLoadTasks() {
        overlayView.post(new Runnable() {
            @Override
            public void run() {
                AppLogger.logDebug(TAG, "After UI get loaded");
                if (IrisUtils.isPresenceEnabled()) {
                    handlePushMessage(false);
                }
                // true only checks the feature access code and enables or disables the pull row;
                // it does not dial.
                pullCall(true);
                updateXsiWidget(HomeScreenActivity.this);
                SavedContactSync syncSavedContacts = new SavedContactSync(
                        HomeScreenActivity.this);
                syncSavedContacts.syncIfStale();
                handler.postDelayed(refreshRunnable, KEEP_ALIVE_INTERVAL_TIME);
            }
        });
    }

    @Override
    protected void onPause() {
        // Call handling stops before super.onPause and restarts in onPostResume.
        if (CallingModuleManager.isConfigured()) {
            CallingModuleManager.getInstance().getCallUiHelper().stopCallHandling();
        }
        super.onPause();
        DialManager.getInstance().dismissProgress();
        // Records that the activity has been paused; onStart and onResume read this.
        isActive = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Posted, so it runs after the resume completes: call handling starts, emergency calling
        // is checked, and the token expiry warning may show.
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

    /**
     * Releases the connectivity receiver, hides any spinner and records when the app went to the
     * background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ex) {
            AppLogger.logException(TAG, ex.getMessage(), ex);
        }
        IrisUtils.hideProgress();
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
        // Sign-out runs before super.onDestroy. signingOut is passed through so the calling
        // module drops its static state only when the user is signing out.
        if (CallingModuleManager.isConfigured()) {
            CallingModuleManager.getInstance().signOut(signingOut);
        }
        super.onDestroy();
        // The pending session refresh is removed so it does not run after destroy.
        removeCallbacks(refreshRunnable);
        AppLogger.logDebug(TAG, "HomeScreenActivity onDestroy Completed");
        // The receivers are unregistered here as well as in cleanUpData. Unregistering a receiver
        // that LocalBroadcastManager does not hold has no effect.
        unregisterPackageReceiver();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dndReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(configCompleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signOutReceiver);
        // A failure while removing the observer, for example when restoreSession never created it,
        // is logged.
        try {
            getContentResolver().unregisterContentObserver(contentObserver);
            CallSettingsManager.getInstance().unregisterObserver(
                    contentObserver);
        } catch (Exception exception) {
            AppLogger.logException(TAG, "Error while unregister observer",
                    exception);
        }
    }

    /**
     * Builds the context menus opened through registerForContextMenu and openContextMenu: the
     * meeting invite menu for the More shortcut, and the dialing menu for the call-room shortcut,
     * web views and the slider. It also attaches a number from the slider's tag to every item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();
        ClientSettings ucConfiguration = CallController.getInstance()
                .getUCConfiguration();
        if (ucConfiguration.isMeetingInviteEnabled()) {
            if (view.getId() == R.id.shortcut_more_layout) {
                inflater.inflate(R.menu.send_meeting_invite_menu, menu);

                // The guest link item shows only when a guest client URI is configured.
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
        // Only a view with the slider id supplies a number, read from its R.id.data tag.
        if (view.getId() == R.id.slider) {
            selectedNumber = (String) view.getTag(R.id.data);
        }

        int size = menu.size();
        for (int i = 0; i < size; i++) {
            // Every item uses onMenuItemClick. When there is a number, each item also carries it
            // as the 'callingNumber' extra.
            menu.getItem(i).setOnMenuItemClickListener(this);

            if (!TextUtils.isEmpty(selectedNumber)) {
                Intent intent = new Intent();
                intent.putExtra("callingNumber", selectedNumber);
                menu.getItem(i).setIntent(intent);
            }
        }

    }

    /**
     * Shows or hides the button of a messages fragment in menu_frame; any other fragment is
     * ignored.
     */
    public void setMessagesVisible(boolean visibility) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentById(R.id.menu_frame);
        if (f != null && f instanceof MessagesFragment) {
            ((MessagesFragment) f).setFabVisible(visibility);
        }
    }

    public void showMessages() {
        showMessagesFragment((Bundle) null, (FragmentManager) null);
    }


    /**
     * On a tablet with a non-messaging landing page and no fragmentId, the split view opens with
     * id 2008. Otherwise the messages fragment goes into menu_frame without animation when it is
     * the landing page or a fragmentId was given, or slides into content_frame. An existing
     * fragment is reused with the new arguments; only a newly created one gets a back-stack entry.
     */
    public void showMessagesFragment(Bundle bundle, FragmentManager fm) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        // When messages are the landing page and already in menu_frame, the whole back stack is
        // cleared first.
        if (getLandingPage() == DeploymentModel.TargetType.MESSAGING) {
            popBackStackToTag(MessagesFragment.TAG);
        }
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
            Fragment f = fm.findFragmentByTag(MessagesFragment.TAG);

            if (f == null) {
                AppLogger.logDebug(TAG, "MessagesFragment not found");
                f = new MessagesFragment();
                ft.addToBackStack(MessagesFragment.TAG);
            } else {
                AppLogger.logDebug(TAG, "MessagesFragment found");
            }

            // The arguments are replaced even on a reused fragment.
            f.setArguments(bundle);

            ft.replace(containerResId, f, MessagesFragment.TAG);

            Analytics.getInstance().trackScreen(currentFragmentTag);

            // commitAllowingStateLoss lets this run after onSaveInstanceState, at the cost of the
            // change being lost if state is restored.
            ft.commitAllowingStateLoss();
            invalidateOptionsMenu();
        }

    }

    /**
     * Puts the web landing page into menu_frame, hiding the content frame and its toolbar on
     * tablets. While isActive is false the back stack is emptied first. A new fragment gets the
     * configured landing link, or the stored URL (default 'about:blank') when no config is loaded,
     * plus a back-stack entry.
     */
    private void showPrimaryWebFragment(boolean showProgress) {
        popBackStackToTag(WebPageFragment.TAG);
        if (this.getResources().getBoolean(R.bool.isTablet)) {
            this.findViewById(R.id.content_frame).setVisibility(View.GONE);
            this.findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_NONE);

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

    private void popBackStackToTag(String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment menuFragment = fragmentManager.findFragmentById(R.id.menu_frame);
        // Clears the back stack only when menu_frame already holds the fragment with this tag,
        // compared ignoring case; otherwise nothing is popped.
        if ((menuFragment != null) && (!TextUtils.isEmpty(menuFragment.getTag()))
                && menuFragment.getTag().equalsIgnoreCase(tag)) {
            // popBackStackImmediate runs each pop at once, so the loop stops when the count
            // reaches 0.
            while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }

    public void showSplitView(Bundle bundle) {
        final SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager()
                .findFragmentByTag("SplitViewFragment");
        // A split view that is showing gets the new arguments; otherwise a new split view dialog
        // is added.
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

    private Toolbar mToolbar;
    private boolean mIsBackgrounded;

    private View mAnchorView;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest = null;

    /**
     * Shows call history. On a tablet with another landing page and no fragmentId, it opens in the
     * common dialog with id 2004. Otherwise it goes into menu_frame when it is the landing page,
     * or slides into content_frame. Unlike messages, a back-stack entry is added even when the
     * fragment is reused, and arguments are set only on a new one.
     */
    public void showCallsFragment(Bundle args, android.support.v4.app.FragmentManager fragmentManager) {
        popBackStackToTag(CallHistoryFragment.TAG);
        resetAppState();

        if (args == null) {
            args = new Bundle();
        }

        // The spinner case covers a recent-calls landing page, phones, and calls that already
        // carry a fragmentId.
        boolean showCallFilterSpinner = getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS
                || !getResources().getBoolean(R.bool.isTablet) ||
                args.getInt("fragmentId", -1) != -1;

        if (!showCallFilterSpinner) {
            // On tablets the call history opens in the main dialog instead
            args.putInt("fragmentId", 2004);
            showMainDialog(args);
        }else {

            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            currentFragmentTag = "Conversation Summary";
            Analytics.getInstance().trackScreen(currentFragmentTag);
            int containerId = R.id.content_frame;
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
            if (fragment == null) {
                AppLogger.logDebug("HomeScreenActivity", "CallsFragment not found");
                fragment = new CallHistoryFragment();
                fragment.setArguments(args);
            } else {
                AppLogger.logDebug("HomeScreenActivity", "CallsFragment found");
            }
            transaction.addToBackStack(CallHistoryFragment.TAG);
            transaction.replace(containerId, fragment, CallHistoryFragment.TAG);
            transaction.commitAllowingStateLoss();

            invalidateOptionsMenu();

        }
    }


    /**
     * Opens the screen or action for a slider menu id. The fragment cases share one transaction,
     * which is committed at the end; Messages, Call History and direct Support Links return before
     * the commit. menuItemPosition is only read for Support Links, as an index into menuItems.
     */
    public void launchFragment(int menuItemPosition, int menuItemId, android.support.v4.app.FragmentManager fragmentManager, View view) {
        // Without a fragment manager, the activity's back stack is trimmed first unless a
        // directory is showing: down to two entries in tablet landscape and one otherwise, so the
        // new screen replaces the previous one rather than stacking on it. For example, three
        // entries on a phone lose two.
        AppLogger.logVerbose("HomeScreenActivity", "Launching Support Links fragment");
        android.support.v4.app.FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);

            Fragment msgHistoryFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (!(msgHistoryFragment instanceof DirectoryFragment)) {
                int noOfEntriesToBePopped;
                if (IrisUtils.isTabletLandscape()) {
                    noOfEntriesToBePopped = 2;
                } else {
                    noOfEntriesToBePopped = 1;
                }

                while (getSupportFragmentManager().getBackStackEntryCount() > noOfEntriesToBePopped) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }

        } else {
            // A manager that is passed in, such as the dialog's child manager, is used as it is,
            // with no animations and no trimming.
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
                // With VoIP calling, the context menu lets the user choose voice or video.
                // Registering and unregistering around openContextMenu needs a non-null view.
                if (DialManager.getInstance().isVoipCallEnabled()) {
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
                // The messages list is hidden from accessibility while this screen is shown.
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
                // With visual voicemail, the voicemail screen opens. Otherwise a voicemail call is
                // placed when the calling module is configured, and with neither nothing is added
                // to the transaction.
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
                fragmentTag = DirectoryFragment.TAG;
                break;

            // Update Password
            case 1017:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Update Password fragment");
                // Opens the update password dialog.
                showSystemNotification((android.support.v4.app.FragmentManager) null);
                break;

            // Support Links
            case 1018:
                AppLogger.logVerbose("HomeScreenActivity", "Launching Support Links fragment");
                ConfigDetailsBean configDetails = getConfigDetails();
                if (configDetails != null) {
                    LinkBean link = configDetails.getLinkBean();
                    // Direct links open the row's own link at menuItemPosition: a 'main' target in
                    // the web link dialog, any other target externally. handleDeepLink sends 1018
                    // only for non-direct links, so its -1 position is not used to index the list.
                    if (link != null && link.getType().equals("direct")) {
                        MenuItem2 item = menuItems.get(menuItemPosition);
                        LinkBean.Link l = item.getLink();
                        if (l != null && l.getUrl() != null) {

                            if (l.getTarget() != null && l.getTarget().equalsIgnoreCase("main")) {

                                showWebLinkView(l);
                            } else
                                openWebLink(l, true, true);
                        }
                        // The direct-link path returns without committing the transaction.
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
                // About is shown as a dialog through the fragment delegate.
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
                // Signing out is delegated to CallSettingsManager.logout.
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
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                openUserProfile();
                break;
        }
        // A back-stack entry is added only when a case set a tag.
        if (fragmentTag != null) {
            transaction.addToBackStack(fragmentTag);
        }
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // The transaction is committed even when the case added nothing to it.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the update password dialog through the fragment delegate, whatever manager is passed.
     */
    public void showSystemNotification(android.support.v4.app.FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        UpdatePasswordFragment updatePasswordFragment = new UpdatePasswordFragment();
        getFragmentDelegate().showDialog(updatePasswordFragment, UpdatePasswordFragment.TAG);
    }
    /**
     * Handles clicks on the slider shortcuts, header, notification panel, presence, call bar and
     * toolbar cancel; every shortcut closes the drawer first.
     */
    @Override
    public void onClick(View view) {
        Contact ownContactInfo;
        switch (view.getId()) {
            case R.id.shortcut_more_layout:
                AppLogger.logDebug("HomeScreenActivity", "Onclick of More");
                drawerLayout.closeDrawers();
                // The context menu is registered only while it opens, so a long press on the view
                // does not open it.
                registerForContextMenu(view);
                openContextMenu(view);
                unregisterForContextMenu(view);
                break;
            case R.id.shortcut_join_room_layout:
                drawerLayout.closeDrawers();
                refreshData();
                // The own vCard is refreshed before the room is joined or left.
                toggleRoom();
                break;
            case R.id.shortcut_pull_call_layout:
                drawerLayout.closeDrawers();
                pullCall(false);
                break;
            case R.id.shortcut_call_room_layout:
                drawerLayout.closeDrawers();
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
                // The toolbar cancel button pops one entry and keeps the landing entry.
                popFragment(false);
                break;
            case R.id.slider_header:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                openUserProfile();
                break;
            case R.id.sliderNotificationPanel:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                // Request code 10020 returns to onActivityResult, where an id of 1012 opens the
                // default screen.
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
                break;
            case R.id.presence_container:
                if (NetworkStatus.getInstance().isNetworkAvailable(this))
                    openSetAvailability();
                break;
            case R.id.cancel:
                toggleSlidingLayer();
                break;
            case R.id.call_progress_bar:
                // During a call, the call bar reopens the call dialog.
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
        // Tears down session state for sign-out or a failed restore: caches, uploads, cookies, web
        // cache, subscriptions, voicemail files, receivers and the manager singletons. It then
        // marks the app as logged out and resets the database manager.
        AppLogger.logDebug("HomeScreenActivity", "HomeScreenActivity cleanUpData Started");
        // All steps share one try block, so an exception skips every later step and is only
        // logged.
        try {
            MessagesFragment fragment = (MessagesFragment) getSupportFragmentManager()
                    .findFragmentByTag(MessagesFragment.TAG);
            if (fragment != null) {
                fragment.onStop();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // clearCache(true) on any WebView clears the application's shared WebView
                    // cache, including disk files, so a throwaway instance is enough. It runs on
                    // the UI thread, as WebView requires.
                    WebView webView = new WebView(HomeScreenActivity.this);
                    webView.clearCache(true);
                }
            });
            CacheManager.getInstance().clear();
            AttachmentUploadManager.getInstance().cancelUpload();
            clearCookies();
            IrisUtils.clearWebViewCache();
            // subscriptions is assigned in restoreSession, so this needs restoreSession to have
            // run.
            subscriptions.unsubscribe();
            IrisUtils.cleanVoicemailDirectory(this);
            XsiSessionManager.getInstance().logout();
            // onDestroy unregisters the same five receivers as well.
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

            // The app is marked logged out before the database connections are closed and the
            // manager is reset.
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
        // API level 22 and later clears all cookies and flushes them to storage; older levels go
        // through CookieSyncManager.
        try {
            if (Build.VERSION.SDK_INT >= 22) {
                AppLogger.logDebug("HomeScreenActivity", "clear cookies above lollipop");
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                AppLogger.logDebug("HomeScreenActivity", "clear cookies below lollipop");
                CookieSyncManager cookieSyncMgr = CookieSyncManager.createInstance(this);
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
    private void clearUnreadBadge() {
        // Reset badges
        ((IrisApp) getApplication()).updateUnreadBadge(0);
    }


    // ============================================================
    // UTILITY OPERATIONS
    // ============================================================
    public boolean isSigningOut() {
        return signingOut;
    }

    /**
     * Clear all iris notifications
     */
    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted.
        notificationManager.cancelAll();
    }

    /**
     * On Signing out the application
     *
     * @param isPasswordUpdated whether the stored password is kept
     */
    public void signOut(boolean isPasswordUpdated) {
        // Sets signingOut first, so openUrl and onDestroy see it. It then clears landing page
        // data, notifications, auto-login, the badge and the push token. Calls are ended before
        // the server logout, and the launch activity is enabled again at the end.
        signingOut = true;
        AppLogger.logDebug("HomeScreenActivity", "Signing out...");

        // Reset landing page information
        PreferenceUtil.removeGlobalKey("landing_page_url");
        PreferenceUtil.removeGlobalKey("landing_page_url_params");
        cancelNotifications();

        PreferenceUtil.putGlobalBoolean("autoLogin", false);
        Analytics.getInstance().trackSignOut();

        clearUnreadBadge();

        PreferenceUtil.putUserString("KEY_GCM_TOKEN", null);
        // Cleanup password
        if (!isPasswordUpdated) {
            // isPasswordUpdated keeps the stored password; otherwise it is removed.
            PreferenceUtil.getInstance().removePassword();
        }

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
        // The number comes from the item intent that onCreateContextMenu built from the slider's
        // tag. Without a number, the user's own room is dialled.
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
                    // The last argument is 1 for a voice call and 2 for video.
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
                // An empty invitation text shows the 'unable to process' toast instead of copying.
                String inviteText = MUCManager.getInstance().buildInvitationText();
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
                    // No recipients are filled in; the subject includes the app's full name.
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

  @Override
  public boolean onLongClick(View v){
    // Only the call-room shortcut is handled. It dials the own room with 4097, where a short click
    // passes 1, and returns true to consume the long press.
    boolean handled = false;
    switch(v.getId()){
    case R.id.shortcut_call_room_layout:
      handled = true;
      drawerLayout.closeDrawers();
      com.belrito.android.xsilibrary.contact.Contact contact = ContactsManager.getInstance().getOwnContactInfo();
      DialManager.getInstance().dialContactWithUvs(this, contact, 4097);
      break;
    default:
      break;
    }
    return handled;
  }

  /**
   * Function which loads the slider items from the resources.
   */
  private ArrayList<MenuItem2> loadSliderItems(Context context, int resourceId){

    // Builds the slider rows from a typed array of item arrays. Rows are filtered for limited mode
    // and the current configuration, group headers whose members were all removed are dropped, and
    // an empty placeholder goes at the top. An exception is logged and the rows built so far are
    // returned.
    Resources res = context.getResources();
    TypedArray menuItems = res.obtainTypedArray(resourceId);
    ArrayList<MenuItem2> itemList = new ArrayList<MenuItem2>();
    try{
      MenuItem2 sliderListItem;

      TypedValue tmpvalue;
      HashMap<Integer, ArrayList<MenuItem2>> menuHashmap = new HashMap<Integer, ArrayList<MenuItem2>>();
      for (int n = 0; n < menuItems.length(); n++){
        tmpvalue = new TypedValue();
        menuItems.getValue(n, tmpvalue);
        sliderListItem = createSliderItem(context, tmpvalue.resourceId);

        // Check for menu items to be added in List
        if(org.belrito.iris.util.IrisUtils.isLimitedMode()){

          // In limited mode, rows whose id is at or below a threshold are skipped, except
          // directory and dial pad. The threshold is the second divider id on a web landing page
          // and the call history id otherwise.
          if(sliderListItem.getId() <= (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW
              ? res.getInteger(R.integer.menu_divider_id_2) : res
              .getInteger(R.integer.menu_call_history_id))
              && sliderListItem.getId() != res.getInteger(R.integer.menu_directory_id)){

            if(sliderListItem.getId() != res.getInteger(R.integer.menu_dialpad_id)){
              continue;
            }
          }
        }
        // Each row is added first and then removed by the rules below, so the group bookkeeping
        // afterwards counts only rows still in the list.
        itemList.add(sliderListItem);

        // Remove or update items depending on the current configuration
        if(sliderListItem.getId() == getResources().getInteger(R.integer.menu_use_voip)){
          // Handle VoipOption

          if(!IrisUtils.isVoipOptionsEnabled()){
            AppLogger.logDebug("HomeScreenActivity", "VOIP not enabled, removing VOIP option from side menu");
            itemList.remove(sliderListItem);
          }else{
            // The VoIP switch is on only in VoIP mode with outgoing call option 3.
            boolean selected =
                CallingModuleManager.getInstance().isVoipMode()
                    && CallSettings.getInstance().getOutgoingCallOption() == 3;
            AppLogger.logDebug("HomeScreenActivity", "Outgoing Call Option :" + selected);
            sliderListItem.setSelected(selected);
          }
        }else if(sliderListItem.getId() == getResources().getInteger(R.integer.menu_dialpad_id)){
          // There is no dial pad row during a call, when the dial pad is disabled, or when it is
          // the landing page.
          if(CallingModuleManager.getInstance().isCallInProgress() || !isDialpadEnabled()
              || getLandingPage() == DeploymentModel.TargetType.DIAL_PAD){
            itemList.remove(sliderListItem);
          }
        }else if(sliderListItem.getId() == getResources().getInteger(R.integer.menu_voicemail)){
          // Without visual voicemail, the row needs call voicemail enabled and a voicemail number.
          if(!CallingModuleManager.getInstance().isVisualVoiceMailEnabled()
              && (getResources().getBoolean(R.bool.callvoicemaildisabled) || android.text.TextUtils
                  .isEmpty(CallingModuleManager.getInstance().getVoiceMailNumber())))
            itemList.remove(sliderListItem);
        }else if(sliderListItem.getId() == getResources().getInteger(R.integer.menu_message_id)
            || sliderListItem.getId() == getResources().getInteger(R.integer.menu_divider_id_1)){
          // Messages and the first divider appear only in full mode, and only when messages are
          // not the landing page.
          if(!IrisUtils.isFullMode() || getLandingPage() == DeploymentModel.TargetType.MESSAGING){
            itemList.remove(sliderListItem);
          }
        }else if(sliderListItem.getId() == res.getInteger(R.integer.menu_call_history_id)){
          if(getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS
              || !IrisUtils.isCallHistoryEnabled()){
            itemList.remove(sliderListItem);
          }
        }else if(sliderListItem.getId() == res.getInteger(R.integer.menu_help_id)){
          // Help needs a non-empty help URL string.
          if(android.text.TextUtils.isEmpty(getString(R.string.helpURL))){
            itemList.remove(sliderListItem);
          }
        }

        // Rows with a group id are collected per group. A group seen only through removed rows
        // ends up with an empty list.
        if(sliderListItem.getGroupId() != 0){
          ArrayList<MenuItem2> tempItemList = menuHashmap.get(sliderListItem.getGroupId());
          if(tempItemList == null){
            tempItemList = new ArrayList<MenuItem2>();
            if(itemList.contains(sliderListItem))
              tempItemList.add(sliderListItem);
            menuHashmap.put(sliderListItem.getGroupId(), tempItemList);
          }else{
            if(itemList.contains(sliderListItem))
              tempItemList.add(sliderListItem);
          }
        }

      }
      // Check for groups if their size is 0 then remove that group

      final Set<Integer> groupIdSet = menuHashmap.keySet();
      ArrayList<MenuItem2> tempItemList;
      for (Integer integer : groupIdSet){
        tempItemList = menuHashmap.get(integer);
        if(tempItemList == null || tempItemList.size() == 0){
          // A header row uses its group id as its own id, so a probe with that id removes it
          // through MenuItem2 equality.
          itemList.remove(new MenuItem2(integer, 0, 0));
        }
      }

      // add an empty item at the top of the slider
      itemList.add(0, new org.belrito.iris.datamodel.MenuItem2(0, 0, 0));

    }catch(Exception exception){
      AppLogger.logException("HomeScreenActivity", "Exception while getting slider items", exception);
    }finally{
      // The typed array is recycled in every case, including after an exception.
      if(menuItems != null){
        menuItems.recycle();
      }
    }
    return itemList;
  }

  /**
   * Builds one slider item from the typed array with the given resource id.
   */
  private MenuItem2 createSliderItem(final Context context, int resourceId){

    // Reads one item array: the action id, title string and icon, at positions taken from integer
    // resources. An action hint is read when the array has more than 3 entries, and a group id
    // when it has more than 4; the group id's stored resource id is resolved to an integer.
    Resources res = context.getResources();
    MenuItem2 sliderListItem;
    TypedArray item = res.obtainTypedArray(resourceId);
    sliderListItem =

        new org.belrito.iris.datamodel.MenuItem2(item.getInt(
            res.getInteger(R.integer.actionId), 0), item.getResourceId(
            res.getInteger(R.integer.string), 0), item.getResourceId(
            res.getInteger(R.integer.drawable), 0));
    // Add action hint string id
    if(item.length() > 3){
      sliderListItem.setActionHint(item.getResourceId(res.getInteger(R.integer.actionHint), 0));
    }
    if(item.length() > 4){
      int groupId = item.getResourceId(res.getInteger(R.integer.groupId), 0);
      sliderListItem.setGroupId(res.getInteger(groupId));
    }

    item.recycle();
    return sliderListItem;
  }

  /**
   * Opens message details. On tablets with a non-messaging landing page it routes through the
   * split view: in landscape the messages list opens first with these arguments nested under
   * 'details', and without a fragmentId the split view gets id 2009. Otherwise any earlier details
   * screen is popped, search is collapsed, and a new details fragment replaces content_frame.
   */
  public void showMessageDetails(Bundle args, FragmentManager fragmentManager){
    // In landscape mode on tablet, show messages in the split view message history fragment

    if(getResources().getBoolean(R.bool.isTablet)
        && (getLandingPage() != DeploymentModel.TargetType.MESSAGING)){
      boolean isTabletLandscape = IrisUtils.isTabletLandscape();
      if(isTabletLandscape){
        final SplitViewFragment splitViewFragment =
            (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        boolean isMessagesFragmentShown =
            (splitViewFragment != null)
                && !splitViewFragment.isFragmentAbsent(MessagesFragment.TAG);

        if(!isMessagesFragmentShown){
          Bundle newArgs = new Bundle();
          newArgs.putBundle("details", args);
          showMessagesFragment(newArgs, null);
          return;
        }
      }
      int type = args.getInt("fragmentId", -1);
      if(type == -1){
        args.putInt("fragmentId", 2009);
        showSplitView(args);
        return;
      }
    }

    if(fragmentManager == null){
      fragmentManager = getSupportFragmentManager();
    }

    // Get MessagesFragment and deselect message.
    final MessagesFragment messagesFragment =
        (MessagesFragment) fragmentManager.findFragmentByTag(MessagesFragment.TAG);
    // The list's selection is cleared before the new details open.
    if(messagesFragment != null){
      messagesFragment.clearSelection(true);
    }

    // In One Step back operation all the stack messages will be taken out
    fragmentManager.popBackStack(MessageDetailsFragment.LOG_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    // The popBackStack above only queues the pop, and it runs before the commit below.
    if(searchMenuItem != null && searchMenuItem.isActionViewExpanded()){
      searchMenuItem.collapseActionView();
    }

    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
    final MessageDetailsFragment messageDetailsFragment = new MessageDetailsFragment();
    messageDetailsFragment.setArguments(args);

    // On phones, clear the back stack except the landing page
    if(!getResources().getBoolean(R.bool.isTablet)){
      // On phones, every entry except the landing and messages entries is popped first.
      clearBackStackExceptLanding();
    }

    fragmentTransaction.replace(R.id.content_frame, messageDetailsFragment,
        MessageDetailsFragment.LOG_TAG);

    fragmentTransaction.addToBackStack(MessageDetailsFragment.LOG_TAG);

    fragmentTransaction.commitAllowingStateLoss();

    // Dismiss the common dialog if it is present.
    if(getResources().getBoolean(R.bool.isTablet)){
      // With remove_view, which openMessageToJoin sets on tablets, the common dialog is dismissed
      // after the details open.
      if(args.getBoolean("remove_view", false)){
        final CommonDialogFragment fragment =
            (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if(fragment != null){
          fragment.dismiss();
        }
      }
    }
  }

  /**
   * Pops every back-stack entry whose name is neither the landing page tag nor the messages tag.
   * popBackStack by id with INCLUSIVE removes that entry and every entry above it, so the first
   * match clears the rest of the stack. Entries added with a null name count as non-landing.
   */
  public void clearBackStackExceptLanding(){

    DeploymentModel.TargetType landingPage = getLandingPage();
    String landingTag = null;
    switch(landingPage){
    case WEB_VIEW:
      landingTag = WebPageFragment.TAG;
      break;
    case MESSAGING:
      landingTag = MessagesFragment.TAG;
      break;
    case RECENT_CALLS:
      landingTag = CallHistoryFragment.TAG;
      break;
    case DIAL_PAD:
      landingTag = DialerFragment.TAG;
      break;
    default:
      break;
    }

    // The pops are queued, so the entry count and indices stay the same while the loop runs.
    for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++){

      FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(i);
      if(!(landingTag != null && landingTag.equalsIgnoreCase(backStackEntry.getName()))
          && !MessagesFragment.TAG.equalsIgnoreCase(backStackEntry.getName())){
        getSupportFragmentManager().popBackStack(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
    }
  }

  public void openMessage(MessageBean message){
    openMessageToJoin(message, false, 0);
  }

  public void openMessageWithLaunchMode(MessageBean message, int launchMode){
    openMessageToJoin(message, false, launchMode);
  }

  /**
   * Builds the details arguments: the message, the current search query, remove_view on tablets
   * and the launch mode. join adds the 'join' action.
   */
  public void openMessageToJoin(MessageBean message, boolean join, int launchMode){
    Bundle args = new Bundle();
    args.putSerializable("message", message);
    args.putString("queryString", currentQuery);
    args.putBoolean("remove_view",
        getResources().getBoolean(R.bool.isTablet));
    args.putInt("launch_mode", launchMode);
    if(join){
      args.putString("actionString", "join");
    }
    showMessageDetails(args, null);
  }

  /**
   * With launchFromFab, the fab flag is stored and chat_type is left out; otherwise chat_type is
   * set. Participants are added only when the list is not empty, and the list must be
   * serializable. The shared text may be null.
   */
  public void openNewChatWithText(boolean launchFromFab, List<?> participants,
      int chatType, String sharedText){
    NewChatDialogFragment newChatFragment = new NewChatDialogFragment();
    Bundle args = new Bundle();
    if(launchFromFab){
      args.putBoolean(getString(R.string.from_fab), launchFromFab);
    }else{
      args.putInt("chat_type", chatType);
    }
    if(participants != null && participants.size() > 0){
      args.putSerializable("members", (Serializable) participants);
    }
    args.putString("shared_text", sharedText);
    newChatFragment.setArguments(args);
    getFragmentDelegate().showDialog(newChatFragment, NewChatDialogFragment.TAG);
  }

  public void openNewChat(boolean launchFromFab, List<?> participants, int chatType){
    AppLogger.logVerbose("HomeScreenActivity", "Launching new chat window without share text");
    // Any expanded search on the toolbar is collapsed first.
    toolbar.collapseActionView();
    openNewChatWithText(launchFromFab, participants, chatType, null);

  }

  public void openUserProfile(){
    // Does nothing until the user profile is loaded. The contact id is the IMP id, or the user id
    // when the IMP id is empty.
    if(XsiSessionManager.getInstance().getUserProfileData() != null){
      AppLogger.logVerbose("HomeScreenActivity", "Launching User Profile Screen");

      final UserProfileFragment userProfileFragment = new UserProfileFragment();
      Bundle args = new Bundle();

      String contactId =
          XsiSessionManager.getInstance().getUserProfileData().getImpId();

      if(android.text.TextUtils.isEmpty(contactId)){
        contactId =
            XsiSessionManager.getInstance().getUserProfileData()
                .getUserId();
      }

      args.putString("contactId", contactId);

      userProfileFragment.setArguments(args);

      getFragmentDelegate().showDialog(userProfileFragment, UserProfileFragment.TAG);
    }
  }

  private void openSetAvailability(){
    final AvailabilityDialogFragment setMyAvailability = new AvailabilityDialogFragment();
    getFragmentDelegate().showDialog(setMyAvailability, AvailabilityDialogFragment.TAG);
  }

  private void openSetLocation(){
    PresenceLocationFragment setLocationFragment = new PresenceLocationFragment();
    getFragmentDelegate().showDialog(setLocationFragment, PresenceLocationFragment.logTag);
  }

  public void showContactDetails(Bundle args){

    if(args != null){
      args.putBoolean("nativeContact", false);

      boolean isSplitView = args.getBoolean("contentView", false);
      if(isSplitView){
        if(getLandingPage() != DeploymentModel.TargetType.RECENT_CALLS){
          args.putInt("fragmentId", 2010);
          showMainDialog(args);
        }else{
          showContactProfileScreen(args, null);
        }

      }else{
        showContactDetailDialog(args);
      }
    }

  }

  public void showNativeContactDetails(Bundle bundle){

    AppLogger.logVerbose("HomeScreenActivity", "Launching Contact Profile Screen");

    if(bundle != null){
      bundle.putBoolean("nativeContact", true);

      boolean isSplitView = bundle.getBoolean("contentView", false);
      if(isSplitView){
        if(getLandingPage() != DeploymentModel.TargetType.RECENT_CALLS){
          bundle.putInt("fragmentId", 2011);
          showMainDialog(bundle);
        }else{
          showNativeContactDetailScreen(bundle, null);
        }
      }else{
        showContactDetailDialog(bundle);
      }
    }
  }

  private void showContactDetailDialog(Bundle args){

    AppLogger.logVerbose("HomeScreenActivity", "Launching Contact Profile Screen");

    final ContactDetailDialogFragment contactDetailDialogFragment =
        new ContactDetailDialogFragment();
    contactDetailDialogFragment.setArguments(args);

    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.add(contactDetailDialogFragment,
        "ContactDetailDialogFragment");
    fragmentTransaction.commitAllowingStateLoss();
  }

  public void showContactProfileScreen(Bundle args, FragmentManager fragmentManager){
    if(args != null){

      if(fragmentManager == null){
        fragmentManager = getSupportFragmentManager();
      }

      // In One Step back operation all the stack messages will be taken out
      fragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

      // In One Step back operation all the stack messages will be taken out
      fragmentManager.popBackStack(ContactProfileFragment2.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

      AppLogger.logVerbose("HomeScreenActivity", "Launching Contact Profile Screen");

      final ContactProfileFragment contactProfileFragment = new ContactProfileFragment();
      contactProfileFragment.setArguments(args);

      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
          R.anim.slide_in_left, R.anim.slide_out_right);
      fragmentTransaction
          .replace(R.id.content_frame, contactProfileFragment, ContactProfileFragment.TAG);
      fragmentTransaction.addToBackStack(ContactProfileFragment.TAG);
      fragmentTransaction.commitAllowingStateLoss();
    }
  }

  public void showNativeContactDetailScreen(Bundle args, FragmentManager fragmentManager){

    if(fragmentManager == null){
      fragmentManager = getSupportFragmentManager();
    }

    // In One Step back operation all the stack messages will be taken out
    fragmentManager.popBackStack(ContactProfileFragment2.TAG,
        FragmentManager.POP_BACK_STACK_INCLUSIVE);

    // In One Step back operation all the stack messages will be taken out
    fragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    AppLogger.logVerbose("HomeScreenActivity", "Launching Contact Details Screen for Native contacts");

    final ContactProfileFragment2 nativeContactDetailFragment = new ContactProfileFragment2();

    nativeContactDetailFragment.setArguments(args);

    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
        R.anim.slide_out_right);
    fragmentTransaction.replace(R.id.content_frame, nativeContactDetailFragment,
        ContactProfileFragment2.TAG);
    fragmentTransaction.addToBackStack(ContactProfileFragment2.TAG);
    fragmentTransaction.commitAllowingStateLoss();
  }

  public void showMainDialog(Bundle arg){
    final CommonDialogFragment mainFragment =
        (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
    if(mainFragment == null || mainFragment.getDialog() == null
        || !mainFragment.getDialog().isShowing()){
      AppLogger.logVerbose("HomeScreenActivity", "Launching MainDialogFragment");
      final CommonDialogFragment MainFragment = new CommonDialogFragment();
      MainFragment.setArguments(arg);

      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.add(MainFragment, "CommonDialogFragment");
      fragmentTransaction.commitAllowingStateLoss();

    }else{
      mainFragment.handleFragmentArgs(arg);
    }
  }

  public void dismissMainDialog(){
    // Dismiss the common dialog if it is present.
    final CommonDialogFragment fragment =
        (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");

    if(fragment != null){
      fragment.dismiss();
    }
  }

  public FragmentManager getMainDialogChildFragmentManager(){
    final CommonDialogFragment fragment =
        (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");

    return fragment != null ? fragment.getChildFragmentManager() : null;
  }

  /**
   * Launches the Group member screen with the selected group information.
   * 
   * @param group IM Group with its members.
   */
  public void openGroupMembersFromGroup(FragmentManager fragmentManager,
      org.belrito.iris.datamodel.db.Group group){

    AppLogger.logVerbose("HomeScreenActivity", "Launching Group Member from group data");

    final GroupMembersFragment groupMembersFragment = new GroupMembersFragment();
    groupMembersFragment.setGroup(group);
    FragmentTransaction fragmentTransaction;
    if(fragmentManager == null){
      fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
          R.anim.slide_in_left, R.anim.slide_out_right);
    }else{

      fragmentTransaction = fragmentManager.beginTransaction();

    }

    fragmentTransaction.replace(R.id.content_frame, groupMembersFragment, GroupMembersFragment.TAG);

    fragmentTransaction.addToBackStack(GroupMembersFragment.TAG);

    fragmentTransaction.commitAllowingStateLoss();
  }

  /**
   * Shows the group member list screen.
   * 
   * @param groupMembersList group list
   */
  public void openGroupMembersFromList(ArrayList<org.belrito.iris.datamodel.db.Contact> groupMembersList,
      FragmentManager fragmentManager){

    AppLogger.logVerbose("HomeScreenActivity", "Launching Group Member from Member List");

    final GroupMembersFragment groupMembersFragment = new GroupMembersFragment();
    groupMembersFragment.setContacts(groupMembersList);
    FragmentTransaction fragmentTransaction;
    if(fragmentManager == null){
      fragmentTransaction = getSupportFragmentManager().beginTransaction();
    }else{
      fragmentTransaction = fragmentManager.beginTransaction();
    }
    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
        R.anim.slide_out_right);

    fragmentTransaction.replace(R.id.content_frame, groupMembersFragment, GroupMembersFragment.TAG);

    fragmentTransaction.addToBackStack(GroupMembersFragment.TAG);

    fragmentTransaction.commitAllowingStateLoss();
  }

  /**
   * This function shows the hub fragment screen
   */
  public void openHubScreen(FragmentManager fragmentManager){
    AppLogger.logVerbose("HomeScreenActivity", "Launching Hub Screen");
    final HubSettingsFragment hubFragment = new HubSettingsFragment();
    if(fragmentManager == null){
      fragmentManager = getSupportFragmentManager();
    }
    final FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
        R.anim.slide_out_right);
    transaction.replace(R.id.content_frame, hubFragment,
        HubSettingsFragment.TAG);
    transaction.addToBackStack(
        HubSettingsFragment.TAG);
    transaction.commitAllowingStateLoss();
  }

	private Status locationSettingsStatus;
	private boolean locationSettingsChecked;
	private String pendingTag = null;

	public void showDialingServiceScreen(FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching Dialing Service Screen");
		DialingServiceFragment phFragment = new DialingServiceFragment();
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, phFragment, DialingServiceFragment.TAG);
		ft.addToBackStack(DialingServiceFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	public void showMeetingScreen(FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching Meeting Screen");
		MeetingPlatformFragment meetingFragment = new MeetingPlatformFragment();
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, meetingFragment, MeetingPlatformFragment.logTag);
		ft.addToBackStack(MeetingPlatformFragment.logTag);
		ft.commitAllowingStateLoss();
	}

	public void showCallFromScreen(FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching CallFrom Screen");
		org.belrito.iris.fragments.CallFromFragment callFromFragment = new org.belrito.iris.fragments.CallFromFragment();
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, callFromFragment, "CallFromFragment");
		ft.addToBackStack("CallFromFragment");
		ft.commitAllowingStateLoss();
	}

	public void showVoipNetworkScreen(FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching AnyWhere Screen");
		VoipNetworkFragment voipNetworkSelectionFragment = new VoipNetworkFragment();
		final FragmentManager fragMgr = fragmentManager == null ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, voipNetworkSelectionFragment, VoipNetworkFragment.TAG);
		ft.addToBackStack(VoipNetworkFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	public void showDefaultScreen() {
		Bundle bundle = new Bundle();
		if (getResources().getBoolean(R.bool.isTablet)) {
			bundle.putInt("fragmentId", 2005);
			showMainDialog(bundle);
		} else {
			showGuestParticipantScreen(bundle, null);
		}

	}

	public void showGuestParticipantScreen(Bundle bundle, FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching AnyWhere Screen");
		GuestRequestsFragment guestParticipantFragment = new GuestRequestsFragment();
		FragmentTransaction ft;
		if (fragmentManager == null) {
			ft = getSupportFragmentManager().beginTransaction();
		} else {
			ft = fragmentManager.beginTransaction();
		}

		guestParticipantFragment.setArguments(bundle);
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, guestParticipantFragment, GuestRequestsFragment.TAG);
		ft.addToBackStack(GuestRequestsFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	public void showAnyWhereScreen(FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching AnyWhere Screen");
		AnywhereFragment anywhereFragment = new AnywhereFragment();
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, anywhereFragment, AnywhereFragment.TAG);
		ft.addToBackStack(AnywhereFragment.TAG);
		ft.commitAllowingStateLoss();
	}


	public void showAutoDownloadScreen(FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching Auto Download Screen");
		AutoDownloadFragment autoDownloadFragment = new AutoDownloadFragment();
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, autoDownloadFragment, AutoDownloadFragment.TAG);
		ft.addToBackStack(AutoDownloadFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	public void showDirectoryScreen(FragmentManager fragmentManager) {
		DirectoryFragment directoryFragment = new DirectoryFragment();
		FragmentTransaction ft;
		if (fragmentManager == null) {
			ft = getSupportFragmentManager().beginTransaction();
		} else {
			ft = fragmentManager.beginTransaction();
		}

		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, directoryFragment, DirectoryFragment.TAG);
		ft.addToBackStack(DirectoryFragment.TAG);
		ft.commitAllowingStateLoss();
	}


	public void showPreferenceScreen(Bundle bundle, FragmentManager fragmentManager) {
		SettingsFragment preferenceFragnment = new SettingsFragment();
		preferenceFragnment.setArguments(bundle);
		FragmentTransaction ft;
		if (fragmentManager == null) {
			ft = getSupportFragmentManager().beginTransaction();
		} else {
			ft = fragmentManager.beginTransaction();
		}
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.replace(R.id.content_frame, preferenceFragnment, SettingsFragment.TAG);
		ft.addToBackStack(SettingsFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	public void showCallForwardSettingsScreen(int callfwdId, FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching Call Forward Settings Screen");
		org.belrito.iris.fragments.CallForwardFragment2 callForwardSettingsFragment = new org.belrito.iris.fragments.CallForwardFragment2();
		Bundle bundle = new Bundle();
		bundle.putInt("call_fwd_id", callfwdId);
		callForwardSettingsFragment.setArguments(bundle);
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, callForwardSettingsFragment, org.belrito.iris.fragments.CallForwardFragment2.TAG);
		ft.addToBackStack(org.belrito.iris.fragments.CallForwardFragment2.TAG);
		ft.commitAllowingStateLoss();
		disableMessagesAccessibility();
	}

	public void showCallForwardRingScreen(int callfwdId, FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching Call Forward Ring Screen");
		org.belrito.iris.fragments.RingCountFragment callForwardRingCountFragment = new org.belrito.iris.fragments.RingCountFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("call_fwd_id", callfwdId);
		callForwardRingCountFragment.setArguments(bundle);
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, callForwardRingCountFragment, org.belrito.iris.fragments.RingCountFragment.TAG);
		ft.addToBackStack(org.belrito.iris.fragments.RingCountFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	public void showAddLocationScreen(String telno, FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching Add Location Screen");
		AnywhereLocationFragment BWKSAnyWhereLocationFragment = new AnywhereLocationFragment();
		Bundle bundle = new Bundle();
		bundle.putString("telephonenumber", telno);
		BWKSAnyWhereLocationFragment.setArguments(bundle);
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, BWKSAnyWhereLocationFragment, AnywhereLocationFragment.logTag);
		ft.addToBackStack(AnywhereLocationFragment.logTag);
		ft.commitAllowingStateLoss();
	}

	public void showCallSettingsScreen(FragmentManager fragmentManager) {
		AppLogger.logVerbose("HomeScreenActivity", "Launching CallSettings Fragment");
		WebCallSettingsFragment callSettingsFragment = new WebCallSettingsFragment();
		final FragmentManager fragMgr = (fragmentManager == null) ? getSupportFragmentManager() : fragmentManager;
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		ft.replace(R.id.content_frame, callSettingsFragment, WebCallSettingsFragment.TAG);
		ft.addToBackStack(WebCallSettingsFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	public void showAutoConfigBwksScreen() {
		AppLogger.logVerbose("HomeScreenActivity", "Launching Auto config bwks Screen");
		PhoneNumberConfigFragment autoConfigBwkSFragment = new PhoneNumberConfigFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// For auto config screen we dont need replace and add to back stack
		ft.add(autoConfigBwkSFragment, "AutoConfigBwkSFragment");
		ft.commitAllowingStateLoss();
	}

	public void showPhoneNumberScreen() {
		AppLogger.logVerbose("HomeScreenActivity", "Launching phone number screen");
		PhoneNumberFragment phoneNumberFragment = new PhoneNumberFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(phoneNumberFragment, "PhoneNumberFragment");
		ft.commitAllowingStateLoss();
	}

	private void promptForPhoneNumberIfMissing() {
		String uNumber = PreferenceUtil.getUserString("uPhoneNo", null);
		if (TextUtils.isEmpty(uNumber) && !IrisUtils.isTabletWithoutPhone()) {
			// App does not have an uPhoneNo; ask for one if the config enables it
			ConfigDetailsBean configDetailsBean = IrisUtils.getConfigDetails();
			if (configDetailsBean != null && configDetailsBean.isPhoneNumberEnabled()) {
				showPhoneNumberScreen();
			}
		}
	}

	private void handleLaunchBwksExtra(Bundle savedInstanceState) {
		if (!getIntent().getBooleanExtra("launch_login", false)) {
			promptForPhoneNumberIfMissing();
		} else if (savedInstanceState == null && getIntent().hasExtra("launch_bwks")) {
			String value = getIntent().getStringExtra("launch_bwks");
			if ("auto_config_bwks_number".equals(value)) {
				showAutoConfigBwksScreen();
			} else if ("phone_number".equals(value)) {
				showPhoneNumberScreen();
			} else {
				String uNumber = PreferenceUtil.getUserString("uPhoneNo", null);
				CallSettings.getInstance().setOwnPhoneNumber(uNumber);
				CallSettingsManager.getInstance().updateCallOptions();
				CallSettingsManager.getInstance().notifyDialingServiceChanged();
			}
			getIntent().removeExtra("launch_bwks");
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		AppLogger.logVerbose("HomeScreenActivity", "Google API Client On Connected");
		PresenceManager.getInstance().fetchLocation(googleApiClient);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		AppLogger.logVerbose("HomeScreenActivity", "Google API Client On Suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		AppLogger.logVerbose("HomeScreenActivity", "Google API Client On Failed");
		if (!isFinishing()) {
			GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
			apiAvailability.getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
		}
	}

	public boolean refreshProfileHeader() {
		UserProfileData userDetails = XsiSessionManager.getInstance().getUserProfileData();
		try {
			if (userDetails != null) {
				String initials = IrisUtils.getInitialsFromNames(
						userDetails.getFirstName(), userDetails.getLastName());
				StyledTextFactory factory = new StyledTextFactory(this);
				// set the User name
				if (!TextUtils.isEmpty(userDetails.getFirstName()) && !TextUtils.isEmpty(userDetails.getLastName())) {
					if (IrisUtils.isCjkName(userDetails.getFirstName(), userDetails.getLastName())) {
						menuAdapter.getPresenceHolder().setDisplayName(userDetails.getLastName() + userDetails.getFirstName());
					} else {
						if (IrisUtils.displayFirstNameFirst) {
							menuAdapter.getPresenceHolder().setDisplayName(userDetails.getFirstName() + " " + userDetails.getLastName());
						} else {
							menuAdapter.getPresenceHolder().setDisplayName(userDetails.getLastName() + ", " + userDetails.getFirstName());
						}
					}
				}
				// set the Initials of the User
				AvatarDrawable drawable = factory.createStyledText(getResources().getDimensionPixelSize(R.dimen.FixedXLargeStyle), initials, Color.WHITE, 2);
				menuAdapter.getPresenceHolder().setAvatar(getApplicationContext(),drawable);
			}
		} catch (Exception e) {
			AppLogger.logException("HomeScreenActivity", e.getMessage(), e);
		}
		return userDetails != null;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		AppLogger.logDebug("HomeScreenActivity", "[onQueryTextSubmit]Searching from the Toolbar search "
				+ "[SearchQuery:" + query + "]");
		applySearchQuery(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		AppLogger.logDebug("HomeScreenActivity", "[onQueryTextChange]Searching from the Toolbar search "
				+ "[SearchQuery:" + newText + "]");
		applySearchQuery(newText);

		FragmentManager fragMgr = getMainDialogChildFragmentManager();
		if (fragMgr == null) {
			fragMgr = getSupportFragmentManager();
		}
		Fragment currentFragment = fragMgr.findFragmentById(R.id.content_frame);
		if(currentFragment instanceof DirectoryFragment){
			DirectoryFragment directoryFragment = (DirectoryFragment) currentFragment;
			directoryFragment.updateTopEmptyText(newText);
		}

		return true;
	}

	private void applySearchQuery(String query) {
		currentQuery = query;
		FragmentManager fragMgr = getMainDialogChildFragmentManager();
		if (fragMgr == null) {
			fragMgr = getSupportFragmentManager();
		}
		Fragment currentFragment = fragMgr.findFragmentById(R.id.content_frame);
		if (currentFragment != null && currentFragment instanceof DirectoryFragment) {
			DirectoryFragment directoryFragment = (DirectoryFragment) currentFragment;
			directoryFragment.search(query);
		} else if (currentFragment != null && currentFragment instanceof MessagesFragment) {
			((MessagesFragment) currentFragment).filterMessages(query);
		} else {
			currentFragment = fragMgr.findFragmentById(R.id.menu_frame);
			if (currentFragment != null && currentFragment instanceof MessagesFragment) {
				((MessagesFragment) currentFragment).filterMessages(query);
			}
		}
	}


	public void resetAppState() {
		IrisUtils.hideProgress();
	}

    @Override
    public void onItemSelected(final Notification2 bean) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.logVerbose("HomeScreenActivity", "Opening the Notification in the Snackbar");
                if (bean != null) {
                    if (!slidingLayer.isOpened()) {
                        toggleSlidingLayer();
                    }
                    showSystemNotification(bean);
                } else {
                    if (slidingLayer.isOpened()) {
                        toggleSlidingLayer();
                    }
                    updateHamburgerIcon();
                }
            }
        });
    }

    public void refreshPresence() {
        // Refresh the presence shown in the menu on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
				if (menuAdapter != null) {
					AppLogger.logVerbose("HomeScreenActivity", "Updating the presence");
					menuAdapter.updatePresence();
				}
            }
        });
    }

    public void requestPresenceRefresh() {
        refreshPresence();
    }

    public void configureHomeButton(boolean isFragmentHandlingMenus, View.OnClickListener newHomeButtonListener, int resId) {
        fragmentHandlingMenus = isFragmentHandlingMenus;
        setNavigationButton(!isFragmentHandlingMenus, newHomeButtonListener, resId);
    }

    private static final String CLASSNAME = "HomeScreenActivity";

    public void setNavigationButton(boolean useDrawer, View.OnClickListener listener, int resId) {
        if (useDrawer) {
            this.updateHamburgerIcon();
        } else {
            if (resId != -1) {
                Drawable upArrow = IrisUtils.getTintedDrawable(resId, R.color.ContentBackground);
                this.toolbar.setNavigationIcon(upArrow);
            } else {
                this.toolbar.setNavigationIcon(null);
            }
            this.toolbar.setNavigationOnClickListener(listener);
        }
        this.updateToolbarVisibility();
    }

    private void updateToolbarVisibility() {
        if (this.getResources().getBoolean(R.bool.isTablet) && this.getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
            this.toolbar.setVisibility(View.GONE);
        } else
            // Dual pane. Hide the toolbar unless the content frame needs it
            if (this.isContentFrameEmpty()) {
                // Remove the hamburger/up icon
                this.toolbar.setNavigationIcon(null);

                // On a tablet in landscape, keep the toolbar but hide its children.
                // Otherwise hide the whole toolbar.

                if (this.getResources().getBoolean(R.bool.isTablet) && (this.getResources().getConfiguration().orientation == 2)) {
                    // Hide toolbar children and keep the toolbar itself visible
                    this.setToolbarChildVisibility(R.id.unreadcount, View.GONE);
                    this.setToolbarChildVisibility(R.id.toolbar_title, View.GONE);
                    this.setToolbarChildVisibility(R.id.toolbar_subtitle, View.GONE);
                    this.setToolbarChildVisibility(R.id.toolbar_presence, View.GONE);
                    this.setToolbarChildVisibility(R.id.toolbar_cancel, View.GONE);
                    this.toolbar.setVisibility(View.VISIBLE);
                } else {
                    this.toolbar.setVisibility(View.GONE);
                }
            } else {
                // Show the toolbar
                this.toolbar.setVisibility(View.VISIBLE);
            }
    }

    private void setToolbarChildVisibility(int childId, int visibility) {
        if (this.toolbar != null) {
            View child = this.toolbar.findViewById(childId);
            if (child != null) {
                child.setVisibility(visibility);
            }
        }
    }

    public void popFragment(boolean removeChild) {
        if (removeChild) {
            FragmentManager fragmentManager = this.getMainDialogChildFragmentManager();

            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                if (fragmentManager.getBackStackEntryCount() == 1) {
                    this.dismissMainDialog();
                } else {
                    fragmentManager.popBackStack();
                }
            }

        } else {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStack();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        AppLogger.logVerbose(CLASSNAME, "[onActivityResult] requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + ((data != null) ? data.toString() : ""));
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1020) {
            SettingsFragment settingsFragment = (SettingsFragment) this.getSupportFragmentManager()
                    .findFragmentByTag(SettingsFragment.TAG);
            if (settingsFragment != null) {
                settingsFragment.refreshChatHeadsPreference();
            }

        } else if (requestCode == 10010) {
            if (resultCode == RESULT_OK) {
                if (this.locationListener != null) {
                    AppLogger.logDebug(CLASSNAME, "Location::log Device Location service is accepted");
                    this.locationListener.onToggled(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                AppLogger.logDebug(CLASSNAME, "Location::log Device Location service is rejected");
                if (this.locationListener != null) {
                    this.locationListener.onToggled(false);
                }
            }
        } else if (requestCode == 10020 && data != null && data.getIntExtra("id", -1) == 1012) {
            this.showDefaultScreen();
        }

        android.support.v4.app.DialogFragment userProfileFragment = (android.support.v4.app.DialogFragment) this.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG);

        if (userProfileFragment != null && userProfileFragment.isVisible() && userProfileFragment instanceof UserProfileFragment) {
            userProfileFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void refreshFeatureCodes() {
        CallSettingsManager.FeatureData<?> feature = CallSettingsManager.getInstance().getFeature(200);

        if (feature != null) {
            CallSettingsManager.getInstance().startFeatureLoad(feature);
        }
    }

    public rx.Subscriber createTokenRefreshObserver(final boolean retry, final Contact contactInfo) {
        return new rx.Subscriber() {
            @Override
            public void onCompleted() {
                IrisUtils.hideProgress();
            }

            @Override
            public void onError(Throwable throwable) {
                AppLogger.logException(CLASSNAME, throwable.getMessage(), throwable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HomeScreenActivity.this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                        IrisUtils.hideProgress();
                    }
                });
            }

            @Override
            public void onNext(Object token) {
                if (retry) {
                    if (token instanceof String) {
                        if (((String) token).equalsIgnoreCase("refresh token")) {
                            HttpManager.getInstance().callRoom(contactInfo, createTokenRefreshObserver(false, contactInfo));
                        }
                    }
                }
            }
        };
    }

    private void toggleRoom() {
        AppLogger.logDebug(CLASSNAME, "Joing room from side menu");
        String platform = "ucone";
        String webexURL = null;
        if (IrisUtils.isWebexCrossLaunchEnabled()) {
            VCardBean vCardBean = ContactsManager.getInstance().getVCard(HttpManager.getInstance().getCurrentJid());
            if (vCardBean != null && !TextUtils.isEmpty(vCardBean.getPlatformSelection())) {
                platform = vCardBean.getPlatformSelection();
                webexURL = vCardBean.getWebexMeetingsUrl();
            }
        }

        if ("webex".equalsIgnoreCase(platform)) {
            if (!TextUtils.isEmpty(webexURL)) {
                IrisUtils.openUrl(webexURL);
            } else {
                AppLogger.logDebug(CLASSNAME, "Webex url is empty");
                Toast.makeText(this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
            }
        } else {
                Contact own = ContactsManager.getInstance().getOwnContactInfo();
                if (own == null) {
                    AppLogger.logDebug(CLASSNAME, "ownContactInfo is null");
                } else {
                    String roomId = IrisUtils.getRoomId(own.getId(), own.getImpId());
                    if (roomId != null) {
                        if (MUCManager.getInstance().containsRoom(roomId)) {
                            AppLogger.logDebug(CLASSNAME, "Room is active called leaveRoom");
                            MUCManager.getInstance().leaveRoom(roomId, false);
                        } else {
                            AppLogger.logDebug(CLASSNAME, "Room is not active called joinRoom");
                            this.joinRoom2(roomId, own.getImpId());
                        }
                    } else {
                        AppLogger.logDebug(CLASSNAME, "joinRoom --- roomId is null");
                    }
                    menuAdapter.notifyDataSetChanged();
                }

        }
    }



    public void joinRoom2(String roomId, String ownerImpId) {

        if (TextUtils.isEmpty(roomId)) {
            AppLogger.logDebug(CLASSNAME, "joinRoom() - roomId is null");
        } else {
            Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.content_frame);

            // Check if already in the chat with the room
            if (fragment instanceof MessageDetailsFragment) {
                MessageBean messageBean = ((MessageDetailsFragment) fragment).getMessage();

                if (!TextUtils.isEmpty(messageBean.getWindowId())
                        && (messageBean.getWindowId().startsWith(roomId)
                        || messageBean.getWindowId().equalsIgnoreCase(roomId))) {
                    ((MessageDetailsFragment) fragment).refreshPagerContent();
                    return;
                }
            }

            DatabaseManager databaseManager = ((IrisApp) getApplicationContext()).getDatabaseManager();

            ArrayList<MessageBean> messageBeanArrayList = databaseManager.getConversationMessages(roomId, ownerImpId, 1);

            if (messageBeanArrayList != null && messageBeanArrayList.size() > 0) {
                MessageBean messageBean = messageBeanArrayList.get(0);
                openMessageToJoin(messageBean, true, 0);
            }

        }

    }


    private void pullCall(final boolean check) {
        if (XsiSessionManager.getInstance().getRequestManager() != null) {
            XsiSessionManager.getInstance().requestFacCode().subscribe(new rx.Subscriber() {
                @Override
                public void onNext(Object object) {
                    handleFeatureAccessCodes((FeatureAccessCodes) object);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                public void handleFeatureAccessCodes(FeatureAccessCodes facCodes) {
                    if (facCodes != null) {
                        try {
                            FeatureAccessCode fac = facCodes.getCallRetrieveCode();
                            if (check) {
                                if (fac == null) {
                                    runOnUiThread(() -> {
                                        if (menuAdapter != null) {
                                            menuAdapter.setCallPullDisabled(true);
                                            menuAdapter.notifyDataSetChanged();
                                        }
                                    });

                                } else {
                                    runOnUiThread(() -> {
                                        if (menuAdapter != null) {
                                            menuAdapter.setCallPullDisabled(false);
                                            menuAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            } else {
                                String code = fac.getCode();
                                if (TextUtils.isEmpty(code)) {
                                    if (!check) {
                                        runOnUiThread(() -> createDialog(getString(R.string.error), getString(R.string.pull_call_error)));
                                    }
                                } else {
                                    Analytics.getInstance().trackCallPull(null);
                                    DialManager.getInstance().dialNumber(HomeScreenActivity.this, PhoneNumberUtils.stripSeparators(code), 1);
                                }
                            }
                        } catch (Exception e) {
                            AppLogger.logException(CLASSNAME, e.getMessage(), e);
                            createDialog(getString(R.string.error), getString(R.string.pull_call_error));
                        }
                    }

                }
            });
        }

    }

    private void callNumber(final String number) {
        AppLogger.logDebug("DeepLink", "Calling Number " + number);
        ConfigDetailsBean configDetailsBean = IrisUtils.loadConfigDetails();
        if (configDetailsBean != null && configDetailsBean.getPreviewUrlSchemeNumberToDialInDialPad()) {
            // Only prefill the dial pad, the user starts the call
            Bundle bundle = new Bundle();
            bundle.putString("NUMBER_TO_DIAL", number);
            bundle.putBoolean("AUTO_DIAL", false);
            this.showDialPad(bundle, null);
        } else if (DialManager.getInstance().isVoipCallEnabled()) {
            this.anchorView.post(new Runnable() {
                @Override
                public void run() {
                    anchorView.setTag(R.id.data, number);
                    registerForContextMenu(anchorView);
                    openContextMenu(anchorView);
                    unregisterForContextMenu(anchorView);
                }
            });
        } else {
            DialManager.getInstance().dialNumber(this, number, 1);
        }
    }

    public void showDialPad(Bundle bundle, FragmentManager manager) {
        this.popBackStackToTag(DialerFragment.TAG);
        this.closeDrawer();
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (this.getLandingPage() != DeploymentModel.TargetType.DIAL_PAD
                && this.getResources().getBoolean(R.bool.isTablet)
                && bundle.getInt("fragmentId", -1) == -1) {
            bundle.putInt("fragmentId", 2002);
            this.showMainDialog(bundle);
        } else {
            if (manager == null) {
                manager = this.getSupportFragmentManager();
            }
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            this.currentFragmentTag = "DialPad";
            Analytics.getInstance().trackScreen(this.currentFragmentTag);
            int frameId;
            // As landing page the dial pad lives in the menu frame
            if (this.getLandingPage() == DeploymentModel.TargetType.DIAL_PAD) {
                this.closeDrawer();
                fragmentTransaction.setTransition(0);
                frameId = R.id.menu_frame;
            } else {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right);
                frameId = R.id.content_frame;
            }
            Fragment fragment = manager.findFragmentByTag(DialerFragment.TAG);
            if (fragment == null) {
                AppLogger.logDebug(CLASSNAME, "DialpadFragment not found");
                fragment = new DialerFragment();
                fragment.setArguments(bundle);
            } else {
                AppLogger.logDebug(CLASSNAME, "DialpadFragment found");
            }
            fragmentTransaction.addToBackStack(DialerFragment.TAG);
            fragmentTransaction.replace(frameId, fragment, DialerFragment.TAG);
            fragmentTransaction.commitAllowingStateLoss();
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getFragmentDelegate().isResumed()) {
            AppLogger.logDebug(CLASSNAME, "{=} on configuration changed");

            if (this.getResources().getBoolean(R.bool.isTablet)) {
                if (this.getFragmentDelegate().getUpdateLandingPage()) {
                    AppLogger.logDebug(CLASSNAME, "configuration changed & updating landing page");
                    while (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        this.getSupportFragmentManager().popBackStack();
                    }
                    this.getFragmentDelegate().setUpdateLandingPage(false);
                    this.setContentView(R.layout.activity_home);
                    this.getUiControls(this.getWindow().getDecorView().getRootView());
                    this.setupToolbar();
                    return;
                }

                FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();

                Fragment menuFragment = this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                Fragment contentFragment = this.getSupportFragmentManager().findFragmentById(R.id.content_frame);

                fragmentTransaction.detach(menuFragment);
                if (contentFragment != null) {
                    fragmentTransaction.detach(contentFragment);
                }

                fragmentTransaction.commitAllowingStateLoss();
                this.getSupportFragmentManager().executePendingTransactions();

                this.setContentView(R.layout.activity_home);

                this.getUiControls(this.getWindow().getDecorView().getRootView());
                this.setupToolbar();

                fragmentTransaction = this.getSupportFragmentManager().beginTransaction();

                if (menuFragment != null) {
                    fragmentTransaction.attach(menuFragment);
                }
                if (contentFragment != null) {
                    fragmentTransaction.attach(contentFragment);
                }

                fragmentTransaction.commitAllowingStateLoss();

                this.getSupportFragmentManager().executePendingTransactions();

                if (CallingModuleManager.getInstance().isCallInProgress()) {
                    this.updateSystemUi();
                }
                if (this.getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && IrisUtils.isTabletLandscape()) {
                    findViewById(R.id.content_frame).setVisibility(View.GONE);
                    findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
                }
            } else {
                this.postOnMainHandler(new Runnable() {
                    @Override
                    public void run() {
                        refreshCurrentFragment2();
                    }
                });
            }
            if (CallingModuleManager.isConfigured()) {
                CallingModuleManager.getInstance().getCallUiHelper().handleConfigurationChange(newConfig);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean eventHandled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                this.toolbar.showOverflowMenu();

                eventHandled = true;
                break;

            default:
                eventHandled = super.onKeyUp(keyCode, event);
                break;
        }

        return eventHandled;
    }

    public void hideKeyboard() {

        try {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

        } catch (Exception e) {
            AppLogger.logException(CLASSNAME, e.getMessage(), e);
        }
    }

    private void addVoicemailMenu(boolean updateMenuItem) {
        if (!CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
            if (this.getResources().getBoolean(R.bool.callvoicemaildisabled) || TextUtils.isEmpty(CallingModuleManager.getInstance().getVoiceMailNumber())) {
                this.removeSliderItem(R.array.menu_voicemail, updateMenuItem);
            }
        }
    }

    private void createWebLinks() {
        AppLogger.logDebug(CLASSNAME, "create Web link");
        int dividerCount = 0;
        // Drop existing support links and every divider after the first one
        Iterator<MenuItem2> iterator = this.menuItems.iterator();
        while (iterator.hasNext()) {
            MenuItem2 menuItem = iterator.next();

            if (menuItem.getId() == getResources().getInteger(R.integer.menu_support_link_id)) {
                iterator.remove();
            }
            if (menuItem.getId() == getResources().getInteger(R.integer.menu_divider_id_3)) {
                if (dividerCount != 0) {
                    iterator.remove();
                }
                dividerCount++;
            }
        }

        if (getConfigDetails() != null) {
            LinkBean mLinkBean = getConfigDetails().getLinkBean();
            if (mLinkBean != null && mLinkBean.isEnabled() && mLinkBean.getLinkSize() > 0) {
                int divId;
                ArrayList<MenuItem2> webLinks = null;
                List<LinkBean.Link> linksList = mLinkBean.getLinks();
                AppLogger.logDebug(CLASSNAME, "Link type: " + mLinkBean.getType());
                if (mLinkBean.getType().equals("direct")) {
                    if (linksList != null && linksList.size() > 0) {
                        webLinks = new ArrayList<>();

                        int i = 0;
                        int icons[] = {R.drawable.weblink_1, R.drawable.weblink_2, R.drawable.weblink_3};
                        for (LinkBean.Link link : linksList) {
                            if (link.isEnabled()) {
                                MenuItem2 item;
                                int icon = icons[i % 3];
                                item = new MenuItem2(getResources().getInteger(R.integer.menu_support_link_id), 0, icon);
                                item.setLink(link);
                                webLinks.add(item);
                            }
                            i++;
                        }
                    }
                } else {
                    if (linksList != null && linksList.size() > 0) {
                        webLinks = new ArrayList<>();
                        MenuItem2 item = new MenuItem2(getResources().getInteger(R.integer.menu_support_link_id), R.string.support_links, R.drawable.link);
                        webLinks.add(item);
                    }
                }
                if (webLinks != null && webLinks.size() > 0) {
                    AppLogger.logDebug(CLASSNAME, "web button links size: " + webLinks.size());
                    if (IrisUtils.isVoipOptionsEnabled()) {
                        MenuItem2 divider = new MenuItem2(getResources().getInteger(R.integer.menu_divider_id_3), 0, 0);
                        divId = this.menuItems.indexOf(divider);
                        webLinks.add(0, divider);
                    } else {
                        MenuItem2 divider = new MenuItem2(getResources().getInteger(R.integer.menu_divider_id_3), 0, 0);
                        divId = this.menuItems.indexOf(divider);
                        webLinks.add(0, divider);
                    }

                    if (divId != -1) {
                        this.menuItems.addAll(divId, webLinks);
                    }
                }
            }
        }
    }

    public void openWebLink(Link link, final boolean showProgressBar, final boolean isExternalLink) {

        AppLogger.logDebug("HomeScreenActivity", "Fetch contact details ");

        if (showProgressBar) {
            IrisUtils.showProgress(this, "");
        }

        org.belrito.iris.datamodel.db.Contact currentUserContact = ContactsManager.getInstance().convertInfoToContact
                (ContactsManager.getInstance().getOwnContactInfo());

        if (currentUserContact == null) {
            IrisApp irisApp = (IrisApp) getApplicationContext();
            DatabaseManager dbManager = irisApp.getDatabaseManager();
            if (dbManager != null) {
                UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
                if (userProfileData != null) {
                    String jid = userProfileData.getImpId();
                    if (!TextUtils.isEmpty(jid)) {
                        currentUserContact = dbManager.findContact(jid);
                    }
                    jid = userProfileData.getUserId();
                    if (currentUserContact == null && !TextUtils.isEmpty(jid)) {
                        currentUserContact = dbManager.findContact(jid);
                    }
                }
            }
        }

        openLinkWithContact(currentUserContact, link, isExternalLink);
    }

    private void openLinkWithContact(org.belrito.iris.datamodel.db.Contact currentUserContact, Link link, boolean isExternalLink) {
        AppLogger.logDebug("HomeScreenActivity", "web link replace tag with value");
        String encodedUrl;

        String username = null;

        XsiSessionManager.getInstance().restoreCredentials();
        if (XsiSessionManager.getInstance().getLoginCredentials() == null) {
            return;
        }

        if(link == null || TextUtils.isEmpty(link.getUrl()))
            return;

        AppLogger.logDebug("HomeScreenActivity", "login Details available");

        encodedUrl = link.getUrl();


        encodedUrl = encodedUrl.contains("OptionalBWToken") && "ext".equalsIgnoreCase(link.getTarget()) ? encodedUrl.replaceAll("OptionalBWToken", "BWToken") : encodedUrl;


        if (getConfigDetails() != null) {
            username = getConfigDetails().getSipUsername();
        }
        String workPhone = null;
        String mobilePhone = null;
        String extension = null;
        if (currentUserContact != null) {
            workPhone = IrisUtils.getNumberOfType(currentUserContact, 2, false);
            mobilePhone = IrisUtils.getNumberOfType(currentUserContact, 8, false);
            extension = IrisUtils.getNumberOfType(currentUserContact, 4, false);
        }

        boolean isEncode = link.isEncode();
       String pattern = "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)";
        AppLogger.logDebug("HomeScreenActivity", "Before replace url " + encodedUrl.replaceAll(pattern, "******&"));
        encodedUrl = encodedUrl.replaceAll("%(\\((?i)BWUserID\\))", encodeUrlValue(XsiSessionManager.getInstance().getFullUserId(), isEncode))
                .replaceAll("%(\\((?i)FirstName\\))", encodeUrlValue(XsiSessionManager.getInstance().getUserProfileData().getFirstName(), isEncode))
                .replaceAll("%(\\((?i)LastName\\))", encodeUrlValue(XsiSessionManager.getInstance().getUserProfileData().getLastName(), isEncode))
                .replaceAll("%(\\((?i)Username\\))", encodeUrlValue(username, isEncode))
                .replaceAll("%(\\((?i)JID\\))", encodeUrlValue(XsiSessionManager.getInstance().getUserProfileData().getImpId(), isEncode))
                .replaceAll("%(\\((?i)EMailAddress\\))", encodeUrlValue(XsiSessionManager.getInstance().getUserProfileData().getEmailAddress(), isEncode))
                .replaceAll("%(\\((?i)WorkPhone\\))", encodeUrlValue(workPhone, isEncode))
                .replaceAll("%(\\((?i)MobilePhone\\))", encodeUrlValue(mobilePhone, isEncode))
                .replaceAll("%(\\((?i)Extension\\))", encodeUrlValue(extension, isEncode))
                .replaceAll("%(\\((?i)Language\\))", encodeUrlValue(Locale.getDefault().getLanguage(), isEncode))
                .replaceAll("%(\\((?i)XSP\\))", encodeUrlValue(XsiSessionManager.getInstance().getLoginCredentials().getXspAddress(), isEncode))
                .replaceAll("%(\\((?i)OptionalBWToken\\))", "0");


        AppLogger.logDebug("HomeScreenActivity", "After replace url " + encodedUrl.replaceAll(pattern, "******&"));

        if (encodedUrl.contains("%(BWToken)")) {
            final String finalEncodedUrl = encodedUrl;

            if (beginAwaitLoginToken()) {
                AppLogger.logDebug("HomeScreenActivity", "Fetch LoginToken");
                final Observable<String> observable = XsiSessionManager.getInstance().authenticateHub();

             observable.subscribe(authenticateToken -> {
            AppLogger.logDebug("HomeScreenActivity", "After replace LoginToken " + finalEncodedUrl.replaceAll(pattern, "******&"));

            String localEncodedUrl = finalEncodedUrl;
            localEncodedUrl = localEncodedUrl.replaceAll("%(\\((?i)BWToken\\))", authenticateToken);
            openUrl(link, localEncodedUrl, isExternalLink);
            cancelAwaitLoginToken();
        },

     error -> {
                IrisUtils.hideProgress();
            AppLogger.logException("HomeScreenActivity", error.getMessage(), error);
            cancelAwaitLoginToken();
        }
    );
            } else {
                AppLogger.logDebug("HomeScreenActivity", "Fetching LoginToken in progress");
            }
        } else {
            openUrl(link, encodedUrl, isExternalLink);
        }
    }

    private boolean beginAwaitLoginToken() {
        boolean awaiting = false;
        if (timer == null) {
            this.awaitLoginToken();
            awaiting = true;
        }

        return awaiting;
    }

    public void awaitLoginToken() {
        AppLogger.logDebug("HomeScreenActivity", "awaitLoginToken...");
        cancelAwaitLoginToken();
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppLogger.logDebug("HomeScreenActivity", "LoginToken wait time out");
                timer = null;
            }
        }, 20000L);
    }

    public void cancelAwaitLoginToken() {
        if (this.timer != null) {
            AppLogger.logDebug("HomeScreenActivity", "cancelAwaitLoginToken...");
            this.timer.cancel();
            this.timer = null;
        }
    }

    private String encodeUrlValue(String url, boolean isEncode) {
        try {
            url = url == null ? "" : (isEncode ? Uri.encode(url, "UTF-8") : url);
        } catch (Exception e) {
            AppLogger.logException("HomeScreenActivity", e.getMessage(), e);
        }
        return url;
    }

    private void openUrl(Link link, final String encodedUrl, final boolean isExternalLink) {
        try {
            // While signing out, no url is opened and the progress indicator is left
            // as it is.
            if (!signingOut) {
                IrisUtils.hideProgress();
                // Masks every token value up to the next parameter or the end of the url.
                String pattern = "(?i)(token\\s*=\\s*)[^&]*";
                AppLogger.logDebug("HomeScreenActivity", "encoded url: " + encodedUrl.replaceAll(pattern,"$1******"));
                if (encodedUrl != null) {
                    final WebPageFragment webFragment = (WebPageFragment) getSupportFragmentManager().findFragmentByTag(WebPageFragment.TAG);
                    if (isExternalLink || webFragment == null) {
                        if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebLinkDialog webLinkDialog = (WebLinkDialog) getSupportFragmentManager().findFragmentByTag(WebLinkDialog.TAG);
                                    if (webLinkDialog != null) {
                                        webLinkDialog.loadUrl(encodedUrl);
                                    }
                                }
                            });
                        } else {
                            Analytics.getInstance().trackScreen("Web Link");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(encodedUrl));
                            startActivity(intent);
                        }
                    } else {
                        if (link.getUrl().equalsIgnoreCase(webFragment.getLandingUrl())) {
                            PreferenceUtil.putUserString("landing_page_url_params", encodedUrl);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webFragment.loadDecodedUrl(encodedUrl);
                            }
                        });

                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logException("HomeScreenActivity", e.getMessage(), e);
        }
    }

    public void showWebLinkView(Link link) {
        AppLogger.logVerbose("HomeScreenActivity", "Launching Web Link View Fragment");

        WebLinkDialog fragment = new WebLinkDialog();
        fragment.setLink(link);
        fragment.setDismissListener((VoidCallback) null);

        getFragmentDelegate().showDialog(fragment, WebLinkDialog.TAG);
    }

    public void dismissWebLinkView() {
        WebLinkDialog webLinkViewDialogFragment = (WebLinkDialog) getSupportFragmentManager().findFragmentByTag(WebLinkDialog.TAG);
        if (webLinkViewDialogFragment != null) {
            webLinkViewDialogFragment.dismiss();
            updateWebViewOnDismiss(false);
        } else {
            popFragment(false);
        }
    }

    public void showSipAction(int actionType) {
        Bundle args = new Bundle();
        args.putInt("type", actionType);
        if (getResources().getBoolean(R.bool.isTablet)) {
            args.putInt("fragmentId", 2003);
            showMainDialog(args);
        } else {
            showNewCallFragment(args, null);
        }
    }

    public void showNewCallFragment(Bundle data, FragmentManager manager) {
        Fragment detailsDialog = getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (detailsDialog != null) {
            ((ContactDetailDialogFragment) detailsDialog).dismiss();
        }

        AppLogger.logVerbose("HomeScreenActivity", "Launching New Call Fragment");
        NewCallFragment fragment = new NewCallFragment();
        fragment.setArguments(data);

        FragmentTransaction ft;
        if (manager == null) {
            ft = getSupportFragmentManager().beginTransaction();
        } else {
            ft = manager.beginTransaction();
        }
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content_frame, fragment, NewCallFragment.TAG);
        ft.addToBackStack(NewCallFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    public void showDialpadFragment(final int sipActionType, final int type, FragmentManager manager) {
        AppLogger.logVerbose("HomeScreenActivity", "Launching Dialpad Fragment");

        DialerFragment fragment = new DialerFragment();
        Bundle data = new Bundle();
        data.putInt("sip_type", sipActionType);
        data.putInt("type", type);
        fragment.setArguments(data);

        FragmentTransaction ft;
        if (manager == null) {
            ft = getSupportFragmentManager().beginTransaction();
        } else {
            ft = manager.beginTransaction();
        }
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content_frame, fragment, DialerFragment.TAG);
        ft.addToBackStack(DialerFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    public void showVoiceMail() {
        AppLogger.logDebug("HomeScreenActivity", "Voice mail action");
        drawerLayout.closeDrawers();
        FragmentManager fragmentManager;
        if (getResources().getBoolean(R.bool.isTablet)) {
            fragmentManager = getMainDialogChildFragmentManager();
        } else {
            fragmentManager = getSupportFragmentManager();
        }

        if (null != fragmentManager) {
            Fragment mainFragment = fragmentManager.findFragmentById(R.id.content_frame);
            if (mainFragment != null && mainFragment instanceof VoicemailFragment) {
                AppLogger.logDebug("HomeScreenActivity", "Voice mail fragment is already in foreground");
                return;
            }
        }
        Fragment detailsDialog = getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (detailsDialog instanceof ContactDetailDialogFragment) {
            ((ContactDetailDialogFragment) detailsDialog).dismissAllowingStateLoss();
        }
        Fragment callDialog = getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        if (callDialog instanceof CallDialogFragment) {
            ((CallDialogFragment) callDialog).dismissAllowingStateLoss();
        }
        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragmentId", 1025);
            bundle.putInt("position", 0);
            showMainDialog(bundle);
        } else {
            launchFragment(0, 1025, null, null);
        }
    }

    public void requestNewSipCall() {
        AppLogger.logVerbose("HomeScreenActivity", "Request New Sip Call");
        CallingModuleManager.getInstance().dismissCallDialogs();
        showSipAction(1);
    }

    public void requestSipTransfer() {
        AppLogger.logVerbose("HomeScreenActivity", "Request Sip Transfer ");
        CallingModuleManager.getInstance().dismissCallDialogs();
        showSipAction(2);
    }

    public void requestSipConference() {
        AppLogger.logVerbose("HomeScreenActivity", "Request Sip Conference ");
        CallingModuleManager.getInstance().dismissCallDialogs();
        showSipAction(3);
    }

    @Override
    public void showCall(com.belrito.android.common.calls.Call call, boolean withVideo) {
        if (CallingModuleManager.getInstance().isCallInProgress()) {
            CallingModuleManager.getInstance().showVideoCallDialog();
        }
    }

    @Override
    public void showXsiCall() {
        AppLogger.logVerbose("HomeScreenActivity", "Show Xsi Call");
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                CallingModuleManager.getInstance().showAudioCallDialog();
            }
        });
    }

    @Override
    public void showChatTab() {
        AppLogger.logVerbose("HomeScreenActivity", "Show Chat Tab");
        CallingModuleManager.getInstance().dismissCallDialogs();
        dismissAllDialogs(getSupportFragmentManager());
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
        if (fragment == null) {
            showMessages();
        } else {
            if (getLandingPage() != DeploymentModel.TargetType.MESSAGING) {
                clearBackStackExceptLanding();
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                while (fragmentManager.getBackStackEntryCount() > 1) {
                    fragmentManager.popBackStackImmediate();
                }
            }
            updateSystemUi();
        }
    }

    @Override
    public void hideDialpad() {
    }

    /**
     * This method is responsible for show dialpad dialog
     * if it is not visible and add that in UI
     *
     */
    @Override
    public void showDialpad() {
        AppLogger.logVerbose("HomeScreenActivity", "Show Dialpad Tab");
        DialPadDialogFragment fragment = (DialPadDialogFragment) getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment");
        if (fragment == null) {
            fragment = new DialPadDialogFragment();
        }
        if (!fragment.isAdded()) {
            getFragmentDelegate().showDialog(fragment, "DialPadDialogFragment");
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void showMissedCalls() {
        AppLogger.logVerbose("HomeScreenActivity", "Show call log Tab");
        CallingModuleManager.getInstance().dismissCallDialogs();
        showCallsFragment((Bundle) null, (FragmentManager) null);
    }

    @Override
    public void refreshCalls() {
        AppLogger.logVerbose("HomeScreenActivity", "update current calls");
    }

    private Dialog dialog;

    public void dismissAllDialogs(FragmentManager fragmentManager) {

        AppLogger.logVerbose("HomeScreenActivity", "dismiss all dialogs");
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment != null) {
                    if (fragment instanceof BaseDialogFragment) {
                        ((DialogFragment) fragment).dismissAllowingStateLoss();
                    }
                    FragmentManager childFragmentManager = fragment.getChildFragmentManager();
                    if (childFragmentManager != null) {
                        dismissAllDialogs(childFragmentManager);
                    }
                }
            }
        }
    }

    public void onVoiceMailUpdated() {
        AppLogger.logDebug("HomeScreenActivity", "update vm count");
        if (menuAdapter != null) {
            menuAdapter.refreshItems();
        }
        updateHamburgerIcon();
    }

    public void onVoiceMailCountChanged() {
        AppLogger.logDebug("HomeScreenActivity", "update vm count");
        if (menuAdapter != null) {
            menuAdapter.refreshItems();
        }
        updateHamburgerIcon();
    }

    public void updateOutgoingCallOption() {
        MenuItem2 item = menuAdapter.findItemById(getResources().getInteger(R.integer.menu_use_voip));
        if (item != null) {
            boolean isSelected = CallingModuleManager.getInstance().isVoipMode() && CallSettings.getInstance().getOutgoingCallOption() == 3;
            AppLogger.logDebug("HomeScreenActivity", "Outgoing Call Option :" + isSelected);
            item.setSelected(isSelected);
            menuAdapter.refreshItems();
        }
    }

    public void adjustTitleSize(TextView subTitelTv, TextView titleTv) {
        if (subTitelTv != null && titleTv != null) {
            if (subTitelTv.getVisibility() == View.VISIBLE) {
                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedNavigationStyle));
            } else {
                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.android_default_titleStyle));

            }
        } else if (titleTv != null) {
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.android_default_titleStyle));
        }
    }

    public boolean isActive() {
        return isActive;
    }

    private TextView titleTextView;

    private boolean isActivityPaused;

    /**
     * Opens the screen named by the deep link's host; returns false for unsupported hosts.
     */
    public boolean handleDeepLink(Uri uri, View view) {
        int deepLinkFragmentId = -1;
        String deepLinkResult;
        String host = uri.getHost();
        String refUrl = uri.isHierarchical() ? uri.getQueryParameter("ref") : null;

        deepLinkResult = "unrecognized scheme";

        // uri.getHost() can be null, for example for an opaque URI; a null host matches no case,
        // so the link is reported as unsupported.
        switch (host == null ? "" : host) {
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
                    if (mLinkBean == null || !mLinkBean.getType().equals("direct")) {
                        deepLinkFragmentId = 1018;

                    } else {
                        for (int i = 0; i < (mLinkBean.getLinks() != null ? mLinkBean.getLinks().size() : 0); i++) {
                            String ref = mLinkBean.getLinks().get(i).getRef();
                            if (!TextUtils.isEmpty(ref) && !TextUtils.isEmpty(refUrl) && ref.equalsIgnoreCase(refUrl)) {
                                LinkBean.Link link = mLinkBean.getLinks().get(i);
                                if (link != null && link.getUrl() != null) {
                                    if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
                                        showWebLinkView(link);
                                    } else {
                                        openWebLink(link, true, true);
                                    }
                                    deepLinkResult = "OK";
                                    break;
                                }
                            }
                        }
                    }
                }
                break;

            case "close":
                dismissWebLinkView();
                return true;

            default:
                AppLogger.logDebug("DeepLink", "URL not supported");
                return false;
        }

        if (deepLinkFragmentId != -1) {
            deepLinkResult = "OK";
            launchFragment(-1, deepLinkFragmentId, null, view);
        }
        Analytics.getInstance().getInternalEvents().logSchemeHandled(uri.toString(), deepLinkResult);

        return true;
    }

    public ConfigDetailsBean getConfigDetails() {
        return IrisUtils.getConfigDetails();
    }

    private boolean isWrongLandingFragment(Fragment currentFrag) {
        if (currentFrag == null) {
            return false;
        }
        TargetType landingPage = getLandingPage();
        boolean isModelChanged = false;

        if ((landingPage == TargetType.MESSAGING && !(currentFrag instanceof MessagesFragment))
                || (landingPage == TargetType.RECENT_CALLS && !(currentFrag instanceof CallHistoryFragment))
                || (landingPage == TargetType.WEB_VIEW && !(currentFrag instanceof WebPageFragment))
                || (landingPage == TargetType.DIAL_PAD && !(currentFrag instanceof DialerFragment))) {
            isModelChanged = true;

        }
        if (isModelChanged) {
            if (getFragmentDelegate().isResumed()) {
                resetToLandingPage();
            } else {
                getFragmentDelegate().setUpdateLandingPage(true);
            }
        }
        return isModelChanged;
    }

    public void resetToLandingPage() {
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        TargetType landingPage = getLandingPage();
        if (landingPage == TargetType.WEB_VIEW) {
            showPrimaryWebFragment(getConfigDetails() == null);
        } else if (landingPage == TargetType.RECENT_CALLS) {
            showCallsFragment(null, null);
        } else {
            showMessagesFragment(null, null);
        }
        getFragmentDelegate().setUpdateLandingPage(false);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog mMucInviteDialog) {
        this.dialog = mMucInviteDialog;
    }

    public void refreshCurrentFragment() {
        if (isAtRootScreen()) {
            Fragment mFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (mFragment instanceof MessagesFragment) {
                ((MessagesFragment) mFragment).refreshView();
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
                    && (!splitViewFragment.isFragmentAbsent(MessagesFragment.TAG) || !splitViewFragment
                    .isFragmentAbsent(MessageDetailsFragment.LOG_TAG))) {
                return true;
            }
        } else {
            Fragment mFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (mFragment instanceof MessagesFragment) {
                return true;
            } else {
                mFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (mFragment instanceof MessagesFragment || mFragment instanceof MessageDetailsFragment) {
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

        int type = PreferenceUtil.getUserInt("landing_page", -1);

        if (type != -1) {
            try {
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
        if (intent != null && !TextUtils.isEmpty(intent.getAction())
                && (intent.getAction().equalsIgnoreCase("notification_settings") || intent.getAction()
                        .equalsIgnoreCase("widget_settings"))) {

            if (intent.getAction().equalsIgnoreCase("notification_settings")) {
                Analytics.getInstance().trackSettings("Settings - Notification", "call control settings - notification");
            } else {
                Analytics.getInstance().trackSettings("Settings - Widget", "call control settings - widget");
            }
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 2006);
                bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", IrisUtils.isDualPersonaEnabled());
                showMainDialog(bundle);
            } else {
                final FragmentManager manager = getSupportFragmentManager();
                Fragment mFragment = manager.findFragmentByTag(SettingsFragment.TAG);
                if (mFragment == null) {
                    FragmentTransaction fragmentTransaction = manager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right);
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (!(fragment instanceof DirectoryFragment)) {
                        while (manager.getBackStackEntryCount() > 1) {
                            manager.popBackStackImmediate();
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
        if (IrisUtils.isXsiWidgetEnabled()
                && getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
            AppLogger.logDebug("HomeScreenActivity", "update XSI Widget");
            ComponentName receiver = new ComponentName(context,
                    CallFeatureWidgetProvider.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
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
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            MessagesFragment messagesFragment =
                    (MessagesFragment) getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
            if (messagesFragment != null && messagesFragment.getView() != null) {
                messagesFragment.getView().setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
    }

    public void disableMessagesAccessibility() {
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            MessagesFragment messagesFragment =
                    (MessagesFragment) getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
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
                super.onChange(selfChange, uri);
                if (uri.toString().equalsIgnoreCase("observer:callsettingsCompleted")) {
                    IrisUtils.hideProgress();
                    handleLaunchIntent(getIntent());
                    CallSettingsManager.getInstance().unregisterObserver(contentObserver);
                    // This item is built only to look up the matching entry with indexOf, so the
                    // 0, 0 arguments are placeholders and matching depends on MenuItem2's
                    // equals.
                    MenuItem2 sliderListItem = new MenuItem2(getResources().getInteger(R.integer.menu_use_voip), 0, 0);
                    int findIdx = menuItems.indexOf(sliderListItem);
                    if (findIdx != -1) {
                        MenuItem2 foundItem = menuItems.get(findIdx);
                        boolean isVoipActive = CallingModuleManager.getInstance().isVoipMode()
                                && CallSettings.getInstance().getOutgoingCallOption() == 3;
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
            int position = (Integer) view.getTag(R.id.preference_slideswitch);

            final MenuItem2 listItem = menuItems.get(position);
            applySwitchState(listItem, true);
        }

        public void onSwitchOff(View view) {
            int position = (Integer) view.getTag(R.id.preference_slideswitch);

            final MenuItem2 listItem = menuItems.get(position);
            applySwitchState(listItem, false);
        }

        private void applySwitchState(final MenuItem2 item, final boolean selected) {
            IrisUtils.showProgress(HomeScreenActivity.this, "");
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
                        callingOption = PreferenceUtil.getUserInt("lastOutgoingCallOption",
                                CallSettingsManager.getInstance().getDefaultCallingOption());
                    }
                    IrisUtils.updateOutgoingCallOption(callingOption);
                    CallingModuleManager.getInstance().reconnectSip();

                    CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeature(207);
                    CallSettingsManager.getInstance().startFeatureLoad(featureData);

                    if (!selected) {
                        CallSettingsManager.getInstance().restoreOutgoingOption(3);
                    }
                    boolean isVoipActive = CallingModuleManager.getInstance().isVoipMode()
                            && CallSettings.getInstance().getOutgoingCallOption() == 3;

                    AppLogger.logDebug("HomeScreenActivity", "Outgoing Call Option :" + isVoipActive);
                    item.setSelected(isVoipActive);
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
                networkConnected = true;
                if (PreferenceUtil.getUserInt("LOGIN_STATUS", -1) == 101) {
                    String loggedInUserName = PreferenceUtil.getGlobalString("uName", null);
                    String loggedInPassword = PreferenceUtil.getSavedPassword();

                    int tokenType = PreferenceUtil.getGlobalInt("uTokenType", -1);
                    doFastLogin(loggedInUserName, loggedInPassword, tokenType);
                }
                offlineBanner.setVisibility(View.GONE);
            } else {
                networkConnected = false;
                offlineBanner.setVisibility(View.VISIBLE);
            }
            propagateOnlineState(getSupportFragmentManager(), networkConnected);
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
        }
    }

    private void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Called when a call starts or ends: the dial pad entry and the settings' password row
     * depend on whether a call is in progress.
     */
    public void onCallStateChanged() {
        updateDialpadMenu();
        refreshSettingsFragment();
    }

    /**
     * Brings the screen of the call in progress back, e.g. from the call bar of a dialog.
     */
    public void showActiveCallScreen(FragmentManager fragmentManager) {
        CallingModuleManager.getInstance().showVideoCallDialog();
    }
}
