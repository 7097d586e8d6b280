package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActivityListener;
import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.ikusicloud.SmartParrot.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapter.LeftMenuAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.DataModelCallback;
import org.belrito.iris.callback.LocationUpdateListener;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.MenuItem2;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactDetail2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.WebPageFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.receiver.PackageUpdateReceiver;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.SessionRefresher;

import rx.Observable;

public class HomeScreenActivity extends BaseFragmentActivity implements SearchView.OnQueryTextListener,
        MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, CallActivityListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataModelCallback {

    private TextView titleText;
    private TextView subtitleText;
    private View.OnClickListener clickListener;
    private Status googleApiStatus;
    private boolean isPaused;
    private View headerView;
    private HomeScreenHelper homeScreenHelper;
    private rx.subscriptions.CompositeSubscription subscriptions;
    private LocationUpdateListener locationListener;
    private Dialog currentDialog;
    private View overlayView;
    private AccessibilityManager accessibilityManager;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest = null;
    private Handler handler = new Handler();

    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    private Toolbar toolbar;

    private ViewGroup contentContainer;
    private long lastActionTime = 0L;
    private boolean isBackgrounded;
    private Timer timer;

    private PackageUpdateReceiver packageUpdateReceiver = null;

    private BroadcastReceiver dndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isDNDOn = intent.getBooleanExtra("donotdisturb_value", false);

            PreferenceUtil.putUserBoolean("donotdisturb", isDNDOn);

            // Repopulating the list for updating
            MenuItem2 newItem = new MenuItem2(getResources().getInteger(R.integer.menu_call_type_id), 0, 0);
            // A probe item built with the call menu id is used to find the existing call entry.
            // When it is absent, indexOf returns -1 and only the adapter refresh runs.
            int position = menuItems.indexOf(newItem);

            if (position != -1) {
                MenuItem2 call = menuItems.get(position);

                if (call != null) {
                    // A subtitle of 0 clears the DND label when DND is turned off.
                    call.setSubTitle(isDNDOn ? R.string.dnd_enabled : 0);
                }
            }

            menuAdapter.refresh();

        }
    };

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getBundleExtra("message");
            String pushType = data.getString("type");

            if ("NewText".equals(pushType)) {
                AppLogger.logDebug("HomeScreenActivity", "[GCM] App will do the updating of all the messages");

                // The hamburger icon is swapped for the message badge only when messaging is not
                // the landing page and neither messages nor calls are on screen. Messages are
                // synced in every case.
                if (getLandingPage() != DeploymentModel.TargetType.MESSAGING && !isMessagesOrCallsShowing()) {
                    AppLogger.logVerbose("HomeScreenActivity",
                                         "Updating the Messages Hamburger Icon on new message received.");

                    LayerDrawable layers = (LayerDrawable) ContextCompat.getDrawable(HomeScreenActivity.this,
                                                                                      R.drawable.drawer_with_vm_count);

                    if (layers != null) {
                        Drawable iconDrawable = layers.getDrawable(0);
                        IrisUtils.tintDrawable(iconDrawable, R.color.PrimaryText);
                    }

                    // If the badge drawable cannot be loaded, the plain action bar background is
                    // used instead.
                    menuToolbar.setNavigationIcon(layers != null ? layers : actionBarBackground);
                }

                HttpManager.getInstance().syncMessages();
            } else if ("SelfPresence".equals(pushType)) {
                AppLogger.logDebug("HomeScreenActivity", "[GCM] App will do the updating of user presence");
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

                Bundle dataBundle = data.getBundle("data");
                MUCManager.getInstance().processAcceptedJoinRequest(dataBundle);

            } else if ("MUC_JOIN_REJECTED".equals(pushType)) {
                AppLogger.logDebug("HomeScreenActivity", "App will display dialog for MUC Access Rejected");

                data.getBundle("data");
                MUCManager.getInstance().processRejectedJoinRequest(HomeScreenActivity.this);
            }
        }
    };

    private BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                AppLogger.logDebug("HomeScreenActivity", action);

                if ("connect.app.SIGN_OUT".equalsIgnoreCase(action)) {
                    // The alert flag is set before signing out, so the sign-out flow sees it.
                    SessionManager.getInstance().setShowAlertDialog(true);

                    signOut(false);
                }
            }
        }
    };

    private boolean fragmentHandlingMenus = false;
    private BroadcastReceiver configCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSliderMenu();
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            boolean isMisMatch = isWrongLandingFragment(fragment);

            // The web landing page is touched only when the shown fragment is the correct landing
            // fragment. A changed URL forces a reload. An unchanged URL keeps the loaded page and
            // only updates the link. The calls fragment is refreshed either way.
            if (!isMisMatch) {
                if (fragment instanceof WebPageFragment && getConfigDetails() != null
                                && getConfigDetails().getDeploymentModel() != null) {
                    LinkBean.Link landingUrlLink = getConfigDetails().getDeploymentModel().getLandingPageLink();

                    if (landingUrlLink != null && !TextUtils.isEmpty(landingUrlLink.getUrl())) {
                        String currentLoaded = ((WebPageFragment) fragment).getLandingUrl();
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

    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMsg = intent.getStringExtra("error_message");

            IrisUtils.showAlertDialog(HomeScreenActivity.this, getString(R.string.error), errorMsg,
                                      getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button logs out. Turning off auto-login keeps the
                            // next start from signing in again with the same rejected credentials.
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

    private Runnable sessionRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            SessionRefresher.refresh(XsiSessionManager.getInstance().getLoginCredentials());
        }
    };

    private boolean isActive;

    private Drawable actionBarBackground;

    private ContactsObserver contentObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(R.layout.activity_home, savedInstanceState);

        AppLogger.logDebug("HomeScreenActivity", "onCreate");

        // A fresh start with an already loaded profile needs no observer registration
        boolean lRegisterContentObserver;

        // The observer and the session restore are needed only when the activity comes back after
        // the process was killed, or is recreated from saved state. A fresh start with a profile
        // already loaded skips both.
        if (savedInstanceState == null
                && XsiSessionManager.getInstance().getUserProfileData() != null) {
            lRegisterContentObserver = false;
        } else {
            lRegisterContentObserver = true;
        }

        // Fast login runs only on the restore path when the session has no login username. That is
        // the case after the process died and in-memory session data was lost.
        boolean lDoFastLogin = (XsiSessionManager.getInstance()
                                        .getLoginUsername() == null && lRegisterContentObserver);

        initReceivers();

        getUiControls(null);

        setupToolbar();

        // restoreSession is posted so it runs after onCreate has returned and the views and
        // toolbar set up above exist. If it finishes the activity, that happens from a clean state
        // rather than mid-onCreate.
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

    private ArrayList<MenuItem2> menuItems;

    private String currentFragmentTag = null;

    private String currentQuery;

    private void initReceivers() {
        // The config receiver is registered in onCreate, before restoreSession is posted. A config
        // completed during restore therefore still reaches it.
        LocalBroadcastManager.getInstance(this).registerReceiver(configCompleteReceiver,
                                                                 new IntentFilter("on_config_complete"));

        if (IrisUtils.isUcaasMode()) {
            ((IrisApp) getApplication()).checkBranding();
        }

        CallingModuleManager.getInstance().setActivity(this);
        MUCManager.getInstance().setActivity(this);
    }

    private void restoreSession(Bundle savedInstanceState, boolean lRegisterContentObserver, boolean lDoFastLogin) {

        AppLogger.logDebug("HomeScreenActivity", "HomeScreenActivity onCreate savedInstanceState "
                + (savedInstanceState == null ? "is null" : "not null"));

        LocalBroadcastManager.getInstance(this).registerReceiver(signOutReceiver,
                                                                 new IntentFilter("connect.app.SIGN_OUT"));

        subscriptions = new rx.subscriptions.CompositeSubscription();

        if (this != null && !isFinishing()) {
            contentObserver = new ContactsObserver(new Handler());

            final Intent tempIntent = getIntent();

            // Voice call intents are handled before the credential checks. Every other action is
            // handled further down, after the receivers are registered, so each intent is
            // processed exactly once.
            if (tempIntent != null
                    && "action_voice_call".equalsIgnoreCase(tempIntent.getAction())) {
                handleModuleIntent(tempIntent);
            }

            // When the activity cannot initialize, it sends the user to login and stops. Only the
            // sign-out receiver is registered before this return, so no other receivers are left
            // behind.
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
                    getSupportFragmentManager().popBackStack();
                }
            }

            String loggedInUserName = PreferenceUtil.getGlobalString("uName", null);
            String loggedInPassword = PreferenceUtil.getSavedPassword();
            int token = PreferenceUtil.getGlobalInt("uTokenType", -1);

            // A missing username or saved password also forces a fresh login. Fast login would
            // have nothing to sign in with.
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

            // The restore path registers the settings observer. Without fast login, UMS is
            // reinitialized on a background thread instead, so the UI thread is not blocked.
            if (lRegisterContentObserver) {
                CallSettingsManager.getInstance().registerObserver(contentObserver);

                AppLogger.logVerbose("HomeScreenActivity", "HomeScreenActivity.onCreate called after kill");

                if (lDoFastLogin) {
                    AppLogger.logDebug("HomeScreenActivity", "Trying fast login in HomeScreenActivity");

                    HttpManager.getInstance().getRawConfig();

                    if (needsLaunchAction()) {
                        IrisUtils.showProgress(this, "");
                    }

                    if (IrisUtils.isNetworkAvailable()) {
                        doFastLogin2(loggedInUserName, loggedInPassword, token);
                    } else {
                        // Without a network, no sign-in is attempted and LOGIN_STATUS is recorded
                        // as 101. Sign-in results use 100 for success and 102 for failure.
                        PreferenceUtil.putUserInt("LOGIN_STATUS", 101);
                    }
                } else {
                    AppLogger.logVerbose("HomeScreenActivity", "Started reinitializing the UMS");
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            HttpManager.getInstance().initUmsIfNeeded();
                        }
                    }).start();
                }
            } else {
                // On a fresh start, deep link extras are handled directly. On the restore path
                // they are acted on only after fast login succeeds.
                handleLaunchIntent(getIntent());
            }

            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(dndReceiver, new IntentFilter(getString(R.string.call_fwd_donotdisturb)));

            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(messageReceiver,
                        new IntentFilter(getString(R.string.gcm_broadcast_event_name)));

            buildGoogleApiClient();

            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(errorReceiver, new IntentFilter(getString(R.string.ucaas_error)));

            if (tempIntent != null && !"action_voice_call".equalsIgnoreCase(tempIntent
                    .getAction())) {
                handleModuleIntent(tempIntent);
            }

            MUCManager.getInstance().handleLaunchIntent(this, tempIntent);

            registerPackageReceiver();

            // Once the home screen is running, the launch activity is disabled.
            IrisUtils.setLaunchActivityEnabled(HomeScreenActivity.this, false);

            accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

            // The same observer is registered for device contact changes, including descendant
            // URIs.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);

            // Settings intents are posted so they are handled after the rest of the restore has
            // run.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleSettingsIntent(getIntent());
                }
            });
        }
    }

    private void doFastLogin2(final String loggedInUserName, final String loggedInPassword, final int token) {
        AppLogger.logDebug("HomeScreenActivity", "Inside doFastLogin( )");

        // Sign-in is started from a worker thread. On an error the slider menu is refreshed and
        // LOGIN_STATUS is left unchanged.
        new Thread(() -> {
            Observable<Integer> observable = LoginHelper.signInAsync(this, loggedInUserName, loggedInPassword, token);

            observable.subscribeOn(rx.schedulers.Schedulers.computation());
            observable.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
            observable.subscribe(status -> {
                PreferenceUtil.putUserInt("LOGIN_STATUS", status);

                // Status 102 means fast login failed, so stored data is cleared and login is
                // shown. 100 means success. Any other value is only stored in LOGIN_STATUS.
                if (status == 102) {
                    AppLogger.logVerbose("HomeScreenActivity", "Since FastLogin got failed, launching the LoginActivity");
                    cleanUpData();
                    SessionManager.getInstance().startLogin(this);

                    finish();
                } else if (status == 100) {
                    AppLogger.logVerbose("HomeScreenActivity", "FastLogin Success");

                    // Fragment and menu updates are posted to the UI thread, since this callback
                    // is not guaranteed to run there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openVoicemailIfRequested();

                            // Select landing page fragment
                            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

                            if (fragment != null && fragment instanceof CallHistoryFragment) {
                                ((CallHistoryFragment) fragment).selectFirstIfLanding();
                            }

                            if (IrisUtils.isMlMode()) {
                                updateSliderMenu();
                            }
                        }
                    });

                    // Passes one hour as milliseconds: 1 h = 3,600,000 ms.
                    CallingModuleManager.getInstance()
                            .refreshVoiceMail(TimeUnit.HOURS.toMillis(1));

                    // The password expiry check is posted separately from the UI block above, so
                    // it runs after that block rather than inside it.
                    HomeScreenActivity.this.post2(new Runnable() {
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
        boolean needsAction = true;

        String msgId = getIntent().getStringExtra("msgId");

        // A message id alone is enough to need a launch action. The other extras are not checked.
        if (!TextUtils.isEmpty(msgId)) {
            return needsAction;
        }

        String type = getIntent().getStringExtra("launch-type");
        String action = getIntent().getStringExtra("launch-action");

        // The result is false only when none of these holds: launch-action is "message";
        // launch-type is "number" or "contact"; the intent action is action_voicemail and visual
        // voicemail is enabled. For example, type "room" with no action gives false, so no
        // progress dialog is shown for it.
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

    private void openVoicemailIfRequested() {
        // Select voicemail tab
        Intent intent = getIntent();

        if (intent != null && "action_voicemail".equalsIgnoreCase(intent.getAction())
                && CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
            IrisUtils.hideProgress();
            showVoiceMail();
        }
    }

    private void handleLaunchIntent(Intent intent) {
        if (intent != null) {
            // Handle Deep link
            String launchAction = null;
            String launchType = null;
            String msgId = intent.getStringExtra("msgId");

            // A message id takes precedence over launch-action, launch-type and recipients. None
            // of those are read when msgId is present.
            if (!TextUtils.isEmpty(msgId)) {
                AppLogger.logVerbose("DeepLink", "Launching the ChatWindowFragment by using Message Id");
                openMessage(msgId);
            } else {
                List<String> recipients = intent.getStringArrayListExtra("recipients");
                String type = intent.getStringExtra("launch-type");
                launchType = type;
                launchAction = intent.getStringExtra("launch-action");

                if ("message".equalsIgnoreCase(launchAction)) {

                    // Message deep links open a chat only in full mode and only when a threadId is
                    // supplied. Otherwise the intent is silently ignored.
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
                    // Only the first recipient is used. An empty or missing recipient list makes
                    // this branch a no-op.
                    if (recipients != null && recipients.size() > 0) {
                        String internalId = recipients.get(0);

                        if ("number".equalsIgnoreCase(type)) {
                            AppLogger.logDebug("DeepLink",
                                               "Calling Number thru deep link : number=" + internalId);
                            // Call the number
                            callNumber(IrisUtils.stripPhoneSeparators(internalId.replace(" ", "")));
                        } else {
                            AppLogger.logDebug("DeepLink",
                                               "Calling Room thru deep link : type=" + type + ", recipient=" + internalId);

                            DatabaseManager databaseManager = ((IrisApp) getApplicationContext()).getDatabaseManager();
                            Contact contact = databaseManager.findContact(internalId);
                            String bridgeId = null;

                            // For type "contact" the first number of the local contact is dialed.
                            // The return skips the share intent handling below.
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

                                            // The first matching entry wins, and any later ones
                                            // are ignored.
                                            break;
                                        }
                                    }
                                }
                            }

                            // bridgeId is still null when the contact is not in the local
                            // database, or when it has no type 3 entry. In that case the server is
                            // asked for the contact.
                            if (bridgeId == null) {
                                IrisUtils.showProgress(this, "");

                                // Not known locally, so the contact is requested from the server
                                new Thread(() -> {
                                    // The lookup is a network call, so it runs off the UI thread.
                                    // Dialing is posted back to the UI thread.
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
                                            Analytics.getInstance().trackCallContactRoom(null);
                                            runOnUiThread(() -> DialManager.getInstance().dialContactWithUvs(this, contactInfo, 1));
                                        }
                                    } else {
                                        AppLogger.logDebug("DeepLink",
                                                           "Deep link invocation failed for type " + type + " for " + impId);
                                    }
                                }).start();
                            } else {
                                Analytics.getInstance().trackCallContactRoom(null);
                                DialManager.getInstance().dialContact(this, contact, 1);
                            }
                        }
                    }
                } else {
                    // Any other launch-action, or no launch-type at all, is passed to the calling
                    // module as a generic deep link.
                    CallingModuleManager.getInstance().handleDeepLink(launchAction, recipients);
                }
            }

            if (!handleShareIntent(intent)) {
                AppLogger.logVerbose("HomeScreenActivity", "Displaying progress bar only when activity is not launched by SEND intent");

                if (!IrisUtils.isLimitedMode() && HttpManager.getInstance().hasConfig()
                        && !TextUtils.isEmpty(launchType) && !launchType.equalsIgnoreCase("GcJoin")) {
                }
            }
        }
    }
}
