/*
 * Collects an access code and a region or manual server address, runs discovery to fetch branding,
 * and then hands off to login. Typing in either field or picking a region reruns
 * updateSignInState, which enables Continue only when the inputs are enough. Continue stores the
 * code and URL in global preferences, hides the form and asks for permissions, then calls
 * discoverBam on a worker thread. Its subscriber saves the branding and endpoints and downloads
 * the top logo; only after that download does it start login and finish this screen. On error the
 * form comes back with a message. selectedRegion and ucaasUrl are shared by all of these steps.
 */
package org.belrito.iris.activity;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bumptech.glide.Glide;
import com.ikusicloud.SmartParrot.R;

import java.net.URI;
import java.net.URISyntaxException;

import org.belrito.iris.adapter.RegionLoginInfoAdapter;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.datamodel.LoginInfo;
import org.belrito.iris.fragments.SettingsAboutFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.logging.LogManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.HttpException;

import rx.Subscriber;

/**
 * Acts as its own click listener for the buttons and for rows in the region sheet; the menu-item
 * callback always returns false.
 */
public class PreLoginActivity extends BaseFragmentActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, ItemClickSupport.OnItemClickListener {

    private static final String TAG = "PreLoginActivity";

    private EditText serverAddress;
    private EditText userInput;
    private Button cancelButton;
    private Button continueButton;
    private View regionPanel;
    private TextView regionLabel;
    private TextView regionText;
    private ImageView viewMoreRegion;
    private ImageView settingsButton;
    private LinearLayout serverAddressPanel;
    private View loadingView;
    private BottomSheetDialog regionDialog;
    private RegionLoginInfoAdapter regionAdapter;
    /**
     * Region taken from the adapter, or null when none is chosen or the special access code has
     * cleared it.
     */
    private LoginInfo selectedRegion;
    private View userInputLayout;
    /**
     * Login URL used for discovery. It is set from the chosen region or, in manual mode, from the
     * server address field, and it is also saved as UCAAS_URL.
     */
    private String ucaasUrl;
    /**
     * Access code found in preferences when the screen was built. It is kept because SP_CODE is
     * overwritten on Continue before discovery finishes.
     */
    private String previousSpCode;

