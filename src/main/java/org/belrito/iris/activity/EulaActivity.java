/*
 * Shows the bundled licence HTML in a WebView above two buttons, accept and reject. Both buttons
 * route to onClick, which always finishes the activity after acting. On accept, onClick writes the
 * global preference before it starts the next screen.
 */
package org.belrito.iris.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * First-run licence agreement. Accepting records the global "EULA" preference that SplashActivity
 * reads, then goes on to the tour, or, when the welcome screen is disabled, to pre-login or login
 * as SplashActivity would. Declining closes the app.
 */
public class EulaActivity extends BaseFragmentActivity implements View.OnClickListener {

    private static final String TAG = EulaActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.createActivity(R.layout.activity_eula, savedInstanceState);
    }

    @Override
    public void getUiControls(View view) {
        WebView licenseView = (WebView) findViewById(R.id.legalWebView);
        // JavaScript stays off, so the licence is rendered as static HTML.
        licenseView.getSettings().setJavaScriptEnabled(false);
        // Transparent so the activity layout's background shows behind the text.
        licenseView.setBackgroundColor(Color.TRANSPARENT);
        // With the base URL at the raw resource folder, relative references inside the licence
        // HTML resolve against the app's raw resources; the encoding argument is left null.
        licenseView.loadDataWithBaseURL("file:///android_res/raw/",
                Branding.readRawResource(R.raw.license, this), "text/html", null, null);
        // Only the accept button is given the branding colour.
        Branding.applyButtonColor(this, (Button) findViewById(R.id.accept));
    }

    @Override
    public void setupListeners() {
        findViewById(R.id.accept).setOnClickListener(this);
        findViewById(R.id.reject).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.accept) {
            AppLogger.logVerbose(TAG, "EULA accepted");
            // The preference is written before the next screen starts, so that screen already sees
            // it.
            PreferenceUtil.putGlobalBoolean("EULA", false);
            launchNextScreen();
        } else {
            AppLogger.logVerbose(TAG, "EULA declined");
        }
        // Runs for both buttons. On accept the next screen has already been started, so the
        // licence screen leaves the back stack.
        finish();
    }

    private void launchNextScreen() {
        // Three-way choice. With the welcome screen enabled, the tour starts. Otherwise login
        // starts directly when not in UCaaS mode, when self-activation is off, or when
        // SELF_ACTIVATION is already true. Example: UCaaS mode with self-activation enabled and
        // SELF_ACTIVATION false goes to PreLoginActivity.
        if (!getResources().getBoolean(R.bool.disableWelcomeScreen)) {
            startActivity(new Intent(this, IrisTourActivity.class));
        } else if (!IrisUtils.isUcaasMode() || !IrisUtils.isUcaasSelfActivationEnabled()
                || PreferenceUtil.getGlobalBoolean("SELF_ACTIVATION", false)) {
            SessionManager.getInstance().startLogin(this);
        } else {
            startActivity(new Intent(this, PreLoginActivity.class));
        }
        // Fades into whichever screen was just started.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
