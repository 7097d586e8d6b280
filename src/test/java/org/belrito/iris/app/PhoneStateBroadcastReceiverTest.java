package org.belrito.iris.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.testing.XsiCalls;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A native (GSM) call rings while signed in; the phone-state broadcast makes the app ask
 * the XSI server for the user's calls and show the enterprise caller's name in a toast.
 * The ringing call is the telephony system's state (ShadowTelephonyManager) and its broadcast, as
 * Android delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateBroadcastReceiverTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        // Runs after every test, even a failed one, so no ringing state carries over.
        ring(TelephonyManager.CALL_STATE_IDLE, null); // ends the toast loop
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void enterpriseCallerNameIsShownOnANativeCall() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        SignIn.signIn(fake);
        // BroadWorks Anywhere delivers Bob's call to the user's mobile, where it rings as a GSM call
        fake.calls.add("Bob Builder", "2025550102", XsiCalls.ANYWHERE, "2025550160").remoteUserDN = "tel:+12025550102;ext=0102";

        ring(TelephonyManager.CALL_STATE_RINGING, "2025550102");
        // The toast uses its own layout, so the name is read from its alerttext view.
        String shown = SignIn.waitFor(() -> {
            Toast toast = ShadowToast.getLatestToast();
            return toast == null ? null : String.valueOf(((TextView) toast.getView().findViewById(R.id.alerttext)).getText());
        });
        assertEquals("Bob Builder", shown);
    }

    @Test
    public void aPrivateCallShowsNoNameAndSignedOutNothingIsAsked() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ring(TelephonyManager.CALL_STATE_RINGING, "2025550177"); // not signed in: no lookup
        ring(TelephonyManager.CALL_STATE_IDLE, null);
        AppProcess.settle();
        // While signed out, a ringing call sends no /calls request at all.
        assertTrue(fake.requests("GET", "/calls").isEmpty());

        SignIn.signIn(fake);
        fake.calls.add("Bob Builder", "2025550102", XsiCalls.ANYWHERE, "2025550160").remoteUserDN = "tel:+12025550102;ext=0102";
        ring(TelephonyManager.CALL_STATE_RINGING, "2025550177"); // a private call, not through BroadWorks
        // Waiting for the call lookup to be answered shows the missing toast is a decision, not
        // timing.
        SignIn.waitFor(() -> fake.answered("GET", "/calls/callhalf-1:0") ? Boolean.TRUE : null);
        // Lets any late toast appear before its absence is checked.
        AppProcess.settle();
        assertNull(ShadowToast.getLatestToast());
    }

    private static void ring(int state, String number) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony state always changes. Only ringing also sends the broadcast, and going
        // idle sends none.
        shadowOf(telephony).setCallState(state, number);
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        }
        SignIn.idle();
    }
}
