/*
 * Static helpers shared across the app, resting on one application Context that setContext stores
 * and most methods read, so it must be set before they run. Mode and feature checks combine the
 * app mode from IrisApp, the server configuration held by HttpManager (where a missing
 * configuration mostly reads as "off"), the call-settings feature table and stored preferences.
 * Name helpers all funnel through join and composeSortedName, whose order follows the static
 * displayFirstNameFirst flag that applyContactSortSettings sets from the server defaults. The rest
 * covers numbers, encoding, files, drawables, dialogs, intents, one shared progress dialog and a
 * small web view cache, all held in static fields.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.helper.UserAgentHelper;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ikusicloud.SmartParrot.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.OkHttpClient;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.attachments.AttachmentDownloadManager;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.datamodel.LoginInfo;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactDetail2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.UCaaSSubscriberDetails;
import org.belrito.iris.dialog.ProgressMessageDialog;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.service.ForegroundNotificationService;

/**
 * Application-wide helpers: the application context, app mode and server-config switches, name
 * and number formatting, files, drawables, dialogs and intents.
 */
public class IrisUtils {

	private static final String TAG = "IrisUtils";

	/**
	 * Read by ContactComparator to pick the sort key; applyContactSortSettings overwrites it from
	 * the server's default sort order.
	 */
	public static boolean sortByFirstName = true;
	/**
	 * Read by composeSortedName: true gives "First Last", false gives "Last, First".
	 */
	public static boolean displayFirstNameFirst = true;
	public static boolean showSelfInSearch;
	public static boolean isLoggingEnabled;
	/**
	 * Cleared after a received-message sound is played and by silent alerts.
	 */
	public static boolean isAvailable = true;
	public static final ReentrantReadWriteLock databaseLock = new ReentrantReadWriteLock();

	/**
	 * Application context for every helper that takes no Context argument; null until setContext
	 * is called, and those helpers fail on null.
	 */
	private static Context context;
	/**
	 * At most one progress dialog is tracked; showProgress and hideProgress share this field.
	 */
	private static ProgressMessageDialog progressDialog;
	/**
	 * Web views kept per URL so a page need not be reloaded; entries stay until removed or
	 * clearWebViewCache runs.
	 */
	private static final Map<String, WebView> webViewCache = new HashMap<String, WebView>();
	private static WebView singleWebView;
	private static String singleWebViewUrl;
	/**
	 * One generator reused by generateRandomId rather than a new one per call.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Casts every element of an array to a subtype and returns it as an array of that subtype.
	 */
	public static class ArrayConverter<A, B> {
		private final A[] source;

		public ArrayConverter(A[] source) {
			this.source = source;
		}

		@SuppressWarnings("unchecked")
		public B[] toTypedArray(Class<B> type) {
			// A generic B[] cannot be created with new, so the array is made by reflection with
			// the runtime class; this gives a real B[] that callers can store and pass on.
			B[] result = (B[]) Array.newInstance(type, source.length);
			for (int i = 0; i < source.length; i++) {
				// Class.cast throws ClassCastException for an element that is not a B, so one
				// wrong element fails the whole conversion; null elements pass through as null.
				result[i] = type.cast(source[i]);
			}
			return result;
		}
	}

	// region context

	public static void setContext(Context appContext) {
		context = appContext;
	}

	public static Context getContext() {
		return context;
	}

	public static Context getAppContext() {
		return context;
	}

	// endregion

	// region app mode and configuration

	private static IrisApp.AppMode getAppMode() {
		// Casts the application context to IrisApp, so the stored context must belong to that
		// application class.
		return ((IrisApp) context.getApplicationContext()).getAppMode();
	}

	public static boolean isFullMode() {
		return getAppMode() == IrisApp.AppMode.FULL_MODE;
	}

	public static boolean isMlMode() {
		return getAppMode() == IrisApp.AppMode.ML_MODE;
	}

	public static boolean isNotMlMode() {
		return !isMlMode();
	}

	public static boolean isSoftPhoneMode() {
		return getAppMode() == IrisApp.AppMode.SOFT_PHONE_MODE;
	}

	/**
	 * Mobile-Link and soft-phone modes run without the full server feature set.
	 */
	public static boolean isLimitedMode() {
		return !isFullMode();
	}

	/**
	 * UCaaS mode starts once a UCaaS server URL has been stored by the pre-login screen.
	 */
	public static boolean isUcaasMode() {
		return !TextUtils.isEmpty(PreferenceUtil.getGlobalString("UCAAS_URL", null));
	}

	public static boolean isUcaas() {
		return isUcaasMode();
	}

	public static boolean isUcaasEnabled() {
		return isUcaasMode();
	}

	public static boolean isUcaasSelfActivationEnabled() {
		return context.getResources().getBoolean(R.bool.ucaasSelfActivationEnabled);
	}

	public static boolean isPreLoginEnabled() {
		return isUcaasSelfActivationEnabled();
	}

	/**
	 * Self-activation needs the server, so pre-login is offered only while a network is up.
	 */
	public static boolean isPreLoginAvailable() {
		return isNetworkAvailable();
	}

	/**
	 * BroadWorks (not UCaaS) deployment.
	 */
	public static boolean isBwksEnabled() {
		return !isUcaasMode();
	}

	/**
	 * The outgoing option places calls from the mobile number: call-through (0) or call-back (1).
	 */
	public static boolean isMobilityMode() {
		// Options 2 (this phone) and 3 (VoIP) return false; see getOutgoingCallOptionLabel for the
		// same numbering.
		int option = CallSettings.getInstance().getOutgoingCallOption();
		return option == 0 || option == 1;
	}

	public static ConfigDetailsBean getConfigDetails() {
		return HttpManager.getInstance().getConfigDetails();
	}

	/**
	 * Falls back to the configuration stored for the user when none is loaded yet.
	 */
	public static ConfigDetailsBean loadConfigDetails() {
		// The loaded configuration always wins; the stored copy is read only when nothing is
		// loaded.
		ConfigDetailsBean config = getConfigDetails();
		if (config == null) {
			String configData = PreferenceUtil.getUserString("CONFIG_DATA", null);
			if (!TextUtils.isEmpty(configData)) {
				// The parsed copy is returned but not handed back to HttpManager, so each call
				// with no loaded configuration parses the stored JSON again.
				config = new Gson().fromJson(configData, ConfigDetailsBean.class);
			}
		}
		return config;
	}

	public static String getConfigFileName() {
		return context.getString(R.string.configFileName);
	}

	public static boolean isOttDeployment() {
		ConfigDetailsBean config = getConfigDetails();
		// Compared case-insensitively, so "OTT" and "ott" both count; no configuration means
		// false.
		return config != null && "ott".equalsIgnoreCase(config.getDeploymentType());
	}

	public static boolean isXsiEnabled() {
		ConfigDetailsBean config = getConfigDetails();
		return config != null && config.isXSIEnabled();
	}

