/*
 * Keeps string key/value pairs in an SQLCipher-encrypted SQLite table. Its password is random and
 * kept in the default SharedPreferences in the form CryptoHelper produces. open must run before
 * put or get. It reuses the existing helper when it can, and otherwise loads or regenerates the
 * password and opens the file. When the password cannot be recovered or does not open the file,
 * the file is deleted and a new password generated, so all stored pairs are lost instead of open
 * failing.
 */
package com.belrito.android.common.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.crypto.CryptoHelper;

public class EncryptedPreferenceDatabase {

    private static final String tag = AppLogger.buildCcTag(EncryptedPreferenceDatabase.class);
    private DatabaseHelper helper;
    private SQLiteDatabase database;

    private Context context;
    private String packageName;

    private static String databaseName = "preference_database";
    private static int databaseVersion = 1;

    /**
     * Kept in memory after the first load, so later opens in the same instance skip
     * SharedPreferences.
     */
    private String password;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, databaseName, null, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both columns are not null and key has no unique constraint, so one row per key
            // depends on put updating before it inserts.
            db.execSQL("create table preferences (_id integer primary key autoincrement, "
                    + "key text not null, value text not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AppLogger.logDebug(tag, "Upgrading database from version " + oldVersion +
                    " to " + newVersion
                    + ", which will destroy all old data");
        }
    }

    public EncryptedPreferenceDatabase(Context ctx) {
        this.context = ctx;
        this.packageName = ctx.getApplicationContext().getPackageName();
    }

    public EncryptedPreferenceDatabase open() throws SQLException {

        // Repeat calls reopen with the password already in memory. If that fails, the error is
        // logged and a full rebuild with a new helper follows.
        if (helper != null) {
            try {
                database = helper.getWritableDatabase(password);
                return this;
            } catch (Exception e) {
                AppLogger.logException(tag, "Cannot open database", e);
            }
        }

        helper = new DatabaseHelper(context);

        if (TextUtils.isEmpty(password)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String encryptedPassword = prefs.getString("shared_pref_encrypted_preference_pass", null);
            if (!TextUtils.isEmpty(encryptedPassword)) {
                password = CryptoHelper.decryptRsaOrEmpty(packageName, encryptedPassword);
            }
        }

        if (TextUtils.isEmpty(password)) {
            // Either new database or unparsable password - try to delete old database and regenerate
            deleteOldDatabase();
            // Generate a random password
            password = generatePassword();
        }

        // The retry after deleting the file is not wrapped, so a second failure throws to the
        // caller.
        try {
            database = helper.getWritableDatabase(password);
        } catch (Exception e) {
            // The database file exists, but no password was found for this or the password is not valid
            // -> remove and regenerate the password (and database file)
            deleteOldDatabase();
            // Random generated password
            password = generatePassword();

            database = helper.getWritableDatabase(password);
        }

        return this;
    }

    private void deleteOldDatabase() {
        File originalFile = context.getDatabasePath(databaseName);
        if (originalFile.exists() && !originalFile.delete()) {
            AppLogger.logError(tag, "Cannot delete OldDatabase");
        }
    }

    public void close() {
        // The database is intentionally kept open between uses.
    }

    /**
     * Every row with this key is updated, and a row is inserted only when none was updated. So the
     * first put of a key inserts and later puts overwrite.
     */
    public void put(String key, String value) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("value", value);
        int updatedRows = database.update("preferences", updateValues, "key=?", new String[]{key});
        if (updatedRows <= 0) {
            updateValues.put("key", key);
            database.insert("preferences", null, updateValues);
        }
    }

    /**
     * Returns the value of the first matching row, or defaultValue when none matches. The cursor
     * is closed before returning.
     */
    public String get(String key, String defaultValue) {
        String result = defaultValue;
        Cursor c = database.query("preferences", new String[]{"value"}, "key=?", new String[]{key},
                null, null, null);
        if (c.moveToFirst()) {
            result = c.getString(c.getColumnIndex("value"));
        }
        c.close();
        return result;
    }

    private String generatePassword() {
        SecureRandom random = new SecureRandom();
        // 130 random bits written in base 32 give at most 26 characters (130 / 5 = 26). The stored
        // copy is whatever encryptRsaOrEmpty returns. If it is empty or decrypts to empty, a later
        // instance's open deletes the file and starts over.
        String password = new BigInteger(130, random).toString(32);
        String encryptedPassword = CryptoHelper.encryptRsaOrEmpty(context, packageName, password);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("shared_pref_encrypted_preference_pass", encryptedPassword);
        editor.apply();
        return password;
    }
}
