/*
 * Static accessors for service settings in the default SharedPreferences. They cover the outgoing
 * call option, the push token and registration id, the one-time emergency location dialog flag and
 * the emergency redirect URL. The Context comes from the CallController singleton when the class
 * loads, and every setter writes with apply.
 */
package com.belrito.android.common.config;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belrito.android.common.calls.controller.CallController;

public class ServicePreferences {

    protected final static Context context = CallController.getInstance().getContext();

    public static void setOutgoingCallOption(int callOption) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(
                "outgoing_call_option", callOption).apply();
    }

    /**
     * Returns -1 when no option has been stored.
     */
    public static int getOutgoingCallOption() {
        return PreferenceManager
                .getDefaultSharedPreferences(context).
                        getInt("outgoing_call_option",
                                -1);
    }

    public static void setPushToken(String pushToken) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putString("push_token", pushToken).apply();
    }

    /**
     * Null when never set, as is the registration id below.
     */
    public static String getPushToken() {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("push_token", null);
    }

    public static void setPushRegistrationId(String registrationId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putString("push_registration_id", registrationId).apply();
    }

    public static String getPushRegistrationId() {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("push_registration_id", null);
    }

    public static void setOneTimeEmergencyLocationDialog(boolean show) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean("one_time_emergency_location_dialog", show).apply();
    }

    /**
     * Defaults to true, so the dialog counts as pending until it is set false.
     */
    public static boolean isOneTimeEmergencyLocationDialog() {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("one_time_emergency_location_dialog", true);
    }

    public static void setEmergencyRedirectUrl(String emergencyRedirectUrl) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putString("emergency_redirect_url", emergencyRedirectUrl).apply();
    }

    /**
     * Returns an empty string, not null, when no URL has been stored.
     */
    public static String getEmergencyRedirectUrl() {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("emergency_redirect_url", "");
    }
}
