/*
 * Sets the user's own presence through the availability list and checks the show requests the fake
 * UMS server receives and what the drawer header then shows. Before each test a FakeXsiServer with
 * a client licence is started, and PresenceScreens.presenceServer builds the UMS fake on it; After
 * closes both. Tests open the list from the drawer's presence container or an in-app link, tap a
 * row by its text and wait for the dialog to go. They then read the last request on a show path.
 * Overrides on the UMS fake inject failures, to test status naming, retry and the incompatibility
 * message, and systemFeatures switches which request path the app uses.
 */
package org.belrito.iris.fragments;

import static org.belrito.iris.testing.PresenceScreens.drawerHeader;
import static org.belrito.iris.testing.PresenceScreens.drawerPresence;
import static org.belrito.iris.testing.PresenceScreens.gone;
import static org.belrito.iris.testing.PresenceScreens.list;
import static org.belrito.iris.testing.PresenceScreens.shown;
import static org.belrito.iris.testing.PresenceScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.PresenceScreens;
import org.belrito.iris.testing.Screen;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.testing.XsiDocs;
import org.belrito.iris.util.TimeFormatter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;

/** Set my presence (availability, duration, transfer my calls, alerting) through UMS super presence. */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityDialogFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private FakeUmsServer ums;

    /**
     * Both fakes are rebuilt for every test, so overrides and presence set in one test do not
     * reach another.
     */
    @Before
    public void start() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = PresenceScreens.presenceServer(fake);
    }

    @After
    public void stop() throws Exception {
        fake.close();
        ums.close();
    }

    @Test
    public void busyChosenFromTheDrawerPresenceIsSetOnTheServerAndShown() {
        HomeScreenActivity home = SignIn.home(fake).get();
        // Waiting for Available first means the drawer has loaded the starting presence before the
        // list is opened, so the later Busy is a change.
        SignIn.waitFor(() -> "Available".equals(drawerPresence(home)) ? true : null);

        drawerHeader(home).findViewById(R.id.presence_container).performClick();
        AvailabilityDialogFragment availability = shown(home.getSupportFragmentManager(), AvailabilityDialogFragment.TAG);
        tap(list(availability, R.id.recycler_view), "Busy");

        // The list closes once the set succeeds, so the request has been recorded by the time
        // waitGone returns.
        waitGone(home.getSupportFragmentManager(), AvailabilityDialogFragment.TAG);
        JsonObject sent = ums.last("POST", "/gateway/v4/superpresence/show/").json();
        assertEquals("busy", sent.get("show").getAsString());
        assertEquals("In the office", sent.get("text").getAsString()); // the mood text stays
        assertEquals("Busy", drawerPresence(home));
    }

    @Test
    public void aStatusChosenBeforeThePresenceIsKnownIsSentAsTheServerNamesIt() {
        // A 500 on presence/get leaves the current presence unknown, so the Available row's label
        // must still be sent as the server's name, online.
        ums.override("POST", "presence/get", request -> new MockResponse().setResponseCode(500));
        HomeScreenActivity home = SignIn.home(fake).get();

        drawerHeader(home).findViewById(R.id.presence_container).performClick();
        AvailabilityDialogFragment availability = shown(home.getSupportFragmentManager(), AvailabilityDialogFragment.TAG);
        tap(list(availability, R.id.recycler_view), "Available");

        waitGone(home.getSupportFragmentManager(), AvailabilityDialogFragment.TAG);
        assertEquals("online", ums.last("POST", "/gateway/v4/superpresence/show/").json().get("show").getAsString());
    }

    @Test
    public void automaticDropsTheChosenPresenceAndShowsWhatTheServerReportsThen() {
        // The stored presence is dnd with priority 100, which the drawer is expected to show as
        // Busy.
        JsonObject busy = FakeUmsServer.presence(fake.user.impId, "dnd", null);
        busy.addProperty("pri", 100);
        ums.presence.put(fake.user.impId, busy);
        HomeScreenActivity home = SignIn.home(fake).get();
        SignIn.waitFor(() -> "Busy".equals(drawerPresence(home)) ? true : null);

        // an in-app link (WebPageFragment / WebLinkDialog hand these to the home screen)
        home.handleDeepLink(Uri.parse(home.getString(R.string.CFBundleURLSchemes) + "://availability"), null);
        // The availability link opens the same list the drawer does.
        AvailabilityDialogFragment availability = shown(home.getSupportFragmentManager(), AvailabilityDialogFragment.TAG);
        tap(list(availability, R.id.recycler_view), "Automatic");

        waitGone(home.getSupportFragmentManager(), AvailabilityDialogFragment.TAG);
        // Automatic clears the chosen presence with a DELETE on the show path, after which the
        // drawer shows what the server then reports, Available.
        assertTrue(ums.answered("DELETE", "/gateway/v4/superpresence/show/"));
        assertEquals("Available", drawerPresence(home));
    }

    @Test
    public void withoutPresenceAggregationV3TheBasicShowRequestIsUsed() {
        // With this feature off, the app must use the show path with no version; the v3 and v4
        // paths must see no request at all.
        ums.systemFeatures.put("presence aggregation v3", false);
        HomeScreenActivity home = SignIn.home(fake).get();

        drawerHeader(home).findViewById(R.id.presence_container).performClick();
        AvailabilityDialogFragment availability = shown(home.getSupportFragmentManager(), AvailabilityDialogFragment.TAG);
        tap(list(availability, R.id.recycler_view), "Away");

        waitGone(home.getSupportFragmentManager(), AvailabilityDialogFragment.TAG);
        assertEquals("away", ums.last("POST", "/gateway/superpresence/show/").json().get("show").getAsString());
        assertFalse(ums.received("POST", "/gateway/v4/superpresence/show/"));
        assertFalse(ums.received("POST", "/gateway/v3/superpresence/show/"));
    }

    @Test
    public void aFailedSetOffersRetryAndAnIncompatibleServerIsReported() {
        AtomicInteger tries = new AtomicInteger();
        // The override path has no version segment, so it is expected to catch the show request on
        // whichever version path is used. The first request gets a 500 and every later one a UMS
        // error code.
        ums.override("POST", "/superpresence/show/", request -> tries.incrementAndGet() == 1
                ? new MockResponse().setResponseCode(500)
                : FakeUmsServer.umsError("1000013", "Presence version not supported"));
        HomeScreenActivity home = SignIn.home(fake).get();
        SignIn.waitFor(() -> "Available".equals(drawerPresence(home)) ? true : null); // the presence fetched from UMS at sign-in
        drawerHeader(home).findViewById(R.id.presence_container).performClick();
        FragmentManager fm = home.getSupportFragmentManager();
        tap(list(shown(fm, AvailabilityDialogFragment.TAG), R.id.recycler_view), "Busy");

        // The 500 brings up the set-presence failure dialog, whose Retry button sends the request
        // again.
        Dialog failed = dialogSaying(home.getString(R.string.nordic_set_presence_fails));
        Screen.withText(failed.getWindow().getDecorView(), home.getString(R.string.retry)).performClick();
        AppProcess.settle();

        // The retry gets the UMS error code, which must be reported as the version compatibility
        // message; tries is 2, one per request.
        dialogSaying(home.getString(R.string.presence_v3_v4_compatability_issue));
        assertEquals(2, tries.get());
        assertFalse(gone(fm, AvailabilityDialogFragment.TAG)); // the list stays open to choose again
        assertEquals("Available", drawerPresence(home)); // the refused presence is not taken
    }

    /**
     * With the personal assistant (read from XSI at the fast login of the next app start), an
     * assistant reason opens the advanced screen: duration, transfer my calls (prefilled with the
     * XSI attendant number) and alert me first, all sent in one v4 show request.
     */
    @Test
    public void anAssistantReasonIsSentWithDurationTransferNumberAndAlertMeFirst() {
        // Adds the personal assistant service to the config, and the next line serves its XSI
        // document with 2025550177, the number that later prefills Transfer my calls.
        fake.config.extraServices = PresenceScreens.PERSONAL_ASSISTANT;
        fake.setDocument("services/personalassistant", XsiDocs.personalAssistant("None", "2025550177", false));
        FirebaseInstanceId.issue("fcm-token-1"); // FCM has given the device a token: fast login needs one
        android.content.Intent homeIntent = SignIn.signIn(fake);
        // restartProcess drops the first sign-in's in-memory state, so the home screen built next
        // begins with the fast login.
        SignIn.restartProcess();
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, homeIntent).setup().get();
        SignIn.waitFor(() -> "Available".equals(drawerPresence(home)) ? true : null);
        SignIn.waitFor(() -> PresenceManager.getInstance().isAssistantEnabled() ? true : null); // the assistant read at fast login

        drawerHeader(home).findViewById(R.id.presence_container).performClick();
        AvailabilityDialogFragment availability = shown(home.getSupportFragmentManager(), AvailabilityDialogFragment.TAG);
        // At lunch is an assistant reason, so instead of closing the list it opens
        // PresenceAdvanceFragment inside the availability dialog.
        tap(list(availability, R.id.recycler_view), "At lunch");
        PresenceAdvanceFragment advanced = shown(availability.getChildFragmentManager(), PresenceAdvanceFragment.TAG);
        RecyclerView options = list(advanced, R.id.recycler_view);
        assertTrue(Screen.texts(Screen.rowWith(options, "Transfer my calls")).contains("2025550177"));

        tap(options, "Duration");
        PresenceDurationDialog duration = shown(advanced.getChildFragmentManager(), PresenceDurationDialog.TAG);
        // chosenAt is taken just before 2 hours is picked. The sent expiry must fall within one
        // minute of chosenAt plus 7,200,000 ms. For example, chosenAt of 1,000,000 expects an
        // expiry near 8,200,000.
        long chosenAt = System.currentTimeMillis();
        tap(list(duration, R.id.recycler_view), "2 hours");
        duration.getView().findViewById(R.id.toolbar_close).performClick();

        tap(options, "Alerting");
        PresenceAlertingFragment alerting = shown(advanced.getChildFragmentManager(), PresenceAlertingFragment.TAG);
        tap(list(alerting, R.id.recycler_view), "Alert me first");
        tap(list(alerting, R.id.recycler_view), "Number of rings");
        // Number of rings opens a dialog; accepting it with OK leaves the value the request later
        // carries as numberOfRings 2.
        Screen.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.ok)).performClick();
        AppProcess.settle();
        alerting.getView().findViewById(R.id.toolbar_close).performClick();

        tap(options, "Transfer my calls");
        TransferCallDialog transfer = shown(advanced.getChildFragmentManager(), TransferCallDialog.TAG);
        tap(list(transfer, R.id.recycler_view), "Enter a number");
        // Enter a number opens an AlertDialog with an edit field; the typed 2025550166 replaces
        // the prefilled 2025550177 in the request.
        AlertDialog number = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) number.findViewById(R.id.configdialogedit)).setText("2025550166");
        number.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppProcess.settle();
        transfer.getView().findViewById(R.id.toolbar_close).performClick();
        AppProcess.settle();

        // Done sends everything in one v4 show request. It carries show away, the typed transfer
        // number, ring splash off, alert me first active with 2 rings, and the expiry.
        advanced.getView().findViewById(R.id.done).performClick();
        waitGone(home.getSupportFragmentManager(), AvailabilityDialogFragment.TAG);
        JsonObject sent = ums.last("POST", "/gateway/v4/superpresence/show/").json();
        // The reason is sent as away, while the drawer keeps showing the reason's own label.
        assertEquals("away", sent.get("show").getAsString());
        assertEquals("2025550166", sent.get("xfernumber").getAsString());
        assertFalse(sent.get("ringsplash").getAsBoolean());
        assertTrue(sent.getAsJsonObject("alertMeFirst").get("isActive").getAsBoolean());
        assertEquals(2, sent.getAsJsonObject("alertMeFirst").get("numberOfRings").getAsInt());
        long expires = parse(sent.get("expirationDate").getAsString());
        assertTrue(Math.abs(expires - chosenAt - TimeUnit.HOURS.toMillis(2)) < TimeUnit.MINUTES.toMillis(1));
        assertEquals("At lunch", drawerPresence(home));
    }

    /**
     * Blocks through waitFor until gone reports no fragment shown under the tag.
     */
    private static void waitGone(FragmentManager fm, String tag) {
        SignIn.waitFor(() -> gone(fm, tag) ? true : null);
    }

    /**
     * Only the latest dialog is checked. It is returned once it is showing and the message appears
     * anywhere in its view tree, so an earlier dialog behind it never matches.
     */
    private static Dialog dialogSaying(String message) {
        return SignIn.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && Screen.texts(d.getWindow().getDecorView()).contains(message) ? d : null;
        });
    }

    /**
     * Converts the server's date string to epoch milliseconds; a ParseException fails the test
     * with the raw string as its message.
     */
    private static long parse(String serverDate) {
        try {
            return TimeFormatter.parseDate(serverDate).getTime();
        } catch (java.text.ParseException e) {
            throw new AssertionError(serverDate, e);
        }
    }
}
