package org.belrito.iris.analytics;

import com.belrito.android.log.AppLogger;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to log internal analytics events
 */
public class AnalyticsEvents {

    /**
     * Both trackers are accepted but not stored, so every method here only writes a JSON line to
     * the debug log.
     */
    public AnalyticsEvents(Tracker internalTracker, Tracker externalTracker) {

    }

    /**
     * Logs the UMS call
     *
     * @param command The actual action for the call
     * @param identifier The type of the request
     * @param result Success/Failure
     * @param errorCode Error code (If any)
     */
    public void logUmsRequest(String command, String identifier, String result, String errorCode){
            // Each method builds a fresh JSON object and logs it. A JSONException is logged under
            // "InternalAnalytics" and nothing is rethrown.
            JSONObject event = new JSONObject();
            try {
                event.put("Category", "UMS");
                event.put("Action", command);
                event.put("Type", identifier);
                event.put("Result", result);
                // JSONObject.put with a null value removes the key, so a null errorCode leaves
                // "Code" out of the output.
                event.put("Code", errorCode);
                AppLogger.logDebug("UMS Request", event.toString());
            } catch (JSONException e) {
                AppLogger.logException("InternalAnalytics", e.getMessage(), e);
            }
    }

    /**
     * Logs that a push notification was received
     *
     * @param notificationType Type of notification
     * @param isSilent Indicates if notification was configured to play any alert sound
     */
    public void logPushNotification(String notificationType, boolean isSilent){
        JSONObject event = new JSONObject();
        try {
            event.put("Category", "PN");
            event.put("Action", notificationType);
            // The flag is recorded as the string "silent" or "audible", not as a boolean.
            event.put("Type", isSilent ? "silent" : "audible");
            AppLogger.logDebug("PUSH Notification", event.toString());
        } catch (JSONException e) {
            AppLogger.logException("InternalAnalytics", e.getMessage(), e);
        }
    }

    /**
     * Log a conversation being opened
     *
     * @param mode Mode in which the conversation was opened
     */
    public void logConversationOpened(String mode, int messageCount){
        JSONObject event = new JSONObject();
        try {
            event.put("Category", "Conversations");
            event.put("Action", "Open Conversation");
            event.put("Type", mode);
            // The count is stored as a JSON number, unlike the string fields beside it.
            event.put("Count", messageCount);
            AppLogger.logDebug("Conversations", event.toString());
        } catch (JSONException e) {
            AppLogger.logException("InternalAnalytics", e.getMessage(), e);
        }
    }

    /**
     * Logs messages being marked as read.
     *
     * @param mode Type of the mark read action
     */
    public void logMessagesMarkedRead(String mode, int messageCount){
        JSONObject event = new JSONObject();
        try {
            event.put("Category", "Messaging");
            event.put("Action", "Mark Read");
            event.put("Type", mode);
            event.put("Count", messageCount);
            AppLogger.logDebug("Mark Read", event.toString());
        } catch (JSONException e) {
            AppLogger.logException("InternalAnalytics", e.getMessage(), e);
        }
    }

    /**
     * Logs an entry for the troubleshooting screen
     *
     * @param screen Screen in troubleshooting wizard
     * @param action Actions performed from the screen
     */
    public void logTroubleshooting(String screen, String action){
        JSONObject event = new JSONObject();
        try {
            event.put("Category", "Troubleshooting");
            event.put("Action", screen);
            event.put("Type", action);
            AppLogger.logDebug("TroubleShooting", event.toString());
        } catch (JSONException e) {
            AppLogger.logException("InternalAnalytics", e.getMessage(), e);
        }
    }

    /**
     * Logs an entry for a notification
     *
     * @param notificationType Type of notification
     * @param result Result of interaction
     */
    public void logNotification(String notificationType, String result){
        JSONObject event = new JSONObject();
        try {
            event.put("Category", "Notification");
            event.put("Action", notificationType);
            event.put("Type", result);
            AppLogger.logDebug("Notifications", event.toString());
        } catch (JSONException e) {
            AppLogger.logException("InternalAnalytics", e.getMessage(), e);
        }
    }

    /**
     * Logs an entry to indicate whether a link was handled or not
     *
     * @param scheme Name of the scheme
     * @param result Indicates if context was able to handle the scheme
     */
    public void logSchemeHandled(String scheme, String result){
        JSONObject event = new JSONObject();
        try {
            event.put("Category", "Application");
            event.put("Action", "Handle Scheme");
            event.put("Type", scheme);
            event.put("Result", result);
            AppLogger.logDebug("WebLandingPage", event.toString());
        } catch (JSONException e) {
            AppLogger.logException("InternalAnalytics", e.getMessage(), e);
        }
    }
}
