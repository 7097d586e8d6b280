/*
 * Robolectric tests of the password-change screen. The screen is reached from settings or forced
 * during sign-in when the fake server reports an expired password; the expiry warning on the home
 * screen is tested too. Each test keeps its FakeXsiServer in `fake`, and `stop` closes it. The
 * shared step is `change`: it fills the old, new and repeated password, taps Update, and waits for
 * the next real dialog the app shows. Tests then compare the password in three places: the fake
 * server, the PUT request body, and the password the app saved. They follow the sign-in that comes
 * next through the LoginActivity and HomeScreenActivity intents the app starts.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.PreferenceScreen;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Base64;

/**
 * Change the password (Settings → Update password), be made to change an expired one at
 * sign-in, and be warned before it expires.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePasswordFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void changingThePasswordInSettingsSignsInAgainWithTheNewOne() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        UpdatePasswordFragment screen = openFromSettings(home);

        // `change` only returns once the app has shown its answer dialog, so the server has
        // already handled the PUT.
        Dialog done = change(screen, "Alice-Pass-1", "New-Pass-22");

        // The new password has to appear in all three places: the fake user, the XML body of the
        // PUT, and the password the app saved for later sign-ins.
        assertEquals("New-Pass-22", fake.user.password);
        assertTrue(fake.requests("PUT", "/profile/Password/Portal").get(0).body.contains("<newPassword>New-Pass-22</newPassword>"));
        assertEquals("New-Pass-22", PreferenceUtil.getSavedPassword());
        done.dismiss(); // OK on "password updated"
        SignIn.idle();
        // Dismissing the dialog ends the home screen and starts LoginActivity; building and
        // setting up that activity here lets the new sign-in actually run.
        assertTrue(home.isFinishing());
        Intent login = SignIn.nextStarted(org.belrito.iris.activity.LoginActivity.class);
        Robolectric.buildActivity(org.belrito.iris.activity.LoginActivity.class, login).setup();
        assertTrue(SignIn.isHome(SignIn.waitFor(() -> SignIn.nextStarted(HomeScreenActivity.class))));
        // The last profile GET is the one made by the new sign-in, and its Basic header must carry
        // the new password.
        java.util.List<FakeXsiServer.Request> profile = fake.requests("GET", "/user/alice@example.test/profile/");
        assertEquals(basic(fake.user.userId, "New-Pass-22"), profile.get(profile.size() - 1).authorization);
    }

    /** The new password typed twice differently is refused at once; a wrong current one by the server. */
    @Test
    public void aMismatchedOrWrongPasswordIsReportedAndNothingChanges() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        UpdatePasswordFragment screen = openFromSettings(home);
        View root = screen.getView();
        type(root, "Alice-Pass-1", "New-Pass-22", "");
        assertFalse(root.findViewById(R.id.updatePasswordBtn).isEnabled()); // all three fields needed

        type(root, "Alice-Pass-1", "New-Pass-22", "New-Pass-23");
        root.findViewById(R.id.updatePasswordBtn).performClick();
        // A mismatch is caught on the device: the error shows and no PUT is sent.
        assertEquals(home.getString(R.string.new_password_match), shownError(root));
        assertFalse(fake.received("PUT", "/profile/Password/Portal"));

        // With the fields matching but the current password wrong, the request does go out and the
        // server refuses it.
        type(root, "Not-My-Pass", "New-Pass-22", "New-Pass-22");
        root.findViewById(R.id.updatePasswordBtn).performClick();
        SignIn.waitFor(() -> fake.received("PUT", "/profile/Password/Portal") ? Boolean.TRUE : null);
        // the answer comes back on the app's own worker thread, which settle does not see
        SignIn.waitFor(() -> "Invalid password".contentEquals(((TextView) root.findViewById(R.id.errorTF)).getText()) ? Boolean.TRUE : null);
        // After the error text has appeared, settle runs any main-thread work still queued before
        // the final checks.
        AppProcess.settle();
        assertEquals("Invalid password", shownError(root));
        // A refused change leaves the server's password, the saved password and the home screen as
        // they were.
        assertEquals("Alice-Pass-1", fake.user.password);
        assertEquals("Alice-Pass-1", PreferenceUtil.getSavedPassword());
        assertFalse(home.isFinishing());
    }

    /** An expired password stops the sign-in at the update screen; with a new one the sign-in goes on. */
    @Test
    public void anExpiredPasswordMustBeChangedBeforeTheHomeScreenOpens() throws Exception {
        // The expiry count is set before `start`; a negative count makes the fake report the
        // password as already expired.
        fake = new FakeXsiServer().withClientLicence();
        fake.passwordExpiresDays = "-2";
        fake.start();
        // `provision` drives the login screens up to the step that runs the sign-in.
        ActivityController<org.belrito.iris.activity.LoginActivity> provisioning = provision();
        // The update screen is added to LoginActivity by tag; waitFor retries until the lookup
        // stops returning null.
        UpdatePasswordFragment screen = SignIn.waitFor(() -> (UpdatePasswordFragment) provisioning.get()
                .getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG));
        SignIn.idle();
        assertEquals("Your password has expired. Update it now.", shownError(screen.getView()));
        // While the password is expired, the sign-in does not go on to start the home screen.
        assertNull(SignIn.nextStarted(HomeScreenActivity.class));

        // Dismissing the result dialog lets the paused sign-in carry on to the home screen.
        change(screen, "Alice-Pass-1", "New-Pass-22").dismiss();
        Intent home = SignIn.waitFor(() -> SignIn.nextStarted(HomeScreenActivity.class));

        assertTrue(SignIn.isHome(home));
        assertEquals("New-Pass-22", fake.user.password);
        assertEquals("New-Pass-22", PreferenceUtil.getSavedPassword());
    }

    /** Within the warning period (7 days) the home screen shows an expiry notice, at most once a day. */
    @Test
    public void aPasswordAboutToExpireIsAnnouncedOnceADay() throws Exception {
        fake = new FakeXsiServer().withClientLicence();
        // Three days is inside the seven-day warning period, so the home screen shows the notice.
        fake.passwordExpiresDays = "3";
        fake.start();
        ActivityController<HomeScreenActivity> controller = SignIn.home(fake);
        HomeScreenActivity home = controller.get();
        // idleFor advances the main looper's clock by one second, so delayed tasks that post the
        // notice get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Your password expires in 3 days.", ((TextView) home.findViewById(R.id.notification)).getText().toString());
        SystemNotificationManager.getInstance().clearNotification(1008, true); // the user removes the notice
        // Pausing and resuming would show the notice again; getting null back shows it is not
        // re-posted the same day.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(SystemNotificationManager.getInstance().getNotification(1008));
    }

    private static UpdatePasswordFragment openFromSettings(HomeScreenActivity home) {
        // The settings row is found by its visible label, and the app then adds the update screen
        // under its TAG.
        PreferenceScreen.tap(PreferenceScreen.openSettings(home), "Update password");
        return (UpdatePasswordFragment) home.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG);
    }

    /** The login screens up to provisioning (org LoginActivity, DO_LOGIN) with the fake user's credentials. */
    private ActivityController<org.belrito.iris.activity.LoginActivity> provision() {
        // The shared login screen is filled with the fake user's id and password; its sign-in
        // click starts this app's LoginActivity, whose intent is then built and set up.
        com.belrito.android.common.login.LoginActivity login = SignIn.openLoginScreen(fake).get();
        ((EditText) login.findViewById(R.id.username)).setText(fake.user.userId);
        ((EditText) login.findViewById(R.id.password)).setText(fake.user.password);
        login.findViewById(R.id.signin).performClick();
        Intent doLogin = SignIn.waitFor(() -> SignIn.nextStarted(org.belrito.iris.activity.LoginActivity.class));
        return Robolectric.buildActivity(org.belrito.iris.activity.LoginActivity.class, doLogin).setup();
    }

    /**
     * All three fields are always overwritten, so an empty string leaves a field blank and keeps
     * the Update button disabled.
     */
    private static void type(View root, String oldPassword, String newPassword, String verify) {
        ((EditText) root.findViewById(R.id.oldPasswordET)).setText(oldPassword);
        ((EditText) root.findViewById(R.id.newPasswordET)).setText(newPassword);
        ((EditText) root.findViewById(R.id.verifyPasswordET)).setText(verify);
    }

    private static String shownError(View root) {
        TextView error = root.findViewById(R.id.errorTF);
        // Fails unless the error view is visible, so a stale hidden text is never taken as the
        // shown error.
        assertEquals(View.VISIBLE, error.getVisibility());
        return error.getText().toString();
    }

    /** Types old, new and repeated password, taps Update and waits for the app's answer (the dialog it shows). */
    static Dialog change(UpdatePasswordFragment screen, String oldPassword, String newPassword) {
        View root = screen.getView();
        type(root, oldPassword, newPassword, newPassword);
        assertTrue(root.findViewById(R.id.updatePasswordBtn).isEnabled());
        // The dialog present before the click is remembered, so an older dialog is not mistaken
        // for the answer.
        Dialog before = ShadowDialog.getLatestDialog();
        root.findViewById(R.id.updatePasswordBtn).performClick();
        return SignIn.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Progress dialogs shown while the request runs are skipped; only a new dialog that is
            // showing counts as the answer.
            return d != before && d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog) ? d : null;
        });
    }

    static String basic(String user, String password) {
        // Builds the HTTP Basic header the fake records; for example `basic("u", "p")`
        // base64-encodes the UTF-8 bytes of "u:p" to "dTpw" and gives "Basic dTpw".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
