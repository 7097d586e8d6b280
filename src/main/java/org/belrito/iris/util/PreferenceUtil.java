/*
 * Wraps two SharedPreferences files behind a lazily created singleton: a global file named IRIS,
 * which holds the signed-in user name, token data, the password and app-wide keys, and a per-user
 * file that switchUser opens for a given name. Construction derives a key for the local AES
 * helpers, wipes each file the first time it lacks the IS_ENCRYPTED flag, opens the file of the
 * stored user, and then rewrites that file's legacy encrypted values as plain text once. Every
 * static accessor goes through getInstance, and user-file accessors do nothing, or return the
 * caller's default, while no user file is open. User strings under the keys in encryptedKeys, and
 * the password, are encrypted through CryptoHelper AES, then RSA, with the local AES helpers as
 * the last fallback on the password path and on every decrypt path.
 */
package org.belrito.iris.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.crypto.CryptoHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.datamodel.UserEntry;

/**
 * Class that provides means to persist/load data using shared preferences.
 */
public class PreferenceUtil {
    /**
     * Created by the first getInstance call and then reused by every static accessor for the life
     * of the process.
     */
    private static PreferenceUtil instance;

    // Encryption related fields
    private byte[] aesKey;
    /**
     * Gates encryptPreferences and the local AES helpers. Nothing in this class reassigns it, so
     * both stay active.
     */
    private static boolean encryptionEnabled = true;
    /**
     * Holds the last value computed or loaded by getClientId.
     */
    private String clientId;
    
    /**
     * Only user strings under these keys are encrypted by putUserString and decrypted by
     * getUserString; every other key is stored and read as given.
     */
    private static final ArrayList<String> encryptedKeys = new ArrayList<String>(
    		Arrays.asList(new String[] {"DATABASE_PASSWORD",
    				"HUB_TOKEN", "UCAAS_TOKEN",
    				"RAW_CONFIG_DATA", "RAW_UCAAS_CONFIG_DATA", "IHS_DEVICE_PASSWORD",
    				"PROFILE_DATA"}));

    /**
     * Read only by migrateLegacyEncryption, which decrypts the value under each of these keys once
     * and writes it back as plain text.
     */
    private static final ArrayList<String> legacyEncryptedKeys = new ArrayList<String>(
    		Arrays.asList(new String[] {"uPhoneNo", "KEY_PERSONA_NUMBER",
    				"KEY_GCM_TOKEN", "VCARD_LOC",
    				"BroadworksPortalNumber", "uPhoneNo",
    				"MessageReadOffline", "KEY_ROOM_CONFIG",
    				"MUC_ACTIVE_ROOM_LIST", "IHS_DEVICE_URL",
    				"IHS_DEVICE_USERNAME", "KEY_IHS_DEVICE_NAME",
    				"KEY_IHS_DEVICE_LEVEL", "CID"}));

    // Shared preferences, the user's has a different (key, value) pair to the
    // global one
    private SharedPreferences globalPreferences;
    /**
     * Stays null until switchUser receives a non-empty name, which is why every user-file accessor
     * checks it first.
     */
    private SharedPreferences userPreferences;

    private PreferenceUtil() {
        // The first 16 bytes of the package name become the key for encryptAes and decryptAes.
        // System.arraycopy throws if the name is shorter than 16 bytes; the exception is only
        // logged and construction carries on.
        byte[] passphrase = IrisUtils.getContext().getPackageName().getBytes();
        try {
            aesKey = new byte[16];
            System.arraycopy(passphrase, 0, aesKey, 0, aesKey.length);
        } catch (Exception e) {
            AppLogger.logException("PreferenceUtil", e.getMessage(), e);
        }

        globalPreferences = IrisUtils.getContext().getSharedPreferences("IRIS", Context.MODE_PRIVATE);
        // Must run before any read of the global file: on the first run it clears every entry that
        // was there before the IS_ENCRYPTED flag.
        encryptPreferences(globalPreferences);
        String userName = globalPreferences.getString("uName", null);
        // Opens the file of the user saved by an earlier saveCredentials. With no saved name,
        // userPreferences stays null.
        switchUser(userName);

        // Runs after switchUser because it works on the user file. When no user is stored the
        // argument is null, and the resulting exception is caught and logged inside the method.
        migrateLegacyEncryption(userPreferences);
    }