	public static boolean isXsiWidgetEnabled() {
		ConfigDetailsBean config = getConfigDetails();
		return config != null && config.isXSIWidgetEnabled();
	}

	public static boolean isBwksAutoConfigEnabled() {
		ConfigDetailsBean config = getConfigDetails();
		return config != null && config.isAutoConfigureAnywhereEnabled();
	}

	public static boolean isPresenceEnabled() {
		ConfigDetailsBean config = getConfigDetails();
		// Presence needs the full app mode as well as the message gateway switch; Mobile-Link and
		// soft-phone modes never show presence.
		return isFullMode() && config != null && config.isMessageGatewayEnabled();
	}

	public static boolean isSmsEnabled() {
		ConfigDetailsBean config = getConfigDetails();
		// Any non-empty SMS domain turns SMS on; there is no separate switch.
		return config != null && !TextUtils.isEmpty(config.getSmsDomain());
	}

	public static boolean isMyRoomEnabled() {
		ConfigDetailsBean config = getConfigDetails();
		return config != null && config.isMyRoomEnabled();
	}

	public static boolean isMyRoomVisible() {
		ConfigDetailsBean config = getConfigDetails();
		// Visibility needs both switches: the room must be enabled and its display enabled.
		return config != null && config.isMyRoomEnabled() && config.isMyRoomShowEnabled();
	}

	public static boolean isWebexCrossLaunchEnabled() {
		ConfigDetailsBean config = getConfigDetails();
		return config != null && config.getWebexCrossLaunch();
	}

	public static boolean isPersonalAssistantEnabled() {
		ConfigDetailsBean config = getConfigDetails();
		return config != null && config.isPersonalAssistantEnabled();
	}

	public static boolean isAlertMeFirstEnabled() {
		ConfigDetailsBean config = getConfigDetails();
		return config != null && config.isAlertMeFirstEnabled();
	}

	public static boolean isUpdatePasswordEnabled() {
		ConfigDetailsBean config = getConfigDetails();
		return config != null && config.isUpdatePasswordEnabled();
	}

	public static boolean isDualPersonaEnabled() {
		ConfigDetailsBean config = getConfigDetails();
		return config != null && config.isDualPersonaEnabled();
	}

	public static boolean isOneTimeVoipCallable() {
		ConfigDetailsBean config = getConfigDetails();
		return config != null && config.isOneTimeVoipEnabled();
	}

	public static boolean isBasicCallHistoryEnabled() {
		ConfigDetailsBean config = getConfigDetails();
		// Unlike the other switches, basic call history defaults to on when no configuration is
		// loaded.
		return config == null || config.isBasicCallHistoryEnabled();
	}

	public static boolean isEnhancedCallHistoryEnabled() {
		ConfigDetailsBean config = getConfigDetails();
		return config != null && config.isEnhancedCallHistoryEnabled();
	}

	/**
	 * Either call log feature (217 basic, 218 enhanced) supported by the server and switched on.
	 */
	public static boolean isCallHistoryEnabled() {
		// Either feature alone is enough; both checks go through the call-settings feature table,
		// not the server configuration.
		return isFeatureSupported(217) || isFeatureSupported(218);
	}

	/**
	 * BroadWorks Anywhere (feature 207) is supported for the user.
	 */
	public static boolean isBroadWorksAnywhereEnabled() {
		return isFeatureSupported(207);
	}

	private static boolean isFeatureSupported(int featureId) {
		CallSettingsManager.FeatureData<?> feature = CallSettingsManager.getInstance().getFeature(featureId);
		// A feature the table does not know (null) counts as unsupported.
		return feature != null && feature.isSupported();
	}

	public static boolean isVoipOptionsEnabled() {
		return PreferenceUtil.getUserBoolean("voip_options", false);
	}

	public static String getBroadWorksAnywherePhone() {
		ConfigDetailsBean config = getConfigDetails();
		return config != null ? config.getBroadWorksAnywherePortalPhoneNumber() : null;
	}

	/**
	 * Pause inserted before conference room digits; the configured one, or the dialer's ','.
	 */
	public static String getConferencePauseChar() {
		ConfigDetailsBean config = getConfigDetails();
		if (config != null && !TextUtils.isEmpty(config.getConferencePause())) {
			return config.getConferencePause();
		}
		// A comma is the standard dialer pause, so digits after it are sent once the call
		// connects.
		return ",";
	}

	public static String getSmsDomain3() {
		ConfigDetailsBean config = getConfigDetails();
		if (config == null || TextUtils.isEmpty(config.getSmsDomain())) {
			// Returns the domain with a leading "@" ready to append to a number, for example
			// "example.com" becomes "@example.com"; without a domain the result is empty so
			// appending changes nothing.
			return "";
		}
		return "@" + config.getSmsDomain();
	}

	/**
	 * Applies the server's default contact display and sort order.
	 */
	public static void applyContactSortSettings() {
		ConfigDetailsBean config = getConfigDetails();
		if (config != null) {
			// Any value other than "first" (case ignored), including null, selects last-name
			// order; with no configuration loaded both flags keep their current values.
			displayFirstNameFirst = "first".equalsIgnoreCase(config.getContactDisplayNameOrderDefaultValue());
			sortByFirstName = "first".equalsIgnoreCase(config.getContactSortOrderDefaultValue());
		}
	}

	public static boolean isBackgroundSyncStale() {
		// A start time of 0 means no background time was recorded, which never counts as stale;
		// otherwise the sync is stale when the last sync happened before the app went to the
		// background.
		long backgroundStart = PreferenceUtil.getUserLong("BACKGROUND_START_TIME", 0);
		return backgroundStart > 0 && PreferenceUtil.getLastMhSyncTime() < backgroundStart;
	}

	public static boolean isCallControlNotificationEnabled() {
		// Defaults to on for each user, while the widget switch below is a global preference that
		// defaults to off.
		return PreferenceUtil.getUserBoolean("call_control_notification", true);
	}

	public static boolean isCallControlWidgetEnabled() {
		return PreferenceUtil.getGlobalBoolean("call_control_widget", false);
	}

	public static boolean isCallFromNotificationEnabled() {
		return isCallControlNotificationEnabled();
	}

	public static boolean isOngoingNotificationEnabled() {
		return isCallControlWidgetEnabled();
	}

	// endregion

	// region branding

	/**
	 * Makes the response the current branding. Its callers run off the main thread, so the colours
	 * and logo (a Glide load, main thread only) are applied by Branding.applyBranding on the UI thread.
	 */
	public static void applyBrandingResponse(DynamicBrandingResponse response) {
		Branding.setBranding(response);
	}

	/**
	 * Restores the branding response stored by the last self-activation, if any.
	 */
	public static void refreshDynamicBranding() {
		// Read from global (not per-user) preferences, so the branding survives a user change on
		// the same device.
		String stored = PreferenceUtil.getGlobalString("KEY_DYNAMIC_BRANDING", null);
		if (!TextUtils.isEmpty(stored)) {
			Branding.setBranding(new Gson().fromJson(stored, DynamicBrandingResponse.class));
		}
	}

