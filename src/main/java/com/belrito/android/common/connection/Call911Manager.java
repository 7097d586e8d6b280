/*
 * Gates an emergency call behind an emergency-location step set in the client settings, and
 * reports the outcome through an EmergencyListener. updateEmergencyLocation picks the path:
 * proceed at once, show a basic dialog that can open the configured URL in a browser, or show an
 * advanced dialog that starts a Call911 location verification. As the ICall911EventsListener, this
 * object receives the verification callbacks; they dismiss the waiting dialog and then notify
 * onVerified, open a redirect URL carrying the credentials, or offer a retry. Each callback posts
 * its work to the activity's UI thread before touching dialogs or the listener. Static helpers
 * cover on-demand location updates and a remembered emergency number for the native dialer.
 */
package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.ClientSettings;
import com.belrito.android.common.config.ServicePreferences;
import com.belrito.android.helper.JidUtils;
import com.belrito.android.log.AppLogger;
import com.belrito.android.log.ToastUtils;
import com.belrito.call911.Call911;
import com.belrito.call911.Call911Configuration;
import com.belrito.call911.ICall911EventsListener;

import com.ikusicloud.SmartParrot.R;

public class Call911Manager implements ICall911EventsListener {
    private static final String TAG = AppLogger.buildCcTag(Call911Manager.class);

    /**
     * Receives every outcome of the dialogs and of verification; sendEmergencyLocationConfig
     * replaces it with the listener it is given.
     */
    private EmergencyListener emergencyListener;
    /**
     * Built lazily by showEmergencyLocationStatusWaitingDialog and then reused, so repeated
     * waiting phases share one dialog; the verification callbacks dismiss it.
     */
    private CustomAlertDialog emergencyLocationProgressDialog;
    /**
     * Holds the Call911 verification session from sendEmergencyLocationConfig until
     * releaseEmergencyCall; it is null outside that span.
     */
    private Call911 emergencyCall;
    private Activity activity;
    /**
     * These credentials go into the Call911 configuration and into the redirect URL opened in the
     * browser.
     */
    private String username;
    private String password;
    /**
     * Static, so the number outlives any single manager instance; prepopulateNativeDialer sets it
     * and checkEmergencyCalling reads or clears it.
     */
    private static String lastEmergencyNumber;

    public Call911Manager(Activity activity, EmergencyListener listener, String username, String password) {
        this.activity = activity;
        this.emergencyListener = listener;
        this.username = username;
        this.password = password;
    }