    /**
     * Creates the instance on first use, so the constructor's file wipes and migration happen on
     * whichever call reaches this first.
     */
    public static PreferenceUtil getInstance() {
        if (instance == null) {
            instance = new PreferenceUtil();
        }

        return instance;
    }

    /**
     * A null or empty name leaves the current user file in place. Otherwise the file name is the
     * user name plus "_IRIS", for example "u1" opens "u1_IRIS", and that file is wiped on its own
     * first use.
     */
    public void switchUser(String userName) {
        if (!TextUtils.isEmpty(userName)) {
            String preferenceName = userName + "_IRIS";
            userPreferences = IrisUtils.getContext().getSharedPreferences(preferenceName,
            		Context.MODE_PRIVATE);
            encryptPreferences(userPreferences);
        }
    }

    /**
     * Puts a global key-value pair to shared preferences
     * @param key
     * @param value
     */
    public static void putGlobalBoolean(String key, boolean value) {
        // commit writes synchronously, as do the other writers in this class except
        // saveNordicPresence.
        getInstance().globalPreferences.edit().putBoolean(key, value).commit();
    }
    
    public static void putGlobalString(String key, String value) {
    	getInstance().globalPreferences.edit().putString(key, value).commit();
    }
    
    /**
     * Puts a user specific key-value pair to shared preferences
     * @param key
     * @param value
     */
    public static void putUserBoolean(String key, boolean value) {
        // Without an open user file the value is dropped and nothing is reported to the caller.
        if (getInstance().userPreferences != null)
            getInstance().userPreferences.edit().putBoolean(key, value).commit();
    }

    public static void putUserLong(String key, long value) {
        if (getInstance().userPreferences != null)
            getInstance().userPreferences.edit().putLong(key, value).commit();
    }
    
    public static void putUserString(String key, String value) {
    	if (getInstance().userPreferences != null) {
    	    // A null value removes the key instead of storing it, so a later getUserString returns
    	    // the caller's default.
    	    if (value == null) {
    	        removeUserKey(key);
    	    } else {
                String encryptedData = null;
                // Blank values, and keys outside encryptedKeys, skip encryption. CryptoHelper is
                // keyed by the stored user name, so the same name must be stored when the value is
                // read back.
                if (encryptedKeys.contains(key) && value.trim().length() > 0) {
                    encryptedData = CryptoHelper.encryptAesOrEmpty(
                            IrisUtils.getContext(), getUserName(), value);

                    // Try the RSA encryption for compatibility purpose
                    if (TextUtils.isEmpty(encryptedData)) {
                        encryptedData = CryptoHelper.encryptRsaOrEmpty(
                                IrisUtils.getContext(), getUserName(), value);
                    }
                }

                // When both AES and RSA return empty, the value is stored as plain text.
                if (TextUtils.isEmpty(encryptedData)) {
                    encryptedData = value;
                }

                getInstance().userPreferences.edit().putString(key, encryptedData).commit();
    	    }
    	}
    }

    /**
     * Removes a list of user specific key-value pairs from shared preferences
     * @param keys
     */
    public static void removeUserKeys(List<String> keys) {
    	if (keys != null) {
        	// All removals go into one editor, so a single commit applies them together.
        	Editor editor = getInstance().userPreferences.edit();
        	for (String key: keys) {
        		editor.remove(key);
        	}

        	editor.commit();
    	}
    }

