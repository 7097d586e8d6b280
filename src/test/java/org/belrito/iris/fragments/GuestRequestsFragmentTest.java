package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.push.GCMListenerService;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.HomeDrawer;
import org.belrito.iris.testing.Rows;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Group chat rooms. A guest asks to join the user's room ("My Room"): UMS announces it with a
 * GcJoin push (handed to GCMListenerService as FCM delivers it, the Firebase stand-in's entry point);
 * the app reads the MUC queue and raises the "pending guest request" notification, whose View opens
 * GuestRequestsFragment; accepting the guest there reaches UMS and the request leaves the list.
 * Also: a subscriber's access request, and another user's room invite (join).
 */
@RunWith(RobolectricTestRunner.class)
public class GuestRequestsFragmentTest {
    /** The user's own room: "-myroom-" + the user's IM id in hex. */
    static final String MY_ROOM = "umsroom-myroom-616c696365406578616d706c652e74657374@muc.example.test";

    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private FakeUmsServer ums;

    @After
    public void stop() throws Exception {
        if (fake != null) {
            fake.close();
        }
        if (ums != null) {
            ums.close();
        }
    }

    /** A guest's request to join the room as UMS queues it (mucGCInfo). */
    static JsonObject guestRequest(String nick, String firstName, String lastName, String iqId) {
        // The fields must agree with gcJoinPush: participantNick becomes the push sender and iqId
        // its iqid, so the queued request and the push describe the same guest.
        JsonObject g = new JsonObject();
        g.addProperty("roomJid", MY_ROOM);
        g.addProperty("participantNick", nick);
        g.addProperty("firstName", firstName);
        g.addProperty("lastName", lastName);
        g.addProperty("iqId", iqId);
        g.addProperty("createdTs", System.currentTimeMillis());
        g.addProperty("timeout", 300);
        return g;
    }

    /** The GcJoin push UMS sends the room owner. */
    static void gcJoinPush(JsonObject request) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "GcJoin");
        data.put("sender", request.get("participantNick").getAsString());
        // Built as "first last", so Gina Guest's push reads "Gina Guest", the text the row is
        // later found by.
        data.put("displayName", request.get("firstName").getAsString() + " " + request.get("lastName").getAsString());
        data.put("iqid", request.get("iqId").getAsString());
        data.put("mucroom", MY_ROOM);
        // Calls the listener directly, as FCM would on delivery.
        Robolectric.setupService(GCMListenerService.class).onMessageReceived(new RemoteMessage("1234567890", data));
    }

    /**
     * Waits for the sign-in's message history fetch and lets it settle, so later UMS state set by
     * a test is not read by sign-in traffic.
     */
    private HomeScreenActivity signIn() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = new FakeUmsServer().start(fake);
        HomeScreenActivity home = SignIn.home(fake).get();
        SignIn.waitFor(() -> ums.answered("GET", "/msg/history") ? true : null);
        AppProcess.settle();
        return home;
    }

    /** Drawer notification panel → SystemNotificationsActivity → View on the guest-request row. */
    private static RecyclerView openGuestRequests(HomeScreenActivity home) {
        HomeDrawer.open(home);
        // The notification panel control sits on the drawer list's first row.
        Rows.at((RecyclerView) home.findViewById(R.id.RecyclerView), 0).findViewById(R.id.sliderNotificationPanel).performClick();
        // The panel is started for a result; Robolectric does not run the started activity, so the
        // test builds it from that intent itself.
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        SystemNotificationsActivity screen = Robolectric.buildActivity(SystemNotificationsActivity.class, open).setup().get();
        SignIn.idle();
        RecyclerView notifications = screen.findViewById(R.id.notifications_list);
        View row = Rows.withText(notifications, home.getString(R.string.guest_pending_request));
        assertNotNull(Rows.texts(notifications).toString(), row);
        row.findViewById(R.id.view).performClick();
        // Tapping View finishes the notifications screen and hands its choice back as the result.
        assertTrue(screen.isFinishing());
        // The result is passed back to home by hand; this is what makes home open
        // GuestRequestsFragment.
        shadowOf(home).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        SignIn.idle();
        GuestRequestsFragment guests = (GuestRequestsFragment) home.getSupportFragmentManager().findFragmentByTag(GuestRequestsFragment.TAG);
        assertNotNull(guests);
        return guests.getView().findViewById(R.id.recycler_view);
    }

    @Test
    public void aGuestAskingToJoinMyRoomIsListedAndAcceptingReachesUms() throws Exception {
        HomeScreenActivity home = signIn();
        JsonObject request = guestRequest("gina-guest-7", "Gina", "Guest", "iq-41");
        // The entry must be queued before the push, because the push is what makes the app read
        // the MUC queue.
        ums.mucQueue.get("mucGCInfo").add(request);

        gcJoinPush(request);
        SignIn.waitFor(() -> ums.answered("GET", "/room/mucqueue/") ? true : null);
        AppProcess.settle();
        RecyclerView list = openGuestRequests(home);
        View row = Rows.withText(list, "Gina Guest");
        assertNotNull(Rows.texts(list).toString(), row);

        row.findViewById(R.id.accept).performClick();
        FakeUmsServer.Request accept = SignIn.waitFor(() -> ums.last("POST", "/room/accept/"));
        // The accept path names the room, this user's udid and the guest's nick, in that order.
        assertEquals("/gateway/room/accept/" + MY_ROOM + "/user/" + udid() + "/guest/gina-guest-7", accept.path);
        // The iqId from the queued request has to be echoed back for UMS to match the request.
        assertEquals("iq-41", accept.json().get("iqId").getAsString());
        AppProcess.settle();
        SignIn.idle();
        // Accepting removes the request both from the list and from the system notifications.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, SystemNotificationManager.getInstance().getCount());
    }

    /**
     * A subscriber's access request (own-queue entry join_request, MUC_JOIN_REQUEST push) is answered
     * through the subscriber call, which counts only with UMS's "rejected" code: a refusal keeps the
     * request listed, a real rejection removes it.
     */
    @Test
    public void rejectingASubscriberCountsOnlyWhenUmsConfirmsIt() throws Exception {
        HomeScreenActivity home = signIn();
        JsonObject request = guestRequest("carol@example.test", "Carol", "Client", "iq-42");
        request.addProperty("action", "join_request");
        // A subscriber request goes in the mucInfo queue with action join_request, not in
        // mucGCInfo like a guest request.
        ums.mucQueue.get("mucInfo").add(request);
        Map<String, String> data = new HashMap<>();
        data.put("type", "MUC_JOIN_REQUEST");
        data.put("sender", "carol@example.test");
        data.put("display-name", "Carol Client");
        data.put("mucroom", MY_ROOM);
        Robolectric.setupService(GCMListenerService.class).onMessageReceived(new RemoteMessage("1234567890", data));
        SignIn.waitFor(() -> ums.answered("GET", "/room/mucqueue/") ? true : null);
        AppProcess.settle();
        RecyclerView list = openGuestRequests(home);

        // The first reject gets a UMS error answer; the request must then stay listed.
        ums.override("POST", "/room/reject/", r -> FakeUmsServer.umsError("1000802", "Request not found"));
        Rows.withText(list, "Carol Client").findViewById(R.id.reject).performClick();
        SignIn.waitFor(() -> ums.last("POST", "/room/reject/"));
        AppProcess.settle();
        SignIn.idle();
        assertNotNull(Rows.texts(list).toString(), Rows.withText(list, "Carol Client"));

        // A null answer lets the fake answer the reject normally again.
        ums.override("POST", "/room/reject/", r -> null);
        Rows.withText(list, "Carol Client").findViewById(R.id.reject).performClick();
        // Two handled rejects: the refused one and this one.
        SignIn.waitFor(() -> ums.handled("POST", "/room/reject/").size() == 2 ? true : null);
        AppProcess.settle();
        SignIn.idle();
        // Subscriber requests are answered on the subscriber path, not the guest path.
        assertTrue(ums.last("POST", "/room/reject/").path.endsWith("/subscriber/carol@example.test"));
        assertEquals(Rows.texts(list).toString(), 0, list.getAdapter().getItemCount());
    }

    /**
     * Another user invites the user to a room (MucInvite push while the app is in front): the app
     * reads the invite from the MUC queue and asks; Accept joins the room at UMS with the user's
     * name and number, and the room becomes one of the user's active rooms.
     */
    @Test
    public void acceptingARoomInviteJoinsTheRoom() throws Exception {
        signIn();
        String room = "umsroom-myroom-626f62406578616d706c652e74657374@muc.example.test"; // bob's room
        JsonObject invite = new JsonObject();
        invite.addProperty("roomJid", room);
        invite.addProperty("inviterJid", "bob@example.test");
        invite.addProperty("firstName", "Bob");
        invite.addProperty("lastName", "Builder");
        invite.addProperty("createdTs", System.currentTimeMillis());
        // Queued before the push, which triggers the queue read that raises the invite dialog.
        ums.mucQueue.get("mucInviteInfo").add(invite);
        Map<String, String> data = new HashMap<>();
        data.put("type", "MucInvite");
        data.put("jid", room);
        data.put("room-inviter-jid", "bob@example.test");
        Robolectric.setupService(GCMListenerService.class).onMessageReceived(new RemoteMessage("1234567890", data));
        SignIn.waitFor(() -> ums.answered("GET", "/room/mucqueue/") ? true : null);
        AppProcess.settle();
        SignIn.idle();

        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bob Builder invites you to a room.", String.valueOf(shadowOf(ask).getMessage()));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FakeUmsServer.Request join = SignIn.waitFor(() -> ums.last("POST", "/room/join/"));
        assertEquals("/gateway/room/join/" + room + "/user/" + udid(), join.path);
        // Compared as a string, so field order and the absence of spaces are part of what is
        // checked.
        assertEquals("{\"firstName\":\"Alice\",\"lastName\":\"Tester\",\"phoneId\":\"2025550101\"}", join.body);
        SignIn.waitFor(() -> MUCManager.getInstance().containsRoom(room) ? true : null);
        // Joining also makes the app fetch the room list.
        assertTrue(ums.answered("GET", "/room/roomlist/"));
    }

    /**
     * Takes everything after the last "/user/" in the latest MUC queue read, e.g. ".../user/abc"
     * gives "abc". Only valid after a queue read has happened; with none, last returns null and
     * this throws.
     */
    private String udid() {
        return ums.last("GET", "/room/mucqueue/").path.replaceAll(".*/user/", "");
    }
}