    @Override
    public void onVerificationSuccessful() {
        AppLogger.logDebug(TAG, "onVerificationSuccessful");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dismiss is skipped when the activity is finishing or the dialog was never
                // built or is not showing.
                if (activity != null && !activity.isFinishing() && emergencyLocationProgressDialog != null
                        && emergencyLocationProgressDialog.isShowing()) {
                    emergencyLocationProgressDialog.dismiss();
                }
                // For "one-time" recurrence, clearing this flag makes later
                // updateEmergencyLocation calls take the proceed branch without any dialog.
                if (isRecurringOnce()) {
                    ServicePreferences.setOneTimeEmergencyLocationDialog(false);
                }
                emergencyListener.onVerified();
            }
        });
    }

    @Override
    public void onVerificationFailed(int status) {
        AppLogger.logDebug(TAG, "onVerificationFailed");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing() && emergencyLocationProgressDialog != null
                        && emergencyLocationProgressDialog.isShowing()) {
                    emergencyLocationProgressDialog.dismiss();
                }
                showEmergencyLocationUpdateRetryDialog();
            }
        });
    }

    @Override
    public void onRedirectUrl(final String redirectUrl) {
        AppLogger.logDebug(TAG, "onRedirectUrl");
        // The URL is stored before it is opened, so that updateEmeregencyLocationOnDemand can
        // later rebuild a credentialed link from it.
        ServicePreferences.setEmergencyRedirectUrl(redirectUrl);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String urlParams;
                if(CallController.getInstance().getUCConfiguration().isBasicAuthEnabled()) {
                    urlParams = prependUsernameAndPasswordToURL(redirectUrl, username, password);
                } else {
                    urlParams = appendUsernameAndPasswordToURL(redirectUrl, username, password);
                }
                openInExternalBrowser(urlParams);
            }
        });
    }

    @Override
    public void onWaitingForStatus() {
        AppLogger.logDebug(TAG, "onWaitingForStatus");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showEmergencyLocationStatusWaitingDialog();
            }
        });
    }

    /**
     * Entry point for a pending emergency call. With the feature off, or with a one-time check
     * already accepted, it proceeds directly. Otherwise the "required" setting chooses between the
     * basic dialog and the advanced verification dialog.
     */
    public void updateEmergencyLocation() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!CallController.getInstance().getUCConfiguration().isUpdateEmergencyLocationEnabled()) {
                    // if the emergency location is not enabled, proceed with preparing the call
                    emergencyListener.onProceed();

                } else if (isRecurringOnce() && !ServicePreferences.isOneTimeEmergencyLocationDialog()) {
                    // the user has accepted his/her location, proceed
                    emergencyListener.onProceed();

                } else {
                    String urlPath = CallController.getInstance().getUCConfiguration().getUpdateEmergencyLocationUrl();
                    // Basic mode is used when a location update is not required.
                    boolean isBasic = !CallController.getInstance().getUCConfiguration().isUpdateEmergencyLocationRequired();

                    // When the configured URL is not valid, basic mode still proceeds, but
                    // required mode cannot verify, so it shows a toast and cancels.
                    if (JidUtils.isValidUrl(urlPath)) {
                        if (isBasic) {
                            showBasicEmergencyLocationDialog();
                        } else {
                            showAdvancedEmergencyLocationDialog();
                        }

                    } else {
                        if (isBasic) {
                            emergencyListener.onProceed();
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.incomplete_emergency_location_configuration),
                                    Toast.LENGTH_LONG).show();
                            emergencyListener.onCancel();
                        }
                    }
                }
            }
        });
    }

    /**
     * Releases the session and drops the reference; a second call does nothing.
     */
    public void releaseEmergencyCall() {
        if (emergencyCall != null) {
            emergencyCall.release();
            emergencyCall = null;
        }
    }

    /**
     * Builds a Call911 session from the client settings and starts verification. A false return or
     * any exception is routed to onVerificationFailed(0), so the user sees the retry dialog either
     * way.
     */
    private void sendEmergencyLocationConfig(String username, String password, EmergencyListener listener) {
        this.emergencyListener = listener;

        ClientSettings ucConfig = CallController.getInstance().getUCConfiguration();

        Call911Configuration config = new Call911Configuration();
        // SSL errors are not ignored for the location request.
        config.setIgnoreSslErrors(false);
        config.setUserAgent(ucConfig.getSipUserAgent());
        config.setUsername(username);
        config.setPassword(password);
        config.setSessionRequestURL(ucConfig.getUpdateEmergencyLocationUrl());
        config.setExpirationTimeout(ucConfig.getUpdateEmergencyLocationVerificationTimeout());
        try {
            emergencyCall = new Call911(config);
            emergencyCall.addEventsListener(this);

            if (!emergencyCall.startVerifyLocation()) {
                onVerificationFailed(0);
            }
        } catch (Exception e) {
            AppLogger.logException(TAG, "Call911 failed", e);
            onVerificationFailed(0);
        }
    }

    /**
     * Does nothing when no session exists. Callers then call releaseEmergencyCall, because this
     * method does not clear the field.
     */
    private void stopVerifyLocation() {
        if (emergencyCall != null) {
            emergencyCall.stopVerifyLocation(0);
        }
    }

    private void showEmergencyLocationStatusWaitingDialog() {
        // The dialog is built only on the first call. Later calls just re-show the same instance.
        if (emergencyLocationProgressDialog == null) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
            builder.setTitle((CharSequence) null);

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);

            TextView tv = new TextView(activity);
            tv.setText(R.string.validating_location);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDimension(R.dimen.AdaptiveBodyStyle));
            tv.setPadding(0, 100, 0, 100);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.addView(tv);

            ProgressBar progressBar = new ProgressBar(activity);
            progressBar.setIndeterminate(true);
            layout.addView(progressBar);
            builder.setCustomView(layout);
            // The cancel button and the back-cancel share one path: stop and release the session,
            // then reopen the advanced dialog so the user can try again or cancel the call.
            builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    stopVerifyLocation();
                    releaseEmergencyCall();
                    showAdvancedEmergencyLocationDialog();
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopVerifyLocation();
                    releaseEmergencyCall();
                    showAdvancedEmergencyLocationDialog();
                    dialog.dismiss();
                }
            });
            emergencyLocationProgressDialog = builder.create();
        }

        // Showing is skipped when the dialog is already visible, so repeated waiting events do not
        // stack windows.
        if (!activity.isFinishing() && !emergencyLocationProgressDialog.isShowing()) {
            emergencyLocationProgressDialog.show();
        }
    }

    /**
     * Offers three choices. Update opens the configured URL. Accept proceeds and, for one-time
     * recurrence, marks the check as done. Cancel aborts the call.
     */
    private void showBasicEmergencyLocationDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setMessage(R.string.emergency_location_dialog_body_text);
        builder.setNeutralButton(R.string.update_911_location, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateBasicEmergencyLocation();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isRecurringOnce()) {
                    ServicePreferences.setOneTimeEmergencyLocationDialog(false);
                }
                emergencyListener.onProceed();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                emergencyListener.onCancel();
                dialog.dismiss();
            }
        });
        // The dialog cannot be dismissed without a button, so the listener always receives
        // onProceed, onBasicUpdate or onCancel.
        builder.setCancelable(false);
        builder.setTwoLineButtons(true);
        CustomAlertDialog dialog = builder.create();
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Required mode has no accept button. The call can only go ahead after verification succeeds
     * through onVerificationSuccessful, or be cancelled.
     */
    private void showAdvancedEmergencyLocationDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setMessage(R.string.emergency_location_dialog_body_text);
        builder.setPositiveButton(R.string.update_911_location, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendEmergencyLocationConfig(username, password, emergencyListener);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                emergencyListener.onCancel();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.setTwoLineButtons(true);
        CustomAlertDialog dialog = builder.create();
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Shown after any verification failure. Try again restarts verification with the same
     * credentials and listener.
     */
    private void showEmergencyLocationUpdateRetryDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setMessage(R.string.unable_to_validate_location);
        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendEmergencyLocationConfig(username, password, emergencyListener);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                emergencyListener.onCancel();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        CustomAlertDialog dialog = builder.create();
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The one-time flag is cleared before the browser opens. The configured URL is opened as is,
     * without credentials, unlike the redirect path.
     */
    private void updateBasicEmergencyLocation() {
        if (isRecurringOnce()) {
            ServicePreferences.setOneTimeEmergencyLocationDialog(false);
        }
        emergencyListener.onBasicUpdate();
        openInExternalBrowser(CallController.getInstance().getUCConfiguration().getUpdateEmergencyLocationUrl());
    }

    private boolean isRecurringOnce() {
        // Only the exact string "one-time" counts. Any other value, or null, means the dialog
        // recurs.
        return "one-time".equals(CallController.getInstance().getUCConfiguration().getUpdateEmergencyLocationRecurring());
    }

    private static String prependUsernameAndPasswordToURL(String url, String username, String password) {
        String sub = url.substring(0, url.indexOf("//") + 2);
        url = url.replace(sub, "");
        return String.format("%s%s:%s@%s", sub, Uri.encode(username), Uri.encode(password), url);
    }

    private static String appendUsernameAndPasswordToURL(String url, String username, String password) {
        return String.format("%s&user=%s&pass=%s", url, Uri.encode(username), Uri.encode(password));
    }

    private void openInExternalBrowser(String urlParameters) {
        // A null URL opens nothing.
        if (urlParameters != null) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlParameters));
            try {
                activity.startActivity(i);
            } catch (Exception e) {
                ToastUtils.showToast(activity, activity.getString(R.string.emergency_location_update_error));
                if (CallController.getInstance().getUCConfiguration().isUpdateEmergencyLocationRequired()) {
                    showAdvancedEmergencyLocationDialog();
                } else {
                    showBasicEmergencyLocationDialog();
                }
            }
        }
    }

    /**
     * True only when the location feature is enabled and updates at will are also allowed.
     */
    public static boolean shouldShowEmergencyLocationUpdateAtWill() {
        ClientSettings config = CallController.getInstance().getUCConfiguration();
        return config.isUpdateEmergencyLocationEnabled() && config.isUpdateLocationAtWill();
    }

    /**
     * Opens the location page outside a call flow. In required mode it uses the redirect URL
     * stored by onRedirectUrl, with the credentials added. Otherwise it uses the configured URL.
     * Any exception, whether from building the URL or from starting the activity, becomes an error
     * toast.
     */
    public static void updateEmeregencyLocationOnDemand(Activity activity, String username, String password) {
        try {
            boolean isAdvanced;
            String urlParameters = CallController.getInstance().getUCConfiguration().getUpdateEmergencyLocationUrl();
            isAdvanced = CallController.getInstance().getUCConfiguration().isUpdateEmergencyLocationRequired();
            if (isAdvanced) {
                if (CallController.getInstance().getUCConfiguration().isBasicAuthEnabled()) {
                    urlParameters = prependUsernameAndPasswordToURL(ServicePreferences.getEmergencyRedirectUrl(), username, password);
                } else {
                    urlParameters = appendUsernameAndPasswordToURL(ServicePreferences.getEmergencyRedirectUrl(), username, password);
                }
            }
            if (urlParameters != null) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlParameters));
                activity.startActivity(i);
            }
        } catch (Exception e) {
            ToastUtils.showToast(activity, activity.getString(R.string.emergency_location_update_error));
        }
    }

    /**
     * When an emergency number was remembered and SIP is connected, launches DialogActivity to
     * show the WIFI_DIALOG alert. Otherwise the remembered number is cleared.
     */
    public static void checkEmergencyCalling(Activity activity) {
        if (!TextUtils.isEmpty(getLastEmergencyNumber()) && CallController.getInstance().isSipConnected()) {
            Intent intent = new Intent(activity, DialogActivity.class);
            intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "WIFI_DIALOG");
            intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
            activity.startActivity(intent);
        } else {
            setLastEmergencyNumber(null);
        }
    }

    /**
     * Opens the native dialer with the number filled in, without placing the call. The number is
     * remembered only for the CS-first dial sequence, and checkEmergencyCalling reads it later. An
     * empty or null number does nothing.
     */
    public static void prepopulateNativeDialer(Context context, String emergencyNumber) {
        if (!TextUtils.isEmpty(emergencyNumber)) {
            CallController controller = CallController.getInstance();
            if (controller.getUCConfiguration().isCsFirstEmergencyDialSequence()) {
                setLastEmergencyNumber(emergencyNumber);
            }
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + emergencyNumber));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastUtils.showToast(context, context.getString(R.string.feature_not_supported));
            }
        }
    }

    public static String getLastEmergencyNumber() {
        return lastEmergencyNumber;
    }

    public static void setLastEmergencyNumber(String lastEmergencyNumber) {
        Call911Manager.lastEmergencyNumber = lastEmergencyNumber;
    }

}