    /**
     * Returns null when no user file is open. Otherwise it returns the keys that start with
     * "notification_unread_count", and the list may be empty.
     */
    public static ArrayList<String> getUnreadCountKeys() {
        ArrayList<String> unreadKeysList = null;

        if (getInstance().userPreferences != null) {
            Set<String> keyset = getInstance().userPreferences.getAll().keySet();

            if (keyset != null) {
                unreadKeysList = new ArrayList<String>();
                for (String temp : keyset) {
                    if (temp.startsWith("notification_unread_count")) {
                        unreadKeysList.add(temp);
                    }
                }
            }
        }

        return unreadKeysList;
    }

    public static void putUserInt(String key, int value) {
        if (getInstance().userPreferences != null) {
            getInstance().userPreferences.edit().putInt(key, value).commit();
        }
    }

    /**
     * Returns 0 when no user file is open or no sync time has been stored yet; the two getters
     * below follow the same rule.
     */
    public static long getLastMhSyncTime() {
        long lastSyncTime = 0;

        if (getInstance().userPreferences != null) {
            lastSyncTime = getInstance().userPreferences.getLong("KEY_LAST_MH_SYNC", 0);
        }

        return lastSyncTime;
    }

    public static long getLastContactSyncTime() {
        long lastContactSyncTime = 0;

        if (getInstance().userPreferences != null) {
            lastContactSyncTime = getInstance().userPreferences.getLong("KEY_LAST_CONTACT_SYNC", 0);
        }

        return lastContactSyncTime;
    }

    public static long getVisualVmLastRefreshedTime() {
        long lastSyncTime = 0;

        if (getInstance().userPreferences != null) {
            lastSyncTime = getInstance().userPreferences.getLong("KEY_VISUAL_VM_LAST_REFRESHED_TIME", 0);
        }

        return lastSyncTime;
    }

    /**
     * Saves the passed credentials
     * @param userName
     * @param password
     */
    public void saveCredentials(String userName, String password, int tokenType, long expiry,
            String ssoIdpName) {
    	// The user name is committed before savePassword runs, because savePassword keys its
    	// encryption by getUserName. switchUser then points later user-file calls at the new user.
    	Editor editor = globalPreferences.edit();
    	
    	editor.putString("uName", userName);
    	editor.putInt("uTokenType", tokenType);
    	editor.putLong("uTokenExpiration", expiry);
    	editor.putString("uSsoIdpName", ssoIdpName);

    	editor.commit();

    	getInstance().savePassword(password);

    	switchUser(userName);
    }

    /**
     * Saves the token expiry data and the password
     * @param password
     * @param expiry
     */
    public void saveTokenExpiration(String password, long expiry) {
    	// Updates only the expiry in the global file; the user name and token type stay as they
    	// were, and the password is re-saved under the current user name.
    	Editor editor = globalPreferences.edit();
    	
    	editor.putLong("uTokenExpiration", expiry);

    	editor.commit();

    	getInstance().savePassword(password);
    }

    public static String getGlobalString(String key, String defaultValue) {
    	return getInstance().globalPreferences.getString(key, defaultValue);
    }

    public static int getGlobalInt(String key, int defaultValue) {
        return getInstance().globalPreferences.getInt(key, defaultValue);
    }

    public static boolean getGlobalBoolean(String key, boolean defaultValue) {
        return getInstance().globalPreferences.getBoolean(key, defaultValue);
    }

    public static String getUserString(String key, String defaultValue) {
        if (getInstance().userPreferences != null) {
            // Reads with a null default, so a stored value can be told apart from a missing key
            // before any decryption is tried.
            String data = getInstance().userPreferences.getString(key, null);

            if (data != null) {
                String originalData = null;
                // Tries CryptoHelper AES first. When it throws, it tries RSA, and when RSA gives
                // an empty result it tries the local decryptAes, which hands back its input
                // unchanged when it fails.
                if (encryptedKeys.contains(key) && data.trim().length() > 0) {
                    // Try the AES encryption
                    try {
                        originalData = CryptoHelper.decryptAesOrThrow(
                                IrisUtils.getContext(), getUserName(), data);
                    } catch (Exception e) {
                        // Try the RSA encryption for compatibility purpose
                        originalData = CryptoHelper.decryptRsaOrEmpty(
                                getUserName(), data);

                        // Try the old encryption mehtod for backwards compatibility purpose
                        if (TextUtils.isEmpty(originalData)) {
                            originalData = getInstance().decryptAes(data);
                        }
                    }
                } else {
                    originalData = data;
                }

                // An empty result after decryption falls back to defaultValue. For example, a
                // stored "" under a listed key returns the caller's default.
                if (!TextUtils.isEmpty(originalData)) {
                    defaultValue = originalData;
                }
            }
        }

        return defaultValue;
    }