    /**
     * Attached to both the access-code and server-address fields, so each edit rechecks whether
     * Continue may be pressed.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int j, int k) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int j, int k) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateSignInState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug(TAG, "launching pre-login activity");
        setContentView(R.layout.pre_login_layout);
        initViews();
    }

    private void initViews() {
        userInput = (EditText) findViewById(R.id.userInput);
        continueButton = (Button) findViewById(R.id.continueBtn);
        continueButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        settingsButton = (ImageView) findViewById(R.id.settingsAndAbout);
        settingsButton.setOnClickListener(this);
        loadingView = findViewById(R.id.loadingView);
        regionPanel = findViewById(R.id.select_region_panel);
        regionPanel.setOnClickListener(this);
        regionText = (TextView) findViewById(R.id.select_region);
        regionLabel = (TextView) findViewById(R.id.region_label);
        viewMoreRegion = (ImageView) findViewById(R.id.view_more_region);
        userInputLayout = (LinearLayout) findViewById(R.id.userInputLayout);
        userInput.addTextChangedListener(textWatcher);
        serverAddressPanel = (LinearLayout) findViewById(R.id.server_address_panel);
        // The adapter must exist before restoreRegionState runs, because that method auto-selects
        // the region when the adapter holds exactly one.
        regionAdapter = new RegionLoginInfoAdapter(IrisUtils.getPreLoginMenuItems(this));
        serverAddress = (EditText) findViewById(R.id.serverAddress);
        serverAddress.addTextChangedListener(textWatcher);
        // Uses loadingView, continueButton, userInputLayout and the region views, so it must stay
        // after the lookups above.
        restoreRegionState();

        TextView version = (TextView) findViewById(R.id.version);
        version.setText(IrisUtils.getAppVersionName());

        IrisUtils.tintImageView(settingsButton, R.color.PrimaryButton);
        // Runs after restoreRegionState so that the button reflects any region that was
        // auto-selected.
        updateSignInState();

        // Prefills the stored code and moves the cursor to the end; setText fires the text
        // watcher, which reruns updateSignInState.
        String spCode = PreferenceUtil.getGlobalString("SP_CODE", null);
        previousSpCode = spCode;
        if(!TextUtils.isEmpty(spCode)) {
            userInput.setText(spCode);
            userInput.setSelection(userInput.getText().length());
        }
    }

    private void updateSignInState() {
        boolean state = false;
        if(regionText.getText().length() > 0) {
            if (regionText.getText().equals(getString(R.string.region_manual))) {
                String lServerAddress = serverAddress.getText().toString();
                if (!TextUtils.isEmpty(lServerAddress) && lServerAddress.length() > "https://".length()) {
                    state = true;
                }
            } else if(userInput.length() > 0) {
                state = true;
            }

        } else {
            state = false;
        }

        // Hook with an empty body in this class, called on every recheck before the button is
        // updated.
        onSignInStateChanged();
        if(state) {
            continueButton.setEnabled(true);
            continueButton.setAlpha(1f);
        } else {
            continueButton.setEnabled(false);
            continueButton.setAlpha(0.5f);
        }

    }

    /**
     * Showing the panel also overwrites the field with the current ucaasUrl, which replaces any
     * address typed earlier.
     */
    private void setServerAddressVisible(boolean visible) {
        if(visible){
            serverAddressPanel.setVisibility(View.VISIBLE);
            serverAddress.setText(ucaasUrl);
        } else {
            serverAddressPanel.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.continueBtn:
                String spCode = userInput.getText().toString().trim();
                AppLogger.logDebug(TAG, "Onclick of Continue button");
                if (!TextUtils.isEmpty(spCode)) {
                    PreferenceUtil.putGlobalString("SP_CODE", spCode);
                    // Masks every letter or digit that sits inside a word, so the code "abcde" is
                    // logged as "a***e".
                    AppLogger.logDebug(TAG, "User entered Access Code: "+ spCode.replaceAll("\\B\\w\\B", "\\*"));
                    // Special access code: show the manual server address field instead
                    if (spCode.equalsIgnoreCase("beatcal")) {
                        userInput.setText("");
                        setServerAddressVisible(true);
                        // With the region cleared, the next Continue reads ucaasUrl from the
                        // server address field.
                        selectedRegion = null;
                        break;
                    }
                }

                // For any other region, ucaasUrl keeps that region's login URL. Here spaces are
                // stripped from the typed address.
                if (selectedRegion == null || selectedRegion.isManual()) {
                    ucaasUrl = serverAddress.getText().toString().replaceAll(" ", "");
                }

                // Hides the form and shows progress while permissions and discovery run;
                // restoreRegionState reverses this on cancel or error.
                loadingView.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                userInputLayout.setVisibility(View.GONE);
                regionPanel.setVisibility(View.GONE);
                serverAddressPanel.setVisibility(View.GONE);

                PreferenceUtil.putGlobalString("UCAAS_URL", ucaasUrl);

                // Discovery starts only when the permission callback runs, after file logging has
                // been restored.
                PermissionManager.requestManifestPermissions(this, () -> {
                    LogManager.getExistingInstance().restoreFileLogging(getApplicationContext());
                    discoverBam();
                });

                break;
            case R.id.cancel:
                AppLogger.logDebug(TAG, "Onclick of Cancel button");
                restoreRegionState();
                break;
            case R.id.select_region_panel:
                AppLogger.logDebug(TAG, "Onclick of Region Panel");
                showRegionSheet();
                break;
            case R.id.settingsAndAbout:
                openSettings();
                break;
            // Skips discovery: drops the stored code, saves the current URL and goes straight to
            // login.
            case R.id.no_access_code:
                AppLogger.logDebug(TAG, "Access Code not entered, User clicked on I don\u2019t have access code");
                PreferenceUtil.removeGlobalKey("SP_CODE");
                PreferenceUtil.putGlobalString("UCAAS_URL", ucaasUrl);
                SessionManager.getInstance().startLogin(this);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a subscriber, then runs HttpManager.discoverBam with the trimmed code and ucaasUrl on
     * a new thread. Callbacks may therefore arrive off the main thread, so UI work inside them
     * goes through runOnUiThread.
     */
    private void discoverBam() {
        AppLogger.logDebug(TAG, "Inside discoverBAM method");

        final String spCode = userInput.getText().toString().trim();
        Subscriber subscriber = new Subscriber() {

            @Override
            public void onCompleted() {
                AppLogger.logDebug(TAG, "onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                AppLogger.logException(TAG, e.getMessage(), e);
                runOnUiThread(() -> {
                    restoreRegionState();
                    String message = null;
                    // Only an HTTP 404 is reported as an invalid access code. Any other status or
                    // exception falls back to the generic message.
                    if (e instanceof HttpException) {
                        HttpException httpException = (HttpException) e;
                        if (httpException.code() == 404) {
                            message = getString(R.string.invalid_access_code);
                        }
                    }

                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.unable_to_process);
                    }
                    IrisUtils.showAlertDialog(PreLoginActivity.this,
                            getString(R.string.error),
                            message,
                            getString(R.string.ok),
                            null,
                            null);
                });
            }

            @Override
            public void onNext(Object o) {
                // Each emitted item is cast to DynamicBrandingResponse, and any other type throws
                // ClassCastException here.
                handleBrandingResponse((DynamicBrandingResponse) o);
            }

            // For a non-null response it clears the cached logo, stores the raw response, marks
            // self-activation done, saves the code and applies the branding. The XSI endpoint URL
            // and actions path are written only when non-empty, so earlier values survive. A null
            // response is only logged. In both cases the logo download and the login handoff
            // follow.
            public void handleBrandingResponse(DynamicBrandingResponse dynamicBrandingResponse) {
                if (dynamicBrandingResponse != null) {
                    AppLogger.logDebug(TAG, "Dynamic Branding Response is: " + dynamicBrandingResponse);
                    Branding.deleteCachedLogo(IrisUtils.getContext());
                    PreferenceUtil.putGlobalString("KEY_DYNAMIC_BRANDING", dynamicBrandingResponse.toString());
                    PreferenceUtil.putGlobalBoolean("SELF_ACTIVATION", true);

                    // SP_CODE was already stored on click, so the code saved when this screen
                    // opened is compared instead. When it differs, the remembered user name is
                    // cleared.
                    final String lastSpCode = previousSpCode;
                    if(!TextUtils.isEmpty(lastSpCode) && !lastSpCode.equalsIgnoreCase(spCode)) {
                        PreferenceUtil.removeGlobalKey("uName");
                    }
                    PreferenceUtil.putGlobalString("SP_CODE", spCode);
                    IrisUtils.applyBrandingResponse(dynamicBrandingResponse);
                    if (!TextUtils.isEmpty(dynamicBrandingResponse.getXsiEndpointUrl())) {
                        PreferenceUtil.putGlobalString("uServerAdd", dynamicBrandingResponse.getXsiEndpointUrl());
                    }

                    if(!TextUtils.isEmpty(dynamicBrandingResponse.getXsiActionsPath())) {
                        PreferenceUtil.putGlobalString("uAction", dynamicBrandingResponse.getXsiActionsPath());
                    }

                    runOnUiThread(() ->  Branding.applyBranding(getApplicationContext()));

                } else {
                    AppLogger.logDebug(TAG, "Dynamic Branding Response is null");
                }

                // Runs when the logo download ends: saves the selected region's domain when it has
                // one, then starts login and closes this screen.
                Runnable doAfterDownload = new Runnable() {
                    @Override
                    public void run() {
                        String selectedUcaasDomain = selectedRegion != null ? selectedRegion.getDomain() : null;
                        if(!TextUtils.isEmpty(selectedUcaasDomain)) {
                            PreferenceUtil.putGlobalString("selectedUcaasDomain", selectedRegion.getDomain());
                        }
                        SessionManager.getInstance().startLogin(PreLoginActivity.this);
                        finish();
                    }
                };

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is already finishing, the download is skipped and login
                        // is not started from here.
                        if(!isFinishing()) {
                            int iconId = R.drawable.logo_top;
                            Branding.downloadLogo(PreLoginActivity.this, Branding.drawableFileName(iconId), null, iconId, doAfterDownload);
                        }
                    }
                });
            }
        };

        Thread mThread = new Thread(() -> HttpManager.getInstance().discoverBam(spCode, ucaasUrl, subscriber));
        mThread.start();
    }

    /**
     * Puts the form back at start, on cancel and after a discovery error. If the adapter holds
     * exactly one region, that region becomes the selection when none is set, and its URL becomes
     * ucaasUrl. In that case the region panel stays hidden and the server field shows only for the
     * manual label. Otherwise the panel is shown and the server field follows the current region
     * label.
     */
    private void restoreRegionState() {
        loadingView.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        userInputLayout.setVisibility(View.VISIBLE);
        if(regionAdapter != null) {
            if(regionAdapter.getItemCount() == 1) {
                LoginInfo info = regionAdapter.getRegion(0);
                if (info != null) {
                    if (selectedRegion == null) {
                        selectedRegion = info;
                        ucaasUrl = selectedRegion.getLoginUrl();
                    }

                    regionPanel.setVisibility(View.GONE);
                    regionText.setText(selectedRegion.getLabel());

                    if(!TextUtils.isEmpty(selectedRegion.getLabel())) {
                        setServerAddressVisible(selectedRegion.getLabel().equalsIgnoreCase(getString(R.string.region_manual)));
                    }

                    return;
                }
            }
        }

        setServerAddressVisible(regionText.getText().toString().equalsIgnoreCase(getString(R.string.region_manual)));
        regionPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when a visible sheet was closed, which lets showRegionSheet work as a toggle.
     */
    private boolean dismissRegionSheet() {
        if (regionDialog != null && regionDialog.isShowing()) {
            regionDialog.dismiss();
            return true;
        }
        return false;
    }

    private void showRegionSheet() {
        if (dismissRegionSheet()) {
            return;
        }

        // A fresh view and dialog are built on each opening, but they all share the one
        // regionAdapter.
        View view =  getLayoutInflater().inflate(R.layout.login_info_region_recyclerview, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getString(R.string.title_select_ucaas));

        RecyclerView btmSheetRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        btmSheetRecyclerView.setHasFixedSize(true);
        btmSheetRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        btmSheetRecyclerView.setAdapter(regionAdapter);
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(btmSheetRecyclerView);
        itemClickSupport.setOnItemClickListener(this);

        regionDialog = new BottomSheetDialog(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        regionDialog.setContentView(view, layoutParams);
        regionDialog.show();
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View view) {
        boolean showFullHostname = getResources().getBoolean(R.bool.showSelectedRegionHostname);
        selectedRegion = regionAdapter.getRegion(position);
        if(selectedRegion != null) {
            if(!TextUtils.isEmpty(selectedRegion.getLabel())) {
                regionText.setText(selectedRegion.getLabel());
                ucaasUrl = selectedRegion.getLoginUrl();

                AppLogger.logDebug(TAG, "Selected UCaaS URL: " + ucaasUrl);

                if(selectedRegion.getLabel().equalsIgnoreCase(getString(R.string.region_manual))) {
                    setServerAddressVisible(true);
                    showFullHostname = false;
                } else {
                    setServerAddressVisible(false);
                }
            }

            if(showFullHostname) {
                regionLabel.setVisibility(View.VISIBLE);
                try {
                    if(!TextUtils.isEmpty(selectedRegion.getLoginUrl())) {
                        URI uri = new URI(selectedRegion.getLoginUrl());
                        regionLabel.setText(uri.getHost());
                    }
                } catch (URISyntaxException e) {
                    AppLogger.logException(TAG, e.getMessage(), e);
                }
            } else {
                regionLabel.setVisibility(View.GONE);
            }
        }

        // Rechecks Continue for the new region before the sheet closes.
        updateSignInState();
        dismissRegionSheet();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    public void openSettings() {
        AppLogger.logInfo(TAG, "Launching Settings and About Screen");
        SettingsAboutFragment settings = new SettingsAboutFragment();
        getFragmentDelegate().showDialog(settings, SettingsAboutFragment.TAG);
    }

    public void onSignInStateChanged() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.logDebug(TAG, "onDestroy of PreLoginActivity");
        Glide.get(IrisUtils.getContext()).clearMemory();
    }
}
