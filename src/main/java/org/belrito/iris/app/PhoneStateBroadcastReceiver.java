/*
 * Listens for phone-state broadcasts and, on the first one, attaches one static CallStateListener
 * to TelephonyManager. When the phone rings and the user is logged in with enterprise call
 * identification on, the listener starts a CallLookupTask. That task fetches the server's current
 * call IDs and each call's details, and compares each number with the incoming one. On a match it
 * chooses a name from the contact cache, the call details or a fallback string. A custom centred
 * toast then repeats until the call leaves the ringing state. A static flag allows only one lookup
 * per ringing period.
 */
package org.belrito.iris.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.core.CallIdList;
import com.belrito.android.xsilibrary.core.DirectoryEntry;
import com.belrito.android.xsilibrary.core.ServiceError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.core.ContactCache;
import org.belrito.iris.core.XsiSessionManager;

/* Receiver to identify incoming Enterprise calls */

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    private final String tag = "PhoneStateBroadcastReceiver";

    /**
     * Static and shared by every receiver instance; non-null means the listener is already
     * attached.
     */
    private static CallStateListener phoneStateListener = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        AppLogger.logDebug(tag, "onReceive...");
        // The listener keeps the application context rather than this broadcast's context, and it
        // stays registered for the life of the process.
        TelephonyManager telEntity = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A single listener is created and registered once, and it stays active for the
        // process lifetime.
        if (phoneStateListener == null) {
            phoneStateListener = new CallStateListener(context.getApplicationContext());
            telEntity.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public static class CallStateListener extends PhoneStateListener {

        /**
         * Static: set when a lookup starts and cleared on the next non-ringing state, so repeated
         * ringing events do not start another lookup.
         */
        static boolean lookupInProgress = false;
        private final String tag = "CustomPhoneStateListener";
        final Handler handler = new Handler();
        /**
         * An unstarted task is created up front so onCallStateChanged can always call cancel on
         * the current one.
         */
        private CallLookupTask lookupTask = null;
        private XsiSessionManager userSession;
        Context context;
        Toast alertToast = null;
        /**
         * The loop condition for the toast thread; set when ringing starts and cleared on any
         * other state.
         */
        boolean alertActive = false;
        /**
         * Static view, inflated once per listener and reused for every alert.
         */
        static View alertView = null;

        public CallStateListener(Context context) {

            this.context = context;
            lookupTask = new CallLookupTask();
            userSession = XsiSessionManager.getInstance();
            inflateAlertView(this.context);
        }

        /**
         * A null or empty name is only logged. Otherwise the thread shows the toast again after
         * each IDENTIFY_ENTERPRISECALLS_TIMEOUT milliseconds of sleep until alertActive is
         * cleared, so the alert stays visible while the phone rings.
         */
        private void showAlert(String text) {
            if (text != null && text.length() > 0) {
                TextView message = (TextView) alertView.findViewById(R.id.alerttext);
                message.setText(text);
                alertToast = new Toast(context);
                alertToast.setDuration(Toast.LENGTH_LONG);
                alertToast.setView(alertView);
                alertToast.setGravity(Gravity.CENTER, 0, 0);

                Thread t = new Thread() {

                    @Override
                    public void run() {

                        while (alertActive) {
                            alertToast.show();
                            try {
                                sleep(context.getResources().getInteger(R.integer.IDENTIFY_ENTERPRISECALLS_TIMEOUT));
                            } catch (InterruptedException e) {
                                AppLogger.logDebug(tag, e.getLocalizedMessage());
                            }
                        }
                    }
                };
                t.start();

            } else {
                AppLogger.logDebug(tag, "Null for toast, no toast displayed.");
            }
        }

        private static void inflateAlertView(Context context) {
            LayoutInflater layout_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because the view is attached later as a Toast's view.
            alertView = layout_inflater.inflate(R.layout.alerttoast, null);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:

                    AppLogger.logDebug(tag, "Incoming number:" + incomingNumber);

                    // Lookups run only when the user is logged in and has enterprise call
                    // identification turned on.
                    if (userSession.isLoggedIn() && userSession.isIdentifyEnterpriseCalls()) {
                        AppLogger.logVerbose(tag, "User Logged and opted for identify enterprise call");

                        synchronized (CallStateListener.class) {
                            if (!lookupInProgress) {

                                alertActive = true;
                                // Type 6 is passed as a string and parsed back in lookupCall,
                                // which handles no other type.
                                String requestType = String.valueOf(6);

                                // Cancels any earlier task, with interruption, before starting a
                                // new one; the flag is set while still holding the class lock.
                                lookupTask.cancel(true);
                                lookupTask = new CallLookupTask();
                                lookupTask.execute(new String[]{requestType, incomingNumber});
                                lookupInProgress = true;
                            }
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                default:
                    // Idle, off-hook and any other state stop the toast loop and allow the next
                    // ringing event to start a lookup.
                    alertActive = false;
                    lookupInProgress = false;
                    break;
            }
        }

        /**
         * Parameters are [requestType, incomingNumber]; the result is TRUE unless an error code
         * was recorded.
         */
        protected class CallLookupTask extends AsyncTask<String, String, Boolean> { // <params,
            // progress,
            // result>

            public String errorMessage = null;
            /**
             * 0 means success, -1 a network problem, -2 an auth or credentials problem, -3 any
             * other Xsi error, or else the server's own code from a request error.
             */
            public int errorCode = 0;
            int requestType = 0;
            String incomingNumber = null;
            String matchedName = null;

            @Override
            // also possible:
            // onProgressUpdate(Progress...), onCancelled()
            protected Boolean doInBackground(String... params) {
                return lookupCall(params);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onLookupResult(success);
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before each run, so errors from an earlier run do not
                // carry over.
                errorMessage = null;
                errorCode = 0;
            }

            /**
             * Fetches the list of calls and then each call's details, creating a new request
             * manager for each request. It stops at the first number that PhoneNumberUtils.compare
             * matches. With an empty incoming number, or no match, matchedName stays null and TRUE
             * is still returned, so showAlert only logs.
             */
            protected Boolean lookupCall(String... params) {
                requestType = Integer.parseInt(params[0]);
                incomingNumber = params[1];

                try {
                    if (requestType == 6) {
                        AppLogger.logVerbose(tag, "Requesting for list of all calls");

                        if (!TextUtils.isEmpty(incomingNumber)) {

                            CallIdList callIdList = userSession.createRequestManager(userSession.getLoginCredentials()).getCallBridge();

                            for (int i = 0; i < callIdList.getCallIds().size(); i++) {
                                AppLogger.logDebug(tag, "Getting the call details from the server");
                                DirectoryEntry callDetails = userSession.createRequestManager(userSession.getLoginCredentials())
                                        .getCallInfo(callIdList.getCallIds().get(i));

                                if (callDetails != null && !TextUtils.isEmpty(callDetails.getNumber())) {
                                    String debugText = String.format("Checking whether incoming call number %s matching with the callDetail number %s", incomingNumber, callDetails.getNumber());
                                    AppLogger.logDebug(tag, debugText);

                                    if (PhoneNumberUtils.compare(incomingNumber, callDetails.getNumber())) {
                                        AppLogger.logDebug(tag, "Matching!");

                                        ContactCache.CacheEntry callCache = ContactCache.getInstance().resolveContact(incomingNumber);
                                        // A name from the contact cache is preferred over the
                                        // server's name; if both are null, the name_unavailable
                                        // string is used.
                                        if (callCache.getName() != null) {
                                            matchedName = callCache.getName();
                                        } else {
                                            matchedName = callDetails.getName();
                                        }

                                        if (matchedName == null) {
                                            AppLogger.logDebug(tag, "Matched with name unavailable");
                                            matchedName = context.getString(R.string.name_unavailable);
                                        }
                                        break;
                                    } else {

                                        AppLogger.logDebug(tag, "Not matching!");
                                    }
                                }
                            }
                        }
                    }

                } catch (XsiRequestException e) {
                    // A request error takes its message and code from the server's ServiceError.
                    ServiceError error = e.getError();
                    errorMessage = error.getErrorMessage();
                    errorCode = error.getErrorCode();
                } catch (UnauthorizedXsiException e) {
                    errorMessage = e.getMessage();
                    errorCode = -2;
                } catch (MissingCredentialsException e) {
                    errorMessage = e.getMessage();
                    errorCode = -2;
                } catch (NetworkProblemException e) {
                    errorMessage = e.getMessage();
                    errorCode = -1;
                } catch (XsiException e) {
                    errorMessage = e.getMessage();
                    errorCode = -3;
                }

                if (errorCode != 0) {
                    // Request failed
                    return Boolean.valueOf(false);
                }
                //Success
                return Boolean.valueOf(true);
            }

            // this is executed after the async pass, clean up and update ui
            // here
            protected void onLookupResult(Boolean success) {

                // On failure, only auth or credential errors (-2) are shown to the user, and other
                // errors stay silent. On success, the alert shows the matched name.
                if (!success) {
                    if (errorCode == -2) {
                        AppLogger.logVerbose(tag, "Error with No Auth");
                        Toast.makeText(context, XsiSessionManager.getErrorMessage(errorMessage, errorCode),
                                Toast.LENGTH_LONG).show();
                    }
                } else {

                    AppLogger.logVerbose(tag, "Updating the UI with Toast message");
                    showAlert(matchedName);
                }
            }
        }
    }
}