    public static long getUserLong(String key, long defaultValue) {
        long userValue = defaultValue;

        if (getInstance().userPreferences != null) {
        	userValue = getInstance().userPreferences.getLong(key, defaultValue);
        }

        return userValue;
    }

    public static int getUserInt(String key, int defaultValue) {
        int userValue = defaultValue;

        if (getInstance().userPreferences != null) {
            userValue = getInstance().userPreferences.getInt(key, defaultValue);
        }

        return userValue;
    }

    public static boolean getUserBoolean(String key, boolean defaultValue) {
        boolean userValue = defaultValue;

        if (getInstance().userPreferences != null) {
            userValue = getInstance().userPreferences.getBoolean(key, defaultValue);
        }

        return userValue;
    }

    public static void removeUserKey(String key) {
    	if (getInstance().userPreferences != null) {
    		getInstance().userPreferences.edit().remove(key).commit();
    	}
    }

    /**
     * Removes only the encrypted entry "uPwd"; a plain-text "TuPwd" entry is left in the file.
     */
    public void removePassword() {
    	globalPreferences.edit().remove("uPwd").commit();
    }

    public String getClientId(String userId) {
        // A stored CID is returned as it is. CID is not in encryptedKeys, so it is read and
        // written without encryption.
        clientId = getUserString("CID", null);

        if (clientId == null) {
            final String androidId = Settings.Secure.getString(IrisUtils.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            // The input is built from the Android ID, then the Android ID again followed by "|",
            // then the package name and "|", then userId. Its SHA-1 digest, written as hex,
            // becomes the client id.
            final StringBuilder builder = new StringBuilder(androidId);
            builder.append(androidId + "|");
            builder.append(IrisUtils.getContext().getPackageName() + "|");
            builder.append(userId);

            String userInfoStr = builder.toString();

            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(userInfoStr.getBytes(), 0, userInfoStr.length());

                // Returns the SHA-1 hash as string
                byte[] sha1hash = messageDigest.digest();
                clientId = IrisUtils.bytesToHex(sha1hash);

            } catch (NoSuchAlgorithmException e) {
                AppLogger.logException("PreferenceUtil", e.getMessage(), e);
            }

            // If clientId could not caculate used UUID instead
            if (clientId == null) {
                // Falls back to a random UUID only when SHA-1 is not available.
                clientId = UUID.randomUUID().toString();
            }

            // Dropped when no user file is open. In that case the next call computes the same hash
            // again, because the input is the same.
            putUserString("CID", clientId);
        }

        return clientId;
    }

    /*
     * If the READ_PHONE_STATE permission is granted, AES or RSA is used to encrypt the password. If this
     * permission is not granted, the password is saved in the preferences as clear text.
     */
    public void savePassword(String password) {
    	boolean phoneStatePermissionGranted = PermissionManager.isPermissionGranted(IrisUtils.getContext(),
    			Manifest.permission.READ_PHONE_STATE);
    	
    	// With READ_PHONE_STATE granted the password is encrypted into "uPwd", trying AES, then
    	// RSA, then the local AES helper. Without it, the password is stored as given under
    	// "TuPwd".
    	if (phoneStatePermissionGranted) {
            String encryptedData = CryptoHelper.encryptAesOrEmpty(
                    IrisUtils.getContext(), getUserName(), password);

            // Try the RSA encryption for compatibility purpose
            if (TextUtils.isEmpty(encryptedData)) {
                encryptedData = CryptoHelper.encryptRsaOrEmpty(
                        IrisUtils.getContext(), getUserName(), password);

                if (TextUtils.isEmpty(encryptedData)) {
                    // Try the old encryption mehtod for backwards compatibility purpose
                    encryptedData = getInstance().encryptAes(password);
                }
            }

            getInstance().globalPreferences.edit().putString("uPwd", encryptedData).commit();
    	} else {
    		getInstance().globalPreferences.edit().putString("TuPwd", password).commit();
    	}
    }

