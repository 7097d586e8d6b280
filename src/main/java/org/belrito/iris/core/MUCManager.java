/*
 * Coordinates multi-user chat rooms. Room push events trigger a pull of the server's event queue,
 * whose entries are written to the local database under numeric type codes, and the list of active
 * room jids is cached in user preferences. Joins pass through a shared pending-request list that
 * turns repeat joins within 60 seconds into a "processing" result. A locked room falls back to
 * fetching its config and asking the owner for access. A 5-second timer refetches the queue if an
 * expected push never arrives. The class also builds notifications, dialogs, invitation and
 * guest-link texts, and calls dispatchChange when participant or guest-join data change.
 */
package org.belrito.iris.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObservable;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.ClientSettings;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ikusicloud.SmartParrot.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.emoticon.Emoticons;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.MucParticipantComparator;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.TimeFormatter;
import org.belrito.iris.util.IrisUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;

/**
 * Process-wide singleton. Extending ContentObservable lets the accept, reject and participant
 * methods call dispatchChange(false, uri), which notifies any registered observer that participant
 * or guest-join data changed. Most methods cast the stored context to IrisApp, so that context
 * must be the application object.
 */
public class MUCManager extends ContentObservable {

    /**
     * Created lazily by getInstance and dropped by clearInstance. The next getInstance builds a
     * new manager, which reloads the active room list from preferences and starts with an empty
     * pending list, no cached config and no activity.
     */
    private static MUCManager instance = null;
    private final Context context;
    /**
     * Holds at most one scheduled fallback fetch. awaitPushMessage replaces it and
     * cancelAwaitPushMessage cancels it, so only the latest wait can fire.
     */
    private Timer awaitTimer;
    /**
     * Copy-on-write list, so the timer thread and network callbacks can add and remove entries
     * without a ConcurrentModificationException. Lookups use PendingRoomRequest.equals, which
     * compares action and room id case-insensitively and ignores the timestamp.
     */
    private List<PendingRoomRequest> pendingRequests;
    /**
     * Sorted participant lists keyed by room id. fetchParticipants fills it and getParticipants2
     * reads it. Nothing here removes entries.
     */
    private Hashtable<String, List<MUCParticipant>> participantsByRoom = new Hashtable<>();
    /**
     * Caches each decoded room name by its hex tag, so getRoomDisplayName decodes a given tag only
     * once.
     */
    private Hashtable<String, String> roomNameCache = new Hashtable<>();
    /**
     * In-memory copy of the user's own room configuration. Once it is set, fetchRoomConfiguration
     * returns early. getRoomConfig falls back to the JSON stored under KEY_ROOM_CONFIG while this
     * is null.
     */
    private MUCRoomConfigResponse roomConfig;
    /**
     * Null until preferences hold a non-empty JSON list. loadActiveRooms replaces it with a new
     * list each time. Every reader checks for null first.
     */
    private ArrayList<String> activeRoomJids;
    /**
     * Cleared at the start of each refreshActiveRoomList, then set to the first jid in the
     * server's list that was not in the previous cached list.
     */
    private String newlyAddedRoom;
    /**
     * Weak reference, so the singleton does not keep a closed activity alive. getActivity also
     * treats a finishing activity as absent.
     */
    private WeakReference<FragmentActivity> activityRef;

    /**
     * Loading the cached room list here lets containsRoom, isActiveRoom and the invite filters
     * work before the first network refresh finishes.
     */
    private MUCManager(Context ctx) {
        this.context = ctx;
        pendingRequests = new CopyOnWriteArrayList<>();
        loadActiveRooms();
    }

