/*
 * Lets a signed-in user edit login settings. It hosts the server/email form from
 * LoginServerNumberFragment, and when the form reports through onServerChanged it swaps the form
 * for a loading panel and fetches SSO identity providers on a background SsoThread. If that fetch
 * finishes without being cancelled, the thread passes the filtered providers and the server-change
 * flag to LoginActivity with the edit action, then finishes this activity. The activity and the
 * thread share the ssoIdps list. Cancelling from the loading panel's cancel button or from
 * onDestroy stops the thread from launching LoginActivity.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;

import com.ikusicloud.SmartParrot.R;
import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.common.util.DynamicBranding;
import com.belrito.android.common.util.IntentFactory;
import com.belrito.android.common.util.LoginUtils;
import com.belrito.android.common.util.SsoIdpUtils;
import com.belrito.android.xsilibrary.model.SsoIdp;

import java.util.ArrayList;

public class EditLoginInfoActivity extends android.support.v7.app.AppCompatActivity
        implements LoginServerNumberFragment.ServerChangeListener {

    private View serverNumberView;
    private View loadingView;
    private Button cancelButton;
    private ArrayList<SsoIdp> ssoIdps = new ArrayList<SsoIdp>();
    private SsoThread ssoThread;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the session reports isHeld, FLAG_SECURE keeps the window's content out of
        // screenshots and non-secure displays.
        if (SessionManager.getInstance().isHeld()) {
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.login_edit_info_layout);
        LayoutParams lp;
        // An active session gets free rotation and a card capped at login_screen_max_width.
        // Otherwise the screen is locked to portrait and the card spans the full width. The same
        // params object goes to both inner layouts, so the form and the loading panel line up.
        if (SessionManager.getInstance().isActive()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            lp = new LayoutParams(
                    getResources().
                            getDimensionPixelOffset(R.dimen.login_screen_max_width), LayoutParams.WRAP_CONTENT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        findViewById(R.id.login_server_number_inner_layout).setLayoutParams(lp);
        findViewById(R.id.login_loading_inner_layout).setLayoutParams(lp);


        // The form view is the login form, so its continue button is relabelled as a save action
        // and an extra cancel button is shown that just backs out.
        serverNumberView = findViewById(R.id.login_server_number_fragment);
        ((Button) serverNumberView.findViewById(R.id.login_continue)).setText(R.string.login_save);
        cancelButton = (Button) serverNumberView.findViewById(R.id.login_edit_cancel);

        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        DynamicBranding.applyInvertedButtonBranding(this, cancelButton);
        loadingView = findViewById(R.id.login_loading_layout);

        refreshLayout();

    }

    /**
     * With only one login item and no connected session there is nothing to edit, so the screen
     * goes straight to loading with no server change. Otherwise the form is shown and the loading
     * panel hidden.
     */
    private void refreshLayout() {
        boolean hasNoEmail = !SessionManager.getInstance().isConnected();
        if (LoginUtils.hasSingleLoginItem() && hasNoEmail) {
            showLoading(false);
        } else {
            serverNumberView.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    private void showLoading(final boolean hasServerChange) {
        serverNumberView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        ProgressBar progressBar = (ProgressBar) loadingView.findViewById(R.id.login_loading_progressbar);
        DynamicBranding.applyProgressBarBranding(this, progressBar);
        Button cancel = (Button) loadingView.findViewById(R.id.login_cancel);
        DynamicBranding.applyInvertedButtonBranding(this, cancel);

        // Cancelling stops the worker from launching LoginActivity. In the single-item case
        // refreshLayout would only start loading again, so the activity is left instead. Otherwise
        // the user goes back to the form.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ssoThread != null){
                    ssoThread.cancel();
                    ssoThread = null;
                }
                boolean hasNoEmail = !SessionManager.getInstance().isConnected();
                if (LoginUtils.hasSingleLoginItem() && hasNoEmail) {
                    onBackPressed();
                } else {
                    refreshLayout();
                }
            }
        });

        // The activity's own ssoIdps list is passed in, so the thread clears and refills that same
        // instance.
        ssoThread = new SsoThread(this, ssoIdps, hasServerChange);
        ssoThread.start();

    }

    @Override
    public void onServerChanged(final boolean hasServerChange) {
        showLoading(hasServerChange);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a fetch that completes after destruction from starting
        // LoginActivity or finishing this activity.
        if (ssoThread != null) {
            ssoThread.cancel();
            ssoThread = null;
        }
        super.onDestroy();
    }

    private class SsoThread extends Thread {

        /**
         * Volatile, so the worker sees a flag set on the main thread.
         */
        private volatile boolean cancelled;
        private Activity activity;
        private ArrayList<SsoIdp> ssoIdps;
        private final boolean hasServerChange;

        SsoThread(final Activity activity, final ArrayList<SsoIdp> ssoIdps, final boolean hasServerChange){
            super("getSsoThread");
            this.activity = activity;
            this.ssoIdps = ssoIdps;
            this.hasServerChange = hasServerChange;
        }

        /**
         * Only sets the flag. A fetch already in progress still runs to the end, and the flag is
         * checked afterwards.
         */
        public void cancel(){
            this.cancelled = true;
        }

        @Override
        public void run() {
            ssoIdps.clear();
            ArrayList<SsoIdp> allSsoIdps = LoginUtils.fetchSsoIdps(activity);
            // The flag is checked after the blocking fetch and again just before starting
            // LoginActivity, so a cancel that arrives while the intent is being built still stops
            // the launch.
            if(!cancelled) {
                ArrayList<SsoIdp> filteredSsoIdps =
                        SsoIdpUtils.filterDisplayableIdps(activity, allSsoIdps);
                ssoIdps.addAll(filteredSsoIdps);
                Intent loginIntent = IntentFactory.createIntent(activity, LoginActivity.class);
                loginIntent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_EDIT_LOGIN_INFO ");
                loginIntent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SSO_LIST", ssoIdps);
                loginIntent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_HAS_SERVER_CHANGE", hasServerChange);
                if (!cancelled) {
                    startActivity(loginIntent);
                    EditLoginInfoActivity.this.finish();
                }
            }
        }
    }
}
