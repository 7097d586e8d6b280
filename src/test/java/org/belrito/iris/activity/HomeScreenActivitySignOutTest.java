/*
 * Checks three ways a signed-in session ends or survives on the home screen, each against a fake
 * XSI server started inside the test and closed in stop: the drawer's Sign out confirmed, the same
 * confirmation cancelled, and a server that starts refusing the session's credentials. Each test
 * reaches the home screen through SignIn.home, drives the UI, then asserts on the activity started
 * next, the stored credentials and the requests the fakes recorded. Two static helpers serve the
 * assertions: one drains the started-service queue into a list of actions, the other finds a
 * showing dialog by its text.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.belrito.iris.receiver.CommonReceiver;
import org.belrito.iris.service.ForegroundNotificationService;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.HomeDrawer;
import org.belrito.iris.testing.Screen;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign out — from the drawer, or forced by the server (connect.app.SIGN_OUT). The "Dereg" call
 * push is not reached here: it needs the call-push registration (PushTokenManager), which no fake serves.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivitySignOutTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private FakeUmsServer ums;

    @After
    public void stop() throws Exception {
        // The UMS fake was started against the XSI fake, and it is closed first.
        if (ums != null) {
            ums.close();
        }
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void signingOutFromTheDrawerEndsTheSessionAndShowsTheLoginScreen() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // The UMS fake is handed the XSI fake when it starts.
        ums = new FakeUmsServer().start(fake);
        HomeScreenActivity home = SignIn.home(fake).get();
        // The supplier returns null, not FALSE, while the version request is unanswered, so the
        // app has talked to the UMS fake before Sign out is tapped.
        SignIn.waitFor(() -> ums.answered("GET", "/gateway/version") ? Boolean.TRUE : null);

        HomeDrawer.tap(home, "Sign out");
        // Cast to AlertDialog so its positive button can be reached.
        AlertDialog confirm = (AlertDialog) SignIn.waitFor(() -> shownDialog("Sign out now?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = SignIn.waitFor(() -> SignIn.nextStarted(com.belrito.android.common.login.LoginActivity.class));

        assertEquals(SignIn.ACTION_LOGIN, login.getAction());
        assertTrue(home.isFinishing());
        // Passing true as the default makes a missing autoLogin key fail the assertion, so the key
        // must be stored as false.
        assertTrue(TextUtils.isEmpty(PreferenceUtil.getSavedPassword()));
        assertFalse(PreferenceUtil.getGlobalBoolean("autoLogin", true));
        // Waited for rather than asserted at once, since the deregistration request may come after
        // the login screen has already started.
        SignIn.waitFor(() -> ums.received("DELETE", "/gateway/v2/registration/alice@example.test/") ? Boolean.TRUE : null);
        assertTrue(fake.received("GET", "/j_logout"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, RuntimeEnvironment.getApplication().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(home, "org.belrito.iris.LauncherActivity")));
        // Draining every queued start and checking containment lets other services start alongside
        // the sign-out notification action.
        assertTrue(startedServiceActions().contains("notification_signout"));
    }

    /** With this phone's Anywhere location off at the server, Cancel on "Sign out now?" keeps the user signed in. */
    @Test
    public void cancellingTheSignOutConfirmationKeepsTheUserSignedIn() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.anywhereLocations.get("2025550160").put("active", "false");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("2025550160");
        HomeScreenActivity home = SignIn.home(fake).get();

        HomeDrawer.tap(home, "Sign out");
        AlertDialog confirm = (AlertDialog) SignIn.waitFor(() -> shownDialog("Sign out now?"));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets pending work run, so the assertions below see that cancelling really started
        // nothing.
        AppProcess.settle();

        assertFalse(confirm.isShowing());
        // A null from nextStarted means no login screen was queued.
        assertEquals(null, SignIn.nextStarted(com.belrito.android.common.login.LoginActivity.class));
        assertFalse(home.isFinishing());
        assertFalse(fake.received("GET", fake.user.userId + "/j_logout"));
    }

    /**
     * The server stops taking the session's credentials (password changed on the portal): the next
     * XSI answer is 401, XsiClient's listener broadcasts connect.app.SIGN_OUT, the home screen signs
     * out and the login screen tells the user the server signed them out; a reboot keeps it so.
     */
    @Test
    public void aSessionTheServerRefusesIsSignedOutWithANotice() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ActivityController<HomeScreenActivity> controller = SignIn.home(fake);
        // Changed after sign-in, so the credentials the app already holds no longer match the
        // server.
        fake.user.password = "Changed-On-Portal-9";

        controller.pause().resume(); // back to the app: it refreshes from the server
        Intent login = SignIn.waitFor(() -> SignIn.nextStarted(com.belrito.android.common.login.LoginActivity.class));

        assertTrue(controller.get().isFinishing());
        assertTrue(TextUtils.isEmpty(PreferenceUtil.getSavedPassword()));
        // The login screen is built from the very intent the home screen started, which is what
        // carries the signed-out notice.
        Robolectric.buildActivity(com.belrito.android.common.login.LoginActivity.class, login).setup();
        assertTrue(SignIn.waitFor(() -> shownDialog("You were signed out by the server.")).isShowing());

        // and stays signed out across a reboot: the ongoing notification is switched off
        SignIn.restartProcess();
        // Drains earlier started services so the next one read is the one the boot broadcast
        // starts.
        startedServiceActions();
        new CommonReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("notification_signout", started.getAction());
        // Flags 0 and start id 1 run a single start command on the created service.
        ForegroundNotificationService service = Robolectric.buildService(ForegroundNotificationService.class, started)
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(PreferenceUtil.getUserBoolean("call_control_notification", true));
    }

    /**
     * Each call empties the queue, so a second call sees only services started after the first.
     */
    static java.util.List<String> startedServiceActions() {
        java.util.List<String> actions = new java.util.ArrayList<>();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(i.getAction());
        }
        return actions;
    }

    /** The first showing dialog that shows this text. */
    static Dialog shownDialog(String text) {
        // Dismissed dialogs stay in the shown list, so each is checked for isShowing; returning
        // null when none match lets this serve directly as a waitFor supplier.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && Screen.texts(d.getWindow().getDecorView()).contains(text)) {
                return d;
            }
        }
        return null;
    }
}