    public static MUCManager getInstance() {
        if (instance == null) {
            instance = new MUCManager(IrisUtils.getContext());
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Returns true for every room push type it knows and false for all others, so the caller can
     * pass unknown types on. A notification is shown only while the home screen is not visible.
     * Every recognised type ends with a queue fetch, because the push carries only the trigger and
     * the queue holds the data.
     */
    public boolean handlePushEvent(String type, Bundle extras) {
        boolean bRet = false;

        boolean isForeground = ((IrisApp) context).isHomeScreenVisible();

        switch (type) {
            case "MUC_SELF_JOIN":
            case "MUC_PARTICIPANT_JOIN":
            case "MUC_SELF_LEAVE":
            case "MUC_PARTICIPANT_LEAVE":
            case "MUC_SELF_KICK":
            case "MUC_PARTICIPANT_KICK":
                bRet = true;
                // The push that awaitPushMessage was waiting for has arrived, so the fallback
                // fetch is no longer needed. Cancelling before the fetch avoids two queue
                // requests.
                cancelAwaitPushMessage();
                fetchMucQueue(extras);

                break;

            case "MucInvite":
                bRet = true;
                if (!isForeground) {
                    notifyRoomInvite(type, extras);
                }
                cancelAwaitPushMessage();
                fetchMucQueue(extras);
                break;

            case "GcJoin":
                bRet = true;

                if (!isForeground) {
                    notifyGuestJoin(type, extras);
                }
                cancelAwaitPushMessage();
                fetchMucQueue(extras);
                break;

            // Another user's access request does not cancel the timer, so a wait started by the
            // user's own join or leave keeps running.
            case "MUC_JOIN_REQUEST":
                bRet = true;
                if (!isForeground) {
                    notifyAccessRequest(type, extras);
                }
                fetchMucQueue(extras);
                break;

            case "MUC_JOIN_ACCEPTED":
                bRet = true;
                cancelAwaitPushMessage();
                if (!isForeground) {
                    notifyAccessAccepted(type, extras);
                }
                fetchMucQueue(extras);
                break;

            case "MUC_JOIN_REJECTED":
                bRet = true;
                cancelAwaitPushMessage();
                if (!isForeground) {
                    notifyAccessDeclined(type, extras);
                }
                // Passing null is harmless here. fetchMucQueue forwards extras only in the
                // MUC_JOIN_ACCEPTED broadcast.
                fetchMucQueue(null);
                break;

            case "MUC_CREATED":
                bRet = true;
                cancelAwaitPushMessage();
                fetchMucQueue(null);
                AppLogger.logDebug("MUCManager", "[CreateRoom] muc room created");
                break;
        }

        return bRet;
    }

    /**
     * Wraps the event into a "message" bundle holding "type" and "data", under the action name
     * from a string resource. LocalBroadcastManager delivers it only to receivers inside this
     * process.
     */
    private void broadcastEvent(String type, Bundle extras) {
        // Broadcast the event
        Intent pushNotificationIntent = new Intent(context.getString(R.string.gcm_broadcast_event_name));
        Bundle dataBundle = new Bundle();
        dataBundle.putString("type", type);
        dataBundle.putBundle("data", extras);
        pushNotificationIntent.putExtra("message", dataBundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotificationIntent);
    }

    /**
     * Case-insensitive exact match against the cached list. It returns false while the list is
     * still null.
     */
    private boolean isActiveRoom(String mucroom) {
        if (activeRoomJids != null) {
            for (String room : activeRoomJids) {
                if (room.equalsIgnoreCase(mucroom)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The notification tag is the room jid, so cancelRoomNotification(jid) can remove it after
     * accept or reject. The three SplashActivity intents differ only in their extra keys, which
     * handleLaunchIntent checks to pick the action.
     */
    private void notifyRoomInvite(String type, Bundle extras) {
        // MyRoom invitation
        Intent launchIntent = new Intent(context, SplashActivity.class);

        launchIntent.putExtra("launch-type", type);
        launchIntent.putExtra("mucinvite", extras);

        String mucroom = extras.getString("jid");
        String displayName = extras.getString("room-inviter");
        String inviterJid = extras.getString("room-inviter-jid");

        // An empty jid is not filtered out. It goes on to show a notification with a null or empty
        // tag.
        if (!TextUtils.isEmpty(mucroom) && (mucroom.contains("-unique-") || isActiveRoom(mucroom))) {
            // ignore unique rooms or already joined rooms
            AppLogger.logDebug("MUCManager", "Ignore room invite");
        } else {
            Intent launchIntentAccept = new Intent(context, SplashActivity.class);

            launchIntentAccept.putExtra("launch-type", type);
            launchIntentAccept.putExtra("mucAcceptInviteNotification", extras);

            Intent launchIntentReject = new Intent(context, SplashActivity.class);

            launchIntentReject.putExtra("launch-type", type);
            launchIntentReject.putExtra("mucRejectInviteNotification", extras);

            // Only the exact lowercase string "true" mutes the sound. A missing value, "false" or
            // "TRUE" all keep playSound true.
            String silentAlert = extras.getString("silent-alert"); // true or false
            boolean playSound = true;

            // Parse silent-alert
            if (silentAlert != null) {
                if ("true".equals(silentAlert)) {
                    // Suppress notification sound
                    playSound = false;
                }
            }

            // When the push carries no inviter name, the local contact's name is used. If that is
            // also empty, the message falls back to the raw inviter jid.
            if (TextUtils.isEmpty(displayName)) {
                Contact contact = ContactsManager.getInstance().getContact(inviterJid);
                if (contact != null) {
                    displayName = IrisUtils.getDisplayNameForDbContact(contact);
                }
            }
            String title = context.getResources().getString(R.string.pn_room_invite_title);
            String msg = context.getResources().getString(R.string.pn_room_invite_content, TextUtils.isEmpty(displayName) ? inviterJid : displayName);
            // The push type is passed as soundType. showNotification lowercases it, for example
            // "MucInvite" becomes "mucinvite", and looks for a raw sound resource with that name.
            showNotification(launchIntent, launchIntentAccept, launchIntentReject, mucroom, type, title, msg, null, playSound);
        }
    }

    /**
     * The notification tag is the guest's "sender" value. handleLaunchIntent reads the same key
     * when it cancels this notification from the accept or reject action.
     */
    private void notifyGuestJoin(String type, Bundle extras) {
        // Guest join
        Intent launchIntent = new Intent(context, SplashActivity.class);

        launchIntent.putExtra("launch-type", type);
        launchIntent.putExtra("mucgcjoin", extras);

        String displayName = extras.getString("displayName");
        String sender = extras.getString("sender");
        Intent launchIntentAccept = new Intent(context, SplashActivity.class);
        launchIntentAccept.putExtra("launch-type", type);
        launchIntentAccept.putExtra("mucAcceptGcJoinInviteNotification", extras);

        Intent launchIntentReject = new Intent(context, SplashActivity.class);
        launchIntentReject.putExtra("launch-type", type);
        launchIntentReject.putExtra("mucRejectGcJoinInviteNotification", extras);

        String silentAlert = extras.getString("silent-alert"); // true or false
        boolean playSound = true;

        // Parse silent-alert
        if (silentAlert != null) {
            // Same rule as above in a shorter form: sound plays unless the value is exactly
            // "true".
            playSound = !"true".equals(silentAlert);
        }

        String msg = context.getResources().getString(R.string.guest_request_join_message, displayName);
        String title = context.getResources().getString(R.string.guest_request_join_title);
        showNotification(launchIntent, launchIntentAccept, launchIntentReject, sender, type, title, msg, null, playSound);
    }


    /**
     * Plain notification with no title and no accept or reject actions. Tapping it opens
     * SplashActivity with the bundle under "mucAccessRequest", and handleLaunchIntent routes it by
     * "launch-type".
     */
    public void notifyAccessRequest(String action, Bundle extras) {
        Intent launchIntent = new Intent(context, SplashActivity.class);
        launchIntent.putExtra("launch-type", action);
        launchIntent.putExtra("mucAccessRequest", extras);
        String displayName = extras.getString("display-name");
        String sender = extras.getString("sender");

        String silentAlert = extras.getString("silent-alert"); // true or false
        boolean playSound = true;

        // Parse silent-alert
        if (silentAlert != null) {
            playSound = !"true".equals(silentAlert);
        }

        String msg = context.getResources().getString(R.string.subscriber_request_pending);
        showNotification(launchIntent, null, null, sender, action, null, msg, null, playSound);
    }

    /**
     * Uses the same "mucAccessRequest" key as the request and decline notifications. Only the
     * "launch-type" value tells handleLaunchIntent which path to run.
     */
    public void notifyAccessAccepted(String action, Bundle extras) {
        Intent launchIntent = new Intent(context, SplashActivity.class);
        launchIntent.putExtra("launch-type", action);
        launchIntent.putExtra("mucAccessRequest", extras);
        String sender = extras.getString("sender");

        String silentAlert = extras.getString("silent-alert"); // true or false
        boolean playSound = true;

        // Parse silent-alert
        if (silentAlert != null) {
            playSound = !"true".equals(silentAlert);
        }
        String msg = context.getString(R.string.access_to_room_accepted);
        showNotification(launchIntent, null, null, sender, action, null, msg, null, playSound);
    }

    /**
     * The "launch-type" of MUC_JOIN_REJECTED makes handleLaunchIntent run
     * processRejectedJoinRequest, which offers a retry dialog.
     */
    public void notifyAccessDeclined(String action, Bundle extras) {
        Intent launchIntent = new Intent(context, SplashActivity.class);
        launchIntent.putExtra("launch-type", action);
        launchIntent.putExtra("mucAccessRequest", extras);
        String sender = extras.getString("sender");

        String silentAlert = extras.getString("silent-alert"); // true or false
        boolean playSound = true;

        // Parse silent-alert
        if (silentAlert != null) {
            playSound = !"true".equals(silentAlert);
        }
        String msg = context.getString(R.string.access_to_room_declined);
        showNotification(launchIntent, null, null, sender, action, null, msg, null, playSound);
    }

    /**
     * Builds a probe entry only to match on room and action. The probe's own timestamp plays no
     * part, and only the first equal entry is removed.
     */
    private void removePendingRequest(String roomId, String action) {
        PendingRoomRequest asyncData = new PendingRoomRequest(roomId, action);
        pendingRequests.remove(asyncData);
    }

    /**
     * Returns false and keeps the old entry, with its original timestamp, when an equal entry
     * already exists.
     */
    private boolean addPendingRequest(String roomId, String action) {
        boolean bRet = false;
        PendingRoomRequest asyncData = new PendingRoomRequest(roomId, action);
        if (!pendingRequests.contains(asyncData)) {
            pendingRequests.add(asyncData);
            bRet = true;
        }

        return bRet;
    }

    /**
     * Calling this again restarts the wait, so the deadline is always 5000 ms after the latest
     * call. If no push cancels it, the queue is fetched with null extras on the Timer's background
     * thread.
     */
    public void awaitPushMessage() {
        AppLogger.logDebug("MUCManager", "awaitPushMessage...");
        cancelAwaitPushMessage();
        awaitTimer = new Timer();
        long timeOut = 5000;
        awaitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppLogger.logDebug("MUCManager", "MUC Queue wait time out");
                fetchMucQueue(null);
            }
        }, timeOut);
    }

    /**
     * Safe to call when nothing is pending. Clearing the field lets awaitPushMessage create a new
     * Timer, since a cancelled Timer cannot schedule again.
     */
    public void cancelAwaitPushMessage() {
        if (awaitTimer != null) {
            AppLogger.logDebug("MUCManager", "cancelAwaitPushMessage...");
            awaitTimer.cancel();
            awaitTimer = null;
        }
    }

    /**
     * The response is dropped unless a live, non-finishing activity is registered and that
     * activity, cast to HomeScreenActivity, is not signing out. The queue is stored before the
     * room list refresh and the broadcasts, so receivers read rows that are already saved.
     */
    public void fetchMucQueue(final Bundle extras) {

        HttpManager.getInstance().getMucQueue(new Callback<MUCQueueResponse>() {
            @Override
            public void onResponse(Call<MUCQueueResponse> call, Response<MUCQueueResponse> response) {
                if (getActivity() != null && !((HomeScreenActivity) getActivity()).isSigningOut()) {

                    MUCQueueResponse mucQueueResponse = response.body();

                    if (response.isSuccessful() && mucQueueResponse != null) {
                        storeQueueResponse(mucQueueResponse);
                        // The refresh runs after storing, so a kick entry handled inside
                        // storeQueueResponse still sees the room in the old cached active list.
                        refreshActiveRoomList();
                        boolean isForeground = ((IrisApp) context).isHomeScreenVisible();
                        if (isForeground) {
                            // Type 3 is the code storeQueueResponse gives to room invites. Any
                            // stored invite triggers a MucInvite broadcast so the foreground
                            // screen can show it.
                            List<MUCInfo> mucInfoList = ((IrisApp) context.getApplicationContext()).getDatabaseManager().getMucInfosByType(3, null);
                            if (mucInfoList != null && mucInfoList.size() > 0) {
                                broadcastEvent("MucInvite", null);
                            }
                            MUCManager.getInstance().updateGuestPendingNotification();

                            List<MUCInfo> mucAccessRejectedList = getMucInfoByAction("join_rejected");
                            if (mucAccessRejectedList != null && mucAccessRejectedList.size() > 0) {
                                broadcastEvent("MUC_JOIN_REJECTED", null);
                            }
                            List<MUCInfo> mucAccessAcceptedList = getMucInfoByAction("join_accepted");
                            if (mucAccessAcceptedList != null && mucAccessAcceptedList.size() > 0) {
                                // Only this broadcast carries the push extras, which keep the
                                // accepted room's key and sender for processAcceptedJoinRequest.
                                broadcastEvent("MUC_JOIN_ACCEPTED", extras);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<MUCQueueResponse> call, Throwable t) {
                AppLogger.logException("MUCManager", "fetchMUCQueue.onFailure", t);
            }
        });

    }

    /**
     * Returns true and records a fresh MUC_JOIN_REQUEST entry when the room may proceed. Example:
     * the first call at t=0 returns true. A second call at t=30s finds the entry and returns
     * false. A call at t=61s drops the stale entry and adds a new one. With terminateExisting set,
     * any existing entry is replaced at once.
     */
    private boolean claimJoinRequest(String room, boolean terminateExisting) {
        boolean claimed = true;

        PendingRoomRequest asyncData = new PendingRoomRequest(room, "MUC_JOIN_REQUEST");

        int index = pendingRequests.indexOf(asyncData);
        if (index != -1) {
            PendingRoomRequest data = pendingRequests.get(index);

            // Check if operation is stale: older than 60 seconds
            if ((System.currentTimeMillis() - data.getTimestamp()) > TimeUnit.SECONDS.toMillis(60)
                    || terminateExisting) {
                pendingRequests.remove(index);
            } else {
                claimed = false;
            }
        }

        if (claimed) {
            pendingRequests.add(asyncData);
        }
        return claimed;
    }

    /**
     * Plain join with no activity, owner id or key. A locked room therefore cannot open the
     * access-request fallback, and the subscriber gets an error.
     */
    public Observable<String> joinRoom(String room) {
        return joinRoomWithKey(null, null, room, null);
    }

    /**
     * Cold Observable. The claim and the HTTP join run on each subscription, not when this method
     * is called. A join already in progress emits "processing" through onNext and then completes,
     * so subscribers see it as success rather than as an error.
     */
    public Observable<String> joinRoomWithKey(final Activity activity, final String impId, final String room, final String mucKey) {
        return Observable.create((Subscriber<? super String> subscriber) -> {
            if (!claimJoinRequest(room, false)) {
                AppLogger.logDebug("MUCManager", "Join room request is processing");
                if (activity != null) {
                    Toast.makeText(activity, activity.getString(R.string.request_processing),
                            Toast.LENGTH_SHORT).show();
                }
                subscriber.onNext("processing");
                subscriber.onCompleted();
            } else {
                // The join body carries the user's first and last name and own phone number from
                // the session profile. The key may be null for rooms that are not locked.
                UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
                com.belrito.android.umslibrary.request.MUCJoinRoomRequest mucJoinBody = new com.belrito.android.umslibrary.request.MUCJoinRoomRequest();
                mucJoinBody.setFirstName(userProfileData.getFirstName());
                mucJoinBody.setLastName(userProfileData.getLastName());
                mucJoinBody.setPhoneId(userProfileData.getOwnPhoneNumber());
                mucJoinBody.setMucKey(mucKey);
                HttpManager.getInstance().joinRoom(room, mucJoinBody, new Callback<UMSResponse>() {
                    @Override
                    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {

                        boolean bRet = false;
                        boolean isFetchRoomConfig = false;
                        UMSResponse joinRoomResponse = response.body();

                        if (joinRoomResponse != null && joinRoomResponse.getStatus() != null
                                && !TextUtils.isEmpty(joinRoomResponse.getStatus().getCode())) {
                            // Status 0000101 waits for the push: it records a pending self-join
                            // and starts the 5-second fallback. Status 0000102 refreshes the
                            // active room list right away. Both count as success.
                            if (joinRoomResponse.getStatus().getCode().equalsIgnoreCase("0000101")) {
                                addPendingRequest(room, "MUC_SELF_JOIN");
                                awaitPushMessage();
                                bRet = true;
                            } else if (joinRoomResponse.getStatus().getCode().equalsIgnoreCase("0000102")) {
                                refreshActiveRoomList();
                                bRet = true;
                            } else if ("mucKey Is Missing or empty field".equalsIgnoreCase(joinRoomResponse.getStatus().getMessage())) {
                                //fetch room config and requets room access
                                AppLogger.logDebug("MUCManager", "JoinRoom is locked, request for access");
                                // Both the activity and the owner id are needed to show the access
                                // dialog. The forced claim gives the config path a fresh 60-second
                                // entry of its own.
                                if (activity != null && !TextUtils.isEmpty(impId)) {
                                    claimJoinRequest(room, true);
                                    isFetchRoomConfig = true;
                                    fetchRoomConfigAndJoin(activity, impId, room, subscriber);
                                }
                            }
                        }

                        // Once the config path has started, it completes the subscriber itself.
                        // Otherwise the join claim is released here on every outcome, so the next
                        // join attempt is not reported as "processing".
                        if (!isFetchRoomConfig) {
                            removePendingRequest(room, "MUC_JOIN_REQUEST");
                            if (bRet) {
                                subscriber.onNext("success");
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new Exception("error"));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        // A transport failure also releases the claim before the error reaches the
                        // subscriber.
                        removePendingRequest(room, "MUC_JOIN_REQUEST");
                        subscriber.onError(t);
                    }
                });
            }
        });
    }

    /**
     * Reads the room's configuration with this device's client id. An open room is joined
     * directly, while one that needs approval gets the request-access dialog. In both cases the
     * caller's subscriber receives "success", because the dialog's outcome is handled on its own
     * later.
     */
    private void fetchRoomConfigAndJoin(final Activity activity, final String impId, final String room, final Subscriber subscriber) {
        AppLogger.logDebug("MUCManager", "Fetch room config " + impId);
        String udid = PreferenceUtil.getInstance().getClientId(HttpManager.getInstance().getCurrentJid());
        HttpManager.getInstance().getRoomConfiguration(udid, room, new Callback<com.belrito.android.umslibrary.response.MUCRoomConfigResponse>() {
            @Override
            public void onResponse(Call<com.belrito.android.umslibrary.response.MUCRoomConfigResponse> call, Response<com.belrito.android.umslibrary.response.MUCRoomConfigResponse> response) {
                boolean bRet = false;
                if (response.isSuccessful() && response.body() != null) {
                    //update locked room list and refresh UI
                    com.belrito.android.umslibrary.response.MUCRoomConfigResponse roomConfig = response.body();

                    if (roomConfig != null && roomConfig.getConfig() != null) {
                        if (roomConfig.isJoinRequiresApproval() == false) {
                            //join the room
                            removePendingRequest(room, "MUC_JOIN_REQUEST");
                            bRet = true;
                            Observable<String> observable = joinRoom(room);
                            // Fire-and-forget join. Its result is ignored here, and
                            // joinRoomWithKey clears the claim on its own.
                            observable.subscribe(status -> {
                            }, error -> {
                            });
                        } else {
                            bRet = true;
                            showAccessRequestDialog(activity, impId, room, AccessDialogType.REQUEST);
                        }
                    }
                }

                if (bRet) {
                    subscriber.onNext("success");
                    subscriber.onCompleted();
                } else {
                    // A missing body or config ends with the claim released and an error, just
                    // like a failed request.
                    removePendingRequest(room, "MUC_JOIN_REQUEST");
                    subscriber.onError(new Exception("error"));
                }
            }

            @Override
            public void onFailure(Call<com.belrito.android.umslibrary.response.MUCRoomConfigResponse> call, Throwable t) {
                AppLogger.logException("MUCManager", "Failed to fetch others room config", t);
                removePendingRequest(room, "MUC_JOIN_REQUEST");
                subscriber.onError(new Exception("error"));
            }
        });
    }

    /**
     * Hides any progress spinner, then shows a two-button dialog titled with the owner's contact
     * name, or the raw owner id when there is no contact. DECLINED and TIMEOUT offer a retry
     * button and REQUEST offers request access. On success the pending entry is kept, so repeat
     * joins within 60 seconds report "processing" while the owner decides.
     */
    private void showAccessRequestDialog(final Activity activity, final String impId, final String room, AccessDialogType type) {
        AppLogger.logDebug("MUCManager", "show confirmation dialog to join room access :: " + impId);

        IrisUtils.hideProgress();

        String name = null;
        String message = null;

        Contact contact = ContactsManager.getInstance().getContact(impId);
        if (contact != null) {
            name = IrisUtils.getDisplayNameForDbContact(contact);
        } else {
            name = impId;
        }
        String title = context.getString(R.string.access_to_room_title, name);
        String buttonText;

        if (type == AccessDialogType.DECLINED) {
            message = context.getString(R.string.access_to_room_declined);
            buttonText = context.getString(R.string.retry);
        } else if (type == AccessDialogType.TIMEOUT) {
            message = context.getString(R.string.access_to_room_time_out);
            buttonText = context.getString(R.string.retry);
        } else {
            message = context.getString(R.string.access_to_room_content);
            buttonText = context.getString(R.string.request_access);
        }

        IrisUtils.showAlertDialog(activity,
                title,
                message,
                buttonText,
                context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Creating the Observable already renews the claim inside
                            // requestRoomAccess. The HTTP request itself starts only at subscribe.
                            // After success, awaitPushMessage waits for the owner's answer to
                            // arrive as a push.
                            Observable<String> observable = requestRoomAccess(impId, room);
                            IrisUtils.showProgress(activity, "");
                            observable.subscribe(status -> {
                                IrisUtils.hideProgress();
                                awaitPushMessage();
                            }, error -> {
                                // A failed request releases the claim so the user can try again at
                                // once.
                                removePendingRequest(room, "MUC_JOIN_REQUEST");
                                IrisUtils.hideProgress();
                            });

                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            //Remove joinRoom
                            removePendingRequest(room, "MUC_JOIN_REQUEST");
                        }
                    }
                });
    }

    /**
     * The claim is renewed when this method is called, not on subscribe. The request names the
     * owner and gives the server a timeout of "60". The first name falls back to the user's
     * display name when empty. Only status 0000303 counts as success. Any other body goes through
     * onFailure with a null throwable and ends as a generic error.
     */
    private Observable<String> requestRoomAccess(String impId, String roomId) {
        AppLogger.logDebug("MUCManager", "send request to authorise the join room " + impId);
        claimJoinRequest(roomId, true);
        String udid = PreferenceUtil.getInstance().getClientId(HttpManager.getInstance().getCurrentJid());
        AuthoriseMUCJoinRoomRequest requestBoday = new AuthoriseMUCJoinRoomRequest();
        requestBoday.setOwner(impId);
        com.belrito.android.xsilibrary.contact.Contact contactInfo = ContactsManager.getInstance().getOwnContactInfo();
        if (contactInfo != null) {
            requestBoday.setFirstName(!TextUtils.isEmpty(contactInfo.getFirstName()) ? contactInfo.getFirstName() : contactInfo.getDisplayName());
            requestBoday.setLastName(contactInfo.getLastName());
        }
        requestBoday.setTimeout("60");
        return Observable.create((Subscriber<? super String> subscriber) -> {
            HttpManager.getInstance().authoriseJoinRoom(udid, roomId, requestBoday, new Callback<UMSResponse>() {
                @Override
                public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                    UMSResponse requestAccessResponse = response.body();

                    if (response != null && requestAccessResponse != null) {
                        if (requestAccessResponse.getStatus() != null && "0000303".equalsIgnoreCase(requestAccessResponse.getStatus().getCode())) {
                            AppLogger.logDebug("MUCManager", "Muc join room access request sent");
                            subscriber.onNext("success");
                            subscriber.onCompleted();
                        } else {
                            onFailure(call, null);
                        }
                    } else {
                        onFailure(call, null);
                    }
                }

                @Override
                public void onFailure(Call<UMSResponse> call, Throwable t) {
                    AppLogger.logException("MUCManager", "Failed to send request to authorise the join room", t);
                    subscriber.onError(new Exception("error"));
                }
            });
        });
    }

    /**
     * The push extras give starting values. Each stored join_accepted row then overwrites key,
     * sender or room wherever that row's field is non-empty, and the loop stops as soon as all
     * three are filled. Example: row 1 has only a key and row 2 has a room and a nick, so the join
     * uses row 1's key with row 2's room and nick. With no stored rows nothing happens, even when
     * the extras are complete.
     */
    public void processAcceptedJoinRequest(Bundle extras) {
        String accessKey = null;
        String displayName = null;
        String roomId = null;

        if (extras != null) {
            accessKey = extras.getString("muckey");
            roomId = extras.getString("mucroom");
            displayName = extras.getString("sender");
            AppLogger.logDebug("MUCManager", "Subscriber request accepted ");
        }
        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        List<MUCInfo> mucInfoList = MUCManager.getInstance().getMucInfoByAction("join_accepted");

        if (mucInfoList != null && mucInfoList.size() > 0) {
            boolean complete = false;
            for (MUCInfo mucInfo : mucInfoList) {
                if (!TextUtils.isEmpty(mucInfo.getMucKey())) {
                    accessKey = mucInfo.getMucKey();
                }
                if (!TextUtils.isEmpty(mucInfo.getParticipantNick())) {
                    displayName = mucInfo.getParticipantNick();
                }
                if (!TextUtils.isEmpty(mucInfo.getRoomJid())) {
                    roomId = mucInfo.getRoomJid();
                }
                if (!TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(displayName)) {
                    complete = true;
                    break;
                }
            }
            // nothing to join without key, room and sender
            if (!complete) {
                return;
            }
            AppLogger.logDebug("MUCManager", "Join Room " + displayName);
            // The old claim is dropped so that joinRoomWithKey can claim the room again instead of
            // emitting "processing".
            removePendingRequest(roomId, "MUC_JOIN_REQUEST");
            // The activity is null, so a locked-room reply cannot open the access dialog from this
            // path. The sender is passed as the owner id.
            Observable<String> observable = joinRoomWithKey(null, displayName, roomId, accessKey);
            observable.subscribe(status -> {
            }, error -> {
            });
            // The rows are deleted as soon as the join starts. They are not kept until the join
            // result, so a failed join is not retried from them.
            databaseManager.deleteMucInfos(displayName, 4, "join_accepted");
        }
    }

    /**
     * Handles only the first stored join_rejected row. It shows a DECLINED dialog whose retry
     * sends a new access request, then deletes that owner's rejected rows.
     */
    public void processRejectedJoinRequest(final Activity activity) {
        AppLogger.logDebug("MUCManager", "Subscriber request rejected");
        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        List<MUCInfo> mucInfoList = MUCManager.getInstance().getMucInfoByAction("join_rejected");
        if (mucInfoList != null && mucInfoList.size() > 0) {
            MUCInfo mucinfo = mucInfoList.get(0);
            if (mucinfo != null) {
                AppLogger.logDebug("MUCManager", "Subscriber request rejected retry");
                showAccessRequestDialog(activity, mucinfo.getParticipantNick(), mucinfo.getRoomJid(), AccessDialogType.DECLINED);
                databaseManager.deleteMucInfos(mucinfo.getParticipantNick(), 4, "join_rejected");
            }
        }
    }

    /**
     * Type 4 is the code storeQueueResponse gives to join_request, join_accepted and join_rejected
     * entries. The result is null when no database manager exists.
     */
    public List<MUCInfo> getMucInfoByAction(String action) {
        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        List<MUCInfo> mucInfoList = null;
        if (databaseManager != null) {
            mucInfoList = databaseManager.getMucInfosByType(4, action);
        }
        return mucInfoList;
    }

    /**
     * The guest's participant nick is used both as the path value and as the request's IqId. Only
     * status 0000702 counts as accepted. It then deletes that nick's type-4 join_request rows and
     * dispatches mucgcjoinupdate so observers reload the pending list.
     */
    public Observable<String> acceptGuestJoin(MUCInfo mucInfo) {
        return Observable.create((Subscriber<? super String> subscriber) -> {
            final String displayName = mucInfo.getParticipantNick();
            final String roomId = mucInfo.getRoomJid();
            String udid = PreferenceUtil.getInstance().getClientId(HttpManager.getInstance().getCurrentJid());
            com.belrito.android.umslibrary.request.MUCGuestRequest mucGuestRequest = new com.belrito.android.umslibrary.request.MUCGuestRequest();
            mucGuestRequest.setIqId(displayName);
            HttpManager.getInstance().acceptSubscriber(udid, roomId, displayName, mucGuestRequest, new Callback<UMSResponse>() {
                @Override
                public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                    UMSResponse acceptSubscriberResponse = response.body();

                    if (response != null && acceptSubscriberResponse != null) {

                        if (acceptSubscriberResponse.getStatus() != null && "0000702".equalsIgnoreCase(acceptSubscriberResponse.getStatus().getCode())) {
                            AppLogger.logDebug("MUCManager", "Muc join room accept request sent");
                            DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
                            databaseManager.deleteMucInfos(displayName, 4, "join_request");
                            dispatchChange(false, Uri.parse(context.getString(R.string.mucgcjoinupdate)));
                            subscriber.onNext("success");
                            subscriber.onCompleted();
                        } else {
                            onFailure(call, null);
                        }
                    } else {
                        onFailure(call, null);
                    }
                }

                @Override
                public void onFailure(Call<UMSResponse> call, Throwable t) {
                    AppLogger.logException("MUCManager", "Failed to accept the join room", t);
                    subscriber.onError(new Exception("Error in accept room access"));
                }
            });
        });
    }

    /**
     * Mirrors acceptGuestJoin but calls the reject endpoint, and success needs status 0000802
     * instead.
     */
    public Observable<String> rejectGuestJoin(MUCInfo mucInfo) {
        return Observable.create((Subscriber<? super String> subscriber) -> {
            final String displayName = mucInfo.getParticipantNick();
            final String roomId = mucInfo.getRoomJid();
            String udid = PreferenceUtil.getInstance().getClientId(HttpManager.getInstance().getCurrentJid());
            com.belrito.android.umslibrary.request.MUCGuestRequest mucGuestRequest = new com.belrito.android.umslibrary.request.MUCGuestRequest();
            mucGuestRequest.setIqId(displayName);
            HttpManager.getInstance().rejectSubscriber(udid, roomId, displayName, mucGuestRequest, new Callback<UMSResponse>() {
                @Override
                public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                    UMSResponse rejectResponse = response.body();

                    if (response != null && rejectResponse != null) {

                        if (rejectResponse.getStatus() != null && "0000802".equalsIgnoreCase(rejectResponse.getStatus().getCode())) {
                            AppLogger.logDebug("MUCManager", "Muc join room reject request sent");
                            DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
                            databaseManager.deleteMucInfos(displayName, 4, "join_request");
                            dispatchChange(false, Uri.parse(context.getString(R.string.mucgcjoinupdate)));
                            subscriber.onNext("success");
                            subscriber.onCompleted();
                        } else {
                            onFailure(call, null);
                        }
                    } else {
                        onFailure(call, null);
                    }
                }

                @Override
                public void onFailure(Call<UMSResponse> call, Throwable t) {
                    AppLogger.logException("MUCManager", "Failed to reject the join room", t);
                    subscriber.onError(new Exception("Error in accept room access"));
                }
            });
        });
    }

    /**
     * Counts down so that only the final room is flagged. Example with three rooms: --size yields
     * 2, 1, 0, so only the third call has isLastRoom true. With a single room, the first value is
     * 0 and that room is flagged at once.
     */
    public void leaveAllRooms() {
        if (activeRoomJids != null) {
            int size = activeRoomJids.size();
            for (String roomJid : activeRoomJids) {
                leaveRoom(roomJid, --size <= 0);
            }
        }
    }

    /**
     * When isLastRoom is true the response is ignored: no pending entry, no timer and no refresh.
     * Otherwise status 0000201 records a pending self-leave and waits for the push, and status
     * 0000202 refreshes the room list at once.
     */
    public void leaveRoom(String room, boolean isLastRoom) {
        AppLogger.logDebug("MUCManager", "Called leaveRoom method");
        HttpManager.getInstance().leaveRoom(room, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                if (!isLastRoom) {
                    UMSResponse leaveRoomResponse = response.body();

                    if (leaveRoomResponse != null) {
                        if (leaveRoomResponse.getStatus().getCode().equalsIgnoreCase("0000201")) {
                            addPendingRequest(room, "MUC_SELF_LEAVE");
                            awaitPushMessage();
                        } else if (leaveRoomResponse.getStatus().getCode().equalsIgnoreCase("0000202")) {
                            refreshActiveRoomList();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                AppLogger.logException("MUCManager", "Unable to leave room ", t);
            }
        });
    }

    /**
     * Retrieve list of participants and store them with the given info.
     *
     * @param mucBaseInfo MUCBaseInfo
     * @param mucRoomId   - MUC room ID
     */
    private void updateRoomParticipants(final MUCBaseInfo mucBaseInfo, final String mucRoomId) {
        fetchParticipants(mucRoomId, new Callback<MUCParticipantList>() {
            @Override
            public void onResponse(Call<MUCParticipantList> call, Response<MUCParticipantList> response) {
                MUCParticipantList mucParticipantListResponse = response.body();
                // Participant lists are accepted with either status 0000004 or 1000601. Any other
                // status, or a missing body, leaves the stored info as it was.
                if (mucParticipantListResponse == null || !(mucParticipantListResponse.getStatus().getCode().equalsIgnoreCase("0000004")
                        || mucParticipantListResponse.getStatus().getCode().equalsIgnoreCase("1000601"))) {
                    return;
                }
                List<MUCParticipant> mucParticipantList = mucParticipantListResponse.getParticipants();
                if (mucParticipantList == null || mucParticipantList.size() <= 0) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                for (MUCParticipant participant : mucParticipantList) {
                    sb.append(participant.getFirstName()).append(", ");
                }
                // Removes the trailing ", " left by the loop. Example: "Ann, Bob, " loses two
                // characters and becomes "Ann, Bob". The empty-list return above guarantees at
                // least two characters are there to remove.
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                String participantStr = sb.toString();

                mucBaseInfo.setParticipants(participantStr);

                ArrayList<MUCBaseInfo> mucBaseInfoList = new ArrayList<>();
                mucBaseInfoList.add(mucBaseInfo);
                DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
                // Saves the single info row again, now carrying the participant string that
                // buildJoinLeaveMessage shows after a self-join.
                databaseManager.saveMucInfos(mucBaseInfoList);
            }

            @Override
            public void onFailure(Call<MUCParticipantList> call, Throwable t) {
                // do nothing
            }
        });
    }

    /**
     * Case-insensitive mapping from a queue action to a push type name. A null, empty or unknown
     * action gives "", which matches no event in storeQueueResponse.
     */
    private String mapActionToEvent(boolean isSelf, String action) {
        String evt = "";
        if (!TextUtils.isEmpty(action)) {
            if (action.equalsIgnoreCase("leave")) {
                evt = isSelf ? "MUC_SELF_LEAVE" : "MUC_PARTICIPANT_LEAVE";
            } else if (action.equalsIgnoreCase("join")) {
                evt = isSelf ? "MUC_SELF_JOIN" : "MUC_PARTICIPANT_JOIN";
            } else if (action.equalsIgnoreCase("kick")) {
                evt = isSelf ? "MUC_SELF_KICK" : "MUC_PARTICIPANT_KICK";
            }
        }
        return evt;
    }

    /**
     * Sorts the queue into one list that is saved in a single call. Guest joins get type 2. The
     * user's own entries get type 4 for join_request, join_accepted and join_rejected, and type 1
     * otherwise. Invites get type 3. Failed and "created" entries are never saved. Own entries
     * also clear matching pending requests and may open a dismissal dialog.
     */
    private void storeQueueResponse(MUCQueueResponse mucQueueResponse) {
        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        if (mucQueueResponse != null) {
            List<MUCBaseInfo> needSaveMucBaseInfoList = new ArrayList<MUCBaseInfo>();
            // 1. GcJoin
            List<MUCBaseInfo> mucBaseInfoList = mucQueueResponse.getMucGCInfo();
            if (mucBaseInfoList != null) {
                for (MUCBaseInfo mucBaseInfo : mucBaseInfoList) {
                    // guest join
                    mucBaseInfo.setMucInfoType(2);
                    setDefaultTimeout(mucBaseInfo);
                    needSaveMucBaseInfoList.add(mucBaseInfo);
                }
            }
            // 2. Own
            mucBaseInfoList = mucQueueResponse.getMucInfo();
            if (mucBaseInfoList != null) {
                for (MUCBaseInfo mucBaseInfo : mucBaseInfoList) {
                    // own event
                    String evtAction = mapActionToEvent(true, mucBaseInfo.getAction());
                    // A failed own entry is logged and dropped. Only a failed leave tells the
                    // user, with a toast.
                    if ("failure".equalsIgnoreCase(mucBaseInfo.getStatus())) {
                        AppLogger.logDebug("MUCManager", "Error Code : " + mucBaseInfo.getErrorCode() + "Error Type : " + mucBaseInfo.getErrorType());
                        if (evtAction.equalsIgnoreCase("MUC_SELF_LEAVE")) {
                            Toast.makeText(context, context.getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
                        }
                        continue;
                    } else if ("created".equals(mucBaseInfo.getAction())) {
                        AppLogger.logDebug("MUCManager", "[CreateRoom] Muc Room create action");
                        // fetch config for newly created room
                        if (!TextUtils.isEmpty(mucBaseInfo.getRoomJid())) {
                            fetchRoomConfiguration();
                        }
                        continue;
                    } else if ("join_request".equals(mucBaseInfo.getAction())) {
                        // muc info type request
                        mucBaseInfo.setMucInfoType(4);
                    } else if ("join_accepted".equals(mucBaseInfo.getAction()) || "join_rejected".equals(mucBaseInfo.getAction())) {
                        mucBaseInfo.setMucInfoType(4);
                    } else {
                        // muc info type own
                        mucBaseInfo.setMucInfoType(1);

                        // A dismissal needs a kick for a room that is still in the cached active
                        // list. Because fetchMucQueue stores the queue before refreshing that
                        // list, the room has not been removed yet at this point.
                        if ("kick".equalsIgnoreCase(mucBaseInfo.getAction()) && activeRoomJids != null && activeRoomJids.contains(mucBaseInfo.getRoomJid())) {
                            //display dismissal dialog
                            FragmentActivity fragmentActivity = getActivity();
                            if (fragmentActivity != null) {
                                UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
                                String loggedInUSerRoomId = IrisUtils.getRoomId(null, userProfileData.getImpId());
                                String participantKickedRoomId = mucBaseInfo.getRoomJid();
                                String roomOwnerFullName = null;

                                // The owner's name comes from the cached participant list. If no
                                // list is cached, or no participant has the owner affiliation, the
                                // other-room message is formatted with a null name.
                                List<MUCParticipant> participants = getParticipants2(participantKickedRoomId);
                                if (participants != null) {
                                    for (MUCParticipant participant : participants) {
                                        if (context.getResources().getString(R.string.room_owner).equalsIgnoreCase(participant.getAffiliation())) {
                                            roomOwnerFullName = IrisUtils.composeSortedName(participant.getFirstName(), participant.getLastName());
                                        }
                                    }
                                }

                                // If the kick is in the user's own room, the message names the
                                // participant who was removed. If the user's own nick was kicked
                                // from someone else's room, it names that room's owner.
                                if (!TextUtils.isEmpty(loggedInUSerRoomId) && loggedInUSerRoomId.equalsIgnoreCase(participantKickedRoomId)) {
                                    //thrown out from my room
                                    String name = IrisUtils.composeSortedName(mucBaseInfo.getFirstName(), mucBaseInfo.getLastName());
                                    String msg = context.getResources().getString(R.string.room_dismissal_content_owner, name);
                                    IrisUtils.showAlertDialog(fragmentActivity,
                                            context.getString(R.string.room_dismissal_title),
                                            msg,
                                            context.getString(R.string.ok),
                                            null,
                                            null);
                                } else if (userProfileData.getImpId().equalsIgnoreCase(mucBaseInfo.getParticipantNick())) {
                                    //thrown out from other room
                                    String msg = context.getResources().getString(R.string.room_dismissal_content, roomOwnerFullName);
                                    IrisUtils.showAlertDialog(fragmentActivity,
                                            context.getString(R.string.room_dismissal_title),
                                            msg,
                                            context.getString(R.string.ok),
                                            null,
                                            null);
                                }
                            }
                        }
                    }

                    // udpate pending request
                    UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
                    // Only entries for the user's own nick clear pending requests, keyed by the
                    // mapped event name. A self-join also fetches participants, which later saves
                    // this entry a second time with the participant string.
                    if (userProfileData.getImpId().equalsIgnoreCase(mucBaseInfo.getParticipantNick())) {
                        if (evtAction.equalsIgnoreCase("MUC_SELF_JOIN")) {
                            updateRoomParticipants(mucBaseInfo, mucBaseInfo.getRoomJid());
                        }
                        removePendingRequest(mucBaseInfo.getRoomJid(), evtAction);
                    }

                    setDefaultTimeout(mucBaseInfo);
                    needSaveMucBaseInfoList.add(mucBaseInfo);
                }
            }
            // 3. Muc Invite
            mucBaseInfoList = mucQueueResponse.getMucInviteInfo();
            if (mucBaseInfoList != null) {
                for (MUCBaseInfo mucBaseInfo : mucBaseInfoList) {
                    // Same filter as notifyRoomInvite, so an invite that was never notified is not
                    // stored either.
                    if (!TextUtils.isEmpty(mucBaseInfo.getRoomJid()) && (mucBaseInfo.getRoomJid().contains("-unique-")
                            || (isActiveRoom(mucBaseInfo.getRoomJid())))) {
                        // ignore unique rooms or already joined rooms
                        AppLogger.logDebug("MUCManager", "Ignore room invite " + mucBaseInfo.getRoomJid());
                        continue;
                    }

                    AppLogger.logDebug("MUCManager", mucBaseInfo.getCreatedTs() + "  :   " + System.currentTimeMillis());

                    // muc info type invite
                    mucBaseInfo.setMucInfoType(3);
                    // Adding before setting the timeout is fine, because the list holds the same
                    // object reference.
                    needSaveMucBaseInfoList.add(mucBaseInfo);
                    setDefaultTimeout(mucBaseInfo);
                }
            }
            // Called even when the list is empty. Entries are saved only after all three sections
            // are processed.
            databaseManager.saveMucInfos(needSaveMucBaseInfoList);
        }
    }

    /**
     * A missing or non-positive timeout becomes 3600. For example 0 or -5 become 3600, while 120
     * stays 120. A null info is ignored.
     */
    private void setDefaultTimeout(MUCBaseInfo info) {
        if (info != null) {
            if (info.getTimeout() == null || info.getTimeout() <= 0) {
                info.setTimeout(3600l);
            }
        }
    }

    /**
     * Counts a room as contained when a cached jid starts with the given value (case-sensitive) or
     * equals it ignoring case. So "room1" matches "room1@conf". Both branches apply the same test,
     * and the stream form is used only from API 24. An empty or null value, or no cached list,
     * returns false.
     */
    public boolean containsRoom(String roomJid) {
        boolean containsRoom = false;
        if (activeRoomJids != null && !TextUtils.isEmpty(roomJid)) {
            if (Build.VERSION.SDK_INT < 24) {
                for (String jid : activeRoomJids) {
                    if (jid.startsWith(roomJid) || jid.equalsIgnoreCase(roomJid)) {
                        containsRoom = true;
                        break;
                    }
                }
            } else {
                containsRoom = activeRoomJids.stream().anyMatch(item -> item.startsWith(roomJid) || item.equalsIgnoreCase(roomJid));
            }
        }
        return containsRoom;
    }

    /**
     * Returns the field itself, which is null before any list has been loaded.
     */
    public List<String> getActiveRooms() {
        return activeRoomJids;
    }

    /**
     * A missing or empty preference leaves the current list unchanged. A parse failure is logged
     * and also leaves it unchanged.
     */
    private void loadActiveRooms() {
        try {
            Gson gson = new Gson();
            String json = PreferenceUtil.getUserString("MUC_ACTIVE_ROOM_LIST", "");

            if (!TextUtils.isEmpty(json)) {
                Type listType = new TypeToken<ArrayList<String>>() {
                }.getType();
                activeRoomJids = gson.fromJson(json, listType);
            }
        } catch (Exception e) {
            AppLogger.logException("MUCManager", "Error while get stored room list", e);
        }
    }

    /*
         API to get active-room-list.
     */
    public void refreshActiveRoomList() {
        // Reset the old room value on success or fail
        newlyAddedRoom = null;

        getInstance().fetchRoomConfiguration();

        HttpManager.getInstance().getActiveRoomList(new Callback<MUCRoomListResponse>() {
            @Override
            public void onResponse(Call<MUCRoomListResponse> call, Response<MUCRoomListResponse> response) {
                if (getActivity() != null && !((HomeScreenActivity) getActivity()).isSigningOut()) {
                    MUCRoomListResponse mucRoomListResponse = response.body();
                    if (mucRoomListResponse == null || mucRoomListResponse.getStatus() == null
                            || TextUtils.isEmpty(mucRoomListResponse.getStatus().getCode())
                            || !(mucRoomListResponse.getStatus().getCode().equalsIgnoreCase("0000004") || mucRoomListResponse.getStatus().getCode().equalsIgnoreCase("0000005"))) {
                        return;
                    }
                    List<String> roomJids = response.body().getRoomList();
                    if (roomJids == null) {
                        roomJids = new ArrayList<>();
                    }
                    // set newlyAddedRoom to be the room that's not in activeRoomJids
                    if (activeRoomJids != null) {
                        List<String> list = new ArrayList<String>(roomJids);
                        list.removeAll(activeRoomJids);
                        if (list.size() > 0) {
                            newlyAddedRoom = list.get(0);
                        }
                    }

                    //store room list in prefrence
                    Gson gson = new Gson();
                    String json = gson.toJson(roomJids);
                    PreferenceUtil.putUserString("MUC_ACTIVE_ROOM_LIST", json);
                    // The list is written to preferences and read back, so the field gets a new
                    // list parsed from the stored JSON.
                    loadActiveRooms();

                    DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
                    if (databaseManager != null) {
                        Uri mucroomlistupdate = Uri.parse(context.getString(R.string.mucroomlistupdate));
                        AppLogger.logDebug("MUCManager", "getActiveRoomList->dispatch for mucroomlist update");
                        // This change is dispatched on the database manager's observable, not on
                        // this manager's, so room-list observers must register there.
                        databaseManager.dispatchChange(false, mucroomlistupdate);
                    }
                }
            }

            @Override
            public void onFailure(Call<MUCRoomListResponse> call, Throwable t) {
                // Log error here since request failed
                AppLogger.logException("MUCManager", "getActiveRoomList.onFailure", t);
            }
        });
    }

    public String getNewlyAddedRoom() {
        return newlyAddedRoom;
    }

    public void setNewlyAddedRoom(String newlyAddedRoom) {
        this.newlyAddedRoom = newlyAddedRoom;
    }

    /**
     * Runs at most until the first success, because a cached config returns early. A request is
     * sent only when VoIP options are enabled and the user's own contact yields a non-empty room
     * id. The body is kept in memory and stored as JSON in preferences, so getRoomConfig can
     * restore it after a restart.
     */
    public void fetchRoomConfiguration() {
        AppLogger.logDebug("MUCManager", "[CreateRoom]  Calling fetchRoomConfiguration");

        if (roomConfig != null) {
            AppLogger.logDebug("MUCManager", "[CreateRoom]  RoomConfiguration already fetched");
            return;
        }

        ClientSettings configInfo = CallController.getInstance().getUCConfiguration();
        if (configInfo.isVoipOptionsEnabled()) {
            String udid = PreferenceUtil.getInstance().getClientId(HttpManager.getInstance().getCurrentJid());
            com.belrito.android.xsilibrary.contact.Contact contactInfo = ContactsManager.getInstance().getOwnContactInfo();
            if (contactInfo != null) {
                String roomId = IrisUtils.getRoomId(contactInfo.getUserId(), contactInfo.getImpId());
                if (!TextUtils.isEmpty(roomId)) {
                    HttpManager.getInstance().getRoomConfiguration(udid, roomId, new Callback<MUCRoomConfigResponse>() {
                        @Override
                        public void onResponse(Call<MUCRoomConfigResponse> call, Response<MUCRoomConfigResponse> response) {
                            AppLogger.logDebug("MUCManager", "[CreateRoom]  RoomConfiguration onResponse");
                            if (response.isSuccessful() && response.body() != null) {
                                AppLogger.logDebug("MUCManager", "[CreateRoom]  RoomConfiguration isSuccessful");
                                roomConfig = response.body();
                                Gson gson = new Gson();

                                // Convert the object to a json string and then store in Preference
                                String responseString = gson.toJson(response.body());
                                // the configuration holds the PIN and seed, so its content is not logged
                                AppLogger.logDebug("MUCManager", "[CreateRoom]  RoomConfiguration received");
                                PreferenceUtil.putUserString("KEY_ROOM_CONFIG", responseString);
                            }
                        }

                        @Override
                        public void onFailure(Call<MUCRoomConfigResponse> call, Throwable t) {
                            AppLogger.logException("MUCManager", "[CreateRoom]  getActiveRoomList.onFailure", t);
                        }
                    });

                }
            }
        } else {
            AppLogger.logDebug("MUCManager", "[CreateRoom]  fetchRoomConfiguration.roomsEnabled = false or Guest link is empty");
        }
    }

    /**
     * Returns null when no config is available or when any exception is thrown; the exception is
     * logged. Audio details use the dial-in number with ",PIN#" added when a PIN exists, for
     * example "5550100" with PIN "42" gives "5550100,42#". Otherwise the alternate number is used.
     * When both are empty, the own contact's resolved bridge id plus ",roomId#" is used instead.
     */
    public String buildInvitationText() {
        MUCRoomConfigResponse roomConfiguration;
        String urlStr = null;
        try {
            roomConfiguration = getRoomConfig();
            if (roomConfiguration != null) {
                String gcLinkText = buildGuestLinkText();
                String bridgeDetails;
                if (!TextUtils.isEmpty(roomConfiguration.getDialInNumber())) {
                    bridgeDetails = roomConfiguration.getDialInNumber() + (TextUtils.isEmpty(roomConfiguration.getSecurityPin()) ? "" : "," + roomConfiguration.getSecurityPin() + "#");
                } else {
                    bridgeDetails = roomConfiguration.getAltDialInNumber();
                }
                UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
                String displayName = IrisUtils.composeSortedName(userProfileData.getFirstName(), userProfileData.getLastName());
                StringBuilder builder = new StringBuilder();
                // Html.fromHtml returns a Spanned, and appending it to a StringBuilder keeps only
                // its text, so the markup is removed from the result.
                builder.append(Html.fromHtml(String.format(context.getString(R.string.myroom_invitation),
                        displayName,
                        context.getString(R.string.app_name),
                        displayName,
                        context.getString(R.string.app_name))));

                if (TextUtils.isEmpty(bridgeDetails)) {
                    AppLogger.logDebug("MUCManager", "Bridgedetails in roomConfig is null");

                    //Fetch bridgeId and accessCode from contact and construct (bridgeId, accessCode)
                    com.belrito.android.xsilibrary.contact.Contact contact = ContactsManager.getInstance().getOwnContactInfo();
                    bridgeDetails = contact.getBridgeId();
                    if (bridgeDetails != null) {
                        bridgeDetails = XsiSessionManager.getInstance().resolveBridgeId(bridgeDetails);
                        if (bridgeDetails != null && !TextUtils.isEmpty(contact.getRoomId())) {
                            bridgeDetails = bridgeDetails + ',' + contact.getRoomId() + '#';
                        }
                    } else {
                        AppLogger.logDebug("MUCManager", "bridgeDetails in ContactInfo is null");
                    }
                }
                // The guest-link block is added only when buildGuestLinkText returns non-empty
                // text. The audio block is added whenever bridgeDetails is not null, even when it
                // is empty.
                if (!TextUtils.isEmpty(gcLinkText)) {
                    builder.append(Html.fromHtml(String.format(context.getString(R.string.myroom_invitation_gc), gcLinkText)));
                }
                if (bridgeDetails != null) {
                    builder.append(String.format(context.getString(R.string.myroom_invitation_audio), bridgeDetails));
                }
                urlStr = builder.toString();
            } else {
                AppLogger.logDebug("MUCManager", "roomConfiguration is null");
            }
        } catch (Exception e) {
            AppLogger.logException("MUCManager", e.getMessage(), e);
        }
        return urlStr;
    }

    /**
     * Prefers the in-memory config. Otherwise it parses the stored JSON on every call without
     * caching the result in the field, and returns null when nothing is stored.
     */
    private MUCRoomConfigResponse getRoomConfig() {
        if (roomConfig == null) {
            String responseString = PreferenceUtil.getUserString("KEY_ROOM_CONFIG", null);
            if (responseString != null) {
                Gson gson = new Gson();
                return gson.fromJson(responseString, MUCRoomConfigResponse.class);
            }
        }
        return roomConfig;
    }

    /**
     * Returns the formatted guest-link text, or null when config, link or profile data are missing
     * or anything throws. Outside UCaaS mode, the configured link gets a join parameter holding
     * "First Last,id,seed,hashedName" in URL-safe Base64 with no line wraps. The id is the user
     * id, or the imp id when the user id is empty. In UCaaS mode the configured link is used as it
     * is.
     */
    public String buildGuestLinkText() {
        String urlStr = null;
        try {
            MUCRoomConfigResponse roomConfiguration = getRoomConfig();

            if (roomConfiguration != null) {
                UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
                StringBuilder builder = new StringBuilder();
                String guestLink;
                ConfigDetailsBean configDetailsBean = IrisUtils.getConfigDetails();
                guestLink = configDetailsBean.getGuestClientUrl();

                if (guestLink == null) {
                    AppLogger.logDebug("MUCManager", "Guest Link not found in Config");
                } else {
                    if (!IrisUtils.isUcaasMode()) {
                        // A link ending in "=" is used as it is. A link without "?" gets "?join=".
                        // One with "?" but no "join" gets "join=". Any other link gets "=".
                        if (!guestLink.endsWith("=")) {
                            if (!guestLink.contains("?")) {
                                guestLink = guestLink + "?join=";
                            } else if (!guestLink.contains("join")) {
                                guestLink = guestLink + "join=";
                            } else {
                                guestLink = guestLink + "=";
                            }
                        }
                        builder.append(guestLink);
                        StringBuilder param = new StringBuilder();
                        param.append(userProfileData.getFirstName());
                        param.append(" " + userProfileData.getLastName());
                        param.append("," + (TextUtils.isEmpty(userProfileData.getUserId()) ? userProfileData.getImpId() : userProfileData.getUserId()));
                        param.append("," + roomConfiguration.getMucSeed());
                        param.append("," + roomConfiguration.getHashedRoomName());

                        builder.append(new String(Base64.encode(param.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE)));
                        guestLink = builder.toString();
                    }
                    if (!TextUtils.isEmpty(guestLink)) {
                        String displayName = IrisUtils.getProfileDisplayName(userProfileData);
                        String appName = IrisUtils.getContext().getString(R.string.app_name);
                        urlStr = Html.fromHtml(String.format(IrisUtils.getContext().getString(R.string.guest_link_text),
                                displayName,
                                appName,
                                guestLink)).toString();
                    }
                }
            } else {
                AppLogger.logDebug("MUCManager", "Room Configuration is null");
            }
        } catch (Exception ex) {
            AppLogger.logException("MUCManager", ex.getMessage(), ex);
        }
        return urlStr;
    }

    /**
     * Sorts the participants with MucParticipantComparator, caches them by room, dispatches
     * mucparticipantlistupdate, and then forwards the response to the listener. The listener is
     * not called when the status is rejected or the participant list is null, so callers must not
     * wait on it.
     */
    public void fetchParticipants(final String roomId, final Callback<MUCParticipantList> listener) {
        HttpManager.getInstance().getParticipantList(roomId, new Callback<MUCParticipantList>() {
            @Override
            public void onResponse(Call<MUCParticipantList> call, Response<MUCParticipantList> response) {
                MUCParticipantList mucParticipantListResponse = response.body();
                if (mucParticipantListResponse == null || !(mucParticipantListResponse.getStatus().getCode().equalsIgnoreCase("0000004")
                        || mucParticipantListResponse.getStatus().getCode().equalsIgnoreCase("1000601"))) {
                    return;
                }
                List<MUCParticipant> participants = response.body().getParticipants();
                if (participants != null) {
                    Collections.sort(participants, new MucParticipantComparator());
                    if (participants != null) {
                        participantsByRoom.put(roomId, participants);

                        Uri mucParticipantlistupdate = Uri.parse(context.getString(R.string.mucparticipantlistupdate));
                        AppLogger.logDebug("MUCManager", "getParticipantList->dispatch for mucparticipantlist update");
                        dispatchChange(false, mucParticipantlistupdate);

                        if (listener != null) {
                            listener.onResponse(call, response);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<MUCParticipantList> call, Throwable t) {
                AppLogger.logDebug("MUCManager", "Failed to receive response");
                if (listener != null) {
                    listener.onFailure(call, t);
                }
            }
        });
    }

    /**
     * Returns only what fetchParticipants has cached, or null for a room that has never been
     * fetched.
     */
    public List<MUCParticipant> getParticipants2(String room) {
        return participantsByRoom.get(room);
    }

    /**
     * Checks the extras in order and acts on the first match. Accepting or rejecting an invite
     * from the notification stops the next invite dialog from being queued. Each branch clears at
     * most one of the two remaining flags, so the guest-pending refresh is posted on every launch.
     * The activity must be a BaseFragmentActivity, and the guest-join and access-request branches
     * also cast it to HomeScreenActivity.
     */
    public void handleLaunchIntent(Activity activity, Intent intent) {
        // Check if MUC push notification was received
        boolean launchRoomInvite = true; // Handle invite dialogs
        boolean launchAcceptGuestJoin = true; // Handle guest join accept or reject in notification bar
        boolean launchAccessRequest = true; // Handle access request accept, reject or failure in notification bar

        if (intent != null) {
            if (intent.hasExtra("mucAcceptInviteNotification")) {
                launchRoomInvite = false;
                getInstance().acceptRoomInvite(activity, intent.getBundleExtra("mucAcceptInviteNotification"));
            } else if (intent.hasExtra("mucRejectInviteNotification")) {
                launchRoomInvite = false;
                getInstance().rejectRoomInvite(activity, intent.getBundleExtra("mucRejectInviteNotification"));
            } else if (intent.hasExtra("mucgcjoin")) {
                launchAcceptGuestJoin = false;

                List<MUCInfo> listInvites = getPendingInviteList();
                if (listInvites != null && listInvites.size() > 0) {
                    ((HomeScreenActivity) activity).showDefaultScreen();
                }
            } else if (intent.hasExtra("mucAccessRequest")) {
                String type = intent.getStringExtra("launch-type");
                if ("MUC_JOIN_REQUEST".equals(type)) {
                    launchAccessRequest = false;
                    List<MUCInfo> listInvites = getPendingInviteList();
                    if (listInvites != null && listInvites.size() > 0) {
                        ((HomeScreenActivity) activity).showDefaultScreen();
                    }
                } else if ("MUC_JOIN_ACCEPTED".equals(type)) {
                    ((BaseFragmentActivity) activity).postOnMainHandlerDelayed(() -> processAcceptedJoinRequest(intent.getBundleExtra("mucAccessRequest")),
                            500);
                } else if ("MUC_JOIN_REJECTED".equals(type)) {
                    ((BaseFragmentActivity) activity).postOnMainHandlerDelayed(() -> processRejectedJoinRequest(activity), 500);
                }
            } else if (intent.hasExtra("mucAcceptGcJoinInviteNotification")) {
                launchAcceptGuestJoin = false;
                // The notification was tagged with the sender in notifyGuestJoin, so cancelling by
                // that tag removes the one the user just answered.
                Bundle data = intent.getBundleExtra("mucAcceptGcJoinInviteNotification");
                String tag = data.getString("sender");
                cancelRoomNotification(tag);
                respondToGuestJoin(data, true);
            } else if (intent.hasExtra("mucRejectGcJoinInviteNotification")) {
                launchAcceptGuestJoin = false;
                Bundle data = intent.getBundleExtra("mucRejectGcJoinInviteNotification");
                String tag = data.getString("sender");
                cancelRoomNotification(tag);
                respondToGuestJoin(data, false);
            }
        }

        if (launchRoomInvite) {
            ((BaseFragmentActivity) activity).postOnMainHandlerDelayed(() -> getInstance().showNextRoomInvite(activity), 500);
        }

        if (launchAcceptGuestJoin || launchAccessRequest) {
            ((BaseFragmentActivity) activity).postOnMainHandlerDelayed(() -> getInstance().updateGuestPendingNotification(), 500);
        }

    }

    /**
     * Builds and posts a high-priority notification that cancels itself when tapped. Each
     * PendingIntent gets a random request code: the SplashActivity intents differ only in their
     * extras, which Android ignores when matching PendingIntents, so a shared code would make
     * FLAG_UPDATE_CURRENT merge them. The channel is chosen by playSound.
     */
    private void showNotification(Intent intent,
                                  Intent intentAccept,
                                  Intent intentReject,
                                  String tag,
                                  String soundType,
                                  String title,
                                  String msg,
                                  Bitmap avatar,
                                  boolean playSound) {
        SecureRandom random = new SecureRandom();
        PendingIntent pIntent = PendingIntent.getActivity(context, random.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, playSound ? "CHAT_NOTIFICATIONS_SOUND" : "CHAT_NOTIFICATIONS_SILENT");
        builder.setContentTitle((CharSequence) title);
        builder.setContentText(Emoticons.replaceEmoticons(msg));

        builder.setContentIntent(pIntent);
        builder.setLights(-1, 500, 500);

        if (intentAccept != null) {
            PendingIntent pIntentNotificationAccept = PendingIntent.getActivity(context, random.nextInt(), intentAccept, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(0, context.getString(R.string.accept), pIntentNotificationAccept);
        }

        if (intentReject != null) {
            PendingIntent pIntentNotificationReject = PendingIntent.getActivity(context, random.nextInt(), intentReject, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(0, context.getString(R.string.reject), pIntentNotificationReject);
        }

        boolean lollipopUp = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        if (lollipopUp) {
            // Lollipop & above
            builder.setColor(Branding.resolveColor(context, R.color.PrimaryBackground));
            builder.setSmallIcon(R.drawable.ic_launcher_white);
        } else {
            // Smaller than Lollipop
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        if (avatar != null) {
            builder.setLargeIcon(avatar);
        }

        builder.setVibrate(new long[]{0, 600});
        builder.setPriority(2);

        if (lollipopUp) {
            builder.setCategory("msg");
        }

        Notification notification = builder.build();
        // Uses a raw resource named after the lowercased soundType when one exists. Otherwise,
        // including when soundType is null, the default sound is used. With playSound false no
        // sound is set at all.
        if (playSound) {
            String sound = soundType == null ? null : soundType.toLowerCase();
            if (sound != null) {
                // Check whether sound file is in resources
                String packageName = context.getPackageName();
                int resId = context.getResources().getIdentifier(sound, "raw", packageName);
                if (resId != 0) {
                    Uri alarmSound = Uri.parse("android.resource://" + packageName + "/" + resId);
                    notification.sound = alarmSound;
                } else {
                    sound = null;
                }
            }
            if (sound == null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager manager = ((IrisApp) context).getNotificationManager();
        // The id is always 0, so the tag alone tells notifications apart. A later notification
        // with the same tag replaces the earlier one, and cancelRoomNotification(tag) removes it.
        manager.notify(tag, 0, notification);

    }

    /**
     * Shows at most one invite dialog at a time on HomeScreenActivity, by keeping the dialog in
     * the activity. The inviter is named by first and last name, then the local contact, then the
     * raw jid. Both buttons save the invite row again through saveMucInfo and move to the next
     * stored invite, but a failed join stops the chain.
     */
    public void showRoomInviteDialog(final Activity activity, final MUCInfo mucInfo) {
        if (mucInfo != null) {
            AppLogger.logDebug("MUCManager", "Invite Room :: " + mucInfo.getInviterJid());
            Dialog dialog = null;
            if (activity instanceof HomeScreenActivity) {
                dialog = ((HomeScreenActivity) activity).getDialog();
            }
            if (dialog == null || !dialog.isShowing()) {
                String name = mucInfo.getFirstName();
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(mucInfo.getLastName())) {
                    name = name + " " + mucInfo.getLastName();
                } else if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(mucInfo.getLastName())) {
                    name = mucInfo.getLastName();
                }

                if (TextUtils.isEmpty(name)) {
                    Contact contact = ContactsManager.getInstance().getContact(mucInfo.getInviterJid());
                    if (contact != null) {
                        name = IrisUtils.getDisplayNameForDbContact(contact);
                    }
                }
                String msg = context.getString(R.string.pn_room_invite_content, TextUtils.isEmpty(name) ? mucInfo.getInviterJid() : name);

                Dialog newDialog = IrisUtils.showAlertDialog(activity,
                        context.getString(R.string.pn_room_invite_title),
                        msg,
                        context.getString(R.string.eula_accept),
                        context.getString(R.string.eula_decline),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the stored dialog first lets the next
                                // showRoomInviteDialog call open its own dialog.
                                if (activity instanceof HomeScreenActivity) {
                                    ((HomeScreenActivity) activity).setDialog((Dialog) null);
                                }
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Joins with the invite's stored key, using the inviter as the
                                    // owner id. With no activity, a locked room gives an error
                                    // here instead of an access dialog.
                                    Observable<String> observable = joinRoomWithKey(null, mucInfo.getInviterJid(), mucInfo.getRoomJid(), mucInfo.getMucKey());
                                    IrisUtils.showProgress(activity, "");
                                    observable.subscribe(status -> {
                                        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
                                        databaseManager.saveMucInfo(mucInfo);
                                        IrisUtils.hideProgress();
                                        showNextRoomInvite(activity);
                                    }, error -> {
                                        IrisUtils.hideProgress();
                                    });

                                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
                                    databaseManager.saveMucInfo(mucInfo);
                                    showNextRoomInvite(activity);
                                }
                            }
                        });
                if (activity instanceof HomeScreenActivity) {
                    ((HomeScreenActivity) activity).setDialog(newDialog);
                }
            } else {
                AppLogger.logDebug("MUCManager", "Dialog is already shown ");
            }
        }
    }

    /**
     * Returns whatever getRecentMucInfos yields, or null when no database manager exists. Callers
     * treat null and empty the same.
     */
    public List<MUCInfo> getPendingInviteList() {
        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        List<MUCInfo> mucInfoList = null;
        if (databaseManager != null) {
            mucInfoList = databaseManager.getRecentMucInfos();
        }
        return mucInfoList;
    }

    /**
     * Reads "sender", "iqid" and "mucroom" from the notification bundle. The result is not sent
     * back to the caller; only errors are logged.
     */
    public void respondToGuestJoin(Bundle bundle, boolean isAccept) {
        if (bundle != null) {
            final String displayName = bundle.getString("sender");
            final String iqId = bundle.getString("iqid");
            final String roomId = bundle.getString("mucroom");

            if (isAccept) {
                getInstance().acceptGuestRoom(iqId, roomId, displayName).subscribe(status -> {
                }, error -> AppLogger.logException("MUCManager", "acceptGuestRoom failed", error));
            } else {
                getInstance().rejectGuestRoom(iqId, roomId, displayName).subscribe(status -> {
                }, error -> AppLogger.logException("MUCManager", "rejectGuestRoom failed", error));
            }
        }
    }

    /**
     * Success is judged only by the HTTP status, not by a status code in the body. It then deletes
     * type-2 guest-join rows for the guest and dispatches mucgcjoinupdate.
     */
    public Observable<String> acceptGuestRoom(final String iqId, final String room, final String displayName) {
        return Observable.create((Subscriber<? super String> subscriber) -> {
            MUCGuestRequest mucGuestRequest = new MUCGuestRequest();
            mucGuestRequest.setIqId(iqId);
            HttpManager.getInstance().acceptGuest(room, displayName, mucGuestRequest, new Callback<UMSResponse>() {
                @Override
                public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                    if (response != null && response.isSuccessful()) {
                        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
                        databaseManager.deleteMucInfos(displayName, 2, null);
                        Uri mucgcjoinupdate = Uri.parse(context.getString(R.string.mucgcjoinupdate));
                        AppLogger.logDebug("MUCManager", "acceptGCRoom->dispatch for mucgcjoinupdate update");
                        dispatchChange(false, mucgcjoinupdate);
                        subscriber.onNext("success");
                        subscriber.onCompleted();
                    } else {
                        onFailure(call, new Exception("Error while accept gust room request"));
                    }
                }

                @Override
                public void onFailure(Call<UMSResponse> call, Throwable t) {
                    subscriber.onError(t);
                }
            });
        });
    }

    /**
     * Same flow as acceptGuestRoom against the reject endpoint. It also deletes type-2 rows for
     * the guest when the HTTP status is successful.
     */
    public Observable<String> rejectGuestRoom(final String iqId, final String room, final String displayName) {
        return Observable.create((Subscriber<? super String> subscriber) -> {
            MUCGuestRequest mucGuestRequest = new MUCGuestRequest();
            mucGuestRequest.setIqId(iqId);
            HttpManager.getInstance().rejectGuest(room, displayName, mucGuestRequest, new Callback<UMSResponse>() {
                @Override
                public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                    if (response != null && response.isSuccessful()) {

                        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
                        databaseManager.deleteMucInfos(displayName, 2, null);
                        Uri mucgcjoinupdate = Uri.parse(context.getString(R.string.mucgcjoinupdate));
                        AppLogger.logDebug("MUCManager", "rejectGCRoom->dispatch for mucgcjoinupdate update");
                        dispatchChange(false, mucgcjoinupdate);
                        subscriber.onNext("success");
                        subscriber.onCompleted();
                    } else {
                        onFailure(call, new Exception("Error while reject gust room request"));
                    }
                }

                @Override
                public void onFailure(Call<UMSResponse> call, Throwable t) {
                    subscriber.onError(t);
                }
            });
        });
    }

    /**
     * The notification is cancelled right away, without waiting for the join. The inviter's type-3
     * rows are deleted only after the join succeeds. Since no key is sent, a locked room fails
     * silently here.
     */
    public void acceptRoomInvite(Activity activity, Bundle bundle) {
        if (bundle != null) {
            String mucInfo = bundle.getString("jid");
            String inviterId = bundle.getString("room-inviter-jid");
            Observable<String> observable = joinRoom(mucInfo);
            observable.subscribe(status -> {
                DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
                if (databaseManager != null) {
                    databaseManager.deleteMucInfos(inviterId, 3, null);
                }
            }, error -> {
            });
            cancelRoomNotification(mucInfo);
        }
    }

    /**
     * Purely local: no server call is made. It deletes the inviter's type-3 rows, removes the
     * notification and offers the next stored invite.
     */
    public void rejectRoomInvite(Activity activity, Bundle bundle) {
        if (bundle != null) {
            String mucJid = bundle.getString("jid");
            String roomInviterJid = bundle.getString("room-inviter-jid");
            DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
            if (databaseManager != null) {
                databaseManager.deleteMucInfos(roomInviterJid, 3, null);
            }
            // Cancel room invite notification
            cancelRoomNotification(mucJid);

            showNextRoomInvite(activity);
        }
    }

    /**
     * Cancels the notification with id 0 and the given tag, matching how showNotification posts
     * it.
     */
    public void cancelRoomNotification(String jid) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(jid, 0);
    }

    /**
     * Shows the first stored type-3 invite, if any. This method is the next step called after each
     * invite dialog is answered.
     */
    public void showNextRoomInvite(Activity activity) {
        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        if (databaseManager != null) {
            List<MUCInfo> mucInfoList = databaseManager.getMucInfosByType(3, null);
            if (mucInfoList != null && mucInfoList.size() > 0) {
                MUCInfo mucInfo = mucInfoList.get(0);
                if (mucInfo != null) {
                    showRoomInviteDialog(activity, mucInfo);
                }
            }
        }
    }

    /**
     * Keeps one system notification with id 1012 in step with the pending list: it is cleared when
     * the list is empty, and raised only when no notification tagged "1012" already exists, so
     * repeated calls do not stack copies.
     */
    public void updateGuestPendingNotification() {
        boolean addNotification = true;
        List<MUCInfo> listInvites = MUCManager.getInstance().getPendingInviteList();

        if (listInvites == null || listInvites.size() == 0) {
            SystemNotificationManager.getInstance().clearNotification(1012, true);
        } else {
            Notification2 notification = SystemNotificationManager.getInstance().getNotification(1012);
            if (notification != null && !TextUtils.isEmpty(notification.getTag())) {
                if (notification.getTag().equals(Integer.toString(1012))) {
                    addNotification = false;
                }
            }

            if (addNotification) {
                Notification2 pending = new Notification2(1012,
                        context.getString(R.string.guest_pending_request),
                        System.currentTimeMillis());
                pending.setTag(Integer.toString(1012));
                SystemNotificationManager.getInstance().raise(pending);
            }
        }
    }

    /**
     * Extracts the text between "-myroom-" and the next "@" and decodes it from hex, caching the
     * result. Example: "x-myroom-TAG@conf" yields the tag "TAG". A jid without the marker or
     * without the "@" that follows it is returned unchanged, as is a null or empty jid.
     */
    public String getRoomDisplayName(String roomJid) {
        if (!TextUtils.isEmpty(roomJid)) {
            String tag = null; /* room user name (hex encoded)*/

            int tagIndex = roomJid.indexOf("-myroom-");
            if (tagIndex != -1) {
                tagIndex += "-myroom-".length();
                int endTagIndex = roomJid.indexOf("@", tagIndex);
                if (endTagIndex != -1) {
                    tag = roomJid.substring(tagIndex, endTagIndex);
                }
            }
            if (tag != null) {
                String name = roomNameCache.get(tag);
                if (name == null) {
                    name = IrisUtils.hexToString(tag);
                    roomNameCache.put(tag, name);
                }

                return name;
            }
        }
        return roomJid;
    }

    /*
        build message to display in main chat list.
    */
    public String buildHistoryMessage(MUCInfo mucInfo) {
        if (mucInfo == null) {
            return "";
        }
        StringBuilder roomMsgInfoStr = new StringBuilder();
        if (mucInfo.getAction().equalsIgnoreCase("join")) {
            roomMsgInfoStr.append(String.format(context.getString(R.string.user_joinroom_message_history),
                    mucInfo.isParticiantSelf() ? context.getString(R.string.you) : mucInfo.getFirstName()));
        } else {
            roomMsgInfoStr.append(String.format(context.getString(R.string.user_leaveroom_message_history),
                    mucInfo.isParticiantSelf() ? context.getString(R.string.you) : mucInfo.getFirstName()));
        }
        return roomMsgInfoStr.toString();
    }


    /*
        Building message to display in group chat list
     */
    public String buildJoinLeaveMessage(MUCInfo mucInfo) {
        if (mucInfo == null) {
            return "";
        }
        StringBuilder roomMsgInfoStr = new StringBuilder();
        if (mucInfo.getAction().equalsIgnoreCase("join")) {
            // If it's me joining the room - add line break and  inroom message
            if (mucInfo.isParticiantSelf()) {
                roomMsgInfoStr.append(String.format(context.getString(R.string.user_joinroom_message),
                        context.getString(R.string.you),
                        TimeFormatter.formatTimestamp(context, mucInfo.getTimeStamp())));
                if (!TextUtils.isEmpty(mucInfo.getParticipants())) {
                    roomMsgInfoStr.append("<br/>");
                    roomMsgInfoStr.append(String.format(context.getString(R.string.user_inroom_message), mucInfo.getParticipants()));
                }
            } else {
                roomMsgInfoStr.append(String.format(context.getString(R.string.user_joinroom_message),
                        mucInfo.getFirstName(),
                        TimeFormatter.formatTimestamp(context, mucInfo.getTimeStamp())));
            }
        } else {
            roomMsgInfoStr.append(String.format(context.getString(R.string.user_leftroom_message)
                    , mucInfo.isParticiantSelf() ? context.getString(R.string.you) : mucInfo.getFirstName(), TimeFormatter.formatTimestamp(context, mucInfo.getTimeStamp())));
            // If it's me leaving the room - add line break and join room message
            if (mucInfo.isParticiantSelf()) {
                roomMsgInfoStr.append("<br/>");
                roomMsgInfoStr.append(context.getString(R.string.join_room_message));
            }
        }
        return roomMsgInfoStr.toString();
    }

    /**
     * Must be called with the home screen, since getActivity's result is cast to
     * HomeScreenActivity in the queue and room-list callbacks.
     */
    public void setActivity(FragmentActivity activity) {
        this.activityRef = new WeakReference<FragmentActivity>(activity);
    }

    /**
     * Returns null when no activity was set, when it has been garbage-collected, or when it is
     * finishing.
     */
    private FragmentActivity getActivity() {
        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
            return activityRef.get();
        }
        return null;
    }

    /**
     * Compares each active room's display name with the current jid, ignoring case. For a jid
     * without a myroom tag, the whole jid is compared.
     */
    public boolean isMyRoomActive() {
        AppLogger.logDebug("MUCManager", "Check for MyRoom is active");
        if (activeRoomJids != null && activeRoomJids.size() > 0) {
            for (String room : activeRoomJids) {
                if (!TextUtils.isEmpty(room)) {
                    String roomDisplayName = getRoomDisplayName(room);
                    if (!TextUtils.isEmpty(roomDisplayName) && roomDisplayName.equalsIgnoreCase(HttpManager.getInstance().getCurrentJid())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Chooses the message and positive button text in showAccessRequestDialog.
     */
    public enum AccessDialogType {
        REQUEST,
        DECLINED,
        TIMEOUT
    }

    /**
     * Key for the pending-request list. The timestamp is taken when the entry is built and is read
     * only by claimJoinRequest's 60-second check.
     */
    public static class PendingRoomRequest {
        private String roomId;
        private String action;
        private Long timestamp;

        public PendingRoomRequest(String id, String act) {
            roomId = id;
            action = act;
            timestamp = System.currentTimeMillis();
        }

        public String getRoomId() {
            return roomId;
        }

        public String getAction() {
            return action;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares action and room id ignoring case, and ignores the timestamp. The cast
            // assumes that contains, indexOf and remove only ever pass another PendingRoomRequest.
            return ((PendingRoomRequest) obj).getAction().equalsIgnoreCase(action)
                    && ((PendingRoomRequest) obj).getRoomId().equalsIgnoreCase(roomId);
        }
    }

}