	public static String getHexColor(int colorResId) {
		// The mask drops the alpha byte and %06X pads to six hex digits, so a resolved colour
		// 0xFF3366CC gives "#3366CC".
		return String.format("#%06X", 0xFFFFFF & Branding.resolveColor(context, colorResId));
	}

	// endregion

	// region device and environment

	public static boolean isNetworkAvailable() {
		return NetworkStatus.getInstance().isNetworkAvailable(context);
	}

	public static boolean isApi11OrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isApi12OrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static boolean isApi19OrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isTabletLandscape() {
		return context.getResources().getBoolean(R.bool.isTablet)
				&& context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isTabletWithoutPhone() {
		return context.getResources().getBoolean(R.bool.isTablet)
				&& !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * Android apps running on Chrome OS.
	 */
	public static boolean isArcDevice() {
		// matches() tests the whole string, so the device name must end in "_cheets" or start with
		// "cheets_", with at least one character on the other side.
		return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
	}

	public static boolean isAlwaysFinishActivities(Context ctx) {
		// Reads the developer option "Don't keep activities"; 0 (the default when unset) means
		// off.
		return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
	}

	/**
	 * A device counts as rooted when it runs a test-keys build or an su binary is present.
	 */
	public static boolean isRooted() {
		// A test-keys build tag alone is enough; the file checks run only when it is absent.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
			return true;
		}
		String[] suPaths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
				"/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
				"/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
		// Stops at the first path that exists; a file that cannot be seen through the file system
		// is not found.
		for (String path : suPaths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	public static String getAppVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.logException(TAG, e.getMessage(), e);
			// An empty version name rather than null keeps string concatenation in the log helpers
			// readable.
			return "";
		}
	}

	public static String getUserAgent() {
		return UserAgentHelper.getUserAgentBase(context);
	}

	public static String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Calling code of the SIM (or network, or locale) country, such as "+44"; null when unknown.
	 */
	public static String getCountryCallingCode(Context ctx) {
		String region = null;
		TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// The SIM country is tried first, then the network country, then the device locale,
			// each only when the previous one is empty.
			region = telephonyManager.getSimCountryIso();
			if (TextUtils.isEmpty(region)) {
				region = telephonyManager.getNetworkCountryIso();
			}
		}
		if (TextUtils.isEmpty(region)) {
			region = Locale.getDefault().getCountry();
		}
		// The libphonenumber lookup expects an upper-case region such as "GB", which gives 44 and
		// so "+44"; an unknown or empty region gives 0, returned as null.
		int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.US));
		return code == 0 ? null : "+" + code;
	}

	public static boolean getBooleanResource(Context ctx, int resId, boolean defaultValue) {
		try {
			// A missing resource id returns the default instead of throwing, for resources that
			// only some brands define.
			return ctx.getResources().getBoolean(resId);
		} catch (Resources.NotFoundException e) {
			return defaultValue;
		}
	}

	public static String getStringResource(Context ctx, int resId, String defaultValue) {
		try {
			return ctx.getResources().getString(resId);
		} catch (Resources.NotFoundException e) {
			return defaultValue;
		}
	}

	public static boolean isPackageLaunchable(Context ctx, String packageName) {
		// A package is launchable only when it has a launcher entry; an empty name is rejected
		// before querying the package manager.
		return !TextUtils.isEmpty(packageName) && ctx.getPackageManager().getLaunchIntentForPackage(packageName) != null;
	}

	public static String getLogHeader(Context ctx) {
		return ctx.getString(R.string.app_name) + " " + getAppVersionName() + " Android logs";
	}

	public static String getLogDetails(Context ctx) {
		StringBuilder details = new StringBuilder();
		// Each line ends with a newline so the block can be put at the top of a log file or email
		// body as it stands.
		details.append("App: ").append(ctx.getString(R.string.app_name)).append(' ').append(getAppVersionName()).append('\n');
		details.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		details.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
		details.append("User: ").append(PreferenceUtil.getUserName()).append('\n');
		details.append("Time: ").append(new Date()).append('\n');
		return details.toString();
	}

	// endregion

	// region user, names and numbers

	public static String getDomainFromUser() {
		String jid = HttpManager.getInstance().getCurrentJid();
		if (TextUtils.isEmpty(jid) || jid.indexOf('@') == -1) {
			return null;
		}
		return jid.substring(jid.indexOf('@') + 1);
	}

	/**
	 * True for the current user's JID or for the user's whole domain (a company broadcast).
	 */
	public static boolean isCurrentUser(String jid) {
		if (TextUtils.isEmpty(jid)) {
			return false;
		}
		// equalsIgnoreCase on a null argument returns false, so with no current JID or domain only
		// an exact match could succeed, and none can.
		return jid.equalsIgnoreCase(HttpManager.getInstance().getCurrentJid()) || jid.equalsIgnoreCase(getDomainFromUser());
	}

	public static boolean isOutboundMessage(MessageBean message) {
		if (message == null) {
			return false;
		}
		// The sender flag wins; otherwise the message's from address is compared with the current
		// JID, case ignored.
		return message.isSender() || (message.getFrom() != null && message.getFrom().equalsIgnoreCase(HttpManager.getInstance().getCurrentJid()));
	}

	private static String join(String first, String second, String separator) {
		// Empty and null parts are treated alike and never get a separator: ("John", "Doe", " ")
		// gives "John Doe", (null, "Doe", ", ") gives "Doe", and two empty parts give "".
		boolean hasFirst = !TextUtils.isEmpty(first);
		boolean hasSecond = !TextUtils.isEmpty(second);
		if (hasFirst && hasSecond) {
			return first + separator + second;
		}
		return hasFirst ? first : (hasSecond ? second : "");
	}

	public static boolean isCjkName(String firstName, String lastName) {
		return isCjk(firstName) || isCjk(lastName);
	}

	private static boolean isCjk(String text) {
		if (text == null) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			// Checks one char at a time and stops at the first CJK one, so a single ideograph,
			// kana or hangul syllable anywhere marks the whole name as CJK.
			Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
			if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
					|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
					|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
					|| block == Character.UnicodeBlock.HIRAGANA
					|| block == Character.UnicodeBlock.KATAKANA
					|| block == Character.UnicodeBlock.HANGUL_SYLLABLES) {
				return true;
			}
		}
		return false;
	}

	/**
	 * "First Last" or "Last, First" as displayFirstNameFirst says; CJK names are written last name
	 * first without a separator.
	 */
	public static String composeSortedName(String firstName, String lastName) {
		if (isCjkName(firstName, lastName)) {
			// With CJK the order flag is ignored and the parts are joined with no space, last name
			// first.
			return join(lastName, firstName, "");
		}
		// For example first "John" and last "Doe" give "John Doe" or "Doe, John"; if only one part
		// is present it is returned alone without a comma.
		return displayFirstNameFirst ? join(firstName, lastName, " ") : join(lastName, firstName, ", ");
	}

	/**
	 * The display name wins; otherwise the first and last names (in display order when sorted is
	 * set, else "First Last"), and last the nickname.
	 */
	public static String composeDisplayName(String displayName, String firstName, String lastName, String nickname, boolean sorted) {
		if (!TextUtils.isEmpty(displayName)) {
			return displayName;
		}
		// With sorted false the order is always "First Last", whatever displayFirstNameFirst says.
		String name = sorted ? composeSortedName(firstName, lastName) : join(firstName, lastName, " ");
		// The nickname is returned even when it is null or empty, so callers may get null here.
		return TextUtils.isEmpty(name) ? nickname : name;
	}

	public static String getInitialsFromNames(String firstName, String lastName) {
		StringBuilder initials = new StringBuilder();
		if (TextUtils.isEmpty(lastName)) {
			if (!TextUtils.isEmpty(firstName)) {
				// Without a last name the first name is split on runs of whitespace and its first
				// and last words are used, so "Mary Ann Smith" gives "MS" and a single word gives
				// one letter.
				String[] words = firstName.trim().split("\\s+");
				appendInitial(initials, words[0]);
				if (words.length > 1) {
					appendInitial(initials, words[words.length - 1]);
				}
			}
		} else {
			// With a last name, one initial each: "john" and "doe" give "JD"; an empty first name
			// leaves just the last-name initial.
			appendInitial(initials, firstName);
			appendInitial(initials, lastName);
		}
		// Upper-cased in the device locale, so the result follows locale-specific case rules.
		return initials.toString().toUpperCase(Locale.getDefault());
	}

	private static void appendInitial(StringBuilder initials, String word) {
		if (!TextUtils.isEmpty(word)) {
			// Takes a whole code point rather than a char, so a letter outside the basic plane is
			// not split into half a surrogate pair.
			initials.appendCodePoint(word.trim().codePointAt(0));
		}
	}

	public static String getDisplayNameForContact(com.belrito.android.xsilibrary.contact.Contact contact) {
		if (contact == null) {
			return "";
		}
		if (!TextUtils.isEmpty(contact.getDisplayName())) {
			return contact.getDisplayName();
		}
		return composeSortedName(contact.getFirstName(), contact.getLastName());
	}

	public static String getContactDisplayNameOrUnknown(com.belrito.android.xsilibrary.contact.Contact contact) {
		String name = getDisplayNameForContact(contact);
		// Falls back to the "unknown caller" text only when the display name and both names are
		// empty.
		return TextUtils.isEmpty(name) ? context.getString(R.string.unknown_caller) : name;
	}

	public static String getInitialsFromContact(com.belrito.android.xsilibrary.contact.Contact contact) {
		if (contact == null) {
			return "";
		}
		String initials = getInitialsFromNames(contact.getFirstName(), contact.getLastName());
		// When both names are empty the display name is passed as a first name, so "Ann Marie Lee"
		// gives "AL" from its first and last words.
		return TextUtils.isEmpty(initials) ? getInitialsFromNames(contact.getDisplayName(), null) : initials;
	}

	public static String getLowerCaseContactName(com.belrito.android.xsilibrary.contact.Contact contact) {
		// Lower-cased in the device locale; a null contact gives "" rather than null.
		return getDisplayNameForContact(contact).toLowerCase(Locale.getDefault());
	}

	/**
	 * Number to dial for a directory contact: its work number, extension or mobile.
	 */
	public static String getContactAddress(com.belrito.android.xsilibrary.contact.Contact contact) {
		return contact == null ? null : contact.getPreferredNumber(false);
	}

	public static String getDisplayNameForDbContact(Contact contact) {
		if (contact == null) {
			return "";
		}
		if (!TextUtils.isEmpty(contact.getDisplayName())) {
			return contact.getDisplayName();
		}
		return composeSortedName(contact.getFirstname(), contact.getLastname());
	}

	public static String getInitialsFromDbContact(Contact contact) {
		if (contact == null) {
			return "";
		}
		String initials = getInitialsFromNames(contact.getFirstname(), contact.getLastname());
		return TextUtils.isEmpty(initials) ? getInitialsFromNames(contact.getDisplayName(), null) : initials;
	}

	/**
	 * Full name from the first and last names, in display order when sorted is set.
	 */
	public static String getDisplayName(Contact contact, boolean sorted) {
		if (contact == null) {
			return "";
		}
		// Unlike getDisplayNameForDbContact, the stored display name is ignored here;
		// formatDbContactName below adds it back.
		return sorted ? composeSortedName(contact.getFirstname(), contact.getLastname())
				: join(contact.getFirstname(), contact.getLastname(), " ");
	}

	public static String formatDbContactName(Contact contact, boolean sorted) {
		if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
			return contact.getDisplayName();
		}
		return getDisplayName(contact, sorted);
	}

	/**
	 * Name for a call log or voicemail entry: the saved contact's name, else the caller name the
	 * server gave.
	 */
	public static String getDisplayName(CallLogEntry entry, Contact contact) {
		// The saved contact is preferred; the entry's caller name is used only when the contact
		// yields no name, and the result may still be null or empty.
		String name = getDisplayNameForDbContact(contact);
		if (TextUtils.isEmpty(name) && entry != null) {
			name = entry.getCallerDisplayName();
		}
		return name;
	}

	public static String getCallerName(CallLogEntry entry, Contact contact) {
		return getDisplayName(entry, contact);
	}

	public static String getDisplayNumber(CallLogEntry entry, Contact contact) {
		// The reverse order to the name: the entry's own number comes first and the contact's
		// primary number is only the fallback.
		String number = entry != null ? entry.getCallerDisplayNumber() : null;
		if (TextUtils.isEmpty(number) && contact != null) {
			number = contact.getPrimaryNumber();
		}
		return number;
	}

	public static String getParticipantName(MUCParticipant participant) {
		if (participant == null) {
			return "";
		}
		// Participants have no display name and are always shown "First Last", falling back to the
		// nickname.
		return composeDisplayName(null, participant.getFirstName(), participant.getLastName(), participant.getNickname(), false);
	}

	public static String getProfileDisplayName(UserProfileData profile) {
		if (profile == null) {
			return "";
		}
		String name = composeSortedName(profile.getFirstName(), profile.getLastName());
		// Falls back to the profile's single name field when both first and last names are empty.
		return TextUtils.isEmpty(name) ? profile.getName() : name;
	}

	/**
	 * Number of the given type (0 home, 2 work, 4 extension, 8 mobile …) from the contact's number
	 * list, with separators stripped when asked.
	 */
	public static String getNumberOfType(Contact contact, int type, boolean stripSeparators) {
		if (contact == null || contact.getContactNumberList() == null) {
			return null;
		}
		for (ContactDetail2 number : contact.getContactNumberList()) {
			// The first entry of that type with an address wins; entries with a null type are
			// skipped rather than unboxed, which would throw.
			if (number.getType() != null && number.getType() == type && !TextUtils.isEmpty(number.getAddress())) {
				return stripSeparators ? PhoneNumberUtils.stripSeparators(number.getAddress()) : number.getAddress();
			}
		}
		return null;
	}

	/**
	 * The first dialable number of the contact (home, work, extension or mobile), else its primary
	 * number.
	 */
	public static String getFirstNumber(Contact contact) {
		if (contact == null) {
			return null;
		}
		if (contact.getContactNumberList() != null) {
			for (ContactDetail2 number : contact.getContactNumberList()) {
				Integer type = number.getType();
				// Types 0, 2, 4 and 8 (home, work, extension, mobile) are accepted in list order,
				// not in a preferred type order.
				if (type != null && (type == 0 || type == 2 || type == 4 || type == 8) && !TextUtils.isEmpty(number.getAddress())) {
					return number.getAddress();
				}
			}
		}
		return contact.getPrimaryNumber();
	}

	public static boolean isPhoneNumber(String value) {
		// Anything with '@' is rejected first, so JIDs and email addresses never pass even if the
		// rest looks numeric.
		return !TextUtils.isEmpty(value) && value.indexOf('@') == -1
				&& PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(value));
	}

	public static String stripPhoneSeparators(String number) {
		return number == null ? null : PhoneNumberUtils.stripSeparators(number);
	}

	/**
	 * Digits only, as the directory number search expects.
	 */
	public static String stripNumber(String number) {
		// Removes everything but ASCII digits, including a leading "+": "+1 (555) 010-0" becomes
		// "15550100".
		return number == null ? null : number.replaceAll("[^0-9]", "");
	}

	private static UCaaSSubscriberDetails findSubscriber(String userId, String impId) {
		DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
		// The database manager can be null (not yet created), in which case no subscriber is
		// found.
		return databaseManager == null ? null : databaseManager.findSubscriber(userId, impId);
	}

	public static boolean hasUcaasDetail(String jid) {
		// Looks the JID up as an IMP id with no user id.
		return !TextUtils.isEmpty(jid) && findSubscriber(null, jid) != null;
	}

	/**
	 * JID of the user's own ("my") room, from the user's UCaaS subscriber details; null when none
	 * is known.
	 */
	public static String getRoomId(String userId, String impId) {
		// At least one id must be present; both empty returns null without touching the database.
		if (TextUtils.isEmpty(userId) && TextUtils.isEmpty(impId)) {
			return null;
		}
		UCaaSSubscriberDetails details = findSubscriber(userId, impId);
		if (details == null || TextUtils.isEmpty(details.getMucroomJid())) {
			return null;
		}
		return details.getMucroomJid();
	}

	/**
	 * Dial string for a UCaaS room: its first PSTN access number, a pause, the conference id and
	 * "#".
	 */
	public static String getAccessNumberDialString(SubscriberDetailsResponse details) {
		List<SubscriberDetailsResponse.PstnAccessNumber> numbers = details.getPstnAccessNumbers();
		// Only the first access number is used; a missing list, an empty list or an empty first
		// number gives null.
		if (numbers == null || numbers.isEmpty() || TextUtils.isEmpty(numbers.get(0).getNumber())) {
			return null;
		}
		String dialString = numbers.get(0).getNumber();
		if (!TextUtils.isEmpty(details.getConferenceId())) {
			// For example number "+15550100", pause "," and conference id "1234" give
			// "+15550100,1234#"; without a conference id the bare access number is returned.
			dialString = dialString + getConferencePauseChar() + details.getConferenceId() + "#";
		}
		return dialString;
	}

	public static PresenceBean createOfflinePresence(PresenceBean presence) {
		PresenceBean offline;
		try {
			// The clone keeps every field of the given presence, so only show, priority and expiry
			// change below.
			offline = (PresenceBean) presence.clone();
		} catch (CloneNotSupportedException e) {
			// Without cloning support a fresh bean is built that carries only the JID.
			offline = new PresenceBean();
			offline.setJid(presence.getJid());
		}
		offline.setShow(context.getString(R.string.status_offline));
		offline.setPriority(0);
		// Clearing the expiry time means the offline state does not run out on its own.
		offline.setExpTime(null);
		return offline;
	}

	public static long generateRandomId() {
		// Masking off the sign bit keeps the id between 0 and Long.MAX_VALUE, so it is never
		// negative.
		return random.nextLong() & Long.MAX_VALUE;
	}

	public static String getVoipLabel() {
		return context.getString(R.string.callsettings_broadworks_option_voip);
	}

	/**
	 * Label of the current outgoing call option; null when no option is chosen.
	 */
	public static String getOutgoingCallOptionLabel() {
		// The same numbering as isMobilityMode: 0 call-through, 1 call-back, 2 this phone, 3 VoIP.
		switch (CallSettings.getInstance().getOutgoingCallOption()) {
			case 0:
				return context.getString(R.string.call_through);
			case 1:
				return context.getString(R.string.call_back);
			case 2:
				return context.getString(R.string.this_phone);
			case 3:
				return getVoipLabel();
			default:
				return null;
		}
	}

	public static void setOutgoingCallOption(int option) {
		AppLogger.logDebug(TAG, "Outgoing call option set to " + option);
		CallSettings.getInstance().setOutgoingCallOption(option);
	}

	public static void updateOutgoingCallOption(int option) {
		setOutgoingCallOption(option);
	}

	// endregion

	// region text and encoding

	public static String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The & 0xFF stops sign extension, so byte -1 prints as "ff" and not "ffffffff"; the
			// output is lower-case and two digits per byte.
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	public static String hexToString(String hex) {
		// Integer division drops a final odd digit, so "414" decodes only "41"; a pair that is not
		// hex throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		try {
			// The bytes are read as UTF-8, so a hex string made by bytesToHex from UTF-8 bytes
			// gives back the original text.
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	public static String decodeBase64(String text) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		// The decoded bytes become text through the platform default charset; null or empty input
		// is returned unchanged.
		return new String(Base64.decode(text, Base64.DEFAULT));
	}

	public static String decodeHtmlEntities(String text) {
		if (text == null) {
			return "";
		}
		// "&amp;" is replaced last so an escaped entity such as "&amp;lt;" decodes once to "&lt;"
		// and not on to "<".
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
	}

	public static String escapeHtml(String text) {
		return text == null ? "" : TextUtils.htmlEncode(text);
	}

	public static String urlEncode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			AppLogger.logException(TAG, e.getMessage(), e);
			return text;
		}
	}

	/**
	 * RFC 3986 encoding of a URL component: spaces become %20 and "~" stays as it is.
	 */
	public static String percentEncodeComponent(String text) {
		// URLEncoder writes form encoding, so three fixes follow: "+" for a space becomes "%20",
		// an unescaped "*" becomes "%2A", and "%7E" goes back to "~"; "a b*~" ends as "a%20b%2A~".
		return urlEncode(text).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	public static String decodeFileLocation(String location) {
		return Uri.decode(location);
	}

	public static int parseInt(Object value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// Uses toString, so any object works; " 42 " gives 42, while "4.2" or an out-of-range
			// number gives the default.
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static int parseIntOrDefault(String value, int defaultValue) {
		return parseInt(value, defaultValue);
	}

	/**
	 * Parses the password expiry day count; an unreadable value counts as no expiry
	 * (Integer.MAX_VALUE).
	 */
	public static long parseMillis(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	public static String formatDate(long timeMillis) {
		// Numeric date with the year, in the device's format for the stored context.
		return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
	}

	/**
	 * The time for today's entries, else the date.
	 */
	public static CharSequence formatDateTimeLabel(long timeMillis) {
		if (DateUtils.isToday(timeMillis)) {
			return DateFormat.getTimeFormat(context).format(new Date(timeMillis));
		}
		// For other days the month is abbreviated and no time is shown.
		return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
	}

	// endregion

	// region files

	public static void createDirectory(String root, String name) {
		File directory = new File(root, name);
		// An existing directory is left alone; a failed mkdirs is only logged, so callers must not
		// assume the directory exists afterwards.
		if (!directory.exists() && !directory.mkdirs()) {
			AppLogger.logDebug(TAG, "Could not create directory " + directory.getAbsolutePath());
		}
	}

	public static byte[] readAllBytes(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int read;
			// Reads in 4 KB blocks until end of stream; on an IOException the bytes read so far
			// are returned rather than nothing.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			AppLogger.logException(TAG, e.getMessage(), e);
		} finally {
			try {
				// The stream is closed here in every case, so callers must not use it afterwards.
				in.close();
			} catch (IOException e) {
				AppLogger.logException(TAG, e.getMessage(), e);
			}
		}
		return out.toByteArray();
	}

	public static String readLicenseText() {
		return Branding.readRawResource(R.raw.license, context);
	}

	public static String getMimeType(Uri uri) {
		// Content URIs get their type from the provider; other URIs are judged only by the file
		// extension in the URI text.
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return context.getContentResolver().getType(uri);
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
	}

	public static boolean isImageType(String mimeType) {
		return mimeType != null && mimeType.startsWith("image/");
	}

	private static File getContactStorageFile() {
		// One file per user name in the app's private files directory, so different users on the
		// device do not share the contact storage.
		return new File(context.getFilesDir(), PreferenceUtil.getUserName() + "_contactstorage.xml");
	}

	public static void saveContactStorageXml(byte[] data) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(getContactStorageFile());
			out.write(data);
		} catch (IOException e) {
			AppLogger.logException(TAG, e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					AppLogger.logException(TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Returns null when nothing is stored for the user.
	 */
	public static byte[] loadContactStorageXml() {
		File file = getContactStorageFile();
		if (!file.exists()) {
			return null;
		}
		try {
			// The file can disappear between the exists check and the open, and opening then
			// throws; that case is logged and returns null.
			return readAllBytes(new FileInputStream(file));
		} catch (IOException e) {
			AppLogger.logException(TAG, e.getMessage(), e);
			return null;
		}
	}

	public static File getVoicemailDirectory(Context ctx) {
		// Lives in the cache directory, so the system may clear these files at any time; it is
		// recreated on each call.
		File directory = new File(ctx.getCacheDir(), "voicemail");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory;
	}

	public static String getConvertedFilePath(Context ctx, String messageId, int type) {
		// Files are named messageId_type.wav, for example "42_1.wav", which deleteVoicemail relies
		// on.
		return new File(getVoicemailDirectory(ctx), messageId + "_" + type + ".wav").getAbsolutePath();
	}

	public static void cleanVoicemailDirectory(Context ctx) {
		File[] files = getVoicemailDirectory(ctx).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	public static void deleteVoicemail(Context ctx, String messageId) {
		File[] files = getVoicemailDirectory(ctx).listFiles();
		if (files != null && messageId != null) {
			for (File file : files) {
				// The "_" after the id keeps message "12" from deleting files of message "123".
				if (file.getName().startsWith(messageId + "_")) {
					file.delete();
				}
			}
		}
	}

	private static long getFileSize(Context ctx, Uri uri) {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			// Content URIs are sized through the provider's SIZE column; a missing row, null size
			// or failed query gives -1.
			Cursor cursor = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst() && !cursor.isNull(0)) {
						return cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}
			return -1;
		}
		// Other URIs are treated as file paths; File.length gives 0 for a file that does not
		// exist.
		return new File(uri.getPath()).length();
	}

	/**
	 * Returns true, after telling the user, when the file is over the attachment upload limit.
	 */
	public static boolean checkUploadSize(Context ctx, Uri uri) {
		int maxMb = ctx.getResources().getInteger(R.integer.maxAttachmentUploadSizeMb);
		long size = getFileSize(ctx, uri);
		// The limit is computed in long: 25 MB gives 26,214,400 bytes; an unknown size (-1) is
		// always under the limit and passes.
		if (size > maxMb * 1024L * 1024L) {
			showAlertDialog(ctx, ctx.getString(R.string.error), ctx.getString(R.string.attachment_too_large, maxMb),
					ctx.getString(R.string.ok), null, null);
			return true;
		}
		return false;
	}

	/**
	 * A large attachment off Wi-Fi is downloaded only after the user agrees; returns true when
	 * the download is left to that question.
	 */
	public static boolean checkAttachmentSizeAndDownload(Fragment fragment, View view, final AttachmentBean attachment) {
		Context ctx = fragment.getActivity();
		if (ctx == null || attachment.getOriginal() == null) {
			return false;
		}
		// The size string is parsed as an int, so an unreadable or too large value becomes 0 and
		// the download goes ahead without asking.
		long size = parseInt(attachment.getOriginal().getSize(), 0);
		int confirmMb = ctx.getResources().getInteger(R.integer.attachmentDownloadConfirmSizeMb);
		// No question is asked for a file at or below the confirmation size or while on Wi-Fi;
		// false tells the caller to download at once.
		if (size <= confirmMb * 1024L * 1024L || NetworkStatus.getInstance().isWifiAvailable(ctx)) {
			return false;
		}
		// The key is read now and captured, so the download started from the dialog uses the key
		// of the attachment as shown.
		final String key = attachment.getOriginal().getKey();
		// The size in the message is whole megabytes rounded down: 15,728,640 bytes shows as 15.
		showAlertDialog(ctx, null, ctx.getString(R.string.attachment_download_confirm, size / (1024 * 1024)),
				ctx.getString(R.string.ok), ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same listener serves both buttons, so only the positive button
						// starts the download and cancel does nothing.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							AttachmentDownloadManager.getInstance().startDownload(attachment, key, false);
						}
					}
				});
		return true;
	}

	// endregion

	// region drawables and images

	public static void tintDrawable(Drawable drawable, int colorResId) {
		if (drawable != null) {
			// SRC_IN keeps the drawable's shape and replaces its colour; the filter changes the
			// drawable itself, which may be shared.
			drawable.setColorFilter(Branding.resolveColor(context, colorResId), PorterDuff.Mode.SRC_IN);
		}
	}

	public static void tintImageView(ImageView imageView, int colorResId) {
		if (imageView != null) {
			imageView.setColorFilter(Branding.resolveColor(context, colorResId), PorterDuff.Mode.SRC_IN);
		}
	}

	public static void tintImage(ImageView imageView, int colorResId) {
		Branding.tintImage(imageView, colorResId);
	}

	public static Drawable getTintedDrawable(int drawableResId, int colorResId) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
		if (drawable != null) {
			// mutate gives the drawable its own state so the tint does not spread to other uses of
			// the same resource.
			drawable = drawable.mutate();
			tintDrawable(drawable, colorResId);
		}
		return drawable;
	}

	/**
	 * Tints every state of a state list (such as a checkbox selector) through DrawableCompat.
	 */
	public static Drawable getTintedDrawableCompat(int drawableResId, int colorResId) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
		if (drawable != null) {
			// Wrapping lets the tint apply to the drawable's current state on every API level, so
			// each state of a selector is tinted.
			drawable = DrawableCompat.wrap(drawable).mutate();
			DrawableCompat.setTint(drawable, Branding.resolveColor(context, colorResId));
		}
		return drawable;
	}

	/**
	 * Two copies of the drawable, coloured normalColor and pressedColor, as a pressed-state list.
	 */
	public static Drawable createStateDrawable(Resources res, int drawableResId, int normalColor, int pressedColor) {
		StateListDrawable states = new StateListDrawable();
		// The pressed state is added before the empty state because a state list takes the first
		// matching entry, and the empty set matches every state.
		states.addState(new int[]{android.R.attr.state_pressed}, colouredCopy(res, drawableResId, pressedColor));
		states.addState(new int[]{}, colouredCopy(res, drawableResId, normalColor));
		return states;
	}

	private static Drawable colouredCopy(Resources res, int drawableResId, int color) {
		// Each call loads and mutates its own copy, so the two colours of the state list do not
		// overwrite each other.
		Drawable drawable = res.getDrawable(drawableResId).mutate();
		if (drawable instanceof GradientDrawable) {
			((GradientDrawable) drawable).setColor(color);
		} else if (drawable instanceof ColorDrawable) {
			((ColorDrawable) drawable).setColor(color);
		} else {
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		return drawable;
	}

	public static Bitmap drawableToBitmap(Context ctx, Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			// A drawable that already wraps a bitmap returns that same bitmap, not a copy.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables with no intrinsic size, such as plain colours, report -1 and are drawn on a
		// 1x1 bitmap.
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
		return drawToBitmap(drawable, width, height);
	}

	/**
	 * Draws the drawable at the notification large-icon size.
	 */
	public static Bitmap drawableToBitmapFixed(Context ctx, Drawable drawable) {
		Resources res = ctx.getResources();
		return drawToBitmap(drawable, res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
				res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height));
	}

	private static Bitmap drawToBitmap(Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The bounds must be set before drawing, or the drawable would draw at whatever size it
		// had before.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bitmap loadBitmapFromResource(Context ctx, int resId) {
		Drawable drawable = ContextCompat.getDrawable(ctx, resId);
		return drawable == null ? null : drawableToBitmap(ctx, drawable);
	}

	public static Bitmap cropToCircle(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The oval is drawn first as a mask; with SRC_IN the bitmap drawn next keeps only pixels
		// inside it and the corners stay transparent.
		canvas.drawOval(new RectF(0, 0, size, size), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The source square is centred: a 200x100 bitmap gives size 100, left 50 and top 0.
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * The cached avatar of the JID, else the photo in its vCard; null when neither exists.
	 */
	public static Bitmap loadVCardPhoto(String jid) {
		BitmapDrawable cached = ImageLoadManager.getInstance(context).getImage(jid);
		if (cached != null && cached.getBitmap() != null) {
			// The cached bitmap is returned directly; the vCard is only read on a cache miss.
			return cached.getBitmap();
		}
		VCardBean vCard = ContactsManager.getInstance().getVCard(jid);
		if (vCard != null && !TextUtils.isEmpty(vCard.getAvatar())) {
			byte[] data = Base64.decode(vCard.getAvatar(), Base64.DEFAULT);
			// The avatar is Base64 in the vCard; bytes that are not an image make decodeByteArray
			// return null.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return null;
	}

	// endregion

	// region dialogs, progress and input

	public static void showProgress(Context ctx, String message) {
		// A dialog needs a live activity window, so other contexts and finishing activities get no
		// dialog.
		if (!(ctx instanceof Activity) || ((Activity) ctx).isFinishing()) {
			return;
		}
		// While one dialog is showing a second call does nothing, and its message is not applied.
		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}
		progressDialog = new ProgressMessageDialog(ctx);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		progressDialog.setMessage(message == null ? "" : message);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static void hideProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				// Dismissing after the activity window has gone can throw; the exception is logged
				// and the field is still cleared.
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			AppLogger.logException(TAG, e.getMessage(), e);
		}
		progressDialog = null;
	}

	public static Dialog showAlertDialog(Context ctx, String title, String message, String positive, String negative,
										 DialogInterface.OnClickListener listener) {
		return showAlertDialogWithNeutral(ctx, title, message, positive, negative, null, listener);
	}

	public static Dialog showAlertDialogWithNeutral(Context ctx, String title, String message, String positive, String negative,
													String neutral, DialogInterface.OnClickListener listener) {
		// The same listener is set on every button present, so it must tell them apart by the
		// which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message);
		if (positive != null) {
			builder.setPositiveButton(positive, listener);
		}
		if (negative != null) {
			builder.setNegativeButton(negative, listener);
		}
		if (neutral != null) {
			builder.setNeutralButton(neutral, listener);
		}
		AlertDialog dialog = builder.create();
		// The dialog is returned even when a finishing activity keeps it from being shown; a
		// non-activity context shows it anyway.
		if (!(ctx instanceof Activity) || !((Activity) ctx).isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	public static Dialog showSingleChoiceDialog(Context ctx, CharSequence[] items, int checkedItem, String title,
											   DialogInterface.OnClickListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(title)
				.setSingleChoiceItems(items, checkedItem, listener).create();
		dialog.show();
		return dialog;
	}

	/**
	 * Raises the password-expiry notification (1008, whose retry opens the password screen) and
	 * records when it was shown.
	 */
	public static void handlePasswordExpiry(Context ctx, long days) {
		// Day count 1 picks the singular text; any other count, including 0, uses the plural form.
		String message = String.format(ctx.getString(days == 1 ? R.string.password_expires_in_day : R.string.password_expires_in_days), days);
		SystemNotificationManager.getInstance().raise(new Notification2(1008, message, System.currentTimeMillis()));
		PreferenceUtil.getInstance().savePasswordDialogTime(HttpManager.getInstance().getCurrentJid(), System.currentTimeMillis());
	}

	public static void handleTokenExpiry(Context ctx, int days) {
		// Zero or negative days mean the token has already expired.
		String message = days <= 0 ? ctx.getString(R.string.token_expired) : ctx.getString(R.string.token_expires_in_days, days);
		showAlertDialog(ctx, null, message, ctx.getString(R.string.ok), null, null);
	}

	/**
	 * Hides the soft keyboard when the IME "done" action is pressed.
	 */
	public static TextView.OnEditorActionListener createEditorActionListener(final EditText editText) {
		return new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					}
					// Returning true marks the "done" action as handled, so the default IME
					// behaviour does not run as well.
					return true;
				}
				return false;
			}
		};
	}

	public static void openContextMenu(Fragment fragment, View view) {
		if (fragment.getActivity() == null) {
			return;
		}
		// Registering, opening and unregistering at once shows the menu a single time without
		// leaving a long-press menu on the view.
		fragment.registerForContextMenu(view);
		fragment.getActivity().openContextMenu(view);
		fragment.unregisterForContextMenu(view);
	}

	/**
	 * The bundle rides on the view (tag R.id.data) for onCreateContextMenu to read.
	 */
	public static void openContextMenuWithData(Fragment fragment, View view, Bundle data) {
		view.setTag(R.id.data, data);
		openContextMenu(fragment, view);
	}

	public static void copyToClipboard(Context ctx, String text) {
		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			clipboard.setPrimaryClip(ClipData.newPlainText(ctx.getString(R.string.app_name), text));
		}
	}

	public static void playNotificationSound(int rawResId) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Plays only in normal ringer mode; silent and vibrate skip the sound.
		if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			return;
		}
		MediaPlayer player = MediaPlayer.create(context, rawResId);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Each player is released when playback ends, since the method keeps no
					// reference to it.
					mp.release();
				}
			});
			player.start();
		}
	}

	// endregion

	// region intents and services

	private static void startActivity(Context ctx, Intent intent) {
		if (!(ctx instanceof Activity)) {
			// Starting an activity from a non-activity context needs a new task; an activity
			// context keeps the caller's task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			// A missing handler, such as no browser or mail app, is logged instead of crashing.
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AppLogger.logException(TAG, e.getMessage(), e);
		}
	}

	public static void openUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	public static void openHelpUrl() {
		openUrl(context.getString(R.string.helpURL));
	}

	public static void composeEmail(Context ctx, String address) {
		// Uses a mailto URI so only email apps answer the send-to intent.
		startActivity(ctx, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null)));
	}

	public static void sendEmailWithAttachment(Context ctx, String subject, String body, String[] recipients, Uri attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		if (recipients != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachment != null) {
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
			// The read grant lets the chosen mail app open the attachment URI, which it could not
			// do from this app's provider on its own.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		startActivity(ctx, Intent.createChooser(intent, subject));
	}

	public static void startNotificationService(Context ctx, String action) {
		Intent intent = new Intent(ctx, ForegroundNotificationService.class);
		intent.setAction(action);
		// On Android O and later this starts a foreground service, which must then call
		// startForeground within the system's time limit.
		ContextCompat.startForegroundService(ctx, intent);
	}

	public static void updateNotification(Context ctx, String action) {
		startNotificationService(ctx, action);
	}

	public static void setLaunchActivityEnabled(Context ctx, boolean enabled) {
		try {
			// DONT_KILL_APP keeps the running process alive while the launcher entry is switched.
			ctx.getPackageManager().setComponentEnabledSetting(
					new ComponentName(ctx.getPackageName(), "org.belrito.iris.LauncherActivity"),
					enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
			AppLogger.logException(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Region list for the pre-login screen: the brand's server list (array loginMenu, groups of
	 * five) as configured. LoginUtils' list is not used: once self-activated it holds the branded
	 * XSI server instead, which is no region to activate against (and stays cached after
	 * "Edit access code").
	 */
	public static List<LoginInfo> getPreLoginMenuItems(Context ctx) {
		List<LoginInfo> regions = new ArrayList<LoginInfo>();
		Resources res = ctx.getResources();
		String[] menu = res.getStringArray(R.array.loginMenu);
		// The loop runs only over complete groups of five; a 12-entry array gives two regions and
		// its last two entries are ignored.
		for (int i = 0; i + 4 < menu.length; i += 5) {
			LoginInfo info = new LoginInfo();
			// The field offsets inside each group come from integer resources, so the layout of a
			// group can differ per brand.
			info.setManual("user_defined".equalsIgnoreCase(menu[i + res.getInteger(R.integer.locale)]));
			// Manual entries show a fixed "manual" label in place of the region name from the
			// array.
			info.setLabel(info.isManual() ? ctx.getString(R.string.region_manual) : menu[i + res.getInteger(R.integer.regionName)]);
			info.setLoginUrl(menu[i + res.getInteger(R.integer.hostname)]);
			info.setXsiPath(menu[i + res.getInteger(R.integer.xsiactionsstring)]);
			info.setDomain(menu[i + res.getInteger(R.integer.domain)]);
			regions.add(info);
		}
		return regions;
	}

	// endregion

	// region HTTP clients

	/**
	 * A copy of the shared builder, so a caller's authenticator or cookie jar stays its own.
	 */
	public static OkHttpClient.Builder createClientBuilder(OkHttpClient.Builder builder) {
		// Building and calling newBuilder gives a new builder with the same settings, so changes
		// made by the caller leave the given builder untouched.
		return builder.build().newBuilder();
	}

	public static OkHttpClient.Builder configureClientBuilder(OkHttpClient.Builder builder) {
		return createClientBuilder(builder);
	}

	// endregion

	// region web view cache

	public static WebView getCachedWebView(String url) {
		return webViewCache.get(url);
	}

	/**
	 * A null web view removes the entry for the URL.
	 */
	public static void cacheWebView(WebView webView, String url) {
		if (webView == null) {
			// Removing and putting are keyed by URL, so caching a second view under the same URL
			// replaces the first.
			webViewCache.remove(url);
		} else {
			webViewCache.put(url, webView);
		}
	}

	public static WebView getCachedSingleWebView(String url) {
		// The single cached view is returned only for the exact URL it was stored with; any other
		// URL, or null, gives null.
		return url != null && url.equals(singleWebViewUrl) ? singleWebView : null;
	}

	public static void cacheSingleWebView(WebView webView, String url) {
		singleWebView = webView;
		singleWebViewUrl = url;
	}

	public static void clearWebViewCache() {
		// Drops the references to both caches; the web views themselves are not destroyed here.
		webViewCache.clear();
		singleWebView = null;
		singleWebViewUrl = null;
	}

	// endregion
}
