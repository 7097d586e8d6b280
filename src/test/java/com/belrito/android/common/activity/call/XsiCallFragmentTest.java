/*
 * Tests the XSI call screen for a call anchored on the user's mobile. xsiScreenDuringNativeCall
 * configures the already-started FakeXsiServer for call control on the MOBILE Anywhere location,
 * gives the device that line number, signs in, and puts the telephony state off hook; it then
 * polls xsiScreen until the fragment appears. Each test therefore has to start fake and add its
 * call before calling the helper. The assertions check both the screen and the XSI requests the
 * server answered.
 */
package com.belrito.android.common.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.belrito.android.common.activity.view.InCallGridButton;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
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
import org.robolectric.android.controller.ActivityController;

/**
 * A call on the user's mobile (anchored by BroadWorks Anywhere, with call control) is shown
 * and controlled on the XSI call screen, over XSI call control and the XSI event channel.
 */
@RunWith(RobolectricTestRunner.class)
public class XsiCallFragmentTest {
    /**
     * The same value is used as the server's Anywhere location key and as the device's
     * TelephonyManager line number.
     */
    private static final String MOBILE = "2025550160";

    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        // fake stays null if constructing or starting the server throws.
        if (fake != null) fake.close();
    }

    private ActivityController<HomeScreenActivity> home;

    /** Signed in on the phone whose number is the Anywhere location MOBILE; the native call goes off hook. */
    private XsiCallFragment xsiScreenDuringNativeCall() throws Exception {
        fake.config.callControlWindow = true;
        // Assumes anywhereLocations already holds an entry for MOBILE; get would return null
        // otherwise and put would throw.
        fake.anywhereLocations.get(MOBILE).put("broadworksCallControl", "true");
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(tm).setLine1Number(MOBILE);
        home = SignIn.home(fake);
        // The call state is set off hook only after SignIn.home, so the change happens while the
        // signed-in app is running.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        return SignIn.waitFor(this::xsiScreen);
    }

    /**
     * Returns null until the call dialog is added and its call screen is an XsiCallFragment with a
     * view. The tests use this both to wait for the screen to open and, by waiting for null, to
     * detect that it has closed.
     */
    private XsiCallFragment xsiScreen() {
        Fragment dialog = home.get().getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        if (dialog == null || !dialog.isAdded()) {
            return null;
        }
        Fragment screen = dialog.getChildFragmentManager().findFragmentByTag("CALL_SCREEN_FRAGMENT");
        return screen instanceof XsiCallFragment && screen.getView() != null ? (XsiCallFragment) screen : null;
    }

    @Test
    public void holdAndEndTheCallOnTheMobileFromTheXsiScreen() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        XsiCalls.Call call = fake.calls.add("Bob Builder", "2025550102", XsiCalls.ANYWHERE, MOBILE);

        XsiCallFragment screen = xsiScreenDuringNativeCall();
        assertEquals("Bob Builder", ((TextView) screen.getView().findViewById(R.id.tv_call_displayname)).getText().toString());

        screen.getView().findViewById(R.id.audio_call_control_hold).performClick();
        // Waits for the server to answer the Hold PUT, then separately for the button to become
        // selected, because the UI update can lag the request.
        SignIn.waitFor(() -> fake.answered("PUT", "/calls/" + call.callId + "/Hold") ? true : null);
        InCallGridButton hold = SignIn.waitFor(() -> {
            InCallGridButton b = screen.getView().findViewById(R.id.audio_call_control_hold);
            return b != null && b.isSelected() ? b : null;
        });
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.btn_call_resume_value), hold.getTitle());
        // call.state is the server's own record of the call, changed by the hold request.
        assertEquals("Held", call.state);

        screen.getView().findViewById(R.id.btn_call_hangup).performClick();
        // After hang-up, the screen must close, the server must have answered a DELETE for this
        // call, and its call list must be empty.
        SignIn.waitFor(() -> xsiScreen() == null ? true : null);
        assertTrue(fake.answered("DELETE", "/calls/" + call.callId));
        assertTrue(fake.calls.list().isEmpty());
    }

    @Test
    public void theXsiScreenClosesWhenTheOtherPartyHangsUp() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        XsiCalls.Call call = fake.calls.add("Bob Builder", "2025550102", XsiCalls.ANYWHERE, MOBILE);
        xsiScreenDuringNativeCall();

        fake.calls.hangUp(call); // the server sends CallReleasedEvent on the open event channel
        SignIn.waitFor(() -> xsiScreen() == null ? true : null);
        assertTrue(fake.requests("DELETE", "/calls/").isEmpty());
    }
}
