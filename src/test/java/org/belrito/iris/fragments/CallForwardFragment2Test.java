/*
 * Drives the Settings screens of a signed-in home activity against a FakeXsiServer. It then checks
 * both the service documents the server ends up holding and what the screen shows afterwards. Each
 * test starts its own fake server with a client licence and signs in through SignIn.home. It then
 * uses PreferenceScreen helpers to open, flip, type into and save rows found by their visible
 * labels. The server is kept in a field so the @After method can close it whatever the test did.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.PreferenceScreen;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.testing.XsiDocs;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Call forwarding and Do-Not-Disturb from Settings. "Call forward" opens CallForwardFragment2
 * for forwarding always (the only kind any screen offers: CallForwardFragment lists only "always",
 * and nothing opens the busy / no-answer / ring-count variants); the DND switch sits in Settings.
 * Both go to the XSI services through CallSettingsManager and show what the server then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class CallForwardFragment2Test {
    /**
     * JUnit needs rule fields to be public; the AppProcess rule wraps every test in this class.
     */
    @Rule
    public final AppProcess process = new AppProcess();
    /**
     * Null until a test starts a server, and kept so stop() can close whichever one was started.
     */
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        // A test that fails before starting its server leaves the field null, so the close is
        // guarded.
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void forwardingAlwaysIsSwitchedOnToANumberFromSettings() throws Exception {
        // Configuration is chained before start(), and the started server is the one SignIn.home
        // signs in against.
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        // The Settings row is found by its string resource title, while rows inside the forwarding
        // screen below are found by fixed English labels.
        PreferenceScreen.tap(PreferenceScreen.openSettings(home), home.getString(R.string.call_forward));
        Fragment forward = PreferenceScreen.shown(home);
        // String.valueOf(forward) is the failure message, so a failure names whatever fragment was
        // shown instead, and it stays readable when that is null.
        assertTrue(String.valueOf(forward), forward instanceof CallForwardFragment2);

        // The order matters: switch on, then the number, then save, so a single save carries both
        // values.
        PreferenceScreen.flip(forward, "Active");
        PreferenceScreen.type(forward, "Forward to", "2025550188");
        PreferenceScreen.save(forward);

        // Reads the document the server holds after the save, not the request, so the check covers
        // what the server kept.
        String stored = fake.document("services/CallForwardingAlways");
        // The number check ends at '<', so it only matches the whole element content; a stored
        // 20255501889 would not pass.
        assertTrue(stored, stored.contains("<active>true</active>") && stored.contains("<forwardToPhoneNumber>2025550188<"));
        // the screen reloads the service and shows what the server now holds
        assertTrue(PreferenceScreen.isOn(forward, "Active"));
        // The reloaded value must equal the typed digits exactly, with nothing added or
        // reformatted.
        assertEquals("2025550188", PreferenceScreen.value(forward, "Forward to"));
    }

    /** Turning Ring splash on together with forwarding always is saved to the server as ring splash on. */
    @Test
    public void ringSplashSwitchedOnIsSavedWithForwardingAlways() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        PreferenceScreen.tap(PreferenceScreen.openSettings(home), home.getString(R.string.call_forward));
        Fragment forward = PreferenceScreen.shown(home);

        PreferenceScreen.flip(forward, "Active");
        PreferenceScreen.type(forward, "Forward to", "2025550188");
        // Ring splash is flipped after the number and before save, so it goes out in the same save
        // as the forwarding change.
        PreferenceScreen.flip(forward, "Ring splash");
        PreferenceScreen.save(forward);

        // Inspects the body of the first PUT rather than the stored document, so it checks what
        // the app sent; get(0) fails the test if no PUT was recorded.
        String sent = fake.requests("PUT", "services/CallForwardingAlways").get(0).body;
        assertTrue(sent, sent.contains("<ringSplash>true</ringSplash>"));
    }

    @Test
    public void doNotDisturbShowsTheServersStateAndTheSwitchChangesIt() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // Seeds the server's DoNotDisturb document as active before sign-in, so the switch's first
        // state can only come from the server.
        fake.setDocument("services/DoNotDisturb", XsiDocs.service("DoNotDisturb", true, null, null));
        HomeScreenActivity home = SignIn.home(fake).get();
        Fragment settings = PreferenceScreen.openSettings(home);
        String dnd = home.getString(R.string.dnd);
        assertTrue("DND is on at the server", PreferenceScreen.isOn(settings, dnd));

        // No save step follows: a single flip of the Settings switch is expected to send the
        // change.
        PreferenceScreen.flip(settings, dnd);

        // The document is both the message and the subject, so a failure prints what the server
        // holds.
        assertTrue(fake.document("services/DoNotDisturb"), fake.document("services/DoNotDisturb").contains("<active>false</active>"));
        assertFalse(PreferenceScreen.isOn(settings, dnd));
        // The default of true means this passes only if the app wrote false to the donotdisturb
        // preference, not if it left it unset.
        assertFalse(PreferenceUtil.getBoolean("donotdisturb", true));
    }

    @Test
    public void aForwardNumberTheServerRefusesIsReportedAndNotKept() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // The fake refuses changes to this service with the given code and text, so the save below
        // reaches the server and fails there.
        fake.refuseChanges("services/CallForwardingAlways", 4624, "[Error 4624] International calls are not allowed");
        HomeScreenActivity home = SignIn.home(fake).get();
        PreferenceScreen.tap(PreferenceScreen.openSettings(home), home.getString(R.string.call_forward));
        Fragment forward = PreferenceScreen.shown(home);

        PreferenceScreen.flip(forward, "Active");
        PreferenceScreen.type(forward, "Forward to", "+442071234567");
        PreferenceScreen.save(forward);

        // Confirms the PUT was sent, so the dialog below follows the server's refusal rather than
        // a check made only in the app.
        assertTrue(fake.received("PUT", "services/CallForwardingAlways"));
        // getLatestAlertDialog gives null when no dialog was shown, hence the null check before
        // isShowing.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert != null && alert.isShowing());
        // The expected message is the app's string resource formatted with the refused number, not
        // the server's error text.
        assertEquals(home.getString(R.string.international_number_rejected, "+442071234567"),
                String.valueOf(org.robolectric.Shadows.shadowOf(alert).getMessage()));
        // The stored document still reads inactive, so the refused switch-on was not kept.
        assertTrue(fake.document("services/CallForwardingAlways").contains("<active>false</active>"));
    }
}
