/*
 * Static accessors for app settings kept in the default SharedPreferences. They cover call quality
 * info, the logging flags, the persona management option, the VoIP mode flags and the user's own
 * number. Every setter writes with apply, so later reads see the value at once while the disk
 * write happens in the background. All methods share one Context taken from the CallController
 * singleton when the class is first loaded, so that controller must hold its context before any of
 * them is called.
 */
package com.belrito.android.common.config;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belrito.android.log.AppLogger;
import com.belrito.android.common.calls.controller.CallController;

public class AppPreferences {

    protected final static String tag = AppLogger.buildCcTag(AppPreferences.class);

    /**
     * Read once during class initialization and never refreshed.
     */
    protected final static Context context = CallController.getInstance().getContext();

    public static void setCallQualityInfoEnabled(boolean isCallQualityInfoEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                "is_call_quality_info_enabled", isCallQualityInfoEnabled).apply();
    }

    /**
     * Defaults to false when never set, as do the two logging reads below.
     */
    public static boolean isCallQualityInfoEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "is_call_quality_info_enabled", false);
    }

    public static void setLoggingEnabled(boolean isLoggingEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                "is_logging_enabled", isLoggingEnabled)
                .apply();
    }

    public static boolean isLoggingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "is_logging_enabled", false);
    }

    public static void setLogWritingEnabled(boolean isLogWritingEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                "is_log_writing_enabled", isLogWritingEnabled).apply();
    }

    public static boolean isLogWritingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "is_log_writing_enabled", false);
    }

    /**
     * Packet logging and crash reporting have setters in this class but no readers.
     */
    public static void setPacketLoggingEnabled(boolean isPacketLoggingEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                "is_packet_logging_enabled", isPacketLoggingEnabled).apply();
    }

    public static void setCrashReportingEnabled(boolean isCrashReportingEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                "is_crash_reporting_enabled",
                isCrashReportingEnabled).apply();
    }

    public static void setPersonaManagement(int callOption) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(
                "persona_management", callOption).apply();
    }

    /**
     * Returns 3 when no option has been stored.
     */
    public static int getPersonaManagement() {
        return PreferenceManager.getDefaultSharedPreferences(
                context).getInt("persona_management",
                3);
    }

    public static void setVoipModeActive(boolean voipModeActive) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                "key_voip_mode_active", voipModeActive).apply();
    }

    /**
     * The caller chooses the default for an unset flag. isVoipModeActive passes true, so VoIP mode
     * counts as active until it is set false.
     */
    public static boolean readVoipModeActive(boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(
                context).getBoolean("key_voip_mode_active", defaultValue);
    }

    public static boolean isVoipModeActive() {
        return AppPreferences.readVoipModeActive(true);
    }

    public static void setVoipOverCellularEnabled(boolean voipOverCelluarEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                "key_voip_over_celluar_enabled", voipOverCelluarEnabled).apply();
    }

    /**
     * Also defaults to true. Both accessors use the same key string, so a change to it must be
     * made in both.
     */
    public static boolean isVoipOverCellularEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "key_voip_over_celluar_enabled", true);
    }

    public static void setOwnPhoneNumber(String ownPhoneNumber) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                "own_phone_number", ownPhoneNumber)
                .apply();
    }

    /**
     * Returns an empty string, not null, when no number has been stored.
     */
    public static String getOwnPhoneNumber() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "own_phone_number", "");
    }
}
