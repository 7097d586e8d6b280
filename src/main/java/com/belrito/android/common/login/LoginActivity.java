/*
 * Runs the sign-in flow on one screen by switching between a server number view, a loading view
 * and a credentials view; each show method makes one of them visible and hides the others, and
 * signIn hides all three. handleIntent dispatches on the intent action, from onCreate and again
 * from onNewIntent. A plain login either shows the server screen or starts a background
 * SsoIdpLoader, which refills the shared SsoIdpUtils.ssoIdps list and then posts
 * showCredentialsScreen. From there the user signs in with username and password (attemptLogin,
 * then signIn) or through an SSO browser (startSsoLogin), whose result returns as another intent.
 * lastUsername and selectedSsoIdp carry state between these steps, and completeSignIn hands the
 * credentials to SessionManager and finishes the activity.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.callfunctions.SecurityClassificationListener;
import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.common.util.DynamicBranding;
import com.belrito.android.common.util.LoginUtils;
import com.belrito.android.common.util.SsoIdpUtils;
import com.belrito.android.common.view.TintableImageView;
import com.belrito.android.common.widget.ButtonDialog;
import com.belrito.android.common.widget.CallListAdapter;
import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.model.SsoIdp;

import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Login screen that switches between the server number view, a loading view and the credentials view.
 */
public class LoginActivity extends AppCompatActivity implements LoginServerNumberFragment.ServerChangeListener {
    private static final String TAG = AppLogger.buildCcTag(LoginActivity.class);
    /*
     the bottom sheet used to display the list of SSO Idps
      */
    private BottomSheetDialog ssoIdpSheet;
    /*
    set once the initial login action has been handled
     */
    private boolean loginStarted;
    /*
    the last login user name, used to prefill the username field
     */
    private String lastUsername;
    /*
    the currently selected SSO Idp
     */
    private SsoIdp selectedSsoIdp;
    /*
    the view used to display the list of available server numbers
     */
    private View serverNumberView;
    /*
    view used to display a loading progress bar after the user login/password were entered.
     */
    private View loadingView;
    /*
    the view used to display the login credentials, username, password and SignIn button
     */
    private View credentialsView;
    /*
    the username field in the credentials view
     */
    private EditText usernameEdit;
    /*
    the password field in the credentials view
     */
    private EditText passwordEdit;
    /*
    the login error text in the credentials view
     */
    private TextView loginErrorText;

    /*
    the SSO text view used in the credentials layout
     */
    private TextView ssoSelectorText;
    /*
   the button used to log in the user
    */
    private Button signInButton;
    /*
   the view with error indication when no network connection exists
    */
    private View networkErrorBar;
    /*
 the settings menu
  */
    private SettingsMenu settingsMenu;
    /**
     * The Idp download thread started by showLoading, or null; only the loading screen's cancel
     * button cancels it and sets it back to null.
     */
    private SsoIdpLoader ssoIdpLoader;
    /*
   continuously listen to connectivity changes
    */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();


    /**
     * Binds every view field first, fixes orientation and widths, and only then dispatches the
     * launch intent, because handleIntent may show any of the three screens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logInfo(TAG, "onCreate()#started this=" + this.toString());
        super.onCreate(savedInstanceState);

        SessionManager sessionManager = SessionManager.getInstance();

        // FLAG_SECURE is set only while the session reports isHeld, keeping the window content out
        // of screenshots and non-secure displays.
        if (sessionManager.isHeld()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.login);

        // setImportantForAutofill exists only from API 26, so older devices skip it; on newer ones
        // the whole login tree, including the password field, is excluded from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        sessionManager.loadAvatar(this, ((ImageView) findViewById(R.id.login_logo_top)), R.drawable.logo_top);

        this.serverNumberView = findViewById(R.id.login_server_number_fragment);
        this.loadingView = findViewById(R.id.login_loading_layout);
        this.credentialsView = findViewById(R.id.login_credentials_layout);
        this.networkErrorBar = findViewById(R.id.network_error_bar);
        // The bar stays hidden until updateSignInButton finds no network.
        this.networkErrorBar.setVisibility(View.GONE);
        this.usernameEdit = ((EditText) credentialsView.findViewById(R.id.username));
        this.passwordEdit = ((EditText) credentialsView.findViewById(R.id.password));
        this.signInButton = ((Button) credentialsView.findViewById(R.id.signin));
        this.loginErrorText = ((TextView) credentialsView.findViewById(R.id.login_error));

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        LinearLayout.LayoutParams layoutParamsTop;
        LinearLayout.LayoutParams layoutParamsBottom;
        // An active session lets the user rotate and caps the top and bottom sections at
        // login_screen_max_width; otherwise the screen is locked to portrait and the sections take
        // the full width.
        if (SessionManager.getInstance().isActive()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            layoutParamsTop = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsBottom = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            layoutParamsTop = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsBottom = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        // Centering matters only in the capped case, where the narrower sections would otherwise
        // sit at the start edge.
        layoutParamsTop.gravity = Gravity.CENTER;
        layoutParamsBottom.gravity = Gravity.CENTER;

        /*
        update individual top components on how to be resized
         */
        serverNumberView.findViewById(R.id.login_server_number_inner_layout).setLayoutParams(layoutParamsTop);
        credentialsView.findViewById(R.id.login_top_layout).setLayoutParams(layoutParamsTop);
        credentialsView.findViewById(R.id.login_sso_layout).setLayoutParams(layoutParamsTop);
        loadingView.findViewById(R.id.login_loading_inner_layout).setLayoutParams(layoutParamsTop);
        /*
        update bottom section on how to be resized
         */
        findViewById(R.id.login_bottom_layout).setLayoutParams(layoutParamsBottom);

