/*
 * Drives sign-in and the steps that follow it against an XSI server. signIn performs a full login:
 * it normalizes the server URL, can refresh reseller branding, builds XsiCredentials, and loads
 * the protocol version, profile and call-forwarding settings into the XsiSessionManager singleton.
 * It turns any failure into a user message. It also saves the profile as JSON under the per-user
 * PROFILE_DATA preference, which fastSignIn reads later to skip the profile request. signInAsync
 * wraps fastSignIn in an Observable that emits a status code, while launchHomeScreen and
 * switchToMobileLinkIfEnabled finish the flow.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.DeviceSettings;
import com.belrito.android.xsilibrary.core.ProtocolVersion;
import com.belrito.android.xsilibrary.core.ServiceError;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.google.gson.Gson;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.logging.LogManager;

import rx.Observable;
import rx.Subscriber;

/**
 * Every member is static and the class has no fields, so all state lives in singletons such as
 * XsiSessionManager and HttpManager and in the preference stores.
 */
public class LoginHelper {
	/**
	 * Shows the dialog when password is expired
	 */
	public static void showUpdatePasswordDialog(final BaseFragmentActivity activity)
	{
	    UpdatePasswordFragment updatePassword = new UpdatePasswordFragment();
	    Bundle b = new Bundle();
	    b.putBoolean(UpdatePasswordFragment.passwordExpiredKey, true);
        updatePassword.setArguments(b);
	    // The fragment gets passwordExpiredKey set to true and is registered under
	    // UpdatePasswordFragment.TAG, the same tag that dismissUpdatePasswordDialog looks up.
	    activity.getFragmentDelegate().showDialog(updatePassword, UpdatePasswordFragment.TAG);
	}
	
