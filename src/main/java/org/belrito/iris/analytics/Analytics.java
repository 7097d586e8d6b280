package org.belrito.iris.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.AppLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ikusicloud.SmartParrot.R;

import java.util.Map;

import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * This class is used to log google analytics events
 */
public class Analytics {
    /**
     * Lazily created by getInstance() with no synchronization, so two threads calling it at once
     * could each construct an instance and trackers.
     */
    private static Analytics instance;

    private Tracker platformTracker;
    private Tracker providerTracker;
    private static AnalyticsEvents internalEvents;

    /**
     * Either tracker may stay null: the platform one when disabled by resource or given an empty
     * id, the provider one when no id is configured. Every send checks for null.
     */
    private Analytics() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(IrisUtils.getContext());
        Context context = IrisUtils.getContext();
        // Without a context no tracker is created and the user key is left alone, so all tracking
        // calls become log-only.
        if (context != null) {
            boolean isDisabledBelriToTracking = IrisUtils.getBooleanResource(context, R.bool.disableBelriToTracking, false);
            if (!isDisabledBelriToTracking) {
                // platform analytics is enabled
                String belritoTrackerId = IrisUtils.getStringResource(context, R.string.belrito_trackingid, "UA-XXXXXXXX-X");
                // An empty tracker id creates no platform tracker rather than a tracker with a
                // blank property.
                if (!TextUtils.isEmpty(belritoTrackerId)) {
                    platformTracker = analytics.newTracker(belritoTrackerId);
                    // Exception and automatic activity reporting are switched off, so only the
                    // explicit screen and event hits below are sent.
                    platformTracker.enableExceptionReporting(false);
                    platformTracker.enableAutoActivityTracking(false);
                }
            }

            // add the customer analytics if present
            String customerTrackerId = IrisUtils.getStringResource(context, R.string.providerTrackingId, null);
            if (!TextUtils.isEmpty(customerTrackerId)) {
                providerTracker = analytics.newTracker(customerTrackerId);
                providerTracker.enableExceptionReporting(false);
                providerTracker.enableAutoActivityTracking(false);
            }

            // When the user may not control analytics, any stored choice is removed so
            // isTrackingEnabled() falls back to the configured default.
            boolean userControl = IrisUtils.getBooleanResource(context, R.bool.allowUserControl, true);
            if (!userControl) {
                PreferenceUtil.removeUserKey("send_analytics");
            }
        }

