/*
 * Exercises self-activation on the pre-login screen against a fake UCaaS client service, started
 * with an XSI endpoint on its own /xsp path before each test and closed after. A test types the
 * fake's address and an access code, presses Continue, then checks the reseller-config requests
 * the fake logged, the preferences the app saved (server, action path, code, activation flag,
 * dynamic branding) and the activity started next. The helpers enter and activate share the typing
 * and clicking; activate also waits for the login screen's intent. Other tests cover a refused
 * code, the hidden code, going on without a code and coming back from the login screen's settings
 * menu.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.widget.ListItem;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeUcaasServer;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Self-activation on the pre-login screen. The access code is looked up on the UCaaS
 * client service the user names; its reseller configuration gives the XSI server to sign in to
 * and the branding, then the login screen opens. An unknown code is refused; the hidden code opens
 * the server address field instead; "Edit access code" on the login screen starts over.
 */
@RunWith(RobolectricTestRunner.class)
public class PreLoginActivityTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeUcaasServer fake;
    /**
     * Rebuilt for each test in openScreen.
     */
    private PreLoginActivity screen;

    @Before
    public void openScreen() throws Exception {
        fake = new FakeUcaasServer().start();
        // The reseller configuration returns this endpoint, which the first test expects saved as
        // the server address.
        fake.xsiEndpointUrl = fake.url() + "/xsp";
        // Permissions are granted before the screen is built.
        SignIn.grantManifestPermissions();
        SignIn.idle();
        screen = Robolectric.buildActivity(PreLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreLoginActivity.class)).setup().get();
    }

    @After
    public void stop() throws Exception {
        fake.close();
    }

    @Test
    public void anAccessCodeFetchesTheResellerConfigurationAndOpensLogin() {
        Intent login = activate(screen, "ACME-42");

        assertEquals(SignIn.ACTION_LOGIN, login.getAction());
        // The very first request the fake logged is the lookup by the typed code.
        assertEquals("GET /clientservice/resellers/ACME-42/resellerconfig", fake.requests().get(0));
        assertEquals(fake.url() + "/xsp", PreferenceUtil.getGlobalString("uServerAdd", null));
        assertEquals("/com.belrito.xsi-actions/", PreferenceUtil.getGlobalString("uAction", null));
        assertEquals("ACME-42", PreferenceUtil.getGlobalString("SP_CODE", null));
        assertTrue(PreferenceUtil.getGlobalBoolean("SELF_ACTIVATION", false));
        assertTrue(PreferenceUtil.getGlobalString("KEY_DYNAMIC_BRANDING", "").contains(fake.url() + "/xsp"));
        assertEquals(0xFF123456, Branding.resolveColor(screen, R.color.PrimaryButton));
        // Only the logo request's prefix is fixed, so any request starting with it counts; the
        // full request list is the failure message.
        assertTrue(fake.requests().toString(), fake.requests().stream().anyMatch(r -> r.startsWith("GET /branding/logo-top-")));
        assertTrue(screen.isFinishing());
    }

    /** A branded colour given with eight hex digits (alpha included) still lets the access code open login, in that colour. */
    @Test
    public void anEightDigitBrandingColourIsAppliedAndLoginOpens() {
        // Eight hex digits put alpha first: FF, then 123456, which resolves to 0xFF123456.
        fake.colors.put("PrimaryButton", "#FF123456");
        Intent login = activate(screen, "ACME-42");

        assertEquals(SignIn.ACTION_LOGIN, login.getAction());
        assertEquals(0xFF123456, Branding.resolveColor(screen, R.color.PrimaryButton));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUnknownAccessCodeIsRefusedAndTheFormComesBack() {
        // This code is not one the fake knows, so the lookup is refused.
        enter(screen, fake.url(), "NOPE-1");

        Dialog error = SignIn.waitFor(() -> ShadowDialog.getLatestDialog());
        assertEquals(screen.getString(R.string.invalid_access_code),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Exactly one request: the failed lookup, with no retry or branding fetch.
        assertEquals("[GET /clientservice/resellers/NOPE-1/resellerconfig]", fake.requests().toString());
        // Continue is shown again so the user can try another code.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.continueBtn).getVisibility());
        assertFalse(PreferenceUtil.getGlobalBoolean("SELF_ACTIVATION", false));
        assertNull(SignIn.nextStarted(null));
    }

    @Test
    public void theHiddenAccessCodeOpensTheServerFieldInsteadOfLookingUp() {
        enter(screen, fake.url(), "BeatCal");
        SignIn.idle();

        // The fake saw no requests: the hidden code is handled on the screen itself.
        assertTrue(fake.requests().isEmpty());
        // The code field is emptied and the server address panel opened, with no loading view left
        // showing.
        assertEquals("", ((EditText) screen.findViewById(R.id.userInput)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.server_address_panel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.loadingView).getVisibility());
        assertNull(SignIn.nextStarted(null));
    }

    @Test
    public void withoutAnAccessCodeTheUserGoesStraightToLogin() {
        // Seeded first so the test can see that skipping the access code clears it.
        PreferenceUtil.putGlobalString("SP_CODE", "ACME-42");
        screen.findViewById(R.id.no_access_code).performClick();

        assertEquals(SignIn.ACTION_LOGIN, SignIn.nextStarted(com.belrito.android.common.login.LoginActivity.class).getAction());
        assertNull(PreferenceUtil.getGlobalString("SP_CODE", null));
        assertTrue(fake.requests().isEmpty());
        assertTrue(screen.isFinishing());
    }

    /** The login screen's settings menu offers "Edit access code", which forgets the activation and returns here. */
    @Test
    public void editingTheAccessCodeOnTheLoginScreenActivatesAgain() {
        // Activates once, then opens the login screen from the intent that activation started.
        Intent login = activate(screen, "ACME-42");
        com.belrito.android.common.login.LoginActivity loginScreen =
                Robolectric.buildActivity(com.belrito.android.common.login.LoginActivity.class, login).setup().get();
        SignIn.idle();
        loginScreen.findViewById(R.id.settings_button).performClick();
        BottomSheetDialog menu = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ListView options = (ListView) ((ViewGroup) menu.findViewById(android.support.design.R.id.design_bottom_sheet)).getChildAt(0);
        // The second option of the login screen's settings bottom sheet must read "Edit access
        // code".
        assertEquals(loginScreen.getString(R.string.edit_access_code), ((ListItem) options.getAdapter().getItem(1)).getText().toString());
        // Clicking that option forgets the activation flag and starts the pre-login screen again.
        options.performItemClick(null, 1, 1);

        Intent again = SignIn.nextStarted(PreLoginActivity.class);
        assertFalse(PreferenceUtil.getGlobalBoolean("SELF_ACTIVATION", false));
        // The second code must be known to the fake, or its lookup would be refused like an
        // unknown code.
        fake.accessCodes.add("ACME-43");
        activate(Robolectric.buildActivity(PreLoginActivity.class, again).setup().get(), "ACME-43");
        assertTrue(fake.requests().contains("GET /clientservice/resellers/ACME-43/resellerconfig"));
    }

    /** Server address and access code entered, Continue pressed; returns the login screen the app starts. */
    private Intent activate(PreLoginActivity on, String accessCode) {
        enter(on, fake.url(), accessCode);
        return SignIn.waitFor(() -> SignIn.nextStarted(com.belrito.android.common.login.LoginActivity.class));
    }

    private static void enter(PreLoginActivity on, String server, String accessCode) {
        EditText address = on.findViewById(R.id.serverAddress);
        // The server address field's parent panel must already be visible when the screen opens.
        assertEquals(View.VISIBLE, ((View) address.getParent()).getVisibility());
        address.setText(server);
        ((EditText) on.findViewById(R.id.userInput)).setText(accessCode);
        View next = on.findViewById(R.id.continueBtn);
        // Continue must be enabled once both fields are filled, before it is clicked.
        assertTrue(next.isEnabled());
        next.performClick();
    }
}
