/*
 * Runs one widget-triggered call action chosen by requestType and reports the result to a
 * StatusCallback as onStatus(requestType, fromNotification, result). The result is a user-facing
 * string, or null. Type 10001 calls retrieveAllCalls. Type 10002 calls fetchCalls and, when at
 * least two calls come back, calls consultTransfer with the first two call ids. Both of these work
 * through XsiSessionManager callbacks. Every other type runs PersonaUpdateTask as an AsyncTask,
 * and its queryPersona acts only for 10003. It tests the stored credentials, then may look up this
 * device's mobile number, and records the outcome in the KEY_PERSONA_INFORMATION and
 * KEY_PERSONA_NUMBER user preferences.
 */
package org.belrito.iris.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.core.MobilityOptions;
import com.belrito.android.xsilibrary.core.ServiceError;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.ikusicloud.SmartParrot.R;

import java.util.List;
import java.util.Map;

import org.belrito.iris.callback.StatusCallback;
import org.belrito.iris.util.PreferenceUtil;

public class WidgetCallRequest {

    public static final String TAG = WidgetCallRequest.class.getSimpleName();
    private Context context;
    private int requestType;
    /**
     * Receives every outcome. The asynchronous callbacks and onPostExecute check it for null
     * before reporting.
     */
    private StatusCallback callback;
    private boolean fromNotification;
    /**
     * Written only by the catch blocks in queryPersona. errorCode stays 0 until an exception is
     * caught, and that 0 is how queryPersona tells success from failure.
     */
    private String errorMessage;
    private int errorCode;

    public WidgetCallRequest(Context mContext, int mRequestType, StatusCallback mListner, boolean isClickedFromNotification) {
        this.context = mContext;
        this.requestType = mRequestType;
        this.callback = mListner;
        this.fromNotification = isClickedFromNotification;
    }

    /**
     * Returns at once; results arrive later through the callback. Only an exception thrown while
     * starting a 10001 or 10002 request is reported straight away, through reportError.
     */
    public void execute() {
        PersonaUpdateTask serverTask;
        switch (requestType) {
            case 10001:
                try {
                    XsiSessionManager.getInstance().retrieveAllCalls(new IResultCallback() {

                        @Override
                        public void onRequestFinished(int code, Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
                            if (callback != null) {
                                String response = null;
                                // Any nonzero server error code or non-2xx HTTP status counts as
                                // failure; 111011 gets its own message.
                                long errorCode = parseErrorCode(data);
                                // Example: an ErrorInfo code of 111011 gives the move-error
                                // message whatever the HTTP status. Code 0 with HTTP 204 gives
                                // null, meaning success. Code 0 with HTTP 500 gives the generic
                                // API error.
                                if (errorCode == 111011) {
                                    response = context.getString(R.string.widget_call_move_error);
                                } else if (errorCode != 0 || httpResponseCode < 200 || httpResponseCode >= 300) {
                                    response = context.getString(R.string.widget_call_api_error);
                                }
                                callback.onStatus(requestType, fromNotification, response);
                            }
                        }
                    });

                } catch (Exception e) {
                    reportError(e);
                }
                break;
            case 10002:
                try {
                    XsiSessionManager.getInstance().fetchCalls(new IResultCallback() {

                        @Override
                        public void onRequestFinished(int code, Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
                            String response = null;
                            if (callback != null) {
                                try {
                                    // A missing Calls node or call list throws here, and the catch
                                    // below reports that as a transfer error.
                                    Variant callsVar = data.getSubValue("Calls");
                                    List<Variant> callList = callsVar.getSubValue("call*/", 4).getList();
                                    // Zero calls and exactly one call both give the same transfer
                                    // error, because a transfer needs two.
                                    if (callList == null || callList.size() == 0) {
                                        response = context.getString(R.string.widget_call_transfer_error);
                                    } else if (callList.size() > 0 && callList.size() < 2) {
                                        response = context.getString(R.string.widget_call_transfer_error);
                                    } else {
                                        // Only the first two calls are used, in list order; any
                                        // further calls are ignored.
                                        final String callIdOne = callList.get(0).getSubValue("callId", 2).getString();
                                        final String callIdTwo = callList.get(1).getSubValue("callId", 2).getString();
                                        XsiSessionManager.getInstance().consultTransfer(callIdOne, callIdTwo, new IResultCallback() {

                                            @Override
                                            public void onRequestFinished(int code, Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
                                                String response = null;
                                                // Only exactly HTTP 200 counts as success; any other
                                                // status, including other 2xx codes, reports the
                                                // transfer error.
                                                if (httpResponseCode == 200) {
                                                    response = context.getString(R.string.widget_call_transfer_success);
                                                } else {
                                                    response = context.getString(R.string.widget_call_transfer_error);
                                                }
                                                AppLogger.logDebug(TAG, "onFinishedTransfer" + data);
                                                callback.onStatus(requestType, fromNotification, response);
                                            }
                                        });
                                        // Returning here stops the outer callback from also
                                        // reporting. The transfer callback sends the only status
                                        // for this request.
                                        return;
                                    }
                                } catch (Exception e) {
                                    response = context.getString(R.string.widget_call_transfer_error);
                                    Log.e(TAG, e.getMessage(), e);
                                }
                                // Not reached once consultTransfer has been started; the transfer
                                // callback reports that outcome.
                                callback.onStatus(requestType, fromNotification, response);
                            }

                        }
                    });
                } catch (Exception e) {
                    reportError(e);
                }
                break;
            default:
                // Every type other than 10001 and 10002 comes here, but queryPersona does work
                // only for 10003. For any other type it returns null, which onPostExecute passes
                // to the callback.
                serverTask = new PersonaUpdateTask();
                // executeOnExecutor exists from API 11 onward. Using the thread pool keeps this
                // task from queueing behind other AsyncTasks on the default serial executor.
                if (Build.VERSION.SDK_INT >= 11) {
                    serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                } else {
                    serverTask.execute();
                }
                break;
        }

    }