    /**
     * Save the time when  OK button is clicked on the Password dailog
     *
     * @param timeInMilles
     */
    public void savePasswordDialogTime(String userName, long timeInMilles) {
        // The key carries the user name, so each user has a separate timestamp in the global file.
        getInstance().globalPreferences.edit().putLong(userName+"_lastPasswdDailogDisplay", timeInMilles).commit();
    }

    /**
     * This method is used to get the last OK button click time of password
     * dailog. by default it is 0
     *
     * @return
     */
    public long getPasswordDialogTime(String userName) {
        // Returns 0 when no time has been saved for this user.
        return getInstance().globalPreferences.getLong(userName+"_lastPasswdDailogDisplay", 0);
    }

    /**
     * Returns Base64 text of the cipher output. If any step throws, the input comes back
     * unchanged.
     */
    private String encryptAes(String data) {
        if (encryptionEnabled) {
            try {
                SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                byte[] encrypted = cipher.doFinal(data.getBytes());

                data = Base64.encodeToString(encrypted, Base64.DEFAULT);
            } catch (Exception e) {
                AppLogger.logException("PreferenceUtil", e.getMessage(), e);
            }
        }

        return data;
    }

    /**
     * Reverses encryptAes. If decoding or decryption throws, the input comes back unchanged, and
     * callers use that to tell failure from success.
     */
    private String decryptAes(String encryptedData) {
        if (encryptionEnabled) {
            try {
                SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                byte[] decrypted = cipher.doFinal(Base64.decode(encryptedData, Base64.DEFAULT));
                encryptedData = new String(decrypted, 0, decrypted.length);
            } catch (Exception e) {
                AppLogger.logException("PreferenceUtil", e.getMessage(), e);
            }
        }

        return encryptedData;
    }

    public static void encryptPreferences(SharedPreferences pref) {
    	if (encryptionEnabled) {
    		// The first time a file lacks the flag, every entry in it is cleared and the flag is
    		// set in the same commit. Later calls on that file change nothing.
    		boolean isEncrypted = pref.getBoolean("IS_ENCRYPTED", false);
            if (!isEncrypted) {
                Editor editor = pref.edit();
                editor.clear().putBoolean("IS_ENCRYPTED", true).commit();
            }
        }
    }

    public static String getUserName() {
        // Returns "" when no user name has been saved.
        return getInstance().globalPreferences.getString("uName", "");
    }

