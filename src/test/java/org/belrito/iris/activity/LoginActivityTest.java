/*
 * Signs in against a fake XSI server through the shared SignIn helpers, then checks both what the
 * fake recorded, request paths and the Authorization header of the first profile request, and what
 * the app kept in preferences. Two tests reach the home screen intent; the other two stop at the
 * login-failed intent, whose login screen shownError builds to read the visible error text.
 * Licence and token support are set on the fake before it starts.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

/**
 * Sign in with username and password (optionally a long-lived token) through the login
 * screens and provision the client from the device config; the client licence gate; a password the
 * server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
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
    public void signInWithPasswordProvisionsTheClientAndOpensTheHomeScreen() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        Intent home = SignIn.signIn(fake);

        // The expected header is "Basic " followed by the Base64 of userId, a colon and password
        // in UTF-8.
        String basic = "Basic " + Base64.getEncoder().encodeToString((fake.user.userId + ":" + fake.user.password).getBytes("UTF-8"));
        assertEquals(basic, fake.requests("GET", "/user/alice@example.test/profile").get(0).authorization);
        // Provisioning is checked end to end: versions, services, device profile, then the device
        // config file.
        assertTrue(fake.answered("GET", "/com.belrito.xsi-actions/v2.0/versions"));
        assertTrue(fake.answered("GET", "/user/alice@example.test/services"));
        assertTrue(fake.answered("GET", "/user/alice@example.test/profile/Device"));
        assertTrue(fake.answered("GET", "/dms/alice_connect/config.xml"));
        assertTrue(home.getBooleanExtra("launch_login", false));
        assertEquals(fake.user.userId, PreferenceUtil.getGlobalString("uName", null));
        assertEquals(fake.connectDevice().url, PreferenceUtil.getUserString("IHS_DEVICE_URL", null));
        assertTrue(PreferenceUtil.getGlobalBoolean("autoLogin", false));

        // The home screen built from the returned intent must not finish itself, meaning it
        // accepted the new session.
        HomeScreenActivity screen = Robolectric.buildActivity(HomeScreenActivity.class, home).setup().get();
        SignIn.idle();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void signInWithLongLivedTokenSendsTheTokenInsteadOfThePassword() throws Exception {
        fake = new FakeXsiServer().withClientLicence();
        // Set before start so the fake offers tokens from its first answer.
        fake.bearerSupported = true;
        fake.start();
        SignIn.signIn(fake);

        String token = fake.requests("GET", "/user/alice@example.test/profile").get(0).authorization;
        assertTrue(token, token.startsWith("Bearer ey"));
        assertTrue(fake.answered("GET", "/authService/token"));
        assertTrue(fake.answered("GET", "/dms/alice_connect/config.xml"));
        // A default of -1 makes a missing token type fail.
        assertEquals(2, PreferenceUtil.getGlobalInt("uTokenType", -1));
        // The stored secret is the header value with its seven-character "Bearer " prefix removed,
        // so the token replaces the password.
        assertEquals(token.substring("Bearer ".length()), PreferenceUtil.getSavedPassword());
    }

    @Test
    public void signInIsRefusedWithoutAClientLicence() throws Exception {
        // Started without withClientLicence, so the account has no client licence.
        fake = new FakeXsiServer().start();
        Intent next = SignIn.throughLoginScreens(fake, fake.user.userId, fake.user.password);

        assertEquals(SignIn.ACTION_LOGIN_FAILED, next.getAction());
        assertTrue(fake.answered("GET", "/user/alice@example.test/services"));
        // Sign-in stopped after the services check: nothing under the device config path was
        // requested.
        assertFalse(fake.received(null, "/dms/"));
        assertEquals("No client license is assigned to your account.", shownError(next));
    }

    @Test
    public void aPasswordTheServerRefusesIsReportedAndNotKept() throws Exception {
        fake = new FakeXsiServer().start();
        Intent next = SignIn.throughLoginScreens(fake, fake.user.userId, "wrong-password");

        assertEquals(SignIn.ACTION_LOGIN_FAILED, next.getAction());
        // The wrong password is refused before any profile request is answered.
        assertFalse(fake.answered("GET", "/user/alice@example.test/profile"));
        assertTrue(TextUtils.isEmpty(PreferenceUtil.getSavedPassword()));
        assertEquals("The password is not valid.", shownError(next));
    }

    /**
     * Builds the login screen from the failure intent, asserts its error view is visible and
     * returns the error text.
     */
    private static String shownError(Intent loginFailed) {
        com.belrito.android.common.login.LoginActivity login = Robolectric.buildActivity(
                com.belrito.android.common.login.LoginActivity.class, loginFailed).setup().get();
        SignIn.idle();
        TextView error = login.findViewById(R.id.login_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        return error.getText().toString();
    }
}
