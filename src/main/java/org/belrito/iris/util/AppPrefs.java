/*
 * Static accessors over the default SharedPreferences of context hold the login, XSI server,
 * line-port and name-display settings, plus a restore store that lets a session be saved and
 * rebuilt later. storeRestoreInfo writes the server domain, actions path and password, each
 * encrypted with the current username, into preferences. It then writes the configuration and call
 * settings to private files whose names begin with that username. restoreSession, readStoredConfig
 * and readStoredCallSettings find everything through the username under "restore_user", so they
 * only work after storeRestoreInfo. clearRestoreInfo blanks those keys and deletes both files.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.log.AppLogger;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.crypto.CryptoHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppPrefs extends AppPreferences {

	/**
	 * Held only in memory; setPassword fills it, including from restoreSession, and nothing here
	 * writes it to preferences.
	 */
	private static String password;

	/**
	 * Returns true if the user has allowed to remember password for future use.
	 * 
	 * @return True if user has checked to remember password.
	 */
	public static boolean isRememberPassword() {
		// Defaults to false when the key has never been written.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remember_password", false);
	}

	public static void setLastLoggedInUser(String lastLoggedInUser) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_logged_in_user", lastLoggedInUser).apply();
	}

	public static void setPassword(String password) {
		AppPrefs.password = password;
	}

	public static void setXsiUrl(String xsiUrl) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("xsi_url", xsiUrl).apply();
	}

	public static String getXsiUrl() {
		// Gives "" rather than null when nothing is saved; getServerDomain checks the result with
		// TextUtils.isEmpty.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("xsi_url", "");
	}

	public static void setXsiActionsPath(String xsiActionsPath) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("xsi_actions_path", xsiActionsPath).apply();
	}

	private static String getXsiActionsPath() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("xsi_actions_path", "");
	}

	/**
	 * The global "uServerAdd" value wins. When it is null or empty, the saved XSI URL is used, and
	 * when both are empty the result is "", so it is never null. Example: uServerAdd unset and
	 * xsi_url set to U returns U.
	 */
	public static String getServerDomain() {
		String xsiUrl = getXsiUrl();
		String serverDomain = PreferenceUtil.getGlobalString("uServerAdd", null);
		if (TextUtils.isEmpty(serverDomain)) {
			if (!TextUtils.isEmpty(xsiUrl)) {
				serverDomain = xsiUrl;
			} else {
				serverDomain = "";
			}
		}
		return serverDomain;
	}

	/**
	 * True only when the URL, user and password entries are all non-empty; the action path and the
	 * config and call-settings files are not checked.
	 */
	public static boolean hasRestoreInfo() {
		AppLogger.logDebug("RESTORE", "checking restoreInfo");
		boolean hasRestoreInfo = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		String tempUrl = preferences.getString("restore_url", "");
		String tempUsername = preferences.getString("restore_user", "");
		String tempPassword = preferences.getString("restore_pass", "");
		if (!TextUtils.isEmpty(tempUrl) && !TextUtils.isEmpty(tempUsername) && !TextUtils.isEmpty(tempPassword)) {
			hasRestoreInfo = true;
		}

		return hasRestoreInfo;
	}

	public static void storeRestoreInfo(String configuration, CallSettings2 callSettings) {
		AppLogger.logDebug("RESTORE", "storing restoreInfo");

		// This username is stored in clear under "restore_user", keys every encryption below and
		// prefixes both file names, so the readers must look up the same name.
		String username = CallController.getInstance().getCurrentUsername();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor restoreEditor = preferences.edit();
		restoreEditor.putString("restore_url", CryptoHelper.encryptRsaOrEmpty(context, username, getServerDomain()));
		restoreEditor.putString("restore_action_path", CryptoHelper.encryptRsaOrEmpty(context, username, getXsiActionsPath()));
		restoreEditor.putString("restore_user", username);
		restoreEditor.putString("restore_pass", CryptoHelper.encryptAesOrEmpty(context, username, CallController.getInstance().getCurrentPassword()));
		restoreEditor.putInt("restore_is_using_token", CallController.getInstance().getTokenType());
		restoreEditor.putBoolean("restore_remeber_pass", isRememberPassword());
		// Written only when non-empty, so an earlier stored value is left in place otherwise.
		String fac = CallController.getInstance().getFacPNRetrieve();
		if (!TextUtils.isEmpty(fac)) {
			restoreEditor.putString("key_restore_pn_fac", CryptoHelper.encryptRsaOrEmpty(context, username, fac));
		}
		restoreEditor.apply();

		// A null or empty configuration skips the file and leaves any earlier config file for this
		// user untouched.
		if (!TextUtils.isEmpty(configuration)) {
			configuration = CryptoHelper.encryptAesOrEmpty(context, username, configuration);
			FileOutputStream fOut = null;
			try {
				// MODE_PRIVATE replaces any existing file; user "u1" gives "u1config.xml".
				fOut = context.openFileOutput(username + "config.xml", Context.MODE_PRIVATE);
				// Encoded with the platform default charset, the same one readStoredConfig uses
				// when it rebuilds the string.
				fOut.write(configuration.getBytes());
			} catch (Exception e) {
				AppLogger.logException(tag, "", e);
			} finally {
				try {
					if (fOut != null) {
						fOut.close();
					}
				} catch (IOException e) {
					AppLogger.logException(tag, "Error in close FileOutputStream", e);
				}
			}
		}

		// Must follow apply(), because storeCallSettings reads the username back from
		// "restore_user"; apply updates the in-memory preferences at once, so the new name is
		// seen.
		storeCallSettings(callSettings);
	}

	/**
	 * Seals callSettings through CryptoHelper into "<username>callsettings.data". It does nothing
	 * when no restore user is stored, and it logs and swallows any failure.
	 */
	public static void storeCallSettings(CallSettings2 callSettings) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String username = preferences.getString("restore_user", "");
		if (!TextUtils.isEmpty(username)) {
			FileOutputStream fOut = null;
			try {
				fOut = context.openFileOutput(username + "callsettings.data", Context.MODE_PRIVATE);
				CryptoHelper.writeSealedObject(context, username, callSettings, fOut);
				fOut.flush();
				fOut.close();
			} catch (Exception e) {
				AppLogger.logException(tag, "", e);
			}
		}
	}

	/**
	 * The stored URL is decrypted first. Only if XsiClient accepts it are the URL, last user,
	 * action path and in-memory password set, and true is returned; otherwise nothing changes and
	 * the result is false.
	 */
	public static boolean restoreSession() {
		AppLogger.logDebug("RESTORE", "restoring restoreInfo");

		boolean sessionRestored = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String username = preferences.getString("restore_user", "");
		String tempUrl = preferences.getString("restore_url", "");
		tempUrl = CryptoHelper.decryptRsaOrEmpty(username, tempUrl);
		if (XsiClient.isValidUrl(tempUrl)) {
			setXsiUrl(tempUrl);
			setLastLoggedInUser(username);

			String tmpActionPath = preferences.getString("restore_action_path", "");
			tmpActionPath = CryptoHelper.decryptRsaOrEmpty(username, tmpActionPath);
			setXsiActionsPath(tmpActionPath);

			String tempPassword = "";
			try {
				// A thrown exception is ignored so that an empty result falls through to the RSA
				// decryption of the same stored value below.
				tempPassword = CryptoHelper.decryptAesOrThrow(context, username, preferences.getString("restore_pass", ""));
			} catch (Exception e) {
			}
			if (TextUtils.isEmpty(tempPassword)) {
				tempPassword = CryptoHelper.decryptRsaOrEmpty(username, preferences.getString("restore_pass", ""));
			}
			setPassword(tempPassword);

			sessionRestored = true;
		}
		return sessionRestored;
	}

	/**
	 * Reads "<username>config.xml" in 1024-byte chunks and decrypts the whole text. The result is
	 * null when the file is missing, unreadable or fails to decrypt, because the exception is
	 * logged and oldXmlConfig stays null.
	 */
	public static String readStoredConfig() {
		AppLogger.logDebug("RESTORE", "getStoredUCConfig");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String username = preferences.getString("restore_user", "");
		String oldXmlConfig = null;
		StringBuffer datax = new StringBuffer("");
		FileInputStream fIn = null;
		try {
			fIn = context.openFileInput(username + "config.xml");
			int size;
			byte[] buffer = new byte[1024];
			while ((size = fIn.read(buffer)) != -1) {
				datax.append(new String(buffer, 0, size));
				buffer = new byte[1024];
			}
			String storedConfig = datax.toString();
			oldXmlConfig = CryptoHelper.decryptAesOrThrow(context, username, storedConfig);
		} catch (Exception e) {
			AppLogger.logException(tag, "", e);
		} finally {
			try {
				if (fIn != null) {
					fIn.close();
				}
			} catch (IOException e) {
				AppLogger.logException(tag, "Error in close FileInputStream", e);
			}
		}
		return oldXmlConfig;
	}

	/**
	 * Returns null when the file is missing or cannot be unsealed, since every exception is logged
	 * and swallowed.
	 */
	public static CallSettings2 readStoredCallSettings() {
		AppLogger.logDebug("RESTORE", "getStoredUCConfig");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String username = preferences.getString("restore_user", "");
		CallSettings2 callSettings = null;
		try {
			FileInputStream fIn = context.openFileInput(username + "callsettings.data");
			callSettings = (CallSettings2) CryptoHelper.readSealedObject(context, username, fIn);
			fIn.close();
		} catch (Exception e) {
			AppLogger.logException(tag, "", e);
		}
		return callSettings;
	}

	public static void clearRestoreInfo() {
		AppLogger.logDebug("RESTORE", "clearing restoreInfo");

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Read before the keys are blanked, because the file names below need it.
		String username = preferences.getString("restore_user", "");
		SharedPreferences.Editor editor = preferences.edit();
		// Keys are set to empty rather than removed; that alone is enough for hasRestoreInfo to
		// return false.
		editor.putString("restore_url", "");
		editor.putString("restore_action_path", "");
		editor.putString("restore_user", "");
		editor.putString("restore_pass", "");
		editor.putString("key_restore_pn_fac", "");
		editor.putBoolean("restore_is_using_token", false);
		editor.putBoolean("restore_remeber_pass", false);
		editor.apply();

		// deleteFile returns false when the file did not exist; the result is only logged.
		boolean isConfigFileDeleted = context.deleteFile(username + "config.xml");
		AppLogger.logDebug(tag, "Config file deleted: " + isConfigFileDeleted);
		boolean isCallsettingsFileDeleted = context.deleteFile(username + "callsettings.data");
		AppLogger.logDebug(tag, "Callsettings file deleted: " + isCallsettingsFileDeleted);
	}

	public static String getOwnLinePort() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("own_line_port", "");
	}

	public static void setScaIncomingLinePort(String scaIncomingLinePort) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sca_incoming_line_port", scaIncomingLinePort).apply();
	}

	public static String getScaIncomingLinePort() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("sca_incoming_line_port", "");
	}

	public static void setScaOutgoingLinePort(String scaOutgoingLinePort) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sca_outgoing_line_port", scaOutgoingLinePort).apply();
	}

	public static String getScaOutgoingLinePort() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("sca_outgoing_line_port", "");
	}

	public static void setShortName(String shortName) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("short_name", shortName).apply();
	}

	public static String getShortName() {
		// A saved short name wins; an empty one falls back to the value in CallController's
		// current UC configuration.
		String shortName = PreferenceManager.getDefaultSharedPreferences(context).getString("short_name", "");
		if (TextUtils.isEmpty(shortName)) {
			shortName = CallController.getInstance().getUCConfiguration().getShortNames();
		}
		return shortName;
	}

	public static void setDisplayNameOrder(String displayNameOrder) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("display_name_order", displayNameOrder).apply();
	}

	public static String getDisplayNameOrder() {
		// An empty saved order falls back to the display order from CallController's UC
		// configuration.
		String displayNameOrder = PreferenceManager.getDefaultSharedPreferences(context).getString("display_name_order", "");
		if (TextUtils.isEmpty(displayNameOrder)) {
			displayNameOrder = CallController.getInstance().getUCConfiguration().getDisplayOrder();
		}
		return displayNameOrder;
	}

}