    /**
     * Returns the saved credentials
     * @return
     */
    public static String getSavedPassword() {
    	String pwd = getInstance().globalPreferences.getString("TuPwd", null);
    	boolean phoneStatePermissionGranted = PermissionManager.isPermissionGranted(IrisUtils.getContext(),
    			Manifest.permission.READ_PHONE_STATE);

    	// savePassword runs before the removal, so the plain copy is deleted only after the
    	// encrypted copy has been written.
    	if (phoneStatePermissionGranted && !TextUtils.isEmpty(pwd)) {
    		getInstance().savePassword(pwd);
    		getInstance().globalPreferences.edit().remove("TuPwd").commit();
    	} else if (!phoneStatePermissionGranted){
    		pwd = getInstance().globalPreferences.getString("TuPwd", null);
    	} else {
	        String encryptedData = getInstance().globalPreferences.getString("uPwd", null);
	
	        if (encryptedData != null) {
	            String decryptedData = null;
	            // Try the AES encryption
	            try {
	                decryptedData = CryptoHelper.decryptAesOrThrow(
	                        IrisUtils.getContext(), getUserName(), encryptedData);
	            } catch (Exception e) {
	                // Try the RSA encryption for compatibility purpose
	                decryptedData = CryptoHelper.decryptRsaOrEmpty(getUserName(), encryptedData);
	
	                if (TextUtils.isEmpty(decryptedData)) {
	                    // Try the old encryption mehtod for backwards compatibility purpose
	                    decryptedData = getInstance().decryptAes(encryptedData);
	                    // decryptAes returns its input when it fails, so an equal result means
	                    // none of the schemes worked and null is returned.
	                    if (encryptedData.equals(decryptedData)) {
	                        decryptedData = null;
	                    }
	
	                    // A password that only the local AES helper could read is saved again
	                    // through savePassword, so the next read succeeds on the earlier
	                    // CryptoHelper path.
	                    if (!TextUtils.isEmpty(decryptedData)) {
	                        // Encoded with the old raw AES method, re-save (re-encrypt) with the new AES method
	                        getInstance().savePassword(decryptedData);
	                    }
	                }
	            }

	            pwd = decryptedData;
	        } else {
	            pwd = null;
	        }
	        
	        return pwd;
    	}

    	return pwd;
    }

    /**
     * Returns the retrieved token expiry data
     * @return
     */
    public static Long getTokenExpiration() {
    	// Returns -1 when no expiry has been saved.
    	Long expires = getInstance().globalPreferences.getLong("uTokenExpiration", -1l);
    	return expires;
    }

    /**
     * Writes the global file exactly as putGlobalBoolean does.
     */
    public static void setGlobalBoolean(String key, boolean value) {
        getInstance().globalPreferences.edit().putBoolean(key, value).commit();
    }

    public static boolean readGlobalBoolean(String key, boolean defaultValue) {
        return getInstance().globalPreferences.getBoolean(key, defaultValue);
    }

    public static void removeUserPreference(String key) {
        if (getInstance().userPreferences != null) {
            getInstance().userPreferences.edit().remove(key).commit();
        }
    }

    // JSON operations for Saving and loading user array list
    public static void saveNordicPresence(String key, ArrayList<UserEntry> userEntries) {
        // The list is stored as Gson JSON. apply writes asynchronously, unlike the commit calls
        // used everywhere else in this class.
        if (getInstance().userPreferences != null) {
            Gson gson = new Gson();
            String json = gson.toJson(userEntries);
            getInstance().userPreferences.edit().putString(key, json).apply();
        }
    }

    /**
     * Returns null when no user file is open or nothing is stored under the key.
     */
    public static ArrayList<UserEntry> loadNordicPresence(String key) {
        ArrayList<UserEntry> usersList = null;

        if (getInstance().userPreferences != null) {
            String loadedUsers = getInstance().userPreferences.getString(key, null);
            if (loadedUsers != null) {
                Gson gson = new Gson();
                // The TypeToken carries the generic element type, so Gson builds UserEntry objects
                // rather than generic maps.
                Type type = new TypeToken<ArrayList<UserEntry>>() {
                }.getType();
                usersList = gson.fromJson(loadedUsers, type);
            }
        }

        return usersList;
    }

    public static void removeGlobalKey(String key) {
    	getInstance().globalPreferences.edit().remove(key).commit();
    }