    @SuppressWarnings("hiding")
    protected class PersonaUpdateTask extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... params) {
            return queryPersona(params);
        }

        protected Object queryPersona(Void... params) {
            Object response = null;
            switch (requestType) {
                case 10003:
                    MobilityOptions responseData = null;
                    boolean callFromHiddenState = false;

                    try {
                        // When credentials exist and testCredentials returns true, the task ends
                        // early with persona 1001. When it returns false, or there are no
                        // credentials, the phone-number lookup follows.
                        if (XsiSessionManager.getInstance().getLoginCredentials() != null) {
                            callFromHiddenState = XsiSessionManager.getInstance().testCredentials(XsiSessionManager.getInstance().getLoginCredentials());
                        }
                    } catch (XsiRequestException e) {
                        // Each exception maps to an errorCode: the server's own code for request
                        // errors, -2 for unauthorized or missing credentials, -1 for network
                        // problems, and -3 for any other Xsi failure.
                        ServiceError xsiError = e.getServiceError();
                        errorMessage = xsiError.getErrorMessage();
                        errorCode = xsiError.getErrorCode();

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
                    // If the credential test fails, its message is returned and the persona
                    // preferences are not touched.
                    if (errorCode != 0) {
                        response = errorMessage;
                    } else {
                        // Persona 1001 is stored and any persona number removed. The response is
                        // still null, so the callback sees success.
                        if (callFromHiddenState) {
                            PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", 1001);
                            PreferenceUtil.removeUserKey("KEY_PERSONA_NUMBER");
                            return response;
                        }
                        // Without a stored "uPhoneNo" value no lookup happens, the preferences
                        // stay unchanged, and the result is null.
                        final String thisMobileNumber = PreferenceUtil.getUserString("uPhoneNo", null);
                        if (!TextUtils.isEmpty(thisMobileNumber)) {
                            try {
                                if (XsiSessionManager.getInstance().getLoginCredentials() != null) {
                                    // responseData stays null when there are no credentials, so
                                    // the block further down writes nothing.
                                    responseData = XsiSessionManager.getInstance().getPhoneNumberInfo(XsiSessionManager.getInstance().getLoginCredentials(), thisMobileNumber);
                                }
                            } catch (XsiRequestException e) {
                                ServiceError xsiError = e.getServiceError();
                                errorMessage = xsiError.getErrorMessage();
                                errorCode = xsiError.getErrorCode();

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
                                // Error codes 18818, 18825, 18826, 4410 and 4804 are not reported
                                // to the callback. They fall back to the profile's own phone
                                // number with persona 1002, or to persona -1 when that number is
                                // empty. Any other code returns its message at once.
                                switch (errorCode) {
                                    case 18818:
                                    case 18825:
                                    case 18826:
                                    case 4410:
                                    case 4804:
                                        UserProfileData mProfileData = XsiSessionManager.getInstance().getUserProfileData();
                                        if (!TextUtils.isEmpty(mProfileData.getOwnPhoneNumber())) {
                                            PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", 1002);
                                            PreferenceUtil.putUserString("KEY_PERSONA_NUMBER", mProfileData.getOwnPhoneNumber());
                                        } else {
                                            PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", -1);
                                        }
                                        break;
                                    default:
                                        response = errorMessage;
                                        return response;
                                }
                            }
                            // After a tolerated error responseData is null, so the fallback above
                            // stands. On success, a mobility calling line id stores persona 1003
                            // with this device's number; otherwise the same profile-number
                            // fallback applies.
                            if (responseData != null) {
                                if (responseData.isMobilityCallingLineId()) {
                                    PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", 1003);
                                    PreferenceUtil.putUserString("KEY_PERSONA_NUMBER", thisMobileNumber);
                                } else {
                                    UserProfileData mProfileData = XsiSessionManager.getInstance().getUserProfileData();
                                    if (!TextUtils.isEmpty(mProfileData.getOwnPhoneNumber())) {
                                        PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", 1002);
                                        PreferenceUtil.putUserString("KEY_PERSONA_NUMBER", mProfileData.getOwnPhoneNumber());
                                    } else {
                                        PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", -1);
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            AppLogger.logDebug(TAG, "OnPostExecute : " + result);
            // Passes null for success or nothing to report, or the error message string.
            if (callback != null) {
                callback.onStatus(requestType, fromNotification, result);
            }
        }

    }

    /**
     * The exception is not logged or inspected; every startup failure reports the generic API
     * error message.
     */
    private void reportError(Exception e) {
        callback.onStatus(requestType, fromNotification, context.getString(R.string.widget_call_api_error));
    }

    /**
     * Returns the ErrorInfo errorCode. Returns 0 when there is no ErrorInfo or when reading it
     * throws, including when data is null. The caller reads 0 as "no server error".
     */
    private long parseErrorCode(Variant data) {
        try {
            Variant errorInfo = data.getSubValue("ErrorInfo");
            if (errorInfo != null) {
                return errorInfo.getSubValue("errorCode", 1).getInt();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return 0;
    }
}
