/*
 * Exercises the Settings choices that decide how the next number is dialled and which caller
 * identity the server applies, all against a FakeXsiServer. Each test changes a setting through
 * PreferenceScreen, then dials through the private dial helper. That helper opens the dial pad
 * from the drawer, fills the digits field and presses Call. Results are read from CallController's
 * list of SIP calls, the intent handed to the phone's dialer, and the fragments or server
 * documents the choice produces. CallController is a singleton, so @After hangs up every call it
 * still holds before closing the server.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.FarEnd;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.InCall;
import org.belrito.iris.testing.PreferenceScreen;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How outgoing calls are made and which identity they show. Settings "Calling"
 * (DialingServiceFragment: the "Use VoIP" switch, the dialing service, VoIP network) and "Call from"
 * (CallFromFragment, the persona through XSI): the choice decides what DialManager does with the
 * next number dialled (SIP call, the phone's dialer, or CallOptionDialogFragment when VoIP may not
 * use the mobile network).
 */
@RunWith(RobolectricTestRunner.class)
public class DialingServiceFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        // Each remaining call is ended from the far end, so the next test finds the shared
        // CallController empty.
        for (com.belrito.android.common.calls.Call call : CallController.getInstance().getAllCalls()) {
            FarEnd.hangUp(call.getId());
        }
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void withVoipSwitchedOffTheNextCallGoesThroughThePhone() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        // The singleton is read once here; its call list is the evidence of a SIP call throughout
        // the test.
        CallController calls = CallController.getInstance();
        dial(home, "2025550102");
        SignIn.waitFor(() -> calls.getAllCalls().isEmpty() ? null : Boolean.TRUE); // placed on the app's OnOutgoingCallThread
        // Exactly one call: none, or a second SIP call, fails here.
        assertEquals("VoIP is the default: a SIP call", 1, calls.getAllCalls().size());
        // No phone-dialer intent goes out for the VoIP call.
        assertNull(InCall.phoneCall());
        FarEnd.hangUp(calls.getAllCalls().get(0).getId()); // the other party hangs up (VoIP stand-in's SIP side)
        // Waits for the list to empty, so the second dial starts with no call in progress.
        SignIn.waitFor(() -> calls.getAllCalls().isEmpty() ? Boolean.TRUE : null);

        PreferenceScreen.tap(PreferenceScreen.openSettings(home), home.getString(R.string.calling));
        Fragment calling = PreferenceScreen.shown(home);
        PreferenceScreen.flip(calling, home.getString(R.string.use_voip));
        // The switch reads off at once, before its worker thread has applied the change.
        assertFalse(PreferenceScreen.isOn(calling, home.getString(R.string.use_voip)));
        // the switch's worker thread sets the outgoing option, then rebuilds the list on the main thread
        SignIn.waitFor(() -> {
            // row() throws an AssertionError while the row is not listed yet, so that error is
            // caught and turned into null to keep waiting.
            try {
                return PreferenceScreen.row(calling, home.getString(R.string.this_phone)).findViewById(R.id.check).getVisibility() == View.VISIBLE ? Boolean.TRUE : null;
            } catch (AssertionError notListedYet) {
                return null;
            }
        });
        assertEquals(View.VISIBLE, PreferenceScreen.row(calling, home.getString(R.string.this_phone)).findViewById(R.id.check).getVisibility());

        // The same number is dialled again, now with VoIP switched off.
        dial(home, "2025550102");
        Intent call = InCall.phoneCall();
        assertNotNull("the phone's dialer is asked to call", call);
        assertEquals("tel:2025550102", String.valueOf(call.getData()));
        // This time no SIP call is made.
        assertTrue(calls.getAllCalls().isEmpty());
    }

    @Test
    public void callFromHiddenNumberBlocksTheCallerIdAtTheServer() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        Fragment settings = PreferenceScreen.openSettings(home);
        // Before any change, Call from shows the business persona label.
        assertEquals(home.getString(R.string.dual_persona_business_label), PreferenceScreen.value(settings, home.getString(R.string.call_from)));
        PreferenceScreen.tap(settings, home.getString(R.string.call_from));
        Fragment callFrom = PreferenceScreen.shown(home);
        assertTrue(String.valueOf(callFrom), callFrom instanceof CallFromFragment);

        // There is no save step: tapping the hidden-number row is expected to write to the server
        // directly.
        PreferenceScreen.tap(callFrom, home.getString(R.string.dual_persona_hidden_number));

        // The hidden-number choice shows at the server as the CallingLineIDDeliveryBlocking
        // service turned on.
        assertTrue(fake.document("services/CallingLineIDDeliveryBlocking").contains("<active>true</active>"));
        View hidden = PreferenceScreen.row(callFrom, home.getString(R.string.dual_persona_hidden_number));
        // The check mark moves to the tapped row on the Call from screen itself.
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.check).getVisibility());
        // Popping the back stack returns to Settings, whose Call from value must now read hidden
        // number.
        home.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(home.getString(R.string.dual_persona_hidden_number),
                PreferenceScreen.value(PreferenceScreen.shown(home), home.getString(R.string.call_from)));
    }

    @Test
    public void voipOnWifiOnlyKeepsTheNextCallOffVoipOnTheMobileNetwork() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.config.extraCalls = "<cellular-data-voip-calls state=\"user-control\"/>"; // the user chooses
        HomeScreenActivity home = SignIn.home(fake).get();
        PreferenceScreen.tap(PreferenceScreen.openSettings(home), home.getString(R.string.calling));
        Fragment calling = PreferenceScreen.shown(home);
        // With no choice made yet, the VoIP network reads all networks.
        assertEquals(home.getString(R.string.all_network), PreferenceScreen.value(calling, home.getString(R.string.voip_network)));
        PreferenceScreen.tap(calling, home.getString(R.string.voip_network));
        Fragment network = PreferenceScreen.shown(home);
        assertTrue(String.valueOf(network), network instanceof VoipNetworkFragment);

        PreferenceScreen.tap(network, home.getString(R.string.wifi_only));
        // The choice is made and the screen popped, so the Calling screen shown next must carry
        // the new value.
        home.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(home.getString(R.string.wifi_only),
                PreferenceScreen.value(PreferenceScreen.shown(home), home.getString(R.string.voip_network)));

        dial(home, "2025550102"); // the device is on the mobile network (Robolectric's default network)
        // DialManager shows its options dialog under the tag calloptiondialog instead of placing a
        // call.
        CallOptionDialogFragment cannotCall = (CallOptionDialogFragment) home.getSupportFragmentManager().findFragmentByTag("calloptiondialog");
        assertNotNull("DialManager offers the call options instead of a VoIP call", cannotCall);
        assertEquals(home.getString(R.string.call_wifi_unavailable),
                String.valueOf(((TextView) cannotCall.getView().findViewById(R.id.call_option_description)).getText()));
        // The dialog replaces the call, so no SIP call exists.
        assertTrue(CallController.getInstance().getAllCalls().isEmpty());
        // The call settings button leads to the Settings fragment.
        cannotCall.getView().findViewById(R.id.callSettings).performClick();
        assertTrue(PreferenceScreen.shown(home) instanceof SettingsFragment);
    }

    /** Drawer "Dialpad", the number in the digits field, then Call. */
    private static void dial(HomeScreenActivity home, String number) {
        // The dial pad's drawer id comes from a resource integer rather than a literal.
        home.launchFragment(-1, home.getResources().getInteger(R.integer.menu_dialpad_id), null, null);
        // idle() lets the fragment transaction finish, so the tag lookup finds the dialer.
        SignIn.idle();
        DialerFragment dialer = (DialerFragment) home.getSupportFragmentManager().findFragmentByTag(DialerFragment.TAG);
        ((TextView) dialer.getView().findViewById(R.id.digitsText)).setText(number);
        dialer.getView().findViewById(R.id.dialer_call).performClick();
        // settle() lets the work started by Call run before the caller inspects calls or intents.
        PreferenceScreen.settle();
    }
}
