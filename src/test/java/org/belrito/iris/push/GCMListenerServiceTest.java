package org.belrito.iris.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.service.NotificationReplyService;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.ChatScreens;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.PreferenceScreen;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.widget.IrisWidgetProvider;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat notifications, inline reply, chat heads, unread badge. The chat push reaches the app
 * as FCM delivers it: a RemoteMessage handed to GCMListenerService (the Firebase stand-in's entry
 * point); the inline reply is the notification action's PendingIntent started with the RemoteInput
 * result, as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMListenerServiceTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private FakeUmsServer ums;

    @After
    public void stop() throws Exception {
        FirebaseInstanceId.issue(null);
        if (fake != null) {
            fake.close();
        }
        if (ums != null) {
            ums.close();
        }
    }

    /** What the UMS push for a new chat message carries. */
    static Map<String, String> newText(JsonObject message, String badge) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "NewText");
        data.put("sender", message.get("from").getAsString());
        data.put("threadId", message.get("from").getAsString());
        data.put("msgId", message.get("msgid").getAsString());
        data.put("body", message.get("body").getAsString());
        data.put("msg-type", "chat");
        data.put("badge", badge);
        return data;
    }

    static void push(Map<String, String> data) {
        GCMListenerService service = Robolectric.setupService(GCMListenerService.class);
        service.onMessageReceived(new RemoteMessage("1234567890", data));
    }

    @Test
    public void aChatPushPostsANotificationWhoseInlineReplyReachesTheServerAndTheBadgeFollows() throws Exception {
        FirebaseInstanceId.issue("fcm-device-7");
        fake = new FakeXsiServer().withClientLicence().start();
        ums = new FakeUmsServer().start(fake);
        ActivityController<HomeScreenActivity> home = SignIn.home(fake);
        FakeUmsServer.Request registration = SignIn.waitFor(() -> ums.last("PUT", "/registration/"));
        assertTrue(registration.path, registration.path.startsWith("/gateway/v2/registration/alice@example.test/"));
        assertEquals("fcm-device-7", registration.json().getAsJsonObject("registration").get("token").getAsString());
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(IrisWidgetProvider.class, R.layout.widget_unread_count);
        home.pause().stop(); // the user leaves the app

        SignIn.waitFor(() -> ContactsManager.getInstance().getContactByImpId("bob@example.test")); // the directory read at sign-in
        JsonObject message = ums.deliver("bob@example.test", null, "Are you joining the call?");
        push(newText(message, "1"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = SignIn.waitFor(() -> shadowOf(notifications).getNotification("bob@example.test", 5001));
        assertEquals("Bob Builder", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Are you joining the call?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("CHAT_NOTIFICATIONS_SOUND", n.getChannelId());
        SignIn.waitFor(() -> "1".equals(unreadShown(widgets, widget)) ? true : null); // the badge broadcast is sent from the OkHttp callback
        assertEquals("1", unreadShown(widgets, widget));

        Intent replyIntent = shadowOf(n.actions[0].actionIntent).getSavedIntent(); // the inline "Reply" action
        Bundle typed = new Bundle();
        typed.putCharSequence("KEY_REPLY", "On my way");
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("KEY_REPLY").build()}, replyIntent, typed);
        Robolectric.buildService(NotificationReplyService.class, replyIntent).create().startCommand(0, 1);
        JsonObject sent = SignIn.waitFor(() -> ums.last("POST", "/msg/send") != null ? ums.last("POST", "/msg/send").json().getAsJsonObject("message") : null);
        assertEquals("bob@example.test", sent.get("to").getAsString());
        assertEquals("On my way", sent.get("body").getAsString());
        JsonObject read = SignIn.waitFor(() -> ums.last("POST", "/msg/read") != null ? ums.last("POST", "/msg/read").json() : null);
        assertEquals(message.get("msgid").getAsString(), read.getAsJsonArray("readMessages").get(0).getAsJsonObject().get("msgid").getAsString());
        AppProcess.settle();
        assertNull(shadowOf(notifications).getNotification("bob@example.test", 5001));
        // NotificationReplyService's own thread recounts the unread messages and refreshes the badge after the read request
        SignIn.waitFor(() -> unreadShown(widgets, widget) == null ? true : null);
        assertNull(unreadShown(widgets, widget));
    }

    @Test
    public void withChatHeadsOnAPushShowsTheSendersHeadWithTheCountAndATapOpensTheConversation() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = new FakeUmsServer().start(fake);
        ActivityController<HomeScreenActivity> home = SignIn.home(fake);
        ShadowSettings.setCanDrawOverlays(true); // the user allows "display over other apps"
        Fragment settings = PreferenceScreen.openSettings(home.get());
        PreferenceScreen.flip(settings, "Chat heads");
        home.pause().stop();
        Application app = RuntimeEnvironment.getApplication();

        push(newText(ums.deliver("bob@example.test", null, "Ping"), "1"));
        IMHeadService heads = headService(app);
        push(newText(ums.deliver("bob@example.test", null, "Ping again"), "2"));
        heads.onStartCommand(headStart(app), 0, 2);
        View head = onlyOverlay(app);
        assertEquals("2|", ChatScreens.texts(head)); // the badge

        long t = android.os.SystemClock.uptimeMillis();
        head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bob@example.test", open.getStringExtra("threadId"));
        assertTrue(shadowOf(heads).isStoppedBySelf());
    }

    @Test
    public void aMessageReadElsewhereClearsItsNotificationAndASilentPushOnlyCounts() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = new FakeUmsServer().start(fake);
        SignIn.home(fake).pause().stop();
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(IrisWidgetProvider.class, R.layout.widget_unread_count);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        JsonObject message = ums.deliver("bob@example.test", null, "Lunch?");
        push(newText(message, "1"));
        SignIn.waitFor(() -> shadowOf(notifications).getNotification("bob@example.test", 5001));

        Map<String, String> read = new HashMap<>(); // the user read it on another device
        read.put("type", "MsgRead");
        read.put("msgId", message.get("msgid").getAsString());
        read.put("badge", "0");
        push(read);
        AppProcess.settle();
        assertNull(shadowOf(notifications).getNotification("bob@example.test", 5001));
        assertNull(unreadShown(widgets, widget));
        assertEquals(0, MessageHistoryManager.getInstance().getUnreadCount("bob@example.test"));

        Map<String, String> silent = newText(ums.deliver("carol@example.test", null, "FYI"), "1");
        silent.put("silent-alert", "true");
        push(silent);
        AppProcess.settle();
        assertNull(shadowOf(notifications).getNotification("carol@example.test", 5001));
        assertEquals("1", unreadShown(widgets, widget));
    }

    /** The chat-head service as the app starts it for a push (waits for the start). */
    static IMHeadService headService(Application app) {
        return Robolectric.buildService(IMHeadService.class, headStart(app)).create().startCommand(0, 1).get();
    }

    /** The next start of the chat-head service (other services the app starts are passed over). */
    static Intent headStart(Application app) {
        return SignIn.waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (IMHeadService.class.getName().equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
            return null;
        });
    }

    /** The one window drawn over other apps. */
    static View onlyOverlay(Application app) {
        java.util.List<View> overlays = new java.util.ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(v);
            }
        }
        assertEquals(1, overlays.size());
        return overlays.get(0);
    }

    /** The count the unread-messages widget shows (null when it shows none). */
    static String unreadShown(AppWidgetManager widgets, int widget) {
        TextView count = shadowOf(widgets).getViewFor(widget).findViewById(R.id.unreadcount);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }
}