    /**
     * Runs once per user file, marked by "specific_encryption". Each non-empty legacy value is
     * decrypted with AES, then RSA, then the local helper, and the result is written back as plain
     * text. The flag and all values are committed together, so after an exception the flag is
     * never written and the migration runs again on the next construction.
     */
    private void migrateLegacyEncryption(SharedPreferences legacySharedPreferences) {
        try {
            AppLogger.logDebug("PreferenceUtil", "Backward support");
            boolean isSpecificKeyEncrypted = legacySharedPreferences.getBoolean(
                    "specific_encryption", false);
            if (!isSpecificKeyEncrypted) {
                AppLogger.logDebug("PreferenceUtil", "Backward support --> start");
                String userId = globalPreferences.getString("uName", "");
                Editor legacySharedPrefsEditor = legacySharedPreferences.edit();
                legacySharedPrefsEditor.putBoolean("specific_encryption", true);
                for (String tempKey : legacyEncryptedKeys) {
                    String encryptedData = legacySharedPreferences.getString(tempKey, null);

                    if (!TextUtils.isEmpty(encryptedData)) {
                        String originalData = null;

                        try {
                            originalData = CryptoHelper.decryptAesOrThrow(
                                    IrisUtils.getContext(), userId, encryptedData);
                        } catch (Exception e) {
                            // Try the RSA encryption for compatibility purpose
                            originalData = CryptoHelper.decryptRsaOrEmpty(userId, encryptedData);

                            if (TextUtils.isEmpty(originalData)) {
                                // Try the old encryption mehtod for backwards compatibility purpose
                                originalData = decryptAes(encryptedData);
                            }
                        }

                        // An empty result leaves the stored value untouched. A failed decryptAes
                        // returns the stored text itself, which is then written back unchanged.
                        if (!TextUtils.isEmpty(originalData)) {
                            legacySharedPrefsEditor.putString(tempKey, originalData);
                        }
                    }
                }

                legacySharedPrefsEditor.commit();
                AppLogger.logDebug("PreferenceUtil", "Backward support --> end");
            }
        } catch (Exception e) {
            AppLogger.logException("PreferenceUtil", "Error while updating backwards support", e);
        }
    }

    /** Creates the instance (and the user's preference file) if it does not exist yet. */
    public static void init() {
        // Forces construction, so the file wipes, the opening of the user file and the migration
        // happen at a time the caller chooses.
        getInstance();
    }

    // Global file: server, credentials and other app-wide keys
    public static String getString(String key, String defaultValue) {
        // The names in this group map to the global-file accessors above.
        return getGlobalString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        putGlobalString(key, value);
    }

    public static int getInt(String key, int defaultValue) {
        return getGlobalInt(key, defaultValue);
    }

    public static boolean getFlag(String key, boolean defaultValue) {
        return readGlobalBoolean(key, defaultValue);
    }

    public static void putFlag(String key, boolean value) {
        putGlobalBoolean(key, value);
    }

    public static String getPassword() {
        return getSavedPassword();
    }

    // User file: the signed-in user's settings
    public static boolean getBoolean(String key, boolean defaultValue) {
        // The names in this group map to the user-file accessors above, which are no-ops, or
        // return the default, while no user file is open.
        return getUserBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        putUserBoolean(key, value);
    }

    public static void putLong(String key, long value) {
        putUserLong(key, value);
    }

    public static long getLastVisualVmRefreshTime() {
        return getVisualVmLastRefreshedTime();
    }

    // App settings: the user's value, else the global one (written to the user file once signed in)
    public static boolean getAppBoolean(String key, boolean defaultValue) {
        // A value in the user file wins, and the global value serves as its default. For example,
        // with global true and no user entry, the result is true.
        return getUserBoolean(key, getGlobalBoolean(key, defaultValue));
    }

    public static void putAppBoolean(String key, boolean value) {
        // Writes to the user file once a user file is open, and only before that to the global
        // file.
        if (getInstance().userPreferences != null) {
            putUserBoolean(key, value);
        } else {
            putGlobalBoolean(key, value);
        }
    }

    public static int getAppInt(String key, int defaultValue) {
        return getUserInt(key, getGlobalInt(key, defaultValue));
    }

    /**
     * Reads the time that SavedContactSync writes after each sync attempt, and returns 0 when no
     * user file is open or no sync has been recorded.
     */
    public static long getEnterpriseContactSyncTime() {
        long lastContactSyncTime = 0;

        if (getInstance().userPreferences != null) {
            lastContactSyncTime = getInstance().userPreferences.getLong("savedEnterpriseConatctSyncTime", 0);
        }

        return lastContactSyncTime;
    }
}
