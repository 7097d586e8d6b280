/*
 * Dials 2025550102 through InCall.dial after signing in against a FakeXsiServer, then checks where
 * the call ends up given the device config and the network. The VoIP test expects the in-call
 * screen with the contact's name and no XSI call request. The native test expects an ACTION_CALL
 * intent for the phone's dialer. The no-network test expects a refusal dialog and no call of
 * either kind.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.InCall;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Place an outgoing voice call from the dial pad (drawer "Dialpad") through
 * DialManager.dialNumber with the calling service the device config makes the default: VoIP
 * (CallingModuleManager → CallHelper → SipCallManager → VoIPManager → the VoIP engine stand-in,
 * whose far end answers at once) opening the in-call screen; the phone's own dialer (ACTION_CALL);
 * no network.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {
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
    public void voipCallFromTheDialPadOpensTheInCallScreen() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();

        InCall.dial(home, "2025550102");

        View call = InCall.screen(home);
        // The display name fills in after the screen appears, so the wait returns null while the
        // text is still empty.
        assertEquals("Bob Builder", SignIn.waitFor(() -> {
            String name = InCall.text(call, R.id.tv_call_displayname);
            return name.isEmpty() ? null : name;
        }));
        assertEquals("2025550102", InCall.text(call, R.id.tv_call_displaymobile));
        // isShown() also requires every parent to be visible, so this checks that the hang-up
        // button can actually be seen.
        assertTrue(call.findViewById(R.id.btn_call_hangup).isShown());
        assertFalse(fake.received("POST", "/calls/new")); // not through the XSI server
    }

    @Test
    public void nativeServiceHandsTheNumberToThePhone() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // Both config values are set before sign-in: native as the dialing default and VoIP off by
        // default.
        fake.config.dialingDefault = "native";
        fake.config.defaultUseVoip = false;
        HomeScreenActivity home = SignIn.home(fake).get();

        InCall.dial(home, "2025550102");

        // phoneCall() gives the intent handed to the phone's dialer; its data is a tel: URI of the
        // dialled digits.
        Intent call = InCall.phoneCall();
        assertEquals("tel:2025550102", call.getDataString());
        // No in-call screen opens for a call handed to the phone.
        assertFalse(InCall.showing(home));
    }

    @Test
    public void withoutANetworkTheCallIsRefused() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how the shadow reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        InCall.dial(home, "2025550102");

        // The message is read from the dialog's standard android.R.id.message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.call_no_network), message.getText().toString());
        assertFalse(InCall.showing(home));
        // Null here means no intent went to the phone's dialer either.
        assertNull(InCall.phoneCall());
    }
}