	/**
     * Hide the update password dialog.
     */
    public static void dismissUpdatePasswordDialog(final BaseFragmentActivity activity) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // If no fragment with that tag is attached, nothing happens.
        Fragment fragment = fragmentManager.findFragmentByTag(UpdatePasswordFragment.TAG);
        if (fragment != null && fragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment)fragment).dismiss();
        }
    }
    
    /**
     * Observable.create runs nothing until subscription, and then everything, including the
     * synchronous server calls inside fastSignIn, runs on the subscribing thread unless the caller
     * applies a scheduler. Each path emits one code and then completes: 101 when there is no
     * active network, 102 when fastSignIn fails, and 100 when it succeeds.
     */
    public static Observable<Integer> signInAsync(final Activity activity, final String loggedInUserName,final String loggedInPassword,
			final int loggedInTokenType) {
		return Observable.create(new Observable.OnSubscribe<Integer>() {

			@Override
			public void call(Subscriber<? super Integer> subscriber) {
				// The server address and actions path come from global preferences, which the
				// branding handler in signIn may have overwritten with reseller values. Either one
				// is null if it was never stored.
				String path = PreferenceUtil.getGlobalString("uServerAdd", null);
				final String uServerAdd = path;
				String action = PreferenceUtil.getGlobalString("uAction", null);
				String uAction = action;
				Analytics.getInstance().trackAutomaticLogin();
				final NetworkInfo activeNetworkInfo = NetworkStatus
						.getActiveNetworkInfo(activity);
				// With no active network, credentials are stored and a request manager is built
				// without contacting the server.
				if (activeNetworkInfo == null) {
					XsiCredentials loginCredentials = new XsiCredentials(loggedInUserName, loggedInPassword,
							loggedInTokenType, uServerAdd, uAction, true);
					XsiSessionManager.getInstance().setLoginCredentials(loginCredentials);
					XsiSessionManager.getInstance().createRequestManager(
							XsiSessionManager.getInstance().getLoginCredentials());
					subscriber
							.onNext(101);
				} else {
					XsiCredentials loginCredentials = new XsiCredentials(loggedInUserName, loggedInPassword, loggedInTokenType,
						         uServerAdd,
								uAction,
								true);
					XsiSessionManager.getInstance().setLoginCredentials(loginCredentials);
					// Any raw config cached by HttpManager is handed to the calling module before
					// fast sign-in. An empty or null config is skipped.
					String rawXMLData = HttpManager.getInstance().getRawConfig();
					if (!TextUtils.isEmpty(rawXMLData)) {
						CallingModuleManager.getInstance().setConfigXml(rawXMLData);
					}
					
					// fastSignIn stores credentials again with the same values before it makes its
					// own calls.
					if (!fastSignIn(activity, loggedInUserName, loggedInPassword, loggedInTokenType, uServerAdd, uAction)) {
						subscriber
						.onNext(102);
					}					
						else {
							subscriber
							.onNext(100);
						} 
				}
				subscriber.onCompleted();

			}			
		});
	}
 
    /**
     * Restores a session from stored data instead of running the full signIn flow. It returns true
     * on success and false whenever the regular login should run instead. It goes on only if the
     * per-user KEY_GCM_TOKEN preference exists and a profile is available, either in memory or in
     * the PROFILE_DATA JSON saved by signIn. Every exception is logged and turned into false, so
     * work finished before the failure, such as stored credentials, version or settings, stays in
     * the singletons.
     */
    public static boolean fastSignIn(Activity mainActivity,String username, String password, int token, String serverAdd, String xsiActionPath) {
		AppLogger.logDebug("LoginHelper", "LoginHelper doing FastSignIn from " + mainActivity);
		String user = PreferenceUtil.getUserString("KEY_GCM_TOKEN", null);
		UserProfileData destUserProfile;
		XsiClient mManager;
		
		if (user != null) {
			try {
				Gson gson = new Gson();
				destUserProfile = XsiSessionManager.getInstance().getUserProfileData();
				// The in-memory profile takes precedence, and the stored JSON is parsed only when
				// it is absent. A missing preference makes Gson return null, which ends fast
				// sign-in with false.
				if (destUserProfile == null) {
					// profile data not available in memory, try to get the one stored from previous SignIn attempt
					AppLogger.logDebug("LoginHelper", "Get stored profile data");
					String strProfileData = PreferenceUtil.getUserString("PROFILE_DATA", null);
					destUserProfile = gson.fromJson (strProfileData, UserProfileData.class);
					if (null == destUserProfile) {
						return false;
					}
					XsiSessionManager.getInstance().setUserProfileData(destUserProfile);
				}
			} catch (Exception e) {
				AppLogger.logException("LoginHelper", "Fast Login failed, trying regular login flow", e);
				return false;
			}
			
			try {
				HttpManager httpManager = HttpManager.getInstance();
				
			
				// In UCaaS mode the API version is fetched before any XSI call.
				if (IrisUtils.isUcaasMode()) {
					httpManager.fetchUcaasApiVersion();
				}
				XsiSessionManager xsiSession = XsiSessionManager.getInstance();
				final XsiCredentials loginCredentials = new XsiCredentials(username,
						 password,
						 token,
						 serverAdd,
						xsiActionPath,
						 true);
				XsiSessionManager.getInstance().setLoginCredentials(loginCredentials);
				// The client is built from the credentials just stored, so every later call here
				// uses this server and actions path.
				mManager = xsiSession.createRequestManager(xsiSession.getLoginCredentials());
				
				XsiSessionManager.getInstance().setUserProfileData(destUserProfile);
				
				ProtocolVersion xsiVerions = mManager.fetchXsiVersion();
				xsiSession.setBroadWorksVersion(xsiVerions);
				
				ContactsManager.getInstance().updateOwnProfile();
				
				// Forwarding settings are put into the session before CallSettingsManager reloads
				// and presence is refreshed.
				CallSettings2 settings = mManager.getCallForwardingSettings();
				xsiSession.setCallSettingsData(settings);
				
				
				CallSettingsManager.getInstance().reload();
				PresenceManager.getInstance().refreshPresenceSettings(true);
				
				// Mobile-link mode repeats the setup that switchToMobileLinkIfEnabled performs:
				// landing target, bridge data, Firebase token, calling-module init and restore
				// info. Other modes request the device config instead, using device details saved
				// in user preferences.
				if (IrisUtils.isMlMode()) {
					HttpManager.getInstance().getLandingTargetType();
					
					CallingModuleManager.getInstance().loadXsiBridgeData();
					
					HttpManager.getInstance().registerFirebaseToken();
					CallingModuleManager.getInstance().initialize();
					
					AppPrefs.storeRestoreInfo(null, settings);
				}
				else {
					String deviceUrl = PreferenceUtil.getUserString("IHS_DEVICE_URL", null);
					String deviceUserName = PreferenceUtil.getUserString("IHS_DEVICE_USERNAME", null);
					String devicePassword = PreferenceUtil.getUserString(
											"IHS_DEVICE_PASSWORD", null);
					String iHSDeviceName = PreferenceUtil.getUserString(
							"KEY_IHS_DEVICE_NAME", null);
					String iHSDeviceLevel = PreferenceUtil.getUserString(
							"KEY_IHS_DEVICE_LEVEL", null);
					DeviceSettings deviceSetting = new DeviceSettings();
					deviceSetting.setDeviceTypeUrl(deviceUrl);
					deviceSetting.setUserName(deviceUserName);
					deviceSetting.setPassword(devicePassword);
					deviceSetting.setDeviceName(iHSDeviceName);
					deviceSetting.setDeviceLevel(iHSDeviceLevel);
					// Any of the stored device values may be null, and they are passed through
					// unchanged.
					httpManager.getConfig(deviceSetting,IrisUtils.getConfigFileName(), true);
				}
				
				((IrisApp) mainActivity.getApplication()).setLoggedIn(true);
				
				HttpManager.getInstance().requestBwksPortalNumber();
				
				return true;
			} catch (Exception e) {
				AppLogger.logException("LoginHelper", "Fast Login failed, trying regular login flow", e);
				return false;
			}
		}
		
		return false;
	}
    
 
	
	/**
	 * Finishes a successful login on the UI side. It marks the app as logged in, prepares the
	 * user's vCard directory, hides progress, and starts HomeScreenActivity with launch_login set
	 * and the actions path in launch_bwks. Finishing the current activity removes it from the back
	 * stack.
	 */
	public static void launchHomeScreen(Activity activity, String uAction) {
		
		CallingModuleManager.getInstance().reInitialize();
		
		((IrisApp) activity.getApplication()).setLoggedIn(true);
		storeUserName(activity);
		
		/**
		 * Log Manager
		 */
		boolean isloggingEnabled = LogManager.getInstance(activity)
				.isFileLoggingEnabled();

		// Re-applies the persisted file-logging flag so the logger state matches the stored
		// setting.
		LogManager.getInstance(activity).setLoggingEnabled(isloggingEnabled);

		IrisUtils.hideProgress();
		Intent homeScreenIntent = new Intent(activity,
				HomeScreenActivity.class);
		homeScreenIntent.putExtra("launch_login", true);
		
		homeScreenIntent.putExtra("launch_bwks", uAction);
		activity.startActivity(homeScreenIntent);
		activity.finish();
	}
	
	
	public static void storeUserName(final Activity activity) {

		// The directory is named from the global uName preference, and a null value is passed on
		// as is.
		String userName = PreferenceUtil.getGlobalString(
				"uName", null);
		((IrisApp) activity.getApplicationContext())
				.createVCardDirectory(userName);
	}
	

	
	
	
	
    /**
     * Signs the user in; returns an error message, or null on success.
     */
    public static String signIn(final Activity activity, final XsiSessionManager xsiManager, final boolean refreshResellerBranding, final String ucaasURL, final int tokenType, final String... params) {
        String errorMessage = null;
        int errorId;
        String serverURL = params[2].trim();
        if (!serverURL.startsWith("http://") && !serverURL.startsWith("https://")) {
            serverURL = "https://" + serverURL;
        }
        // The network and URL checks return their localized message directly, which skips both the
        // progress hiding and the error-code mapping below.
        if (!IrisUtils.isNetworkAvailable()) {
            errorMessage = activity.getString(R.string.networkerror);
        }
        else {
            if (!URLUtil.isValidUrl(serverURL)) {
                errorMessage = activity.getString(R.string.invalid_server_host);
            }
            else {
            	CallSettings2 callSettings = null;
            	
                try {
                	
                	IrisApp.AppMode appMode = ((IrisApp) activity.getApplicationContext()).getAppMode();
                	// An unset app mode defaults to FULL_MODE before login proceeds.
                	if (appMode == null) {
                		((IrisApp) activity.getApplicationContext()).setAppMode(IrisApp.AppMode.FULL_MODE);
                	}
                	
                	
                	// When branding is refreshed, the subscriber saves the reseller response and
                	// can overwrite the global uServerAdd and uAction preferences that signInAsync
                	// reads on later starts.
                	if (refreshResellerBranding) {
                		final Subscriber<DynamicBrandingResponse> resellerData = new Subscriber<DynamicBrandingResponse>() {
        	                
        	                @Override
        	                public void onNext(DynamicBrandingResponse response) {
        	                	handleBrandingResponse(response);
        	                }
        	                
        	                @Override
        	                public void onCompleted() {
        	                    AppLogger.logDebug("LoginHelper", "onCompleted");
        	                }
        	                
        	                @Override
        	                public void onError(Throwable e) {
        	                    AppLogger.logException("LoginHelper", e.getMessage(), e);
        	                }
        	            
	        	            // If a branding is already stored and the new response reports a newer
	        	            // version, the cached logo is deleted. The response is then saved and
	        	            // applied, and a non-empty endpoint or actions path replaces the
	        	            // stored one. A null response is only logged.
	        	            public void handleBrandingResponse(final DynamicBrandingResponse dynamicBrandingResponse) {
	        	                // compare the new response received from reseller api with
	        	                // one stored in preferences.
	        	                // Delete the image logo cache if new response has a newer
	        	                // version code
	        	            	
	        	                if (dynamicBrandingResponse != null) {
	        	                    final DynamicBrandingResponse oldDynamicBrandingResponse = Branding.getBranding();
	        	                    if (null != oldDynamicBrandingResponse) {
	        	                        if (dynamicBrandingResponse.isNewVersion(oldDynamicBrandingResponse)) {
	        	                            Branding.deleteCachedLogo(IrisUtils.getContext());
	        	                        }
	        	                    }
	        	                    AppLogger.logDebug("LoginHelper", "Dynamic Branding Response is: " + dynamicBrandingResponse);
	        	                    PreferenceUtil.putGlobalString("KEY_DYNAMIC_BRANDING",
	        	                            dynamicBrandingResponse.toString());
        	
	        	                    // Always mark this flag as true
	        	                    PreferenceUtil.putGlobalBoolean("SELF_ACTIVATION", true);
        	
	        	                    IrisUtils.applyBrandingResponse(dynamicBrandingResponse);
        	
	        	                    if (!TextUtils.isEmpty(dynamicBrandingResponse.getXsiEndpointUrl())) {
	        	                        PreferenceUtil.putGlobalString("uServerAdd",
	        	                                dynamicBrandingResponse.getXsiEndpointUrl());
	        	                    }
        	
	        	                    if (!TextUtils.isEmpty(dynamicBrandingResponse.getXsiActionsPath())) {
	        	                        PreferenceUtil.putGlobalString("uAction",
	        	                                dynamicBrandingResponse.getXsiActionsPath());
	        	                    }
        	
	        	                }
	        	                else {
	        	                    AppLogger.logDebug("LoginHelper", "Dynamic Branding Response is null");
	        	                }
	        	            }
	        	
	                	};
                		// params[0] is sent as the user for the reseller lookup.
                		HttpManager.getInstance().getResellerDetailsForUser(params[0], resellerData, false);
                		
                		//Update the URLs with those received from reseller branding api.
                		if (!serverURL.equalsIgnoreCase(Branding.getEndpointUrl())) {
                			serverURL = Branding.getEndpointUrl();
                		}
                		if (!params[3].equalsIgnoreCase(Branding.getActionsPath())) {
                			params[3] = Branding.getActionsPath();
                		}
                	}
                	
                	if (IrisUtils.isUcaasMode()) {
                		HttpManager.getInstance().fetchUcaasApiVersion();
                	}
                	
                	// Unlike fastSignIn, this method stores the credentials on the session only
                	// after fetchXsiVersion succeeds.
                	final XsiCredentials cred = new XsiCredentials(params[0], 
																   params[1],
															       tokenType,
															       serverURL, 
															       params[3],
															       true);
					final XsiClient mManager = xsiManager.createRequestManager(cred);
					
					final ProtocolVersion xsiVerions = mManager.fetchXsiVersion();
					xsiManager.setBroadWorksVersion(xsiVerions);
					xsiManager.setLoginCredentials(cred);
					
					// switchUser runs before the profile JSON is written, so PROFILE_DATA lands in
					// this user's preferences, where fastSignIn later looks for it.
					final UserProfileData destUserProfile = mManager.getUserProfile();
					Gson gson = new Gson();
					String strProfileData = gson.toJson (destUserProfile);
					
					PreferenceUtil.getInstance().switchUser(params[0]);
					// store profileData for later access
					PreferenceUtil.putUserString("PROFILE_DATA", strProfileData);

					long passwordDialogTime = PreferenceUtil.getInstance().getPasswordDialogTime(params[0]);
					// A non-zero password-dialog time below one minute (60 * 1000 = 60000) makes
					// the profile report Integer.MAX_VALUE expiry days. For example, a stored
					// 30000 sets the value to "2147483647".
					if (passwordDialogTime != 0 && passwordDialogTime < 60 * 1000l) {
						destUserProfile.setPasswordExpiresDays(String.valueOf(Integer.MAX_VALUE));
					}
					xsiManager.setUserProfileData(destUserProfile);
					
					ContactsManager.getInstance().updateOwnProfile();
					
					callSettings = mManager.getCallForwardingSettings();
					xsiManager.setCallSettingsData(callSettings);
					
					
					// callSettings is assigned just above, so it is non-null in the error handling
					// only when the failure came from the license check, the device selection or
					// the portal request.
					xsiManager.checkLicense();
					xsiManager.selectConnectDevice();
                	
                	HttpManager.getInstance().requestBwksPortalNumber();
                	return null;
                } 
                catch (UnauthorizedXsiException e) {
                    errorId = -2;
                    errorMessage = e.getMessage();
                    PreferenceUtil.getInstance().removePassword();
                }
                catch (HttpXsiException e) {
                    errorId = -1;
                    errorMessage = e.getMessage();
                    // The HTTP error code is used only while the network is available. Otherwise
                    // the code stays -1 and goes to the default branch.
                    if (IrisUtils.isNetworkAvailable()) {
                        errorId = e.getErrorCode();
                    }
                }
                catch (XsiRequestException e) {
                    ServiceError error = e.getServiceError();
                    errorId = error.getErrorCode();
                    errorMessage = error.getErrorMessage();
                }
                catch (MissingCredentialsException e) {
                    errorId = -2;
                    errorMessage = e.getMessage();
                    PreferenceUtil.getInstance().removePassword();
                }
                catch (XsiException e) {
                    errorId = -3;
                    errorMessage = e.getMessage();
                }
                catch (final Exception e) {
                    errorId = -3;
                    errorMessage = e.getMessage();
                }
                
                // hideProgress is posted to the UI thread because this method runs on whatever
                // thread called it.
                activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						IrisUtils.hideProgress();
					}
				});
                
            	// A code of 0 clears the message. A code of -3 falls back to the network-error
            	// text when the message is empty. A code of -4 either loads the UCaaS config or
            	// tries mobile link, and clears the message when that succeeds. Any other code is
            	// formatted by XsiSessionManager.getErrorMessage.
            	switch (errorId) {
            		case -4:
            			// device profile was not available, could be ML
            			if (IrisUtils.isUcaasMode()) {
            				AppLogger.logDebug("LoginHelper", "Device profile not available, get UCaaS config");
            				HttpManager.getInstance().getConfig(null, null, false);
            				errorMessage = null;
            			}
            			else {
            				// Mobile link can only be chosen when forwarding settings were fetched
            				// before the failure. Otherwise callSettings is null, the switch
            				// returns false, and the formatted error is returned.
            				boolean result = switchToMobileLinkIfEnabled((IrisApp) activity.getApplicationContext(), callSettings);
            				if (result) {
            					errorMessage = null;
            					break;
            				}
            				errorMessage = XsiSessionManager.getErrorMessage(errorMessage, errorId);
            			}
            			break;
            		case 0:
            			errorMessage = null;
            			break;
            		case -3:
            			if (TextUtils.isEmpty(errorMessage)) {
            				errorMessage = activity.getString(R.string.networkerror);
            			}
            			break;
            		default:
            			errorMessage = XsiSessionManager.getErrorMessage(errorMessage, errorId);
            			break;
            	}
            }
        }
        return errorMessage;
    }
    
	/**
	 * Switches to mobile-link mode only when the mobilelinkenabled resource is true, callSettings
	 * is non-null and feature 210 is supported. It then clears config details, runs the
	 * mobile-link setup and disables the launcher entry. The return value tells whether the switch
	 * happened.
	 */
	public static boolean switchToMobileLinkIfEnabled(IrisApp app, CallSettings2 callSettings) {
		boolean result = false;
		if (app.getResources().getBoolean(R.bool.mobilelinkenabled) && callSettings != null
				&& callSettings.isFeatureSupported(210)) {
			AppLogger.logDebug("LoginHelper", "Device profile not available, ML enabled");
			result = true;
			app.setAppMode(IrisApp.AppMode.ML_MODE);
			XsiSessionManager.getInstance().setConfigDetails(null);
			HttpManager.getInstance().getLandingTargetType();
			CallingModuleManager.getInstance().loadXsiBridgeData();
			HttpManager.getInstance().registerFirebaseToken();
			CallingModuleManager.getInstance().initialize();
			AppPrefs.storeRestoreInfo(null, callSettings);
			hideLauncherActivity(app);
		}
		return result;
	}
	
	
	/**
	 * Disables the launcher activity component by class name. DONT_KILL_APP keeps the running
	 * process alive. Any failure is logged and ignored.
	 */
	private static void hideLauncherActivity(final Context context) {
		try {
			final PackageManager pm =  context.getApplicationContext().getPackageManager();
			final ComponentName componentName = new ComponentName(context.getPackageName(), "org.belrito.iris.LauncherActivity");
			pm.setComponentEnabledSetting(componentName,
				    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				    PackageManager.DONT_KILL_APP);
		} catch (Exception  e) {
            AppLogger.logException("LoginHelper", e.getMessage(), e);
		}
	}
}
