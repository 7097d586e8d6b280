/*
 * Tests the server-address step of LoginActivity. openServerScreen grants permissions and builds
 * the activity with ACTION_LOGIN, and enterServer types an address, presses Continue and waits for
 * the credentials layout. The tests then check global preferences, the requests the FakeXsiServer
 * received, and view visibilities. The SSO tests set bearerSupported before start and add
 * providers as name and URL pairs after it. The edit-login test runs a second server in
 * try-with-resources, while @After closes fake.
 */
package com.belrito.android.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.widget.ListItem;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Pick or edit the XSI server on the login screen and discover the server's SSO providers.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginServerNumberFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        // fake is null in anAddressThatIsNoUrlIsRefused, which never creates a server.
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void enteringTheServerDiscoversItsSsoProvidersAndOffersThem() throws Exception {
        fake = new FakeXsiServer();
        fake.bearerSupported = true;
        fake.start();
        // Each provider is a name plus its identity-provider URL on the same server.
        fake.ssoProviders.add(new String[] {"okta", fake.url() + "/idp/okta"});
        fake.ssoProviders.add(new String[] {"broadworks", fake.url() + "/idp/bw"});
        LoginActivity login = openServerScreen().get();

        enterServer(login, fake.url());

        // A successful entry stores the server address and the actions path as global preferences.
        assertEquals(fake.url(), PreferenceUtil.getGlobalString("uServerAdd", null));
        assertEquals(FakeXsiServer.ACTIONS, PreferenceUtil.getGlobalString("uAction", null));
        // The client first asks for the XSI versions, then fetches the default provider list.
        assertTrue(fake.received("GET", "/com.belrito.xsi-actions/v2.0/versions"));
        assertTrue(fake.answered("GET", "/authService/providers/default"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.sso_selector).getVisibility());
        // With two known providers the selector is visible, and it shows the first one's display
        // name.
        assertEquals("Okta", text(login, R.id.sso_selector_text));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_sso_layout).getVisibility());
        // In SSO mode the sign-in button reads Continue rather than a credentials label.
        assertEquals("Continue", text(login, R.id.signin));
    }

    /** Settings menu → "Edit login info" → EditLoginInfoActivity → another server → its providers on the login screen. */
    @Test
    public void editingTheLoginInfoSwitchesToAnotherServerAndItsProviders() throws Exception {
        fake = new FakeXsiServer().start();
        // The second server is closed at the end of the try block even when an assertion fails.
        try (FakeXsiServer other = new FakeXsiServer()) {
            other.bearerSupported = true;
            other.start();
            other.ssoProviders.add(new String[] {"google", other.url() + "/idp/google"});
            ActivityController<LoginActivity> controller = openServerScreen();
            LoginActivity login = controller.get();
            enterServer(login, fake.url());
            // fake was started without bearerSupported, so no provider lookup reaches it; the
            // selector stays gone and the credentials fields are shown.
            assertFalse(fake.received(null, "/authService/providers"));
            assertEquals(View.GONE, login.findViewById(R.id.sso_selector).getVisibility());
            assertEquals(View.VISIBLE, login.findViewById(R.id.credentials).getVisibility());
            ((EditText) login.findViewById(R.id.username)).setText("alice");

            // The settings button opens a dialog whose list has "Edit login info" at position 1,
            // which is asserted before it is clicked.
            login.findViewById(R.id.settings_button).performClick();
            ListView options = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertEquals("Edit login info", ((ListItem) options.getItemAtPosition(1)).getText().toString());
            options.performItemClick(null, 1, 1);
            Intent edit = SignIn.nextStarted(EditLoginInfoActivity.class);
            EditLoginInfoActivity editScreen = Robolectric.buildActivity(EditLoginInfoActivity.class, edit).setup().get();
            assertEquals("Save", text(editScreen, R.id.login_continue));

            ((EditText) editScreen.findViewById(R.id.login_server_address)).setText(other.url());
            editScreen.findViewById(R.id.login_continue).performClick();
            // The login screen is started again with a new intent. It is delivered through
            // newIntent to the existing controller, so the views checked below belong to the same
            // activity instance.
            Intent back = SignIn.waitFor(() -> SignIn.nextStarted(LoginActivity.class));
            // The edit screen finishes only after it has started the login screen, so the test
            // waits for both.
            SignIn.waitFor(() -> editScreen.isFinishing() ? true : null); // SsoThread finishes the screen after starting the login screen
            assertTrue(editScreen.isFinishing());
            controller.newIntent(back);
            SignIn.idle();

            assertEquals(other.url(), PreferenceUtil.getGlobalString("uServerAdd", null));
            assertTrue(other.answered("GET", "/authService/providers/default"));
            assertEquals(View.VISIBLE, login.findViewById(R.id.login_credentials_layout).getVisibility());
            assertEquals("Google", text(login, R.id.sso_selector_text));
            // Switching servers clears the username that was typed for the first server.
            assertEquals("", text(login, R.id.username));
        }
    }

    /** Providers the app has no name for are not offered; a single remaining one is chosen without a selector. */
    @Test
    public void unknownProvidersAreDroppedAndASingleOneIsPreselected() throws Exception {
        fake = new FakeXsiServer();
        fake.bearerSupported = true;
        fake.start();
        // "acme-sso" has no display name in the app and is dropped. Only Microsoft remains, so the
        // selector and the credentials are hidden and sign-in is enabled directly.
        fake.ssoProviders.add(new String[] {"acme-sso", fake.url() + "/idp/acme"});
        fake.ssoProviders.add(new String[] {"microsoft", fake.url() + "/idp/ms"});
        LoginActivity login = openServerScreen().get();

        enterServer(login, fake.url());

        assertEquals(View.GONE, login.findViewById(R.id.sso_selector).getVisibility());
        assertEquals("Microsoft", text(login, R.id.sso_selector_text));
        assertEquals(View.GONE, login.findViewById(R.id.credentials).getVisibility());
        assertTrue(login.findViewById(R.id.signin).isEnabled());
    }

    /** Continue needs an address, and one that is no URL is refused on the server screen. */
    @Test
    public void anAddressThatIsNoUrlIsRefused() throws Exception {
        LoginActivity login = openServerScreen().get();
        View proceed = login.findViewById(R.id.login_continue);
        // Continue stays disabled while the address field is empty.
        assertFalse(proceed.isEnabled());

        ((EditText) login.findViewById(R.id.login_server_address)).setText("xsi!server://host");
        // Any non-empty text enables Continue; the format is checked only when it is pressed.
        assertTrue(proceed.isEnabled());
        proceed.performClick();
        SignIn.idle();

        // The refusal shows the invalid_contact_name toast, keeps the server screen visible and
        // stores no address.
        assertEquals(login.getString(R.string.invalid_contact_name), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_server_number_fragment).getVisibility());
        assertEquals("", PreferenceUtil.getGlobalString("uServerAdd", ""));
    }

    private static ActivityController<LoginActivity> openServerScreen() {
        SignIn.grantManifestPermissions();
        // Idles so that work started by the app finishes before the activity is built.
        SignIn.idle();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setAction(SignIn.ACTION_LOGIN)).setup();
        // Confirms that the test starts on the server-address step.
        assertEquals(View.VISIBLE, login.get().findViewById(R.id.login_server_number_fragment).getVisibility());
        return login;
    }

    /** Types the server address, presses Continue and waits for the credentials view. */
    private static void enterServer(Activity screen, String url) {
        ((EditText) screen.findViewById(R.id.login_server_address)).setText(url);
        screen.findViewById(R.id.login_continue).performClick();
        // The credentials layout is looked up once, and its visibility is polled until VISIBLE.
        View credentials = screen.findViewById(R.id.login_credentials_layout);
        SignIn.waitFor(() -> credentials.getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
