/*
 * Handles incoming Firebase push messages while a password is saved. The payload map is copied
 * into a Bundle and offered first to the call controller, then to MUCManager, and otherwise
 * dispatched on its "type" field. A NewText push updates the badge counts and then either starts a
 * message-history fetch, whose callback posts the notification, or posts it at once from stored
 * per-thread counts. The vCard, ContactStore, SelfPresence and MsgRead types start the matching
 * HttpManager sync, and MsgRead also marks a message read and cancels its notification. A
 * notification is tagged by thread and carries a tap intent to SplashActivity, an avatar, a Nougat
 * reply action for most message types, and a sound chosen by type. The heads-up overlay service is
 * fed only when the IS_HEADSUP preference and the overlay permission both allow it.
 */
package org.belrito.iris.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ikusicloud.SmartParrot.R;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.emoticon.Emoticons;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.service.NotificationReplyService;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GCMListenerService extends FirebaseMessagingService {

    /**
     * Copies every entry of the FCM data map into a Bundle as a string so later code can read it
     * with getString defaults; an empty map gives an empty Bundle.
     */
    private Bundle toBundle(Map<String, String> data) {
        Bundle b = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            b.putString(entry.getKey(), entry.getValue());
        }
        return b;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bundle data = toBundle(remoteMessage.getData());
        // With no saved password (null or empty), the whole push is dropped without logging, call
        // pushes included.
        if (!TextUtils.isEmpty(PreferenceUtil.getSavedPassword())) {
            try {
                // Requests the raw configuration before the call controller inspects the push
                // whenever the calling module reports none loaded.
                if(!CallingModuleManager.getInstance().isConfigLoaded()){
                    HttpManager.getInstance().getRawConfig();
                }
                // The controller gets a HashMap copy of the payload rather than the Bundle; if it
                // claims the push as call-related, chat handling is skipped.
                HashMap<String, String> remoteMessageHashMap = new HashMap<String, String>(remoteMessage.getData());
                boolean isCallRelatedPn = CallController.getInstance().onNewPushNotification(remoteMessageHashMap);
                if (isCallRelatedPn){
                    AppLogger.logDebug("GCMListenerService","Call Related PN received and processed by CallPushNotificationsManager");
                    return;
                }
            }catch (Exception e){
                AppLogger.logException("GCMListenerService", e.getMessage(),e);
            }
            
            String from = remoteMessage.getFrom();

            String bundleDataStr = null;
            if (data != null) {
                // The logged form is the Bundle's toString with the content value masked by
                // maskContent.
                bundleDataStr = data.toString();
                if (!TextUtils.isEmpty(bundleDataStr)) {
                    // mask the content tag before logging
                    bundleDataStr = maskContent(bundleDataStr);
                }
            }

            // The global unread count is written only when a badge key is present; count is
            // whatever parseIntOrDefault yields with default 0 and is passed on as the badge value
            // below.
            String badge = data.getString("badge", null);
            AppLogger.logDebug("GCMListenerService","onMessageReceived updated badge count received " + badge);
            int count = IrisUtils.parseIntOrDefault(badge, 0);
            if (badge != null) {
                PreferenceUtil.putUserInt("notification_unread_count", count);
            }
            AppLogger.logVerbose("GCMListenerService", "Received Push message from:" + from + "\t Bundle" + bundleDataStr);
            String type = data.getString("type");
            // Pushes without a type are logged and go no further.
            if (type == null) {
                AppLogger.logDebug("GCMListenerService", "Received Push message without type. Ignoring");
            } else {
                // MUCManager gets first refusal on typed pushes; a true result means it consumed
                // the event.
                if (MUCManager.getInstance().handlePushEvent(type, data)) {
                    return;
                }
                AppLogger.logDebug("GCMListenerService", "Received Push message. Data : " + bundleDataStr);
                IrisApp app = (IrisApp) getApplication();
                HttpManager httpManager = HttpManager.getInstance();
                String alertType = data.getString("silent-alert");
                boolean isSilentAlert = false;
                // Only NewText can be audible, and it is silent only when silent-alert is exactly
                // "true" (case-sensitive); every other type counts as silent in the analytics
                // event.
                if ("NewText".equalsIgnoreCase(type)) {
                    isSilentAlert = (alertType != null && "true".equals(alertType));
                } else {
                    isSilentAlert = true;
                }

                Analytics.getInstance().
                        getInternalEvents().
                        logPushNotification(type, isSilentAlert);

                if ("NewText".equalsIgnoreCase(type)) {
                    // if the main activity is in foreground, broadcast the
                    // message
                    if (((IrisApp) getApplication()).isHomeScreenVisible()) {
                        broadcastMessage(data);
                    }
                    long lastSyncTimestamp = PreferenceUtil.getLastMhSyncTime();
                    String fromSender = data.getString("sender");
                    // Falls back to the sender when no threadId is given, so one-to-one chats are
                    // keyed by sender.
                    final String threadId = data.getString("threadId", fromSender);
                    final boolean silentAlert = isSilentAlert;

                    // Both outcomes of the history fetch post the same notification with
                    // updateCount -1 (a single new message) and reset the stored per-thread count
                    // to -1, so a failed fetch still notifies.
                    Callback<MessageResponse> callback = new Callback<MessageResponse>() {
                        @Override
                        public void onResponse(Call<MessageResponse> pExoTelCall, Response<MessageResponse> pIrisResponse) {
                            handleNewMessage(silentAlert, data, threadId, -1, count);
                            // store the notification unread count
                            PreferenceUtil.putUserInt("notification_unread_count_" + threadId, -1);
                        }

                        @Override
                        public void onFailure(Call<MessageResponse> pExoTelCall, Throwable pThrowable) {
                            handleNewMessage(silentAlert, data, threadId, -1, count);
                            // store the notification unread count
                            PreferenceUtil.putUserInt("notification_unread_count_" + threadId, -1);
                        }
                    };
                    // Milliseconds since the last message-history sync; for example, a sync 90 s
                    // ago gives 90000, which is above the 60000 one-minute threshold.
                    long diff = System.currentTimeMillis() - lastSyncTimestamp;
                    String userName = XsiSessionManager.getInstance().getLoginUsername();
                    DatabaseManager databaseManager = ((IrisApp) getApplication()).getDatabaseManager();
                    // Without a DatabaseManager, a NewText push produces no notification at all,
                    // only this debug line.
                    if (databaseManager == null) {
                        AppLogger.logDebug("GCMListenerService", "DatabaseManager is NULL and Logged in UserName : " + userName);
                    }
                    if (databaseManager != null) {
                        AppLogger.logDebug("GCMListenerService", "DatabaseManager is NOT NULL and Logged in UserName : " + userName);
                        int totalMessageCount = databaseManager.getMessageCount(threadId);
                        // A fetch runs only when UMS is available and either more than a minute
                        // has passed since the last sync or the thread has no stored messages.
                        // Otherwise FORCE_MH is set and the notification is posted immediately.
                        // Example: a sync 30 s ago with 5 stored messages takes the else branch.
                        if (httpManager != null && httpManager.isUmsAvailable() && (diff > TimeUnit.MINUTES.toMillis(1) || totalMessageCount == 0)) {
                            httpManager.fetchMessages(lastSyncTimestamp, callback);
                        } else {
                            // Read the stored notification count
                            int notificationUnreadCount = PreferenceUtil.getUserInt("notification_unread_count_" + threadId, 0);
                            AppLogger.logDebug("GCMListenerService", "Reading notificationUnreadCount from databaseManager" + notificationUnreadCount);
                            if (notificationUnreadCount == -1){
                                notificationUnreadCount = 0;
                            }
                            PreferenceUtil.putGlobalBoolean("FORCE_MH", true);
                            handleNewMessage(isSilentAlert, data, threadId, notificationUnreadCount, count);
                        }
                    }

                } else if (app.isLoggedIn()) {
                    if ("vCard".equalsIgnoreCase(type)) {
                        if (httpManager != null) {
                            httpManager.fetchOwnVCard();
                        }
                    } else if ("ContactStore".equalsIgnoreCase(type)) {
                        AppLogger.logDebug("GCMListenerService", "SyncIssue::getContactStorage in the GCM Listener");
                        if (httpManager != null) {
                            // Contact storage is fetched incrementally from the last contact sync
                            // time.
                            httpManager.fetchContactStorage(PreferenceUtil.getLastContactSyncTime());
                        }
                    } else if ("SelfPresence".equalsIgnoreCase(type)) {
                        if (httpManager != null) {
                            httpManager.getUserPresence(null);
                        }
                    } else if ("MsgRead".equalsIgnoreCase(type)) {
                        long lastSyncTimestamp = PreferenceUtil.getLastMhSyncTime();
                        long diff = System.currentTimeMillis() - lastSyncTimestamp;
                        // When the last sync is more than a minute old, history is refetched and
                        // the callbacks only log; otherwise the message named by msgId is marked
                        // read locally. The badge update below runs either way.
                        if (diff > TimeUnit.MINUTES.toMillis(1)) {
                            if (httpManager != null) {
                                httpManager.fetchMessages(lastSyncTimestamp, new Callback<MessageResponse>() {
                                    @Override
                                    public void onResponse(Call<MessageResponse> pExoTelCall, Response<MessageResponse> pIrisResponse) {
                                        AppLogger.logDebug("GCMListenerService", "Get all messages success");
                                    }

                                    @Override
                                    public void onFailure(Call<MessageResponse> pExoTelCall, Throwable pThrowable) {
                                        AppLogger.logDebug("GCMListenerService", "Get all message failed :" + pThrowable.getMessage());
                                    }
                                });
                            }
                        } else {
                            ((IrisApp) getApplication()).getDatabaseManager().markMessageRead(data.getString("msgId"));
                        }

                        // Passes the payload badge value (0 when absent) to the app badge and
                        // refreshes the heads-up badge.
                        updateBadgeCount(count);

                        //if the notification is still in the tab, remove the notification
                        String messageId = data.getString("msgId");
                        if (!TextUtils.isEmpty(messageId)) {
                            MessageBean messageBean = ((IrisApp) getApplication()).getDatabaseManager().getMessageById(messageId);
                            // The message's window ID is used as the notification tag together
                            // with the shared id 5001 to cancel its notification.
                            if (messageBean != null && !TextUtils.isEmpty(messageBean.getWindowId())) {
                                AppLogger.logDebug("GCMListenerService", "Remove notification :" + messageBean.getWindowId());
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(messageBean.getWindowId(), 5001);
                            }
                        }

                    } else if ("MucInvite".equalsIgnoreCase(type)) {

                    } else if ("VmUpdate".equalsIgnoreCase(type)) {

                    }
                }
            }
        }
    }

    /**
     * Pushes the badge count to the app and, when the overlay is enabled, asks IMHeadService to
     * refresh its unread count.
     */
    void updateBadgeCount(int count) {
        ((IrisApp) getApplication()).updateUnreadBadge(count);
        updateHeadsUpBadge();
    }

    /**
     * update the badge count and post notification
     */
    void handleNewMessage(boolean isSilentAlert, Bundle data, String threadId, int updateCount, int badgeCount) {
        ((IrisApp) getApplication()).updateUnreadBadge(badgeCount);
        // The badge is updated even for silent alerts, but only audible ones post a notification.
        // updateThreadNotification returns the unread count to show, which feeds both the
        // notification number and the heads-up extra.
        if (!isSilentAlert) {
            int count = ((IrisApp) getApplication()).updateThreadNotification(threadId, updateCount, 5001);
            postNotification(data, isSilentAlert, count, updateCount);

            if (PreferenceUtil.readGlobalBoolean("IS_HEADSUP", false)) {
                if (data != null) {
                    data.putInt("unreadcount", count);
                }
                // For a batched update (updateCount other than -1), msgId is dropped so the
                // heads-up is not tied to a single message.
                if (updateCount != -1){
                    data.remove("msgId");
                }
                showHeadsUp(data);
            }
        } else {
            // Reached only when isSilentAlert is true, so this always stores false.
            IrisUtils.isAvailable = !isSilentAlert;
        }
    }

    /**
     * Broadcasts a GCM as a local intent
     *
     * @param data The intent extras as Bundle to send as intent extras
     */
    private void broadcastMessage(Bundle data) {
        // The action name comes from a string resource, so receivers must register for the same
        // resource value.
        Intent intent = new Intent(getString(R.string.gcm_broadcast_event_name));
        intent.putExtra("message", data);
        // LocalBroadcastManager keeps the broadcast inside this process.
        LocalBroadcastManager.getInstance(GCMListenerService.this).sendBroadcast(intent);
    }


    /**
     * Post a Notification to the NotificationManager for display.
     *
     * @param data             The IRIS push notification bundle
     * @param isSilentAlert    Has the server indicated that this is a silent alert?
     * @param unreadCount      The unread count shown on the notification
     * @param newUnreadNumbers The updated unread count, or -1 for a single new message
     */
    private void postNotification(Bundle data, boolean isSilentAlert, int unreadCount, int newUnreadNumbers) {
        String from = data.getString("sender");
        // The notification tag is threadId, falling back to the sender, the same key
        // onMessageReceived uses for per-thread counts.
        String threadId = data.getString("threadId", from);
        NotificationManager notificationManager = ((IrisApp) getApplication()).getNotificationManager();


        // An unread count of 0 clears the existing thread notification first; a new one is still
        // posted below under the same tag.
        if (unreadCount == 0 && threadId != null) {
            notificationManager.cancel(threadId, 5001);
        }

        // This is the parent activity that will be displayed when the user
        // selects the Notification
        Intent intent = new Intent(GCMListenerService.this, SplashActivity.class);

        // Only single-message posts (-1) carry msgId into the tap intent, so a grouped
        // notification opens the thread rather than one message.
        if (newUnreadNumbers == -1){
            String msgid = data.getString("msgId");
            // msgid not needed for group notification
            if (!TextUtils.isEmpty(msgid)) {
                intent.putExtra("msgId", msgid);
            }
        }


        if (threadId != null) {
            intent.putExtra("threadId", threadId);
        }
        String msgType = data.getString("msg-type");
        String customType = data.getString("customType");
        if (msgType != null) {
            intent.putExtra("launch-type", msgType);
        }
        // A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // overwrite the extras of another notification's intent.
        PendingIntent pIntent = PendingIntent.getActivity(GCMListenerService.this, new SecureRandom().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String body = data.getString("body");
        // Attachments take precedence and replace the body with a label derived from the first
        // MIME type. An empty body falls back to content. Otherwise HTML entities are decoded.
        int attachmentCount = IrisUtils.parseIntOrDefault(data.getString("attachments"), 0);
        if (attachmentCount > 0) {
            String[] attachmentType = data.getStringArray("attachment-types");
            body = describeAttachments(attachmentType);

        } else if (TextUtils.isEmpty(body)) {
            // Fall back to just providing the content
            body = data.getString("content");

        } else {
            body = IrisUtils.decodeHtmlEntities(body);
            abbreviateBody(body);
        }

        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        // The channel is chosen by isSilentAlert, and handleNewMessage calls this method only when
        // that flag is false, so the sound channel is used from there.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, isSilentAlert ? "CHAT_NOTIFICATIONS_SILENT" : "CHAT_NOTIFICATIONS_SOUND");
        String displayLetter = null;


        // Find the sender information, so we can display it in the notification
        Contact mContact = ContactsManager.getInstance().getContactByImpId(from);
        if (mContact != null) {

            builder.setContentTitle((CharSequence) IrisUtils.getDisplayNameForDbContact(mContact));
            displayLetter = IrisUtils.getInitialsFromDbContact(mContact);
        } else {
            String displayName = data.getString("display-name", from);
            if (TextUtils.isEmpty(displayName)) {
                builder.setContentTitle((CharSequence) getString(R.string.notification_new_message));
            } else {
                builder.setContentTitle((CharSequence) displayName);
            }
            // Initials fall back to the sender when the display name is empty.
            if (TextUtils.isEmpty(displayName)) {
                displayName = from;
            }
            displayLetter = IrisUtils.getInitialsFromNames(displayName, null);

            // display the roomName
            if ("groupchat".equalsIgnoreCase(msgType)) {
                String roomDisplayName = MUCManager.getInstance().getRoomDisplayName(from);
                Contact roomOwnerContact = null;
                if (!TextUtils.isEmpty(roomDisplayName) && roomDisplayName.equalsIgnoreCase(HttpManager.getInstance().getCurrentJid())) {
                    // try to get the room name information from addressbook
                    roomOwnerContact = ContactsManager.getInstance().getContactByImpId(roomDisplayName);
                    roomDisplayName = getString(R.string.my_room);

                } else {
                    // display other rooms
                    roomOwnerContact = ContactsManager.getInstance().getContactByImpId(roomDisplayName);
                    roomDisplayName = String.format(getString(R.string.others_room), (roomOwnerContact != null) ? IrisUtils.getDisplayNameForDbContact(roomOwnerContact) : displayName);
                }

                if (TextUtils.isEmpty(roomDisplayName)) {
                    builder.setContentTitle((CharSequence) getString(R.string.notification_new_message));
                } else {
                    builder.setContentTitle((CharSequence) roomDisplayName);
                }

                // Initials come from the room owner's contact when it is found, and otherwise from
                // the room label.
                if (roomOwnerContact != null) {
                    displayLetter = IrisUtils.getInitialsFromDbContact(roomOwnerContact);
                } else {
                    displayLetter = IrisUtils.getInitialsFromNames(roomDisplayName, null);
                }

            }
        }
        // The initials are written back into the Bundle, which handleNewMessage then passes to
        // showHeadsUp as extras.
        data.putString("display-letters", displayLetter);
        builder.setContentText((CharSequence) Emoticons.replaceEmoticons(body));
        builder.setContentIntent(pIntent);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setLights(-1, 500, 500);

        // Lollipop and later get the white launcher glyph with the branded accent colour; older
        // versions use the full launcher icon.
        if (isLollipop) {
            builder.setColor(Branding.resolveColor(getApplicationContext(), R.color.PrimaryBackground));
            builder.setSmallIcon(R.drawable.ic_launcher_white);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        Bitmap largeIcon = null;
        // The large icon is a tinted group placeholder for groupalias or groupchatad, and a tinted
        // native-user icon for the SMS custom type. A groupchat uses the room's avatar (or the
        // sender's when there is no room name), and everything else uses the sender's avatar. The
        // SMS check is reached only when msg-type is non-empty.
        if (!TextUtils.isEmpty(msgType)) {
            if (msgType.equalsIgnoreCase("groupalias") || msgType.equalsIgnoreCase("groupchatad")) {
                Drawable mDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.group_default);
                if (mDrawable != null) {
                    // mutate() gives this drawable its own state, so tinting does not change other
                    // uses of the same resource.
                    mDrawable = mDrawable.mutate();
                    IrisUtils.tintDrawable(mDrawable, R.color.PrimaryBackground);
                    largeIcon = IrisUtils.drawableToBitmapFixed(getApplicationContext(), mDrawable);
                }
            } else if (msgType.equalsIgnoreCase("groupbroadcast") || msgType.equalsIgnoreCase("groupalert")) {
                largeIcon = loadAvatar(from, displayLetter);
            } else if ("SMS".equalsIgnoreCase(customType)) {
                Drawable mDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.native_user_icon);
                if (mDrawable != null) {
                    mDrawable = mDrawable.mutate();
                    IrisUtils.tintDrawable(mDrawable, R.color.PrimaryBackground);
                    largeIcon = IrisUtils.drawableToBitmapFixed(getApplicationContext(), mDrawable);
                }
            } else if ("groupchat".equalsIgnoreCase(msgType)) {
                String roomDisplayName = MUCManager.getInstance().getRoomDisplayName(from);
                if (!TextUtils.isEmpty(roomDisplayName)) {
                    largeIcon = loadAvatar(roomDisplayName, displayLetter);
                } else {
                    largeIcon = loadAvatar(from, displayLetter);
                }
            } else {
                largeIcon = loadAvatar(from, displayLetter);
            }
        } else {
            largeIcon = loadAvatar(from, displayLetter);
        }

        // loadAvatar can return null, so the large icon is optional.
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        // Vibration pattern: no delay, then 600 ms on.
        builder.setVibrate(new long[]{0, 600});

        if (isLollipop) {
            builder.setCategory("msg");
        }

        boolean isNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        // An inline reply is added on Android 7.0 and later, except for groupbroadcast and
        // groupalert messages.
        if (isNougat) {   // Nougat and above
            if (!"groupbroadcast".equalsIgnoreCase(msgType) && !"groupalert".equalsIgnoreCase(msgType)) {
                String replyLabel = getString(R.string.notification_reply);
                RemoteInput remoteInput = new RemoteInput.Builder("KEY_REPLY")
                        .setLabel(replyLabel)
                        .build();

                Intent replyServiceIntent = new Intent(this, NotificationReplyService.class);
                // fillIn merges the tap intent's extras (threadId, msgId, launch-type) into the
                // service intent, after which msgId and sender are set explicitly. The typed reply
                // comes back under KEY_REPLY.
                replyServiceIntent.fillIn(intent, 0);

                String msgid = data.getString("msgId");
                replyServiceIntent.putExtra("msgId", msgid);
                replyServiceIntent.putExtra("sender", from);
                PendingIntent replyServicePendingIntent = PendingIntent.getService(GCMListenerService.this, new SecureRandom().nextInt(), replyServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Create the reply action and add the remote input
                NotificationCompat.Action action =
                        new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_share,
                                replyLabel, replyServicePendingIntent)
                                .addRemoteInput(remoteInput)
                                .build();

                // Build the notification and add the action.
                builder.addAction(action);
            }
        }

        Notification notification = builder.build();
        // The badge number is the unread count returned by updateThreadNotification.
        notification.number = unreadCount;

        if (!isSilentAlert) {
            // Looks up the notification sound for push notifications.
            String type = data.getString("type");
            String soundFileName = null;
            if (type != null) {
                // The sound is the raw resource named after the lower-cased type; for example,
                // type NewText looks up raw/newtext. A resId of 0 means no such resource exists,
                // and the default sound is used instead.
                soundFileName = type.toLowerCase();
            }
            boolean success = false;
            if (soundFileName != null) {
                // Attempts to resolve the raw resource, based on the name
                // provided by the type.
                String packageName = getApplicationContext().getPackageName();
                int resId = getResources().getIdentifier(soundFileName, "raw", packageName);
                if (resId != 0) {
                    Uri notificationSound = Uri.parse("android.resource://" + packageName + "/" + resId);
                    notification.sound = notificationSound;
                    success = true;
                }
            }
            if (!success) {
                // Makes the default notification sound
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        // Auto-cancel dismisses the notification when it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Send the notification.
        notificationManager.notify(threadId, 5001, notification);
    }

    /**
     * Only the first MIME type is examined; a null or empty array, or an unmatched type, yields
     * the prefix alone.
     */
    private String describeAttachments(String[] stringArray) {
        String ret = "📎 ";
        if (stringArray != null && stringArray.length > 0) {
            if (stringArray[0].startsWith("image/")) {
                ret += "Photo";
            } else if (stringArray[0].startsWith("application/pdf")) {
                ret += "PDF";
            } else if (stringArray[0].startsWith("audio/")) {
                ret += "Audio";
            } else if (stringArray[0].startsWith("video/")) {
                ret += "Video";
            }
        }
        return ret;
    }

    /**
     * Prefers the vCard photo and falls back to an initials avatar; any exception is logged, and
     * null is returned.
     */
    private Bitmap loadAvatar(String fromName, String displayLetter) {
        Bitmap tmp = null;
        try {
            // Try loading photo from vcard
            tmp = IrisUtils.loadVCardPhoto(fromName);
            if (tmp == null) {
                // Create a text avatar with initials
                tmp = createTextAvatar(fromName, displayLetter);
            }
        } catch (Exception ex) {
            AppLogger.logException("GCMListenerService", ex.getMessage(), ex);
        }

        return tmp;
    }

    /**
     * Creates a new bitmap by drawing the initials into a drawable, which is
     * then converted into a {@link Bitmap}.
     *
     * @param from          the sender, used for the initials when none are given
     * @param displayLetter the initials to draw
     * @return the bitmap, or null when there is nothing to draw
     */
    private Bitmap createTextAvatar(String from, String displayLetter) {
        // Initials come from the trimmed sender when none are given; with neither available, no
        // avatar is drawn.
        if (TextUtils.isEmpty(displayLetter)) {
            if (!TextUtils.isEmpty(from)) {
                displayLetter = IrisUtils.getInitialsFromNames(from.trim(), null);
            } else {
                return null;
            }
        }


        StyledTextFactory drawableGenerator = new StyledTextFactory(getApplicationContext());
        // The avatar size is the FixedXLargeStyle dimension converted to pixels.
        AvatarDrawable styledText = drawableGenerator.createStyledText(
                getResources().getDimensionPixelSize(R.dimen.FixedXLargeStyle),
                displayLetter, -1,
                2);
        // Draw the bitmap
        Bitmap resource = IrisUtils.drawableToBitmap(getApplicationContext(), styledText);

        return resource;
    }

    /**
     * Starts IMHeadService with the payload as extras, but only when overlay permission is granted
     * and IS_HEADSUP is set.
     */
    public void showHeadsUp(Bundle data) {
        if (PermissionManager.hasOverlayPermission(getApplicationContext())
                && PreferenceUtil.readGlobalBoolean("IS_HEADSUP", false)) {
            Intent intent = new Intent(GCMListenerService.this, IMHeadService.class);
            intent.putExtras(data);
            startService(intent);
        }
    }

    /**
     * Sends the unread-count update action to IMHeadService with empty extras, and skips it while
     * the home screen is visible.
     */
    public void updateHeadsUpBadge() {
        if (PermissionManager.hasOverlayPermission(getApplicationContext()) &&
                PreferenceUtil.readGlobalBoolean("IS_HEADSUP", false)) {
            boolean isForeground = ((IrisApp) getApplication()).isHomeScreenVisible();
            if (!isForeground) {
                Intent intent = new Intent(GCMListenerService.this, IMHeadService.class);
                intent.setAction(getString(R.string.imhead_update_unreadcount));
                intent.putExtras(new Bundle());
                startService(intent);
            }
        }
    }

    /**
     * Rebuilds the source with just the chosen capture group of each match replaced, keeping all
     * other text; with no match, the source is returned unchanged. Example: source "aXb", regex
     * "(a)(X)(b)", group 2 and "..." give "a" + "..." + "b" = "a...b".
     */
    private String replaceGroup(String source, String regex, int groupToReplace, String replacement) {
        Matcher m = Pattern.compile(regex).matcher(source);
        StringBuffer sb = new StringBuffer();
        int lastIndex = 0;
        while (m.find()) {
            sb.append(source.substring(lastIndex, m.start(groupToReplace)));
            lastIndex = m.end(groupToReplace);
            sb.append(replacement);
        }
        sb.append(source.substring(lastIndex));
        return sb.toString();
    }

    /**
     * Example: "content=hello, type=x" matches group 3 = "h", group 4 = "ell" and group 5 = "o,",
     * giving "content=h...o, type=x".
     */
    private String maskContent(String body) {
        // Masks only group 4, the text between the first character after "content =" and the
        // character before the next comma or the closing brackets at the end, so the log keeps
        // the key and boundary characters but hides the value.
        return replaceGroup(body, "(?i)(\\s*content\\s*)(\\s*=\\s*)(\\s*.)(.*?)(.(?:,|\\}\\]$))", 4, "...");
    }

    /**
     * Keeps the first and last character and replaces the middle, so "hello" becomes "h...o" and
     * "ab" becomes "a...b"; a single character does not match and is returned unchanged.
     */
    private String abbreviateBody(String body) {
        return replaceGroup(body, "(?i)(.)(.*)(.)", 2, "...");
    }
}
