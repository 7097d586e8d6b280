/*
 * Drives sign-in from stored credentials and sends the user on to the home screen or back out on
 * failure. Credentials come from global preferences. An auto-login path first tries a fast
 * background sign-in and falls back to the normal path, which requests permissions, checks the
 * stored fields and runs LoginTask. LoginTask reports its result as an on_login_success local
 * broadcast. The receiver registered in onCreate also handles on_config_complete and the
 * ucaas_error action, so results come back through it rather than by direct calls. After
 * configuration the activity may show a password update prompt or an emergency location update,
 * and its listener callbacks lead to launchHomeScreen; failures reset the stored login state,
 * report through SessionManager.loginFailed and finish the activity.
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.callfunctions.SecurityClassificationListener;
import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.connection.EmergencyListener;
import com.belrito.android.common.push.CallSettingsFetcher;
import com.belrito.android.common.util.DynamicBranding;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.fragments.SettingsAboutFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.logging.LogManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The Class LoginActivity.
 */
public class LoginActivity extends BaseFragmentActivity implements
        View.OnClickListener, EmergencyListener {
    /**
     * Current sign-in task; onClick checks its status so that only a task that has not finished
     * gets cancelled.
     */
    private LoginTask loginTask;
    Button cancelButton;
    /**
     * Assigned only in setupToolbar, yet resetLoginPage and LoginTask.performLogin both use it, so
     * they depend on setupToolbar having run first.
     */
    private XsiSessionManager sessionManager;
    /**
     * Cleared at the start of each startLogin and set when a ucaas_error broadcast arrives; while
     * it is set, launchHomeScreen cancels the login instead of continuing.
     */
    private boolean loginErrorShown = false;
    /**
     * Read in onCreate from the AUTO_LOGIN extra, falling back to the stored autoLogin preference;
     * setupToolbar uses it to choose between automatic and prompted login.
     */
    private boolean autoLogin;
    /**
     * Created once per startLogin with the same credentials as the task; onPostConfig starts the
     * location update with it and launchHomeScreen releases its call, and both steps are skipped
     * while it is null.
     */
    private Call911Manager emergencyManager;
    /**
     * Set by onBasicUpdate so that the next onResume resumes the login by calling
     * launchHomeScreen.
     */
    private boolean continueOnResume;
    /**
     * Country calling code captured in onCreate; launchHomeScreen compares the stored phone number
     * with it before it checks registration.
     */
    private String savedPhoneNumber;
    /**
     * Passed to LoginHelper.signIn; when the REFRESH_BRANDING extra is absent it takes the UCaaS
     * mode flag.
     */
    private boolean refreshBranding;
    /**
     * Stored UCAAS_URL, possibly null, handed unchanged to LoginHelper.signIn.
     */
    private String ucaasUrl;

    /**
     * Shows login preferences.
     */
    public static void showLoginPreferences(Activity activity) {
        // Shows SettingsAboutFragment as a dialog through a DialogDelegate attached to the given
        // activity, keyed by the fragment's TAG.
        SettingsAboutFragment loginPreferencesFragment = new SettingsAboutFragment();
        DialogDelegate activityDelegate = DialogDelegate.attach(activity);
        activityDelegate.showDialog(loginPreferencesFragment,
                SettingsAboutFragment.TAG);
    }

    /**
     * On create
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Zero animation resources suppress the enter transition for this screen.
        overridePendingTransition(0, 0);
        AppLogger.logVerbose("LoginActivity", "LoginActivity onCreate");
        // An explicit AUTO_LOGIN extra wins; without it the saved autoLogin flag decides, and it
        // defaults to false.
        autoLogin = getIntent().getBooleanExtra(
                "AUTO_LOGIN", PreferenceUtil.getGlobalBoolean(
                        "autoLogin", false));
        AppLogger.logVerbose("LoginActivity", "LoginActivity auto login" + autoLogin);
        refreshBranding = getIntent().getBooleanExtra(
                "REFRESH_BRANDING", IrisUtils
                        .isUcaasMode());
        // Branding is refreshed and applied before super.createActivity builds the screen; a
        // failure is only logged, and the screen still loads.
        try {
            IrisUtils.refreshDynamicBranding();
            Branding.applyBranding(getApplicationContext());
        } catch (Exception e1) {

            AppLogger.logException("LoginActivity", e1.getMessage(), e1);
        }
        super.createActivity(R.layout.activity_login, savedInstanceState);
        ImageView logo = (ImageView) this.findViewById(R.id.logo);
        try {
            Branding.loadLogo(this, logo, R.drawable.logo_top);

        } catch (Exception e1) {

            AppLogger.logException("LoginActivity", e1.getMessage(), e1);
        }
        ucaasUrl = PreferenceUtil.getGlobalString("UCAAS_URL", null);

        setStatusBarColor(R.color.PrimaryBackground);

        // Creating the new intent filter to register local broadcast
        IntentFilter intentFilter = new IntentFilter();
        // Login results reach this activity only through this receiver, and it is registered
        // before the DO_LOGIN path below can start a sign-in.
        intentFilter.addAction("on_login_success");
        intentFilter.addAction("on_config_complete");
        intentFilter.addAction(getString(R.string.ucaas_error));

        // Register LoginActivity to listen to local broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(configReceiver, intentFilter);

        // update login status
        ((IrisApp) getApplication()).setLoggedIn(false);
        // Marking the app as logged out here means any earlier session counts as ended while this
        // screen is shown.
        Analytics.getInstance().trackScreen("Login");

        savedPhoneNumber = IrisUtils.getCountryCallingCode(this);

        // The DO_LOGIN action starts a normal sign-in at once, whatever the autoLogin flag read
        // above says.
        if ("DO_LOGIN".equals(getIntent().getAction())) {
            doNormalSignIn();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True only after onBasicUpdate has deferred the launch to this point.
        if (continueOnResume) {
            AppLogger.logDebug("LoginActivity", "continue login on resume");
            launchHomeScreen();
        }
    }

    /**
     * On destroy
     */
    @Override
    public void onDestroy() {
        // Unregister from listen to local broadcasts
        LocalBroadcastManager.getInstance(this).unregisterReceiver(configReceiver);
        super.onDestroy();
    }

    /**
     * Gets the ui controls
     *
     * @param root Parent ViewGroup
     */
    @Override
    public void getUiControls(View root) {

        // Setup UI controls
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        DynamicBranding.applyInvertedButtonBranding(this, cancelButton);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingIndicator);
        DynamicBranding.applyProgressBarBranding(this, progressBar);

        ((TextView) findViewById(R.id.version)).setText(IrisUtils
                .getAppVersionName());

        // On tablets the login view and the bottom panel are both capped at login_screen_max_width
        // and centred instead of filling the width.
        if (getResources().getBoolean(R.bool.isTablet)) {

            RelativeLayout rl = (RelativeLayout) findViewById(R.id.loginView);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width),
                    FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            rl.setLayoutParams(layoutParams);

            View bottom = findViewById(R.id.bottom_panel);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            bottom.setLayoutParams(lp);
        }

    }

    /**
     * Takes the session manager and starts the auto login if requested.
     */
    @Override
    public void setupToolbar() {

        sessionManager = XsiSessionManager.getInstance();

        // Without auto login the screen only records that the user was prompted; nothing signs in
        // from here.
        if (autoLogin) {
            startAutoLogin();
        } else {
            Analytics.getInstance().trackPromptedLogin();
        }
    }

    public void loginWithNewPassword(String password) {
        // Token type 2 needs a fresh SessionManager login with the stored user name and the new
        // password before the full sign-in; other types close the dialog and go straight to
        // doNormalSignIn, which reads the saved password from preferences.
        if (PreferenceUtil.getGlobalInt("uTokenType", -1) == 2) {
            final String username = PreferenceUtil.getGlobalString("uName", "");
            SessionManager.getInstance().login(username, password, new SecurityClassificationListener() {
                @Override
                public void onLevelChanged(String token, long tokenExpiration) {
                    // The new token and its expiry are saved first, then the update-password
                    // dialog is closed and the whole sign-in flow runs again.
                    PreferenceUtil.getInstance().saveTokenExpiration(token, tokenExpiration);
                    LoginHelper.dismissUpdatePasswordDialog(LoginActivity.this);
                    doNormalSignIn();
                }

                @Override
                public void onLevelsCleared() {
                    // A cleared result is reported as a wrong user name or password.
                    SessionManager.getInstance().loginFailed(getString(R.string.login_failed_wrong_username_and_or_password));
                }
            });
        } else {
            LoginHelper.dismissUpdatePasswordDialog(this);
            doNormalSignIn();
        }
    }

    /**
     * Auto login needs both a stored user name and a saved password. With both present it tries
     * LoginHelper.fastSignIn on a worker thread and falls back to doNormalSignIn when that returns
     * false. Without a password it signs out through the notification service; without a user name
     * it only records a prompted login.
     */
    private void startAutoLogin() {
        String userName = PreferenceUtil.getGlobalString("uName",
                null);
        AppLogger.logInfo("LoginActivity",
                "LoginActivity Starting Auto Login. userName : " + userName);

        if (!TextUtils.isEmpty(userName)) {
            final String password = PreferenceUtil.getSavedPassword();
            final int tokenType = PreferenceUtil.getGlobalInt("uTokenType", -1);

            if (!TextUtils.isEmpty(password)) {

                IrisUtils.getTintedDrawableCompat(R.drawable.view_more, R.color.PrimaryBackground);

                Analytics.getInstance().trackAutomaticLogin();
                // The progress indicator stays up until the worker posts back, and it is hidden on
                // both outcomes.
                IrisUtils.showProgress(this, "");

                final String domain = PreferenceUtil.getGlobalString("uServerAdd",
                        null);
                final String xsiActionPath = PreferenceUtil.getGlobalString("uAction",
                        null);

                // fastSignIn runs off the UI thread, so every UI step after it is posted back with
                // runOnUiThread.
                new Thread(() -> {
                    if (!LoginHelper.fastSignIn(LoginActivity.this, userName, password, tokenType, domain,
                            xsiActionPath)) {
                        AppLogger.logDebug("LoginActivity",
                                "LoginActivity FastLogin failed, Trying login using default option");
                        runOnUiThread(() -> {
                            IrisUtils.hideProgress();
                            doNormalSignIn();
                        });
                    } else {
                        runOnUiThread(() -> {
                            IrisUtils.hideProgress();
                            AppLogger.logDebug("LoginActivity", "LoginActivity FastLogin failed, Trying login using default option");
                            // A successful fast sign-in skips LoginTask and the config broadcasts
                            // and goes straight to launchWithConfig with no config key.
                            launchWithConfig(null);
                        });
                    }
                }).start();
            } else {
                AppLogger.logInfo("LoginActivity",
                        "LoginActivity Starting Auto Login. Password is null");
                // With no password the user is prompted, and the signout notification ends the
                // session.
                Analytics.getInstance().trackPromptedLogin();
                // re-login
                IrisUtils.startNotificationService(this, "notification_signout");
            }
        } else {
            Analytics.getInstance().trackPromptedLogin();
        }
    }

    /**
     * On click
     *
     * @param v View that is clicked
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cancel:
                // Only an unfinished task is cancelled. cancel(true) may interrupt doInBackground,
                // and AsyncTask then calls onCancelled instead of onPostExecute, which resets the
                // session and finishes. Clearing autoLogin stops the next start from retrying on
                // its own.
                if (loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED) {
                    loginTask.cancel(true);
                    PreferenceUtil.putGlobalBoolean("autoLogin", false);
                }
                break;
            default:
                break;
        }
    }

    private void doNormalSignIn() {
        AppLogger.logDebug("LoginActivity",
                "LoginActivity doing normal SignIn");

        // Sign-in waits for the permission request to call back; file logging is restored before
        // startLogin reads the credentials.
        PermissionManager.requestManifestPermissions(this, () -> {
            // restore logging preference
            LogManager.getInstance(getApplicationContext()).restoreFileLogging(getApplicationContext());
            // do login
            startLogin();
        });
    }

    private void startLogin() {
        // Reset so that a ucaas_error from an earlier attempt cannot cancel this one.
        loginErrorShown = false;
        String username = PreferenceUtil.getGlobalString("uName", null);
        String password = PreferenceUtil.getSavedPassword();
        int tokenType = PreferenceUtil.getGlobalInt("uTokenType", -1);

        String domain = PreferenceUtil.getGlobalString("uServerAdd", null);
        String xsiActionPath = PreferenceUtil.getGlobalString("uAction", null);

        // Check for user input validity
        if (validateCredentials(username, password, domain)) {
            // The arguments go in this order, user name, password, domain and XSI action path, and
            // are forwarded unchanged to LoginHelper.signIn.
            loginTask = new LoginTask(this, tokenType);
            loginTask.execute(username, password, domain, xsiActionPath);
            // Built with the same credentials as the task and with this activity as its listener;
            // onPostConfig uses it later.
            emergencyManager = new Call911Manager(this, this, username, password);
        }
    }

    /**
     * Checks user name, then password, then domain, and reports only the first one missing; for
     * example, with user name and domain both empty only user_name_missing is sent. Every failure
     * also finishes the activity, so callers must stop when this returns false.
     */
    private boolean validateCredentials(String username, String password, String domain) {
        String errorMessage = null;
        if (TextUtils.isEmpty(username)) {
            errorMessage = getString(R.string.user_name_missing);
        } else if (TextUtils.isEmpty(password)) {
            errorMessage = getString(R.string.password_missing);
        } else if (TextUtils.isEmpty(domain)) {
            errorMessage = getString(R.string.host_name_missing);
        }

        if (errorMessage != null) {
            AppLogger.logDebug("LoginActivity",
                    "Validation Error , Error Message:\t" + errorMessage);

            SessionManager.getInstance().loginFailed(errorMessage);

            finish();
            return false;
        }

        return true;
    }

    /**
     * The emergency flow was cancelled. The login is undone and an empty failure message is sent
     * before the screen closes; launchHomeScreen also comes here when loginErrorShown is set.
     */
    @Override
    public void onCancel() {
        AppLogger.logDebug("LoginActivity", "cancel login");
        resetLoginPage();
        SessionManager.getInstance().loginFailed("");
        finish();
    }

    /**
     * The user must confirm the success dialog, and its OK button continues through onProceed to
     * launchHomeScreen.
     */
    @Override
    public void onVerified() {
        AppLogger.logDebug("LoginActivity", "onVerificationSuccessful");
        IrisUtils.showAlertDialog(this, null,
                getString(R.string.location_updated_successfully),
                getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        onProceed();
                    }
                });
    }

    @Override
    public void onProceed() {
        AppLogger.logDebug("LoginActivity", "continue login");
        launchHomeScreen();
    }

    /**
     * Defers the home screen launch to onResume instead of launching now.
     */
    @Override
    public void onBasicUpdate() {
        AppLogger.logDebug("LoginActivity", "continueLoginOnResume");
        // Continue the login when the activity is resumed
        continueOnResume = true;
    }

    /**
     * A null message means success; any other value, an empty string included, takes the failure
     * path. On success the home screen is launched here only in ML_MODE. In any other mode this
     * method does nothing more, and progress depends on an on_config_complete broadcast reaching
     * the receiver.
     */
    private void handleLoginResult(String errorMessage) {
        if (errorMessage == null) {
            AppLogger.logVerbose("LoginActivity", "LoginTask isLoginSuccess");
            if (((IrisApp) getApplicationContext()).getAppMode() == IrisApp.AppMode.ML_MODE) {
                launchHomeScreen();
            }
        } else {
            AppLogger.logVerbose("LoginActivity", "LoginTask on long in failed");
            resetLoginPage();
            SessionManager.getInstance().loginFailed(errorMessage);
            finish();
        }
    }

    /**
     * Reset login.
     */
    public void resetLoginPage() {
        // Turns off auto login and removes the saved password, so startAutoLogin no longer finds
        // one. The session is logged out when a BroadWorks version is known and cleared with
        // clearSession(true) otherwise, and the calling module is signed out if it is configured.
        AppLogger.logVerbose("LoginActivity", "resetLoginPage");
        PreferenceUtil.putGlobalBoolean("autoLogin", false);
        PreferenceUtil.getInstance().removePassword();
        if (XsiSessionManager.getInstance().getBroadWorksVersion() != null) {
            sessionManager.logout();
        } else {
            sessionManager.clearSession(true);
        }
        if (CallingModuleManager.isConfigured()) {
            CallingModuleManager.getInstance().signOut(true);
        }

    }

    /**
     * Where login is been initiated.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {

        /**
         * The context and token type are captured at construction; the token type is passed on to
         * LoginHelper.signIn.
         */
        Context context;
        int tokenType;

        /**
         * Runs on a background thread and returns the sign-in error message; onLoginResult treats
         * null or empty as success.
         */
        @Override
        protected String doInBackground(final String... args) {
            return performLogin(args);
        }

        @Override
        protected void onPostExecute(final String result) {
            onLoginResult(result);
        }

        LoginTask(Context ctx, int token_type) {
            context = ctx;
            tokenType = token_type;
        }

        /**
         * Runs on the UI thread before doInBackground, so the calling module is signed out before
         * the new login starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // sign out the calling module before logging in
            if (CallingModuleManager.isConfigured()) {
                CallingModuleManager.getInstance().signOut(true);
            }
        }

        public String performLogin(final String... args) {
            return LoginHelper.signIn(LoginActivity.this, sessionManager, refreshBranding, ucaasUrl, tokenType, args);
        }

        /**
         * On success, a user name that differs from the last one, ignoring case, removes
         * key_voip_mode_active from the default preferences; for example "Ann" after "ann" keeps
         * it, while "bob" after "ann" clears it. On a first login the last name defaults to the
         * current one, so nothing is cleared. Success or not, the result is then broadcast as
         * on_login_success.
         */
        public void onLoginResult(String errorMessage) {
            if (TextUtils.isEmpty(errorMessage)) {
                String loggedInUserName = PreferenceUtil.getGlobalString("uName", null);
                String lastLoggedInUserName = PreferenceUtil.getGlobalString("lastLoggedInUserName", loggedInUserName);
                if (!lastLoggedInUserName.equalsIgnoreCase(loggedInUserName)) {

                    // reset all user level switches if new user signs in
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    preferences.edit()
                            .remove("key_voip_mode_active")
                            .apply();
                }
                PreferenceUtil.putGlobalString("lastLoggedInUserName", loggedInUserName);
            }
            try {
                Intent intent = new Intent("on_login_success");
                intent.putExtra("message", errorMessage);
                // Broadcasting the login result from here
                LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
            } catch (Exception ex) {

                AppLogger.logException("LoginActivity", ex.getMessage(), ex);

            }
        }

        /**
         * Runs on the UI thread after cancel(true) from the cancel button; it undoes any partial
         * login, sends an empty failure message and closes the screen.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppLogger.logVerbose("LoginActivity", "LoginTask onCancelled");
            resetLoginPage();
            PreferenceUtil.putGlobalBoolean("autoLogin", false);
            SessionManager.getInstance().loginFailed("");
            finish();
        }
    }

    /**
     * on_config_complete carries an optional error extra that decides between failure and
     * onPostConfig. on_login_success carries the task's message for handleLoginResult. ucaas_error
     * sets loginErrorShown and shows its message in an alert.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("on_config_complete")) {
                AppLogger.logVerbose("LoginActivity", "on config complete");
                if (intent.hasExtra("error")) {
                    // login failed
                    handleLoginResult(intent.getStringExtra("error"));
                } else {
                    // Config successful and login successful
                    onPostConfig();

                }

            } else if (intent.getAction().equals("on_login_success")) {
                AppLogger.logVerbose("LoginActivity", "on login success");

                handleLoginResult(intent.getStringExtra("message"));

            } else if (intent.getAction().equals(getString(R.string.ucaas_error))) {
                // This flag makes the next launchHomeScreen call cancel the login instead of going
                // on.
                loginErrorShown = true;
                String message = intent.getStringExtra("error_message");

                IrisUtils.showAlertDialog(LoginActivity.this, getString(R.string.error), message, getString(R.string.ok), null, null);
            }

        }
    };

    /**
     * When password update is enabled and the profile's expiry value parses to zero or less, the
     * update-password dialog is shown and the flow stops here; loginWithNewPassword is the method
     * that closes that dialog. Otherwise, when an emergency manager exists, orientation is locked
     * and the 911 location update starts, with this activity as the listener.
     */
    private void onPostConfig() {
        AppLogger.logDebug("LoginActivity", "post config handler");
        boolean updatePasswordMenuEnabled = IrisUtils.isUpdatePasswordEnabled();
        if (updatePasswordMenuEnabled) {
            UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
            if (userProfileData != null) {
                String expiryDays = userProfileData.getPasswordExpiresDays();
                if (!TextUtils.isEmpty(expiryDays) && IrisUtils.parseMillis(expiryDays) <= 0) {
                    AppLogger.logInfo("LoginActivity", "Login password was expired");
                    // show password required information
                    LoginHelper.showUpdatePasswordDialog(this);
                    return;
                }
            }
        }

        if (emergencyManager != null) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            Analytics.getInstance().trackScreen("Update 911 Location");
            emergencyManager.updateEmergencyLocation();
        }
    }

    /**
     * Launch home screen
     */
    public void launchHomeScreen() {
        // The autoLogin flag is set so the next start signs in automatically.
        PreferenceUtil.putGlobalBoolean("autoLogin", true);
        PreferenceUtil.getUserBoolean("specific_encryption", true);
        if (CallingModuleManager.isConfigured()) {
            CallingModuleManager.getInstance().refreshXsiManagers();
        }
        LogManager.getInstance(getApplicationContext()).reapplyLoggingPreference();
        AppLogger.logDebug("LoginActivity",
                "re initialize UMS and launch home screen");

        // UMS setup runs on its own thread, and the steps that follow do not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpManager.getInstance().initUmsIfNeeded();
            }
        }).start();
        CallSettingsManager.getInstance().reload();

        CallingModuleManager.getInstance().updateLinePorts();
        // update unread message
        ((IrisApp) getApplication()).refreshUnreadBadge();
        if (emergencyManager != null) {
            emergencyManager.releaseEmergencyCall();
        }
        // A ucaas_error seen during this attempt turns the launch into onCancel, which resets the
        // session and finishes.
        if (loginErrorShown) {
            onCancel();
        } else {
            // Phone number setup is skipped on a tablet without a phone, or when the config
            // details turn the phone number off; with no config details, only the tablet check
            // decides.
            boolean disablePhoneNumber = IrisUtils.isTabletWithoutPhone();
            if (!disablePhoneNumber) {
                ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
                if (configDetailsBean != null) {
                    disablePhoneNumber = !configDetailsBean.isPhoneNumberEnabled();
                }
            }
            if (disablePhoneNumber) {
                launchWithConfig(null);
            } else {
                // The config key is chosen on a worker thread, and the launch is posted back to
                // the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        String launchBwkSConfig;
                        String thisPhoneNumber = PreferenceUtil.getUserString("uPhoneNo", null);
                        // No stored phone number gives phone_number. In a BWKS OTT deployment, a
                        // number that differs from savedPhoneNumber gives auto_config_bwks_number
                        // only when feature 207 is supported and fetchAnywhereLocation returns
                        // null. Every other case, an XsiException included, gives null.
                        if (TextUtils.isEmpty(thisPhoneNumber)) {
                            launchBwkSConfig = "phone_number";
                        } else if (IrisUtils.isBwksEnabled() && IrisUtils.isOttDeployment()
                                && !TextUtils.isEmpty(thisPhoneNumber) && !thisPhoneNumber.equals(savedPhoneNumber)) {
                            // Check if the ID is already registered elsewhere and not on this device, and prompt to re-register
                            try {
                                CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeature(207);
                                if (featureData != null && featureData.isSupported()) {
                                    if (CallSettingsFetcher.fetchAnywhereLocation(thisPhoneNumber) == null) {
                                        launchBwkSConfig = "auto_config_bwks_number";
                                    } else {
                                        // Either the ID has been registered to this device already, or it is not known.
                                        // No need to prompt for an update either way
                                        launchBwkSConfig = null;
                                    }
                                } else {
                                    launchBwkSConfig = null;
                                }
                            } catch (XsiException e) {
                                e.printStackTrace();
                                launchBwkSConfig = null;
                            }
                        } else {
                            launchBwkSConfig = null;
                        }
                        final String finalLaunchBwkSConfig = launchBwkSConfig;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                launchWithConfig(finalLaunchBwkSConfig);
                            }
                        });
                    }
                }.start();
            }
        }
    }

    /**
     * Crash reporting is started before control passes to LoginHelper.launchHomeScreen; a null
     * argument passes no config key.
     */
    private void launchWithConfig(String launchBwkSConfig) {
        LogManager.getInstance(getApplicationContext()).initCrashReporting(LoginActivity.this, true);
        LoginHelper.launchHomeScreen(this, launchBwkSConfig);
    }


}