        // Both trackers are passed on even if null. The events object is static, so a later
        // instance replaces it for every caller.
        internalEvents = new AnalyticsEvents(platformTracker, providerTracker);
    }

    /**
     * Returns an instance of the class
     */
    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }

        return instance;
    }

    /**
     * Returns a singleton instance of application specific internal analytics
     */
    public AnalyticsEvents getInternalEvents(){
        // Only rebuilds when the static field is null. An existing object keeps the trackers it
        // was created with.
        if(internalEvents == null){
            internalEvents = new AnalyticsEvents(platformTracker, providerTracker);
        }

        return internalEvents;
    }

    /**
     * Set the current screen in the GA log
     */
    public void trackScreen(String screenName) {
        // A null screen name is ignored entirely, not even logged.
        if (screenName != null) {
            AppLogger.logDebug("BreadCrumbs", "\t\tScreen :: " + screenName);
            // The same screen view goes to each tracker that exists. Setting the screen name also
            // tags later hits from that tracker.
            if (isTrackingEnabled()) {
                if (platformTracker != null) {
                    platformTracker.setScreenName(screenName);
                    platformTracker.send(new HitBuilders.ScreenViewBuilder().build());
                }

                if (providerTracker != null) {
                    providerTracker.setScreenName(screenName);
                    providerTracker.send(new HitBuilders.ScreenViewBuilder().build());
                }
            } else {
                AppLogger.logDebug("BreadCrumbs", "\t\tScreen :: tracking is disabled");
            }
        }
    }

    /**
     * Indicates if the tracking is currently enabled or disabled
     */
    public boolean isTrackingEnabled() {
        /*
        Getting the default value from the config
         */
        boolean defaultValue = true;

        // Resolution order is stored user preference first, then the sendAnalytics resource, then
        // true when there is no context.
        Context context = IrisUtils.getContext();
        if (context != null){
            defaultValue = IrisUtils.getBooleanResource(context, R.bool.sendAnalytics, true);
        }

        boolean isTrackingEnabled = PreferenceUtil.getUserBoolean("send_analytics", defaultValue);

        return isTrackingEnabled;
    }

    /**
     * Tracks an event with  the given category and action
     */
    public void trackEvent(String category, String action) {
        // Integer.MIN_VALUE is the "no value" marker understood by the four-argument overload, so
        // no value field is sent.
        trackEvent(category, action, null, Integer.MIN_VALUE);
    }

    /**
     * Tracks an event with  the given category, action and label
     */
    public void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, Integer.MIN_VALUE);


    }

    /**
     * Tracks an event with  the given category, action, label and value
     */
    public void trackEvent(String category, String action, String label, int value) {
        // The breadcrumb is logged even when tracking is disabled.
        AppLogger.logVerbose("BreadCrumbs", "\t\tEvent ::category->" + category +
                "\t::action->" + action +"\t::label->" + label + "\t::value->" + value);
        if (isTrackingEnabled()) {
            HitBuilders.EventBuilder hitBuilders = new HitBuilders.EventBuilder();
            hitBuilders.setCategory(category);
            hitBuilders.setAction(action);
            if (label != null) {
                hitBuilders.setLabel(label);
            }

            // Because MIN_VALUE means "unset", that exact number can never be sent as an event
            // value.
            if (value != Integer.MIN_VALUE) {
                hitBuilders.setValue(value);
            }

            // One built hit map is sent to both trackers, so both receive identical fields.
            @SuppressWarnings("unchecked")
            Map<String, String> event = hitBuilders.build();
            if (platformTracker != null) {
                platformTracker.send(event);
            }

            if (providerTracker != null) {
                providerTracker.send(event);
            }
        } else {
            AppLogger.logVerbose("BreadCrumbs", "\t\t Tracking is disabled");
        }
    }

    /**
     * Tracks that a new message has been sent
     *
     * @param type Message type
     * @param totalNumber  Total number of messages
     */
    public void trackMessageSent(String type, int totalNumber) {
        // Passing Integer.MIN_VALUE as the count sends the event without a value, the same as the
        // four-argument form would.
        if (totalNumber == Integer.MIN_VALUE) {
            trackEvent("Messaging", "Send Message", type);
        } else {
            trackEvent("Messaging", "Send Message", type, totalNumber);
        }
    }

    /**
     * Tracks a favorite contact add interaction
     */
    public void trackFavoriteAdded(){
        trackEvent("Contacts", "Add Contact", "favorite");
    }

    /**
     * Tracks a favorite contact remove interaction
     */
    public void trackFavoriteRemoved(){
        trackEvent("Contacts", "Remove Contact", "favorite");
    }

    /**
     * Gets the currently configured dialing strategy
     */
    private String getDialingOption() {

        String label = "phone";

        // Only values 0, 2 and 3 select a label here. Any other value keeps the initial "phone".
        int dialingStrategy = CallSettings.getInstance().getOutgoingCallOption();

        if (dialingStrategy == 0) {
            label = "callback";
        } else if (dialingStrategy == 0) {
            label = "callthrough";
        } else if (dialingStrategy == 2) {
            label = "phone";
        } else if (dialingStrategy == 3) {
            label = "voip";
        }

        return label;

    }

    /**
     * Tracks a outgoing call to my room
     *
     * @param label Label indicating the type of call
     */
    public void trackCallMyRoom(String label) {
        // A null label is replaced by the current outgoing-call option, read at the moment of the
        // call.
        if (label == null) {
            label = getDialingOption();
        }

        trackEvent("Calling", "Call My Room", label);
    }

    /**
     * Tracks a outgoing call to someone's pull room
     *
     * @param label Label indicating the type of call
     */
    public void trackCallPull(String label) {
        if (label == null) {
            label = getDialingOption();
        }

        trackEvent("Calling", "Call Pull", label);
    }

    /**
     * Tracks a outgoing call to someone's room
     *
     * @param label Label indicating the type of call
     */
    public void trackCallContactRoom(String label) {
        if (label == null) {
            label = getDialingOption();
        }

        trackEvent("Calling", "Call Contact Room", label);
    }

    /**
     * Tracks a outgoing call to specified number
     *
     * @param label Label indicating the type of call
     */
    public void trackCallDialpad(String label) {
        if (label == null) {
            label = getDialingOption();
        }

        trackEvent("Calling", "Call Dialpad", label);
    }

    /**
     * Tracks a outgoing call to a specified contact number
     *
     * @param label Label indicating the type of call
     */
    public void trackCallContactNumber(String label) {
        if (label == null) {
            label = getDialingOption();
        }

        trackEvent("Calling", "Call Contact Number", label);
    }

    /**
     * Tracks a group contact add interaction
     */
    public void trackGroupAdded(){
        trackEvent("Contacts", "Add Contact", "group");

    }

    /**
     * Tracks a group remove interaction
     */
    public void trackGroupRemoved(){
        trackEvent("Contacts", "Remove Contact", "group");
    }

    /**
     * Tracks an automatic login
     */
    public void trackAutomaticLogin(){
        trackEvent("Authentication", "Login", "automatic");
    }

    /**
     * Tracks a prompted login
     */
    public void trackPromptedLogin(){
        trackEvent("Authentication", "Login", "prompted");
    }

    /**
     * Tracks an SSO login
     */
    public void trackSsoLogin(){
        trackEvent("Authentication", "Login", "sso prompted");
    }

    /**
     * Tracks a sign out
     */
    public void trackSignOut(){
        trackEvent("Authentication", "Sign Out");
    }

    /**
     * Tracks edit of a contact
     */
    public void trackContactEdited(){
        trackEvent("Contacts", "Edit Contact", "data");
    }

    /**
     * Tracks the editing of user's avatar
     */
    public void trackAvatarEdited(){
        trackEvent("Authentication", "Edit My Profile", "avatar");
    }

    /**
     * Tracks an call
     * @param action Type of call operation performed
     * @param label Type of the call
     */
    public void trackCall(String action, String label) {
        trackEvent("Calling", action, label);
    }

    /**
     * Tracks an setting's change
     * @param action Type of setting changed
     * @param label Actual change
     */
    public void trackSettings(String action, String label) {
        trackEvent("Settings", action, label);
    }

}
