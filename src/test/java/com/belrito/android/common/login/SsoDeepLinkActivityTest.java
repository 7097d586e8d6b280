package com.belrito.android.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.Screen;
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

/**
 * Sign in through a customer identity provider. The browser and the IdP are outside the app:
 * the test plays the IdP by sending the irissso://authCallback intent the IdP redirects to, with a
 * token the fake XSI token service issued.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoDeepLinkActivityTest {
    @Rule
    public final AppProcess process = new AppProcess();
    /**
     * Set by each test, directly or through ssoLoginScreen, so stop can close the server; it stays
     * null when a test fails before creating one.
     */
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        // Null guard for a test that throws before the server exists.
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void signInWithTheIdpOpensTheBrowserAndTheCallbackTokenSignsIn() throws Exception {
        fake = new FakeXsiServer().withClientLicence();
        // bearerSupported lets the fake accept a token as a Bearer credential; the provider entry
        // is a name and URL pair built from the started server's base address.
        fake.bearerSupported = true;
        fake.start();
        fake.ssoProviders.add(new String[] {"okta", fake.url() + "/idp/okta"});
        ActivityController<LoginActivity> login = SignIn.openLoginScreen(fake);
        // The Continue label is the visible sign that the login screen is in its SSO mode for this
        // configuration.
        assertEquals("Continue", ((TextView) login.get().findViewById(R.id.signin)).getText().toString());

        login.get().findViewById(R.id.signin).performClick();
        // nextStarted(null) takes the next started intent whatever its target; the browser intent
        // is only ACTION_VIEW with the provider URL.
        Intent browser = SignIn.nextStarted(null);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(fake.url() + "/idp/okta?url=irissso%3A%2F%2FauthCallback", browser.getDataString());

        // issueToken creates a token the fake will accept for this user; the callback carries it
        // with the user id, as a provider redirect would.
        String token = fake.issueToken();
        Intent home = callback(login, "irissso://authCallback?userid=" + fake.user.userId + "&token=" + token);

        assertTrue(SignIn.isHome(home));
        // The first profile request shows that provisioning used the callback token as a Bearer
        // Authorization header.
        assertEquals("Bearer " + token, fake.requests("GET", "/user/alice@example.test/profile").get(0).authorization);
        // A fetch of the Connect device's config.xml shows that provisioning went past the profile
        // step.
        assertTrue(fake.answered("GET", "/dms/alice_connect/config.xml"));
        // Sign-in persists the session as token type 1 with the provider name, and stores the
        // token where a password would go.
        assertEquals(1, PreferenceUtil.getGlobalInt("uTokenType", -1));
        assertEquals("okta", PreferenceUtil.getGlobalString("uSsoIdpName", null));
        assertEquals(token, PreferenceUtil.getSavedPassword());
    }

    /** The token service's tokens expire; the server refuses an expired one and the sign-in fails. */
    @Test
    public void anExpiredTokenFromTheIdpIsRefusedByTheServer() throws Exception {
        ActivityController<LoginActivity> login = ssoLoginScreen();
        // A negative lifetime makes the next issued token already expired by sixty seconds, so it
        // must be set before issueToken runs.
        fake.tokenLifetimeSeconds = -60;

        Intent next = callback(login, "irissso://authCallback?userid=" + fake.user.userId + "&token=" + fake.issueToken());

        assertEquals(SignIn.ACTION_LOGIN_FAILED, next.getAction());
        // The refused token never reaches the profile request and leaves the saved password empty.
        assertFalse(fake.answered("GET", "/user/alice@example.test/profile"));
        assertTrue(TextUtils.isEmpty(PreferenceUtil.getSavedPassword()));
    }

    /** A callback without a token, or with a token carrying a line break, ends in the SSO error and no sign-in. */
    @Test
    public void aCallbackWithoutAUsableTokenShowsTheSsoError() throws Exception {
        ActivityController<LoginActivity> login = ssoLoginScreen();
        String token = fake.issueToken();
        // There are two bad callbacks: one with no token parameter, and one whose token ends in a
        // percent-encoded CR LF followed by a header-like line.
        for (String uri : new String[] {"irissso://authCallback?userid=" + fake.user.userId,
                "irissso://authCallback?userid=" + fake.user.userId + "&token=" + token + "%0D%0AX-Injected:%201"}) {
            // The deep link is started by hand here instead of through callback, because the flow
            // stops at the login screen's SSO-failed action and no second LoginActivity follows.
            Robolectric.buildActivity(SsoDeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
            Intent failed = SignIn.nextStarted(LoginActivity.class);
            assertEquals("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN_FAILED", failed.getAction());
            // Delivering the failure intent to the open login screen and idling lets it show its
            // error dialog.
            login.newIntent(failed);
            SignIn.idle();

            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains("Single sign-on failed."));
            // Dismissing the dialog makes the second round's isShowing check fail if no new dialog
            // appears.
            dialog.dismiss();
        }
        SignIn.idle();
        // After both attempts no second LoginActivity has started and the server got no /user/
        // request at all.
        assertNull(SignIn.nextStarted(org.belrito.iris.activity.LoginActivity.class));
        assertFalse(fake.received("GET", "/user/"));
    }

    /** A token with at most 96 hours left: the home screen asks the user to sign in again soon. */
    @Test
    public void theHomeScreenWarnsWhenTheTokenIsAboutToExpire() throws Exception {
        ActivityController<LoginActivity> login = ssoLoginScreen();
        // Forty hours falls inside the 96-hour window, and 40 / 24 truncated to whole days gives
        // the 1 day in the expected message.
        fake.tokenLifetimeSeconds = 40 * 3600;
        Intent home = callback(login, "irissso://authCallback?userid=" + fake.user.userId + "&token=" + fake.issueToken());

        // The home intent returned by callback starts HomeScreenActivity itself, and that start
        // leads to the warning dialog.
        Robolectric.buildActivity(HomeScreenActivity.class, home).setup();
        SignIn.idle();

        java.util.List<String> shown = new java.util.ArrayList<>();
        // Every shown dialog is scanned, so the check does not depend on which dialog opened last.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            shown.addAll(Screen.texts(d.getWindow().getDecorView()));
        }
        assertTrue(shown.toString(), shown.contains("Your sign-in expires in 1 day(s). Sign in again to keep using the app."));
    }

    /**
     * Shared setup for the three later tests, with the same server and provider as the first test
     * plus the sign-in tap; it leaves the server in the field for stop.
     */
    private ActivityController<LoginActivity> ssoLoginScreen() throws Exception {
        fake = new FakeXsiServer().withClientLicence();
        fake.bearerSupported = true;
        fake.start();
        fake.ssoProviders.add(new String[] {"okta", fake.url() + "/idp/okta"});
        ActivityController<LoginActivity> login = SignIn.openLoginScreen(fake);
        login.get().findViewById(R.id.signin).performClick();
        assertEquals(Intent.ACTION_VIEW, SignIn.nextStarted(null).getAction());
        return login;
    }

    /**
     * The IdP's redirect reaches SsoDeepLinkActivity, which hands the token to the login screen (the
     * one under the browser); returns the next screen the app opens after provisioning.
     */
    static Intent callback(ActivityController<LoginActivity> login, String uri) {
        // SsoDeepLinkActivity receives the redirect and starts LoginActivity with the token, and
        // nextStarted picks up that intent.
        Robolectric.buildActivity(SsoDeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
        Intent sso = SignIn.nextStarted(LoginActivity.class);
        login.newIntent(sso);
        SignIn.idle();
        // The second LoginActivity is started asynchronously, so waitFor polls until it appears.
        Intent doLogin = SignIn.waitFor(() -> SignIn.nextStarted(org.belrito.iris.activity.LoginActivity.class));
        Robolectric.buildActivity(org.belrito.iris.activity.LoginActivity.class, doLogin).setup();
        // Any other started intent makes the lambda return null, so polling continues until home
        // or the failed-login action shows up.
        return SignIn.waitFor(() -> {
            Intent next = SignIn.nextStarted(null);
            return next != null && (SignIn.isHome(next) || SignIn.ACTION_LOGIN_FAILED.equals(next.getAction())) ? next : null;
        });
    }
}
