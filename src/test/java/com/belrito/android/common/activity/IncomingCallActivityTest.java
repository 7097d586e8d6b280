package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.FarEnd;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * An incoming VoIP call while the client is registered. The call comes in from the outside
 * world through the VoIP engine stand-in (FarEnd.call: the SIP server's INVITE, reported to the
 * app's delegate as the engine does) → SipCallManager → CallController (ringing) → CallIntentHelper
 * (action_voice_call to the home screen) → CallSurfaceController → IncomingCallActivity → answer
 * (the in-call screen) or decline.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    private static final String BOB = "\"Bob Builder\" <sip:2025550102@example.test>";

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
    public void incomingCallRingsFullScreenAndAnsweringOpensTheCall() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ActivityController<HomeScreenActivity> home = SignIn.home(fake);

        FarEnd.call(BOB, false);
        IncomingCallActivity ringing = ringingScreen(home);
        assertEquals("Bob Builder", ((android.widget.TextView) ringing.findViewById(R.id.incoming_call_name)).getText().toString());
        assertEquals(ringing.getString(R.string.incoming_call),
                ((android.widget.TextView) ringing.findViewById(R.id.incoming_call_text)).getText().toString());

        ringing.findViewById(R.id.audio_call_answer_layout).performClick();
        assertTrue(ringing.isFinishing());
        InCall.deliverToHome(home, "action_voice_call_update");
        // the call screen shows the caller once the engine has reported the call answered
        SignIn.waitFor(() -> {
            com.belrito.android.common.calls.Call answered = CallController.getInstance().getCurrentCall();
            return answered != null && answered.isAccepted() ? Boolean.TRUE : null;
        });
        AppProcess.settle();

        View call = InCall.screen(home.get());
        assertEquals("Bob Builder", InCall.text(call, R.id.tv_call_displayname));
        assertTrue(call.findViewById(R.id.audio_call_control_hold).isShown());
    }

    @Test
    public void decliningEndsTheCallWithoutOpeningIt() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ActivityController<HomeScreenActivity> home = SignIn.home(fake);
        FarEnd.call(BOB, false);
        IncomingCallActivity ringing = ringingScreen(home);

        ringing.findViewById(R.id.call_reject_layout).performClick();
        AppProcess.settle();

        assertTrue(ringing.isFinishing());
        SignIn.waitFor(() -> CallController.getInstance().getAllCalls().isEmpty() ? Boolean.TRUE : null);
        assertFalse(InCall.showing(home.get()));
    }

    @Test
    public void callerHangingUpWhileRingingClosesTheIncomingScreen() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ActivityController<HomeScreenActivity> home = SignIn.home(fake);
        int id = FarEnd.call(BOB, false);
        IncomingCallActivity ringing = ringingScreen(home);

        FarEnd.hangUp(id);

        SignIn.waitFor(() -> ringing.isFinishing() ? Boolean.TRUE : null);
        assertTrue(CallController.getInstance().getAllCalls().isEmpty());
    }

    /** The home screen gets the app's call intent and opens the full-screen incoming call. */
    static IncomingCallActivity ringingScreen(ActivityController<HomeScreenActivity> home) {
        InCall.deliverToHome(home, "action_voice_call");
        Intent incoming = SignIn.waitFor(() -> SignIn.nextStarted(IncomingCallActivity.class));
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, incoming).setup().get();
        assertFalse("the call is not ringing", screen.isFinishing());
        return screen;
    }
}
