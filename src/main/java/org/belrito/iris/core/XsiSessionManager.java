/*
 * Holds one app-wide session for an XSI telephony account and routes most server calls through a
 * single lazily created XsiClient. The client comes from createRequestManager or
 * restoreCredentials (which rebuilds it from saved preferences), and logout or clearSession drops
 * it along with the cached profile, settings, feature codes, devices and bridge ids. Contact
 * lookups go either to HttpManager or to the XSI client, depending on IrisUtils.isUcaasEnabled(),
 * and each found contact's bridge id is resolved into the shared bridgeIdCache. It also turns
 * configuration flags into stored calling-option preferences, and it authenticates against a hub
 * endpoint through Retrofit and a five-thread executor. init must run before getInstance returns
 * anything but null.
 */
package org.belrito.iris.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.ServicePreferences;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.http.HttpAuthenticator;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiResponseListener;
import com.belrito.android.xsilibrary.conference.ConferenceBridge;
import com.belrito.android.xsilibrary.conference.ConferenceRoomData;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.DeviceSettings;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.MobilityOptions;
import com.belrito.android.xsilibrary.core.ProtocolVersion;
import com.belrito.android.xsilibrary.core.ServiceError;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.rest.IResultCallback;
import com.belrito.xsicore.XsiManager;
import com.google.gson.Gson;
import com.ikusicloud.SmartParrot.R;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.UCaaSSubscriberDetails;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HubRestInterface;
import org.belrito.iris.util.FeatureFlags;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Retrofit;

import rx.Observable;
import rx.Subscriber;

public class XsiSessionManager {

	/**
	 * Maps a contact's bridge user id to its resolved bridge number or conference id. It is filled
	 * by cacheBridgeId and getBridgeId, read by resolveBridgeId, and emptied by clearSession.
	 */
	public static HashMap<String, String> bridgeIdCache = new HashMap<String, String>();

	private static final String TAG = "XSIManager";
	private static XsiSessionManager instance;
	private static Context appContext;

	/**
	 * Set on login or by restoreCredentials; isLoggedIn and getLoginUsername depend on it being
	 * non-null.
	 */
	private XsiCredentials loginCredentials;
	/**
	 * Shared XSI client. It is only created when null, so later credentials passed to
	 * createRequestManager are ignored until logout or clearSession(true) clears it.
	 */
	private XsiClient requestManager;
	private UserProfileData userProfile;
	private CallSettings2 callSettings;

	private ProtocolVersion broadWorksVersion;
	private String fullUserId;
	private List<DirectoryType> serviceTypes = new ArrayList<>();
    /**
     * Result of requestFacCode, reused until clearFacData or clearSession sets it back to null.
     */
    private FeatureAccessCodes facData;
	private ExecutorService executor;
	private HubRestInterface hubInterface;
	private ConfigDetailsBean configDetails;
	/**
	 * Device list from the last selectConnectDevice call.
	 */
	private List<DeviceSettings> devices;

	/**
	 * Creates the singleton on the first call only, but later calls still replace the shared
	 * context.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new XsiSessionManager();
		}
		instance.appContext = context;
	}

	/**
	 * The service type list always starts with the enterprise directory.
	 */
	private XsiSessionManager() {
		serviceTypes.add(DirectoryType.ENTERPRISE);
	}

	public static XsiSessionManager getInstance() {
		return instance;
	}

	/**
	 * The listener built here broadcasts a sign-out intent when the client reports a sign-out.
	 */
	public XsiClient createRequestManager(XsiCredentials cred) {
		if (requestManager == null)
			requestManager = new XsiClient(appContext, cred, createSignOutListener(), IrisUtils.getUserAgent());
		return requestManager;
	}