        // SettingsMenu is given the bottom layout and is told the current screen on every screen
        // switch through setCurrentScreen.
        settingsMenu = new SettingsMenu(this, findViewById(R.id.login_bottom_layout));

        /*
        setup the initial views
         */
        this.ssoSelectorText = ((TextView) this.credentialsView.findViewById(R.id.sso_selector_text));
        this.ssoSelectorText.setBackground(DynamicBranding.createFocusedStrokeBackground(this));
        // Must stay after all the findViewById assignments above, since each branch of
        // handleIntent touches these fields.
        handleIntent();

        sessionManager.refreshUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so connectivity updates reach the
        // button only while the screen is visible; a failure in either call is ignored.
        try {
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception ignored) {
        }
    }

    /**
     * shows the forced sign out dialog, preselecting the last used SSO Idp if there is one
     */
    private void showForcedSignOutDialog() {
        // The previous Idp is looked up only when the stored call state is 1, matching getLabel
        // against Idp names case-insensitively and taking the first match.
        final int lastCallState = SessionManager.getInstance().getCallState();
        SsoIdp foundIdp = null;
        if (lastCallState == 1) {
            String lastSsoName = SessionManager.getInstance().getLabel();
            for (SsoIdp ssoIdp : SsoIdpUtils.ssoIdps) {
                if (lastSsoName.equalsIgnoreCase(ssoIdp.getName())) {
                    foundIdp = ssoIdp;
                    break;
                }
            }
        }
        final SsoIdp lastIdp = foundIdp;
        // The dialog and selectSsoIdp change views, so they run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (lastIdp != null) {
                    selectSsoIdp(lastIdp);
                }
                ButtonDialog.ButtonDialogBuilder builder = new ButtonDialog.ButtonDialogBuilder(LoginActivity.this);
                builder.setTitle((CharSequence) null)
                        .setMessage(R.string.xsi_forced_signout_dialog_message);
                builder.setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // With no matching Idp, OK only closes the dialog and the user stays on
                        // the credentials screen.
                        if (lastIdp != null) {
                            startSsoLogin(lastIdp);
                        }
                    }
                });
                // Not cancelable, so the dialog can only be left through the OK button.
                builder.setCancelable(false);
                final ButtonDialog dialog = builder.create();
                dialog.show();
            }

        });
    }

    @Override
    protected void onStop() {
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }
        super.onStop();
    }

    /**
     * Every connectivity broadcast re-runs updateSignInButton, which shows or hides the network
     * error bar and enables or disables the sign-in button.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            /*
            hide/show the connectivity issues when relevant
             */
            updateSignInButton();
        }
    }

    /**
     * shows the list of available Sso Idps
     */
    private void showSsoIdpSheet() {
        // Does nothing when no Idps are loaded; otherwise a new sheet is built on each call and
        // replaces the ssoIdpSheet reference.
        if (!SsoIdpUtils.ssoIdps.isEmpty()) {

            //// inflating the dialog content
            View bottomSheetLayout = getLayoutInflater()
                    .inflate(R.layout.bottom_sheet_layout, null);
            // setting the dialog title
            TextView sheetTitle = ((TextView) bottomSheetLayout.findViewById(R.id.sheetTitle));
            DynamicBranding.applyViewBranding(this, sheetTitle);
            sheetTitle.setTextColor(SessionManager.getInstance().getColorProvider().getSecondaryContentTextColor(this));
            sheetTitle.setText(R.string.sign_in_with);

            // preparing the list of sso names
            final ListView sheetListView = (ListView) bottomSheetLayout.findViewById(R.id.sheetListView);
            // The adapter wraps the shared Idp list, so getCall(position) returns the Idp shown in
            // the tapped row.
            final CallListAdapter adapter = new CallListAdapter(LoginActivity.this, SsoIdpUtils.ssoIdps);
            sheetListView.setAdapter(adapter);
            sheetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SsoIdp ssoIdp = adapter.getCall(position);
                    selectSsoIdp(ssoIdp);
                    // Refers to the field, which by the time a row can be tapped holds the sheet
                    // built in this call.
                    ssoIdpSheet.dismiss();
                }
            });

            // display the sheet dialog
            ssoIdpSheet = new BottomSheetDialog(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            ssoIdpSheet.setContentView(bottomSheetLayout, lp);

            // expand the sheet once it is shown
            ssoIdpSheet.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                    // design_bottom_sheet is the container view inside BottomSheetDialog that
                    // carries the BottomSheetBehavior.
                    View bottomSheet = d.findViewById(android.support.design.R.id.design_bottom_sheet);

                    // 3 is BottomSheetBehavior.STATE_EXPANDED, so a long Idp list opens fully
                    // rather than at the peek height.
                    BottomSheetBehavior.from(bottomSheet).setState(3);
                }
            });

            ssoIdpSheet.show();
        }
    }

    /**
     * selects the given Idp: shows the username and password fields for a BroadWorks Idp,
     * otherwise shows the SSO notification
     */
    private void selectSsoIdp(SsoIdp idp) {
        // Stored first so that updateSignInButton below sees the new Idp.
        selectedSsoIdp = idp;
        CharSequence ssoDisplayName = SsoIdpUtils.getSsoIdpDisplayName(this, idp);

        if (SsoIdpUtils.isBroadWorksIdp(this, idp)) {
            // showCredentialFields sets selectedSsoIdp back to null, so for a credentials-type Idp
            // the field ends up null and the button works in username and password mode.
            showCredentialFields();
        } else {
            // setting SSO clicked -> disable layouts related to username and password
            View ssoLayout = credentialsView.findViewById(R.id.login_sso_layout);
            View credentialLayout = credentialsView.findViewById(R.id.credentials);
            ssoLayout.setVisibility(View.VISIBLE);
            credentialLayout.setVisibility(View.GONE);
            // Since selectedSsoIdp now holds an SSO Idp, this switches the button to the Continue
            // label and the SSO click handler.
            updateSignInButton();
            String ssoMsg;
            // The formatted message includes the Continue label and the Idp name; if formatting
            // throws, the unformatted string is shown instead.
            try {
                ssoMsg = getString(R.string.sso_notification, getString(R.string.login_continue), ssoDisplayName);
            } catch (Exception e) {
                ssoMsg = getString(R.string.sso_notification);
            }
            ((TextView) ssoLayout.findViewById(R.id.sso_notification)).setText(ssoMsg);
        }
        // The selector shows the chosen Idp's name for both kinds of Idp.
        ssoSelectorText.setText(ssoDisplayName);
        SessionManager.getInstance().showControls();
    }

    /**
     * display the username and password entry fields
     */
    private void showCredentialFields() {
        // A null selection is what updateSignInButton treats as username and password mode.
        selectedSsoIdp = null;
        // hide the SSO layout and show the layouts related to username and password
        View ssoLayout = credentialsView.findViewById(R.id.login_sso_layout);
        View credentialLayout = credentialsView.findViewById(R.id.credentials);
        ssoLayout.setVisibility(View.GONE);
        credentialLayout.setVisibility(View.VISIBLE);
        updateSignInButton();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // handleIntent reads getIntent(), so the new intent must be stored before it runs.
        setIntent(intent);
        handleIntent();
    }

    private void handleIntent() {
        // A null or unknown action matches no branch, and the screen is left as it is.
        String action = getIntent().getAction();

        if ("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN".equals(action)) {
            // loginStarted makes ACTION_LOGIN run only once per activity instance, so a repeated
            // ACTION_LOGIN delivered through onNewIntent is ignored.
            if (!loginStarted) {
                loginStarted = true;

                // keep track of this user credentials to utilize them in case of cancel
                restoreLastUsername();


                // showServerScreenIfNeeded returns false when the server details are usable; then
                // Idps are loaded at once, with no server change.
                if (!showServerScreenIfNeeded()) {
                    showLoading(false);
                }
            }

        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN".equals(action)) {
            // startSsoLogin stored whether its token was encrypted; the intent's flag must match
            // that stored value before the carried credentials are signed in, and the stored flag
            // is reset to false first.
            boolean isTokenEncrypted = getIntent().getBooleanExtra(
                    "com.belrito.android.common.login.LoginActivity.EXTRA_IS_TOKEN_ENCRYPTED", false);

            if (SessionManager.getInstance().isTokenEncrypted() == isTokenEncrypted) {
                SessionManager.getInstance().setTokenEncrypted(false);
                Credentials userInfo = (Credentials) getIntent()
                        .getSerializableExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SIGNIN_USER_INFO");
                signIn(userInfo);
            } else {
                // the token encryption does not match, report the SSO login as failed
                onSsoLoginFailed(getString(R.string.sso_login_failed));
            }

        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN_FAILED".equals(action)) {
            onSsoLoginFailed(getString(R.string.sso_login_failed));
        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_EDIT_LOGIN_INFO ".equals(action)) {
            // Replaces the shared Idp list with the one carried in the intent, which
            // showCredentialsScreen then uses to choose the selector state.
            SsoIdpUtils.ssoIdps = (ArrayList) getIntent()
                    .getSerializableExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SSO_LIST");
            boolean hasServerChange = getIntent().getBooleanExtra(
                    "com.belrito.android.common.login.LoginActivity.EXTRA_HAS_SERVER_CHANGE", false);
            // A server change, or no name ever set, blanks lastUsername, so showCredentialsScreen
            // may prefill the email address instead.
            if (hasServerChange || lastUsername == null) {
                lastUsername = "";
            }
            showCredentialsScreen();
        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN_FAILED".equals(action)) {
            // keep track of this user credentials to utilize them in case of cancel
            restoreLastUsername();


            // The message may be absent; onLoginFailed then shows the credentials screen without
            // error text.
            String errorMsg = getIntent()
                    .getStringExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGIN_FAILED_ERROR_MESSAGE");

            onLoginFailed(errorMsg);
        }
    }

    /**
     * checks if there is an email or web address to be used in the search
     *
     * @return true if the server screen was shown because there is no usable web or email address
     */
    private boolean showServerScreenIfNeeded() {
        // Returns true exactly when it shows the server screen. Example: isConnected true with an
        // empty getRemoteParty skips to the final else and returns true. Example: isConnected
        // false with a single login item takes the first branch, copies that item's login URL, XSI
        // path and domain into SessionManager, and returns false.
        boolean isMissingWebOrEmailAddress;
        SessionManager manager = SessionManager.getInstance();
        String webAddress = manager.getCallId();
        boolean hasWebAddress = !TextUtils.isEmpty(webAddress);
        boolean hasNoEmail = !manager.isConnected();
        boolean hasEmail = !TextUtils.isEmpty(SessionManager.getInstance().getRemoteParty());


        // The names hasNoEmail and hasEmail come from isConnected and getRemoteParty; the checks
        // go on only when the session is not connected or the remote party is non-empty.
        if (hasNoEmail || hasEmail) {
            // Any one of these suffices: a single login item, a web address that LoginUtils finds
            // a URL in, or a web address together with exactly one valid login item.
            if ((LoginUtils.hasSingleLoginItem()) ||
                    (hasWebAddress && LoginUtils.containsUrl(webAddress)) ||
                    (hasWebAddress && ((LoginUtils.getLoginItems().size() == 1) && LoginUtils.getLoginItems().get(0).isValid()))) {
                isMissingWebOrEmailAddress = false;
                // The stored values are refreshed only in the single-item case; the web address
                // cases leave SessionManager unchanged.
                if (LoginUtils.hasSingleLoginItem()) {
                    ServerConfig firstItem = LoginUtils.getLoginItems().get(0);
                    SessionManager.getInstance().setTitle(firstItem.getLoginUrl());
                    SessionManager.getInstance().setSubtitle(firstItem.getXsiPath());
                    SessionManager.getInstance().setNumber(firstItem.getDomain());
                }
            } else {
                isMissingWebOrEmailAddress = true;
                // there is no config stored and we can not use any of the given parameters -> let the user enter the info
                showServerScreen();
            }
        } else {
            isMissingWebOrEmailAddress = true;
            // there is no email to find server configurations
            showServerScreen();
        }
        return isMissingWebOrEmailAddress;
    }

    /**
     * displays the server number list
     */
    private void showServerScreen() {
        this.serverNumberView.setVisibility(View.VISIBLE);
        this.loadingView.setVisibility(View.GONE);
        this.credentialsView.setVisibility(View.GONE);
        settingsMenu.setCurrentScreen(SettingsMenu.Screen.SERVER_SCREEN);
    }

    /**
     * restores the last username for the token types that keep it, clears it otherwise
     */
    private void restoreLastUsername() {
        // Only call states -1 and 2 keep the stored dialed number as the last username; every
        // other state clears it.
        int currentCallState = SessionManager.getInstance().getCallState();
        if (currentCallState == -1
                || currentCallState == 2) {
            lastUsername = SessionManager.getInstance().getDialedNumber();
        } else {
            lastUsername = "";
        }
    }

    /**
     * shows a progress bar while the SSO Idps are downloaded
     */
    private void showLoading(boolean hasServerChange) {
        // Called from handleIntent with false and from onServerChanged with the fragment's flag,
        // which is passed on to the loader.
        this.serverNumberView.setVisibility(View.GONE);
        this.loadingView.setVisibility(View.VISIBLE);
        this.credentialsView.setVisibility(View.GONE);
        settingsMenu.setCurrentScreen(SettingsMenu.Screen.OTHER_SCREEN);

        ProgressBar progressBar = ((ProgressBar) loadingView.findViewById(R.id.login_loading_progressbar));
        DynamicBranding.applyProgressBarBranding(this, progressBar);

        Button cancelButton = ((Button) loadingView.findViewById(R.id.login_cancel));
        DynamicBranding.applyInvertedButtonBranding(this, cancelButton);

        boolean hasNoEmail = !SessionManager.getInstance().isConnected();
        // With a single login item and no connection, cancel is hidden and the user waits for the
        // load; otherwise cancel stops the loader and goes back to the server screen.
        if (LoginUtils.hasSingleLoginItem() && hasNoEmail) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cancel only sets a flag; the thread still finishes its fetch but skips
                    // filling the list and showing the credentials screen.
                    if (ssoIdpLoader != null) {
                        ssoIdpLoader.cancel();
                        ssoIdpLoader = null;
                    }
                    showServerScreen();
                }
            });
        }

        // The loader is given the shared SsoIdpUtils.ssoIdps list and changes it in place, which
        // is how showCredentialsScreen later sees the loaded Idps.
        ssoIdpLoader = new SsoIdpLoader(this, SsoIdpUtils.ssoIdps, hasServerChange);
        ssoIdpLoader.start();
    }

    /**
     * display the username and password entry fields
     */
    private void showCredentialsScreen() {
        // Shows and brands the credentials view, prefills the username, wires the field listeners,
        // and picks the initial Idp from the shared list.
        this.serverNumberView.setVisibility(View.GONE);
        this.loadingView.setVisibility(View.GONE);
        this.credentialsView.setVisibility(View.VISIBLE);
        settingsMenu.setCurrentScreen(SettingsMenu.Screen.CREDENTIALS_SCREEN);

        DynamicBranding.applyEditTextBranding2(this.usernameEdit);
        DynamicBranding.applyTextInputHintBranding(this, (TextInputLayout) this.credentialsView.findViewById(R.id.usernameLayout));

        DynamicBranding.applyEditTextBranding2(this.passwordEdit);
        DynamicBranding.applyButtonBranding(this, this.signInButton);
        this.loginErrorText.setTextColor(SessionManager.getInstance().getColorProvider().getErrorColor(this));

        View ssoSelector = this.credentialsView.findViewById(R.id.sso_selector);
        int primaryBackgroundColor = SessionManager.getInstance().getColorProvider().getPrimaryBackgroundColor(this);
        ((TextView) ssoSelector.findViewById(R.id.sso_selector_label)).setTextColor(primaryBackgroundColor);
        int darkColor = SessionManager.getInstance().getColorProvider().getLoginIconColor(this);
        ((TintableImageView) ssoSelector.findViewById(R.id.sso_selector_arrow)).setSingleColorFilter(darkColor);

        ssoSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSsoIdpSheet();
            }
        });

        final TextInputLayout textInputLayout = ((TextInputLayout) credentialsView.findViewById(R.id.passwordLayout));
        DynamicBranding.applyTextInputHintBranding(this, textInputLayout);

        /*
        prefill the username from the last login or from the entered email address
         */
        String lastLoginInfo = lastUsername;
        SessionManager manager = SessionManager.getInstance();
        if (TextUtils.isEmpty(lastLoginInfo)
                && manager.isConnected()) {
            String emailAddress = manager.getRemoteParty();
            int atIndex = emailAddress.indexOf('@');
            if ((atIndex > 0) && emailAddress.length() > atIndex + 1) {
                String afterAtSign = emailAddress.substring(atIndex + 1);

                // there is at least one dot after @
                if (afterAtSign.contains(".")) {
                    lastLoginInfo = emailAddress;
                }
            }
        } else {

            String defaultDomain = manager.getCallType();
            // strip the default domain from the username
            if (!TextUtils.isEmpty(defaultDomain) && !TextUtils.isEmpty(lastLoginInfo)) {

                String defaultDomainAfterAtSign = "@" + defaultDomain;

                if (lastLoginInfo.contains(defaultDomainAfterAtSign)) {
                    lastLoginInfo = lastLoginInfo.replace(defaultDomainAfterAtSign, "");
                }
            }
        }

        // The password is always cleared, so a shown or returned screen never keeps an earlier
        // password.
        this.usernameEdit.setText(lastLoginInfo);
        this.passwordEdit.setText("");

        // start listening to any new events on the username entry
        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Changing the username clears the password, so a password typed for one name is
                // not submitted with another.
                passwordEdit.setText("");
                loginErrorText.setText("");
                loginErrorText.setVisibility(TextView.GONE);
            }
        });
        usernameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Matches the fonts of the two fields, since a password input type can change the typeface
        // of an EditText.
        this.passwordEdit.setTypeface(this.usernameEdit.getTypeface());
        this.passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        this.passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                loginErrorText.setText("");
                loginErrorText.setVisibility(TextView.GONE);
                updateSignInButton();
                // show the password visibility toggle only when a password is entered
                String text = s.toString();
                boolean isEmpty = TextUtils.isEmpty(text);
                // The visibility toggle is offered only while the field holds text.
                if (isEmpty) {
                    textInputLayout.setPasswordVisibilityToggleEnabled(false);
                } else {
                    textInputLayout.setPasswordVisibilityToggleEnabled(true);
                }
            }
        });
        // Set explicitly because the password was cleared before this watcher was attached, so the
        // watcher did not run for it.
        textInputLayout.setPasswordVisibilityToggleEnabled(false);
        // set the sign in button enabled based on the information present in the fields
        updateSignInButton();

        // the "forgot your password" link is shown only when a link is set
        final String passLink = getString(R.string.forgotPasswordLink);
        // The link appears only when the forgotPasswordLink resource is non-empty, and the link
        // itself is the label when forgot_my_password is empty.
        if (!TextUtils.isEmpty(passLink)) {
            String passTitle = getString(R.string.forgot_my_password);
            if (TextUtils.isEmpty(passTitle)) {
                passTitle = passLink;
            }
            TextView forgotPwd = (TextView) credentialsView.findViewById(R.id.forgotpwd);
            int primaryColor = SessionManager.getInstance().getColorProvider().getPrimaryButtonColor(this);
            forgotPwd.setTextColor(primaryColor);
            forgotPwd.setLinkTextColor(primaryColor);
            forgotPwd.setVisibility(View.VISIBLE);
            forgotPwd.setText(passTitle);
            forgotPwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent;
                    // Defaults to "en"; the language of the primary locale replaces it, so a
                    // French primary locale opens the link with "?lang=fr" appended.
                    String language = "en";

                    // LocaleList and getLocales exist only from API 24; older versions read the
                    // single locale field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        /*
                        for API >= 24
                         */
                        LocaleList allLocales = getResources().getConfiguration().getLocales();
                        if (allLocales.size() > 0) {
                            Locale primaryLocale = allLocales.get(0);
                            language = primaryLocale.getLanguage();
                        }
                    } else {
                        /*
                        for API < 24
                         */
                        Locale primaryLocale = getResources().getConfiguration().locale;
                        language = primaryLocale.getLanguage();
                    }

                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(passLink
                            + "?lang=" + language));

                    // startActivity throws when no app can open the link; the error is logged and
                    // the tap does nothing.
                    try {
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        AppLogger.logException(TAG, "", e);
                    }
                }
            });
        }

        // No Idps hides the selector and shows the username and password fields.
        if (SsoIdpUtils.ssoIdps.isEmpty()) {
            ssoSelector.setVisibility(View.GONE);
            showCredentialFields();
        } else {
            // A single Idp is still selected below, but the selector is hidden since there is
            // nothing to choose between.
            if (SsoIdpUtils.ssoIdps.size() == 1) {
                ssoSelector.setVisibility(View.GONE);
            } else {
                ssoSelector.setVisibility(View.VISIBLE);
            }

            // The first Idp in the list is always the initial choice, which decides between the
            // SSO notice and the credential fields.
            selectSsoIdp(SsoIdpUtils.ssoIdps.get(0));
        }

        SessionManager.getInstance().hideControls();

        // The flag is cleared before the dialog is shown, so the forced sign-out dialog appears
        // only once.
        if (SessionManager.getInstance().isShowAlertDialog()) {
            SessionManager.getInstance().setShowAlertDialog(false);
            showForcedSignOutDialog();
        }
    }

    /**
     * enabled/disable the Sign In button based on the chosen login idp and
     * the information present in the fields
     */
    private void updateSignInButton() {
        // Because showCredentialFields nulls the selection, isSso is true only while an SSO Idp is
        // selected.
        boolean isSso = selectedSsoIdp != null && !SsoIdpUtils.isBroadWorksIdp(this, selectedSsoIdp);
        if (isSso) {
            // The click handler is replaced on every call, so the button always follows the
            // current mode.
            this.signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSsoLogin(selectedSsoIdp);
                }
            });
            this.signInButton.setText(R.string.login_continue);
        } else {
            this.signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptLogin(LoginActivity.this.usernameEdit, LoginActivity.this.passwordEdit);
                    LoginUtils.hideKeyboard(LoginActivity.this, LoginActivity.this.signInButton);
                }
            });
            this.signInButton.setText(R.string.sign_in);
        }

        // Example: with the network up in username and password mode, a username of spaces trims
        // to empty and the button is disabled; with no network the bar shows and the button is
        // disabled whatever the fields hold.
        if (LoginUtils.isNetworkConnected(this)) {
            this.networkErrorBar.setVisibility(View.GONE);
            // show the sign in button enabled only when there is something in the username and password fields
            if (isSso) {
                this.signInButton.setEnabled(true);
            } else {
                String username = this.usernameEdit.getText().toString().trim();
                String password = this.passwordEdit.getText().toString();
                if (TextUtils.isEmpty(password) || TextUtils.isEmpty(username)) {
                    this.signInButton.setEnabled(false);
                } else {
                    this.signInButton.setEnabled(true);
                }
            }
        } else {
            // when no network connection exists, show that
            this.networkErrorBar.setVisibility(View.VISIBLE);
            this.signInButton.setEnabled(false);
        }

    }

    /**
     * attempts to do an authentication request
     */
    private void attemptLogin(EditText username_field, EditText password_field) {
        // Returns without any feedback when either field is empty; the button is normally disabled
        // in that case anyway.
        String username = username_field.getText().toString().trim();
        String password = password_field.getText().toString();

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            //complete the username if needed, with the default domain
            if (!username.contains("@")) {
                String defaultSettingsDomain = SessionManager.getInstance().getCallType();
                if (!TextUtils.isEmpty(defaultSettingsDomain)) {
                    username = username + "@" + defaultSettingsDomain;
                }
            }

            // no more than 161 chars + no stars + at most one @ sign + no slashes or backslashes
            if (username.length() > 161
                    || username.contains("*")
                    || username.indexOf('@') != username.lastIndexOf('@')
                    || username.contains("/")
                    || username.contains("\\")
                    ) {
                // Prepare the toast:
                Toast errorToast = Toast.makeText(this, R.string.username_input_check, Toast.LENGTH_SHORT);

                // Display toast
                errorToast.show();
            } else {
                // Reached only when the completed username is at most 161 characters and has no
                // '*', '/' or '\' and no second '@'; "a@b@c" fails because indexOf and lastIndexOf
                // of '@' differ. The length check counts any domain appended above.
                int tokenType = SessionManager.getInstance().getTokenType();
                Credentials userInfo = new Credentials(username, password, tokenType);
                signIn(userInfo);
            }
        }
    }

    /**
     * sign in usage with a given userinfo
     */
    private void signIn(final Credentials currentUserInfo) {
        // All three views are hidden, so nothing is shown while authentication runs.
        this.serverNumberView.setVisibility(View.GONE);
        this.loadingView.setVisibility(View.GONE);
        this.credentialsView.setVisibility(View.GONE);
        settingsMenu.setCurrentScreen(SettingsMenu.Screen.OTHER_SCREEN);

        // remember the username in case the sign in fails
        this.lastUsername = currentUserInfo.getName();

        // The name is saved in lastUsername above, so a failure prefills it again. Token type 2
        // (isUsingLongLiveToken) and type 1 (isSsoToken) fetch a token first; any other type signs
        // in directly with expiration -1.
        boolean isUsingLongLiveToken = currentUserInfo.getType() == 2;
        final boolean isSsoToken = currentUserInfo.getType() == 1;


        if (!isUsingLongLiveToken && !isSsoToken) {
            currentUserInfo.setTokenExpiration(-1L);
            completeSignIn(currentUserInfo);
        } else {
            // get the token from the token service
            SessionManager.getInstance().authenticate(currentUserInfo.getName(), currentUserInfo.getNumber(), isSsoToken, new SecurityClassificationListener() {
                @Override
                public void onLevelChanged(String token, long expiration) {
                    // update the login credential with a new token
                    currentUserInfo.setTokenExpiration(expiration);
                    // The received token replaces the password in the credentials, and its
                    // expiration is stored with it.
                    currentUserInfo.setPassword(token);
                    if (isSsoToken) {
                        currentUserInfo.setSsoIdpName(SessionManager.getInstance().getSsoIdpName());
                    }
                    completeSignIn(currentUserInfo);
                }

                @Override
                public void onLevelsCleared() {
                    onLoginFailed(getString(R.string.login_failed_wrong_username_and_or_password));
                }
            });
        }
    }

    /**
     * hands the credentials to the session manager and closes this screen
     */
    private void completeSignIn(Credentials currentUserInfo) {
        // Stores the credentials' token type in the session before opening call details, then
        // finishes this activity, so it runs only once sign-in data is complete.
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.setTokenType(currentUserInfo.getType());
        sessionManager.openCallDetails(currentUserInfo, this);
        finish();
    }

    private void startSsoLogin(SsoIdp idp) {
        SessionManager sessionManager = SessionManager.getInstance();
        // The name is stored so that signIn can attach it to SSO credentials through getSsoIdpName
        // once the token arrives.
        sessionManager.setSsoIdpName(idp.getName());

        // The return value is saved as the token-encrypted flag that the ACTION_SSO_LOGIN branch
        // of handleIntent compares with the intent's extra.
        boolean isKeyUsed = XsiClient.launchSsoBrowser(this,
                idp,
                "irissso");
        // launchSsoBrowser reports whether the token is encrypted with the key; ACTION_SSO_LOGIN
        // checks this flag.
        sessionManager.setTokenEncrypted(isKeyUsed);
    }

    private void onLoginFailed(final String errorMsg) {

        // Posted to the UI thread because callers include the token service callback in signIn.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.logInfo(TAG, "onLoginFailed()#started");
                // show the credentials screen again
                showCredentialsScreen();

                // A null or empty message shows the credentials screen without error text.
                if (!TextUtils.isEmpty(errorMsg)) {
                    loginErrorText.setText(errorMsg);
                    loginErrorText.setVisibility(View.VISIBLE);
                }
                AppLogger.logInfo(TAG, "onLoginFailed()#finished");
            }
        });

    }

    private void onSsoLoginFailed(final String errorMsg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.logInfo(TAG, "onSsoLoginFailed()#started");
                // show the credentials screen again
                showCredentialsScreen();

                // Unlike onLoginFailed, SSO errors appear in a dialog with a title and an OK
                // button rather than in the inline error text.
                if (!TextUtils.isEmpty(errorMsg)) {
                    ButtonDialog.ButtonDialogBuilder builder = new ButtonDialog.ButtonDialogBuilder(LoginActivity.this);
                    builder.setTitle(R.string.sso_authentication_error);
                    builder.setMessage(errorMsg);
                    builder.setPositiveButton(R.string.login_ok, null);
                    builder.create().show();

                }
                AppLogger.logInfo(TAG, "onSsoLoginFailed()#finished");
            }
        });
    }

    /**
     * Background thread that downloads the Idp list into the list it was given and then shows the
     * credentials screen on the UI thread.
     */
    private class SsoIdpLoader extends Thread {
        private Activity activity;
        private ArrayList<SsoIdp> ssoIdps;
        private final boolean hasServerChange;
        /**
         * Set by cancel from the UI thread and read by run after the fetch returns.
         */
        private boolean cancelled;

        SsoIdpLoader(Activity activity, ArrayList<SsoIdp> ssoIdps, boolean hasServerChange) {
            super("getSsoThread");
            this.activity = activity;
            this.ssoIdps = ssoIdps;
            this.hasServerChange = hasServerChange;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // The shared list is cleared before the fetch, so after a cancel it stays empty.
            ssoIdps.clear();
            // The blocking fetch runs here on this thread rather than on the UI thread.
            ArrayList<SsoIdp> downloadedIdps = LoginUtils.fetchSsoIdps(this.activity);
            if (!cancelled) {
                // Only the Idps that SsoIdpUtils.filterDisplayableIdps keeps are added to the
                // shared list.
                ssoIdps.addAll(SsoIdpUtils.filterDisplayableIdps(this.activity, downloadedIdps));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same rule as in ACTION_EDIT_LOGIN_INFO: after a server change, or when
                        // no name was ever set, the username starts blank.
                        if (hasServerChange || lastUsername == null) {
                            lastUsername = "";
                        }

                        // display ui
                        showCredentialsScreen();
                    }
                });
            }
        }
    }

    /**
     * Callback from the server number fragment; its flag reaches SsoIdpLoader through showLoading.
     */
    @Override
    public void onServerChanged(boolean serverChange) {
        showLoading(serverChange);
    }
}
