/*
 * Signs in against a FakeXsiServer whose call logs give three rows. It checks the call history
 * list built from them and what tapping, swiping and deleting do. It also checks how a missed call
 * leads back to the list. The callList helper is the shared wait point: it waits for the history
 * fragment by its tag, then for the adapter to reach an exact count, so each test reads rows only
 * after the list settles. Calls a test leaves running are ended in @After before the server
 * closes.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.belrito.android.common.calls.Call;
import com.belrito.voipclient.FarEnd;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.InCall;
import org.belrito.iris.testing.Screen;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Call history from the XSI call logs (landing page RECENT_CALLS, drawer 1010, the
 * missed-call notification), calling back, deleting one entry or the whole history.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        // Calls are ended while the fake server is still open, so no call outlives its test or its
        // server.
        InCall.hangUpAll();
        if (fake != null) {
            fake.close();
        }
    }

    /** The call list once it shows the expected number of entries (the app's 1 s delayed update included). */
    private static RecyclerView callList(HomeScreenActivity home, int entries) {
        // findFragmentByTag yields null until the fragment is attached, and casting null stays
        // null, which keeps the wait going.
        CallHistoryFragment f = SignIn.waitWhileTimePasses(
                () -> (CallHistoryFragment) home.getSupportFragmentManager().findFragmentByTag(CallHistoryFragment.TAG));
        // SuperRecyclerView wraps the real list, so rows are read from its getRecyclerView().
        RecyclerView list = ((SuperRecyclerView) f.getView().findViewById(R.id.call_list)).getRecyclerView();
        // Null rather than false keeps the wait going; the count must match exactly, so expecting
        // 2 while the adapter holds 3 also keeps waiting.
        SignIn.waitWhileTimePasses(() -> list.getAdapter().getItemCount() == entries ? true : null);
        return list;
    }

    @Test
    public void recentCallsLandingListsTheServersCallLogsAndCallsBack() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // The landing page is set before sign-in, so the history is the first screen shown.
        fake.config.landingPage = "recent-calls";
        HomeScreenActivity home = SignIn.home(fake).get();

        RecyclerView list = callList(home, 3);
        // The rows keep the order given by the server's logs; the third row shows a number where
        // the others show names.
        assertEquals(Arrays.asList("Bob Builder", "Carol Cruz", "2025550177"), Screen.column(list, R.id.full_name));

        // Tapping a named entry opens the contact's profile rather than dialling straight away.
        Screen.rowWith(list, "Bob Builder").performClick();
        ContactProfileFragment profile = SignIn.waitWhileTimePasses(
                () -> (ContactProfileFragment) home.getSupportFragmentManager().findFragmentByTag(ContactProfileFragment.TAG));
        RecyclerView details = ((SuperRecyclerView) profile.getView().findViewById(R.id.profile_list)).getRecyclerView();
        SignIn.waitWhileTimePasses(() -> details.getAdapter().getItemCount() > 0 ? true : null);
        // The call goes out from the profile's number row; idle() then runs the queued work that
        // places it.
        Screen.rowWith(details, "2025550102").performClick();
        SignIn.idle();

        // Polls until a call exists, then takes the first, which is the one just placed.
        Call call = SignIn.waitFor(() -> InCall.calls().isEmpty() ? null : InCall.calls().get(0));
        // The call carries both the dialled number and the contact's name from the history entry.
        assertEquals("2025550102", call.getOriginalDialedNumber());
        assertEquals("Bob Builder", call.getDisplayName());
    }

    @Test
    public void swipeDeleteRemovesTheEntryOnTheServerAndFromTheList() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.config.landingPage = "recent-calls";
        HomeScreenActivity home = SignIn.home(fake).get();
        RecyclerView list = callList(home, 3);

        // The delete control sits inside Carol's row and is found there by its id.
        Screen.rowWith(list, "Carol Cruz").findViewById(R.id.swipeDelete).performClick();

        // Waits for the server to answer the DELETE on that entry's own path under the received
        // logs.
        SignIn.waitFor(() -> fake.answered("DELETE", "/directories/CallLogs/received/log-2") ? true : null);
        // the list reloads at once, possibly before the server has deleted the entry; the user pulls to refresh
        ((CallHistoryFragment) home.getSupportFragmentManager().findFragmentByTag(CallHistoryFragment.TAG)).onRefresh();
        // Waiting for exactly two rows means the refresh must have dropped the deleted entry.
        callList(home, 2);
        // The remaining rows keep their original order.
        assertEquals(Arrays.asList("Bob Builder", "2025550177"), Screen.column(list, R.id.full_name));
    }

    @Test
    public void drawerCallHistoryDeleteAllClearsTheServerAndTheList() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        home.launchFragment(-1, 1010, null, null); // the drawer's "Call History" row
        RecyclerView list = callList(home, 3);

        // Delete-all is a toolbar menu action, clicked through the activity's shadow.
        shadowOf(home).clickMenuItem(R.id.action_delete);
        // The confirmation is the most recent dialog; on it the negative button is the delete
        // choice.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Delete history"

        // Both sides are checked: the server answers the DELETE on the whole log directory, then
        // the adapter must reach zero rows and the server's log list must be empty.
        SignIn.waitFor(() -> fake.answered("DELETE", "/directories/CallLogs") ? true : null);
        callList(home, 0);
        assertTrue(fake.callLogs.isEmpty());
        // The empty-state view is looked up from the list's root view and must be visible once no
        // entries remain.
        assertEquals(View.VISIBLE, ((View) list.getParent().getParent()).getRootView().findViewById(R.id.nothingView).getVisibility());
    }

    @Test
    public void missedCallNotificationOpensCallHistory() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // The controller is kept so the notification's intent can later be delivered through
        // newIntent.
        ActivityController<HomeScreenActivity> controller = SignIn.home(fake);
        HomeScreenActivity home = controller.get();

        // a caller rings and hangs up before the user answers (the SIP network, through the VoIP stand-in)
        int callId = FarEnd.call("\"Dave Dialer\" <sip:2025550177@example.test>", false);
        // idle() lets the app register the incoming call before the caller hangs up, so it ends
        // unanswered.
        SignIn.idle();
        FarEnd.hangUp(callId);
        SignIn.idle();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the notification manager holds a notification under this id, which the test
        // takes as the missed-call one.
        Notification missed = SignIn.waitFor(() -> shadowOf(nm).getNotification(8));
        // The saved intent is what tapping the notification would deliver.
        Intent tapped = shadowOf(missed.contentIntent).getSavedIntent();
        assertEquals("action_missed_calls", tapped.getAction());

        // Delivers that intent to the running activity, as a tap on the notification would.
        controller.newIntent(tapped);
        callList(home, 3);
        // Opening the history removes the missed-call notification.
        assertFalse(shadowOf(nm).getAllNotifications().contains(missed));
    }
}