	/**
	 * Sign-out runs on its own thread, and the client is nulled only when that thread ends.
	 * clearSession(false) therefore clears the other state at once while leaving requestManager
	 * for the thread to release.
	 */
	public void logout() {
		if (null != requestManager) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						requestManager.signOut();
					} catch (Exception e) {
						AppLogger.logException(TAG, e.getMessage(), e);
					}
					requestManager = null;

				}
			}).start();
		}
		clearSession(false);
	}

	/**
	 * forceClear drops the client immediately instead of waiting for a logout thread.
	 */
	public void clearSession(boolean forceClear) {
		if (forceClear)
			requestManager = null;
		setUserProfileData(null);
		setLoginCredentials(null);
		setCallSettingsData(null);
		configDetails = null;
		fullUserId = null;
		facData = null;
		devices = null;
		// Clearing Bridge Id Cache
		bridgeIdCache.clear();
	}

	/**
	 * Codes -1, -2, -4, 1 and 4 return only the localized text. Any other code is prefixed, so
	 * 6004 gives " 6004" plus a newline plus its localized string, while an unmapped code 500 with
	 * a null message gives " 500.".
	 */
	public static String getErrorMessage(String errorMsg, int errorCode) {
		String message = localizeError(appContext, errorMsg, errorCode);
		AppLogger.logDebug(TAG, message + " - Error code: " + errorCode);
		if ((errorCode != -1) && (errorCode != -2) && (errorCode != -4)
				&& (errorCode != 1) && (errorCode != 4)) {
			String msg = " " + errorCode;
			if (message != null)
				msg += "\n" + message;
			else
				msg += ".";
			message = msg;
		}

		return message;
	}

	/**
	 * Replaces errorMsg with a string resource for known codes; unknown codes keep the caller's
	 * message unchanged, which may be null.
	 */
	private static String localizeError(Context context, String errorMsg, int errorCode) {
		switch (errorCode) {
		case -1:
			errorMsg = context.getString(R.string.networkerror);
			break;
		case -2:
			errorMsg = context.getString(R.string.invalidpassword);
			break;
		case -4:
			String appName = context.getString(R.string.app_name);
			errorMsg = String.format(context.getString(R.string.bw_error_configuration_not_assigned), appName);
			// The configuration-not-assigned resource holds HTML, so Html.fromHtml strips the
			// markup to plain text.
			errorMsg = Html.fromHtml(errorMsg).toString();
			break;
		case 1:
			errorMsg = context.getString(R.string.invalid_server_host);
			break;
		case 4:
			errorMsg = context.getString(R.string.invalid_server_path);
			break;
		case 111020:
			errorMsg = context.getString(R.string.bw_error_111020);
			break;
		case 111021:
			errorMsg = context.getString(R.string.bw_error_111021);
			break;
		case 111022:
			errorMsg = context.getString(R.string.bw_error_111022);
			break;
		case 111023:
			errorMsg = context.getString(R.string.bw_error_111023);
			break;
		case 111024:
			errorMsg = context.getString(R.string.bw_error_111024);
			break;
		case 111025:
			errorMsg = context.getString(R.string.bw_error_111025);
			break;
		case 6004:
			errorMsg = context.getString(R.string.bw_error_6004);
			break;
		}
		return errorMsg;
	}

	public ProtocolVersion getBroadWorksVersion() {
		return broadWorksVersion;
	}

	/**
	 * Also copies the version into the CallSettings singleton so both places agree.
	 */
	public void setBroadWorksVersion(ProtocolVersion versions) {
		broadWorksVersion = versions;
		CallSettings.getInstance().setBroadWorksVersion(versions);
	}

	/**
	 * Returns false while no version is known.
	 */
	public boolean isVersion20OrLater() {
		return (broadWorksVersion != null) && (broadWorksVersion.getMajor() >= 20);
	}

	public String getStoredPhoneNumber() {
		return PreferenceUtil.getUserString("uPhoneNo", null);
	}

	public UserProfileData getUserProfileData() {
		return userProfile;
	}

	/**
	 * Passes the profile, including null, on to CallingModuleManager. The business-number
	 * preference is written only for a non-null profile, so clearing the profile leaves the last
	 * stored number.
	 */
	public void setUserProfileData(UserProfileData userProfileData) {
		userProfile = userProfileData;

		// Dispatch UserProfile in AppLogger
		if (userProfileData != null) {
			AppLogger.logDebug(TAG, "User Profile Data:" + userProfileData.getName());
			AppLogger.logDebug(TAG, "User Profile Data:" + userProfileData.getImpId());
			AppLogger.logDebug(TAG, "User Profile Data:" + userProfileData.getEmailAddress());
			AppLogger.logDebug(TAG, "User Profile Data:" + userProfileData.getFirstName());
		} else {
			AppLogger.logDebug(TAG, "User Profile Data is null");
		}

		CallingModuleManager.getInstance().setUserProfile(userProfileData);

		if (userProfileData != null) {
			String ownPhoneNumber = userProfileData.getOwnPhoneNumber();
			PreferenceUtil.putUserString("KEY_CALL_FROM_BUSINESS_NUMBER", ownPhoneNumber);
		}
	}

	public void setCallSettingsData(CallSettings2 callSettingsData) {
		callSettings = callSettingsData;
	}

	/**
	 * A cached value is emitted at once. Otherwise each subscription checks again, and if still
	 * null starts a thread that fetches through getCallHistory and stores the result.
	 */
	public Observable<FeatureAccessCodes> requestFacCode() {
		AppLogger.logVerbose(TAG, "Requesting server for FAC code");
		return (facData != null) ? Observable.just(facData)
				: Observable.create(new Observable.OnSubscribe<FeatureAccessCodes>() {
			@Override
			public void call(final Subscriber<? super FeatureAccessCodes> subscriber) {

						if (facData == null) {
							new Thread(() -> {
							try {
								facData = requestManager.getCallHistory();
							} catch (Exception e) {
								AppLogger.logException(TAG, e.getMessage(), e);
							} finally {
								subscriber.onNext(facData);
								subscriber.onCompleted();
							}
						}).start();
				} else {
					subscriber.onNext(facData);
					subscriber.onCompleted();
				}
			}
		});
	}

	public CallSettings2 getCallSettingsData() {
		return callSettings;
	}

	public void changePassword(String oldPassword, String newPassword)
			throws XsiException {
		requestManager.changePassword(oldPassword, newPassword);
	}

	public List<DeviceSettings> getDevices() {
		return devices;
	}

	/**
	 * Takes the first device whose type starts, ignoring case, with the tablet or mobile connect
	 * type string and applies it. It returns true even if connectDevice skipped it for an invalid
	 * URL. An XsiException gives false, and finding no match throws error code -4, which
	 * getErrorMessage shows as configuration-not-assigned.
	 */
	public boolean selectConnectDevice() throws XsiRequestException {
		boolean bRet = false;
		int resId;
		try {
			devices = requestManager.getCallServices();
			if (appContext.getResources().getBoolean(R.bool.isTablet)) {
				resId = R.string.device_type_connect_tablet;
			} else {
				resId = R.string.device_type_connect_mobile;
			}
			for (DeviceSettings device : devices) {
				if (device.getDeviceType().toLowerCase().startsWith(appContext.getString(resId).toLowerCase())) {
					connectDevice(device);
					bRet = true;
					break;
				}
			}

			if (bRet)
				return bRet;

		} catch (XsiException xsiException) {
			AppLogger.logException(TAG, xsiException.getMessage(), xsiException);
			return false;
		}

		AppLogger.logDebug(TAG, "Connect service not associated to this user");
		ServiceError error = new ServiceError(-4, null);
		throw new XsiRequestException(error);
	}

	/**
	 * Only a valid device URL leads to storing the device's URL, credentials, name and level and
	 * then requesting its configuration file through HttpManager.
	 */
	private void connectDevice(DeviceSettings device) {
		String deviceURL = device.getDeviceTypeUrl();
		if (URLUtil.isValidUrl(deviceURL)) {
			HttpManager manager = HttpManager.getInstance();
			PreferenceUtil.putUserString("IHS_DEVICE_URL", deviceURL.trim());
			PreferenceUtil.putUserString("IHS_DEVICE_USERNAME", device.getUserName());
			PreferenceUtil.putUserString("IHS_DEVICE_PASSWORD", device.getPassword());
			PreferenceUtil.putUserString("KEY_IHS_DEVICE_NAME", device.getDeviceName());
			PreferenceUtil.putUserString("KEY_IHS_DEVICE_LEVEL", device.getDeviceLevel());

			manager.getConfig(device, IrisUtils.getConfigFileName(), false);
		}
	}

	public XsiClient getRequestManager() {
		return requestManager;
	}

	public XsiCredentials getLoginCredentials() {
		return loginCredentials;
	}

	public void setLoginCredentials(XsiCredentials loginCredentials) {
		this.loginCredentials = loginCredentials;
	}

	public String getLoginUsername() {
		return loginCredentials != null ? loginCredentials.getUsername() : null;
	}

	/**
	 * Computed once and cached until clearSession. A user id that already contains "@" is used as
	 * it is. Otherwise the domain is taken from the first of these that yields one: the portal
	 * password-change URL, the FAC URL, the registrations URL, then the login username. For
	 * example, userId "bob" with a path segment "bob@dom" gives "bob@dom".
	 */
	public String getFullUserId() {
		if (fullUserId == null) {
			if (userProfile != null &&
					!TextUtils.isEmpty(userProfile.getUserId())) {
				String userId = userProfile.getUserId();
				if (userId.contains("@")) {
					fullUserId = userId;
				} else {
					String domain = extractDomain(userProfile.getPortalPasswordChange());
					if (TextUtils.isEmpty(domain)) {
						domain = extractDomain(userProfile.getFac());
						if (TextUtils.isEmpty(domain)) {
							domain = extractDomain(userProfile.getRegistrations());
							if (TextUtils.isEmpty(domain)) {
								String username = getLoginUsername();
								domain = username.substring(username.indexOf("@"));
							}
						}
					}
					fullUserId = userId + domain;
				}
			}
		}
		return fullUserId;
	}

	private String extractDomain(String url) {
		if (!TextUtils.isEmpty(url)) {
			String param[] = url.split("/");
			if (param != null && param.length > 0) {
				for (String item : param) {
					if (!TextUtils.isEmpty(item) && item.contains("@")) {
						return item.substring(item.indexOf("@"));
					}
				}
			}
		}

		return null;
	}

	/**
	 * restoreCredentials runs first so that a restarted process still has a client. Any exception,
	 * including one from a missing client, yields null.
	 */
	public Contact getContactByNumber(String number) {
		restoreCredentials();

		AppLogger.logVerbose(TAG, "Getting Directory contact Detail for Number " + number);

		Contact contactInfo = null;
		try {
			List<Contact> contactInfoList;
			List<DirectoryType> dirTypes = ContactsManager.getInstance().getDirectoryTypes();

			if (IrisUtils.isUcaasEnabled()) {
				contactInfoList = HttpManager.getInstance().searchByNumber(number);
			} else {
				contactInfoList =
						requestManager.findContactByNumber(number, dirTypes, true);
			}

			if (contactInfoList != null && contactInfoList.size() > 0) {
				contactInfo = contactInfoList.get(0);
				cacheBridgeId(contactInfo);
			}
		} catch (Exception e1) {
			contactInfo = null;
		}

		return contactInfo;
	}

	/**
	 * Resolves a bridge id only when it is non-empty and not cached yet. On UCaaS it looks up the
	 * subscriber in the local database by contact id, falls back to lookup by IMP id, and takes
	 * the conference id. Otherwise it takes the number of the first XSI contact for that id. Empty
	 * results are not cached, so they are retried on the next lookup.
	 */
	private void cacheBridgeId(Contact contactInfo) {
		try {
			if (contactInfo != null) {
				String brigdeUserId = contactInfo.getBridgeId();
				if (!TextUtils.isEmpty(brigdeUserId) && !bridgeIdCache.containsKey(brigdeUserId)) {
					String brigeId = null;
					if (IrisUtils.isUcaasEnabled()) {
						DatabaseManager databaseManager = ((IrisApp)IrisUtils.getContext().getApplicationContext()).getDatabaseManager();
						if (databaseManager != null) {
							UCaaSSubscriberDetails uCaaSSubscriberDetails =
									databaseManager.findSubscriber(contactInfo.getId(), (String) null);

							if (uCaaSSubscriberDetails == null) {
								uCaaSSubscriberDetails = databaseManager.findSubscriber(null, contactInfo.getImpId());
							}

							if (uCaaSSubscriberDetails != null) {
								brigeId = uCaaSSubscriberDetails.getConferenceId();
							}
						}
					} else {
						ArrayList<Contact> listData = requestManager.getUserContacts(brigdeUserId);
						if (null != listData && listData.size() > 0) {
							brigeId = listData.get(0).getNumber();
						}
					}
					if (!TextUtils.isEmpty(brigeId)) {
						bridgeIdCache.put(brigdeUserId, brigeId);
					}
				}
			}
		} catch (Exception e) {
			AppLogger.logException(TAG, "Error while finding bridgeId", e);
		}
	}

	/**
	 * Returns the configured anywhere-portal number only if the server's list contains it. Every
	 * other case, including a null client or an XsiException, returns null.
	 */
	public String getPortalPhoneNumber() {
		try {
			if (requestManager != null) {
				AppLogger.logDebug(TAG, "Requesting getBroadWorksPortalNumber");
				List<String> phoneNumbers = requestManager.getBroadworksPortalUrls();
				if (phoneNumbers != null) {
					String portalNumber = IrisUtils.getBroadWorksAnywherePhone();
					if (!TextUtils.isEmpty(portalNumber)) {
						if (phoneNumbers.contains(portalNumber)) {
							return portalNumber;
						}
					}
				} else {
					AppLogger.logDebug(TAG, "config broadWorksAnywherePortalPhoneNumber does not match any number in the list");
					return null;
				}
			} else {
				AppLogger.logDebug(TAG, "XsiRequestManager is null");
			}
		} catch (XsiException e) {
			AppLogger.logException(TAG, e.getMessage(), e);
		}
		return null;
	}

	public ConferenceRoomData getBridgeData(ConferenceBridge bridgeData, String bridgeId) {
		ConferenceRoomData roomData = null;
		try {
			roomData = requestManager.findConferenceRoom(bridgeData, bridgeId);
		} catch (XsiException e) {
			AppLogger.logException(TAG, e.getMessage(), e);
		}
		return roomData;
	}

	/**
	 * Always queries the server, skipping the cache, and refreshes the cache on success. On an
	 * empty result or an error it returns the input id unchanged.
	 */
	public String getBridgeId(String bridgeUserId) {
		String bridgeId = bridgeUserId;
		try {
			ArrayList<Contact> listData = requestManager.getUserContacts(bridgeUserId);
			if (null != listData && listData.size() > 0) {
				bridgeId = listData.get(0).getNumber();
				bridgeIdCache.put(bridgeUserId, bridgeId);
			}
		} catch (XsiException e) {
			AppLogger.logException(TAG, e.getMessage(), e);
		}
		return bridgeId;
	}

	public Contact getContactByImpId(String impdId) {
		restoreCredentials();

		AppLogger.logVerbose(TAG, "Getting Directory contact Detail for " + impdId);

		Contact contactInfo = null;
		try {
			List<Contact> contactInfoList;
			if (IrisUtils.isUcaasEnabled()) {
				contactInfoList = HttpManager.getInstance().searchByImpId(impdId);
			} else {
				contactInfoList = requestManager.searchContactsByEmail(impdId);
			}

			if (contactInfoList != null && contactInfoList.size() > 0) {
				contactInfo = contactInfoList.get(0);
				cacheBridgeId(contactInfo);
			}
		} catch (Exception e1) {
			contactInfo = null;
		}

		return contactInfo;
	}

	/**
	 * Does nothing when a client already exists. Otherwise it builds credentials from saved
	 * preferences, with token type -1 as the default, but only if both username and password are
	 * non-empty; if either is empty, requestManager stays null.
	 */
	public void restoreCredentials() {
		if (requestManager == null) {
			String xsiServerURL =
					PreferenceUtil.getGlobalString("uServerAdd", "");
			String xsiActionsPath =
					PreferenceUtil.getGlobalString("uAction", "");
			String username =
					PreferenceUtil.getGlobalString("uName", "");
			String password = PreferenceUtil.getSavedPassword();
			int tokenType =
					PreferenceUtil.getGlobalInt("uTokenType", -1);

			if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
				XsiCredentials xsiCredentials =
						new XsiCredentials(username, password, tokenType,
								xsiServerURL, xsiActionsPath, false);

				setLoginCredentials(xsiCredentials);
				createRequestManager(xsiCredentials);
			}
		}
	}

	/**
	 * Unlike the number and IMP id lookups, this one does not fill bridgeIdCache.
	 */
	public Contact getContactByUserId(String userId) {
		restoreCredentials();
		AppLogger.logVerbose(TAG, "Getting Contact Detail for " + userId);
		Contact contactInfo = null;
		try {
			List<Contact> contactInfoList;
			if (IrisUtils.isUcaasEnabled()) {
				contactInfoList = HttpManager.getInstance().searchByUserId(userId);
			} else {
				contactInfoList = requestManager.getUserContacts(userId);
			}

			if (contactInfoList != null && contactInfoList.size() > 0) {
				contactInfo = contactInfoList.get(0);
			}
		} catch (Exception e) {
			AppLogger.logException(TAG, "Error in getting contact by userId", e);
		}

		return contactInfo;
	}

	/**
	 * Reads only the cache, never the server. A cache miss returns the input id itself, and a null
	 * input returns null.
	 */
	public static String resolveBridgeId(String bridgeUserId) {
		AppLogger.logVerbose(TAG, "Getting Bridge Id for default Bridge User Id :" + bridgeUserId);
		String bridgeId = null;
		if (null != bridgeIdCache && null != bridgeUserId) {
			bridgeId = bridgeIdCache.get(bridgeUserId);
			if (TextUtils.isEmpty(bridgeId)) {
				bridgeId = bridgeUserId;
			}
		}
		return bridgeId;
	}

	/**
	 * Throws with a localized message when no license exists for this device form factor.
	 */
	public void checkLicense() throws XsiException {
		String license = FeatureFlags.getInstance().getLicense(appContext.getResources().getBoolean(R.bool.isTablet));
		if (license == null) {
			String message = appContext.getString(R.string.license_not_available);
			throw new XsiException(message);
		}
	}

	public boolean isIdentifyEnterpriseCalls() {
		return PreferenceUtil.getGlobalBoolean("IDENTIFY_ENTERPRISECALLS",
				appContext.getResources().getBoolean(R.bool.IDENTIFY_ENTERPRISECALLS));
	}

	/**
	 * Depends only on the stored login credentials, which clearSession sets to null.
	 */
	public boolean isLoggedIn() {
		return (getLoginUsername() != null);
	}

	public int getAppMemoryClass() {
		ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getMemoryClass();
	}

	public String getAppName() {
		return PreferenceUtil.getGlobalString("app_name",
				appContext.getResources().getString(R.string.app_name));
	}

	/**
	 * Each new configuration immediately recomputes the calling options without forcing a reset.
	 */
	public void setConfigDetails(ConfigDetailsBean configDetail) {
		this.configDetails = configDetail;
		applyCallingOptions(false);
	}

	// Outgoing options: 0 call-through, 1 callback, 2 native, 3 VoIP; -1 and 4 mean no specific service is chosen
	public void applyCallingOptions(boolean reset) {

		boolean brandingCallbackDisabled = false;
		boolean brandingCallThroughDisabled = false;
		boolean brandingVoipDisabled = false;
		// Falls back to the configuration saved as JSON. Gson returns null for a null string, so
		// with nothing stored the else branch below runs.
		if (configDetails == null) {
			Gson gson = new Gson();
			String configData =
					PreferenceUtil.getUserString("CONFIG_DATA", null);

			ConfigDetailsBean configDetailsBean =
					gson.fromJson(configData, ConfigDetailsBean.class);
			configDetails = configDetailsBean;
		}
		if (configDetails != null) {
			// These locals hold the configuration's enabled flags despite their names, and those
			// flags are what the four option preferences store.
			brandingCallbackDisabled = configDetails.isCallBackEnabled();
			boolean brandingCallingNativeDisabled;
			brandingCallThroughDisabled = configDetails.isCallThroughEnabled();
			brandingCallingNativeDisabled =
					configDetails.isNativeCallingEnabled() && !IrisUtils.isTabletWithoutPhone();
			brandingVoipDisabled = configDetails.isCallVoipEnabled();
			boolean defaultUseVoip = configDetails.isDefaultUseVoipEnabled();
			AppLogger.logDebug(TAG,
					"Dialing Service Overriding With ConfigDetail-->[CallBackDisable:"
							+ (!brandingCallbackDisabled)
							+ "],[CallThroughDisable:"
							+ (!brandingCallThroughDisabled) + "],[CallingNativeDisabled:"
							+ (!brandingCallingNativeDisabled) + "]");

			// The preferences are written before the checks below because those checks read them
			// back.
			PreferenceUtil.putUserBoolean("callback_options",
					brandingCallbackDisabled);
			PreferenceUtil.putUserBoolean("callthrough_options",
					brandingCallThroughDisabled);
			PreferenceUtil.putUserBoolean("native_calling_options",
					brandingCallingNativeDisabled);
			PreferenceUtil.putUserBoolean("voip_options",
					brandingVoipDisabled);

			String defaultCalling = configDetails.getDefaultCallingService();
			AppLogger.logDebug(TAG, "Default Calling from Config detail :" + defaultCalling);
			int outgoingOptions = ServicePreferences.getOutgoingCallOption();
			AppLogger.logDebug(TAG, "Current Outgoing Dialing option :" + outgoingOptions);
			// If the current choice is one specific service (0 to 3) whose preference is now
			// false, the choice is forced to be recomputed and the configured default is ignored.
			// For example, option 1 with callback now turned off resets to the first enabled
			// service in the order VoIP, call-through, callback, native.
			if (outgoingOptions != -1 &&
					outgoingOptions != 4 && !reset &&
					((outgoingOptions == 0 &&
							!PreferenceUtil.getUserBoolean("callthrough_options", false)) ||
							(outgoingOptions == 1 &&
									!PreferenceUtil.getUserBoolean("callback_options", false)) ||
							(outgoingOptions == 2 &&
									!PreferenceUtil.getUserBoolean("native_calling_options", false)) ||
							(outgoingOptions == 3 &&
									!PreferenceUtil.getUserBoolean("voip_options", false)))) {
				reset = true;
				defaultCalling = null;
			}
			if (outgoingOptions == -1 || outgoingOptions == 4 ||
					reset) {
				int newOption = -1;
				// With a default service configured, VoIP wins when default-use-VoIP is set and
				// VoIP is enabled; after that the named default applies if it is enabled; failing
				// that, the fixed order is used, with 4 when nothing is enabled.
				if (defaultCalling != null) {
					if (defaultUseVoip && brandingVoipDisabled) {
						newOption = 3;
					} else if (defaultCalling.equalsIgnoreCase("callthrough")
							&& brandingCallThroughDisabled) {
						newOption = 0;
					} else if (defaultCalling.equalsIgnoreCase("callback") && brandingCallbackDisabled) {
						newOption = 1;
					} else if (defaultCalling.equalsIgnoreCase("native") &&
							brandingCallingNativeDisabled) {
						newOption = 2;
					} else {
						if (brandingVoipDisabled) {
							newOption = 3;
						} else if (brandingCallThroughDisabled) {
							newOption = 0;
						} else if (brandingCallbackDisabled) {
							newOption = 1;
						} else if (brandingCallingNativeDisabled) {
							newOption = 2;
						} else {
							newOption = 4;
						}
					}
				} else {
					// Without a default, the same order is used, but with nothing enabled the
					// option stays -1 instead of becoming 4.
					if (brandingVoipDisabled) {
						newOption = 3;
					} else if (brandingCallThroughDisabled) {
						newOption = 0;
					} else if (brandingCallbackDisabled) {
						newOption = 1;
					} else if (brandingCallingNativeDisabled) {
						newOption = 2;
					}
				}
				IrisUtils.setOutgoingCallOption(newOption);
			}
		} else {
			// With no configuration at all, the locals are still false, so callback, call-through
			// and VoIP are stored as true, and native calling is stored as true except on a tablet
			// without phone support.
			PreferenceUtil.putUserBoolean("callback_options",
					!brandingCallbackDisabled);
			PreferenceUtil.putUserBoolean("callthrough_options",
					!brandingCallThroughDisabled);
			PreferenceUtil.putUserBoolean("native_calling_options",
					!IrisUtils.isTabletWithoutPhone());
			PreferenceUtil.putUserBoolean("voip_options",
					!brandingVoipDisabled);
		}
	}

	/**
	 * Creates one five-thread pool on first use and reuses it for later hub authentications.
	 */
	protected void ensureExecutor() {
		if (null == executor) {
			executor = Executors.newFixedThreadPool(5);
		}
	}

	/**
	 * Builds a client on top of HttpManager's builder that answers auth challenges with the login
	 * username and password. Retrofit needs a base URL ending in "/", which authenticateHub
	 * supplies.
	 */
	public void setupHubClient(XsiCredentials credentials, String serverEndPoint) {

		HttpAuthenticator httpAuthenticator =
				new HttpAuthenticator(credentials.getUsername(),
						credentials.getPassword());

		OkHttpClient.Builder builder = IrisUtils.createClientBuilder(HttpManager.getInstance().getHttpClientBuilder());
		builder.authenticator(httpAuthenticator);
		OkHttpClient httpClient = builder.build();

		Retrofit retrofit = new Retrofit.Builder().baseUrl(serverEndPoint).client(httpClient)
				.build();

		hubInterface = retrofit.create(HubRestInterface.class);
	}

	/**
	 * Requires stored login credentials. The hub client is set up when this method is called,
	 * while authentication itself starts only when the returned observable is subscribed, and it
	 * runs again for each subscriber.
	 */
	public Observable<String> authenticateHub() {
		XsiCredentials loginCredentials = XsiSessionManager.getInstance().getLoginCredentials();

		String xsiActionPath = loginCredentials.getActionsPath();
		String domain = loginCredentials.getServerUrl();
		String username = loginCredentials.getUsername();
		String hubAuthenticationURL =
				domain + "/" + xsiActionPath + "/v2.0/user/" + username + "/";

		AppLogger.logDebug(TAG, "Authenticating User with XSP : " + hubAuthenticationURL);

		setupHubClient(loginCredentials, hubAuthenticationURL);

		Observable<String> observable = Observable.create(subscriber -> {
			authenticateHubUser(subscriber);
		});

		return observable;
	}

	/**
	 * If setupHubClient never ran, hubInterface is null and the subscriber receives no events at
	 * all.
	 */
	private void authenticateHubUser(Subscriber<? super String> subscriber) {
		if (null != hubInterface) {
			AppLogger.logDebug(TAG, "Hub::log Authenticating Hub User");
			Analytics.getInstance().trackEvent("Authentication", "Hub");

			ensureExecutor();
			executor.execute(new Runnable() {

				@Override
				public void run() {
					String token = null;
					try {
						// The string from getTimeZone is used as the token, and an empty result is
						// reported as an "Empty Token" error.
						token = requestManager.getTimeZone();
					} catch (NetworkProblemException e) {
						// A network failure is turned into UnknownHostException so that
						// subscribers can recognize the device as offline.
						subscriber.onError(new UnknownHostException("not reachable"));
					} catch (Exception e) {
						subscriber.onError(e);
					}

					if (!TextUtils.isEmpty(token)) {
						subscriber.onNext(token);
						subscriber.onCompleted();
					} else {
						AppLogger.logDebug(TAG, "Hub Token is Empty : " + token);
						subscriber.onError(new Exception("Empty Token"));
					}
				}
			});
		}
	}

	public void clearFacData() {
		facData = null;
	}


    /**
     * These three delegate to the XsiManager held by CallController. When it is null they do
     * nothing, the callback is never called, and this method returns false.
     */
    public boolean retrieveAllCalls(IResultCallback callback) throws Exception {

        XsiManager xsiManager = CallController.getInstance().getXsiManager();
        if (xsiManager != null) {
            return xsiManager.callRetrieve("all", null, callback);
        }
        return false;
    }

    public void fetchCalls(IResultCallback callback) throws Exception {
        XsiManager xsiManager = CallController.getInstance().getXsiManager();
        if (xsiManager != null) {
            xsiManager.getCalls(callback);
        }
    }

    public void consultTransfer(String callIdOne, String callIdTwo, IResultCallback callback) throws Exception {
        XsiManager xsiManager = CallController.getInstance().getXsiManager();
        if (xsiManager != null) {
            xsiManager.consultTransfer(callIdOne, callIdTwo, callback);
        }
    }

	/**
	 * Creates a client from these credentials only if none exists. The credentials pass when the
	 * voice-messaging query completes, and any XsiException goes to the caller.
	 */
	public boolean testCredentials(XsiCredentials cred) throws XsiException {

		if (requestManager == null)
			createRequestManager(cred);

		boolean isVoiceMessagingEnabled = false;

		isVoiceMessagingEnabled = requestManager.isVoiceMessagingEnabled();

		return isVoiceMessagingEnabled;
	}

	/**
	 * Uses the same client-reuse rule as testCredentials, so cred is ignored when a client already
	 * exists.
	 */
	public MobilityOptions getPhoneNumberInfo(XsiCredentials cred, String thisPhoneNumber) throws XsiException {
		if (requestManager == null)
			createRequestManager(cred);
		MobilityOptions mobilityOptions = requestManager.getNumberInfo(thisPhoneNumber);
		return mobilityOptions;
	}

	private XsiResponseListener createSignOutListener() {
		return new XsiResponseListener() {
			@Override
			public void onSignOut() {
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
			}

		};
	}

}
