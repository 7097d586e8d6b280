/*
 * Drives the in-call security controls under Robolectric. inCall starts a FakeXsiServer with the
 * recording and security-classification services enabled, signs in, primes FarEnd with a recording
 * mode and classification levels, dials, and then polls securityControls until the shown
 * CallSecurityFragment appears. The tests click the record button or the level spinner and poll
 * with SignIn.waitFor until the label text changes, because the updates arrive asynchronously.
 * inCall sets fake and home, and the @After method closes the server;
 * recordingModeNamesFromTheServer only uses CallRecordingManager, so fake stays null there.
 */
package com.belrito.android.common.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.callfunctions.CallRecordingManager;
import com.belrito.voipclient.FarEnd;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.Screen;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Recording a call and its security classification on the in-call security controls.
 * The recording mode and the classification levels are what the SIP server announces; they enter
 * through the VoIP stand-in's FarEnd, as the engine would report them.
 */
@RunWith(RobolectricTestRunner.class)
public class CallSecurityFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private ActivityController<HomeScreenActivity> home;

    @After
    public void stop() throws Exception {
        // The null check covers recordingModeNamesFromTheServer, which never calls inCall and so
        // never starts a server.
        if (fake != null) fake.close();
    }

    /** Signed in with recording and classification on in the config; a VoIP call to Bob is up. */
    private CallSecurityFragment inCall(int recordingMode, String... levels) throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // Turns on both services in the config the server hands out at sign-in; the record button
        // and the classification spinner the tests click belong to these features.
        fake.config.extraServices = "<record enabled=\"true\"/><security-classification enabled=\"true\"/>";
        home = SignIn.home(fake);
        // FarEnd is primed before dialNumber so that the call the engine sets up reports this
        // recording mode and these levels.
        FarEnd.recordingMode(recordingMode);
        FarEnd.securityClassification(levels, null);
        DialManager.getInstance().dialNumber(home.get(), "2025550102", 1);
        // Polls securityControls until it returns a fragment instead of null, then returns that
        // fragment.
        return SignIn.waitFor(this::securityControls);
    }

    /**
     * Walks three fragment levels by tag: the call dialog, then its call screen, then the security
     * fragment. Any missing, not-yet-added or hidden level yields null so waitFor keeps polling,
     * and a fragment is returned only once its view exists, because callers read views from it at
     * once.
     */
    private CallSecurityFragment securityControls() {
        Fragment dialog = home.get().getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        Fragment call = dialog == null || !dialog.isAdded() ? null
                : dialog.getChildFragmentManager().findFragmentByTag("CALL_SCREEN_FRAGMENT");
        Fragment security = call == null || !call.isAdded() ? null
                : call.getChildFragmentManager().findFragmentByTag("INCALL_SECURITY_FRAGMENT");
        return security instanceof CallSecurityFragment && security.getView() != null && !security.isHidden()
                ? (CallSecurityFragment) security : null;
    }

    /**
     * Reads the recording status label, which the tests compare with the localized recording and
     * paused strings.
     */
    private static String info(CallSecurityFragment screen) {
        return ((TextView) screen.getView().findViewById(R.id.recordingInfoMessage)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void pauseAndResumeTheRecordingOfACall() throws Exception {
        // Index 2 maps to "always-pause-resume", as recordingModeNamesFromTheServer shows.
        CallSecurityFragment screen = inCall(2); // always, with pause/resume
        // the engine reports the recording state on the VoIP looper thread
        SignIn.waitFor(() -> string(R.string.call_recording_recording).equals(info(screen)) ? true : null);
        assertEquals(string(R.string.call_recording_recording), info(screen));

        // The first click pauses and the second resumes. Each click waits for the label to change
        // before the next one, so the second click acts on the paused state.
        screen.getView().findViewById(R.id.recBtn).performClick();
        SignIn.waitFor(() -> string(R.string.call_recording_paused).equals(info(screen)) ? true : null);
        screen.getView().findViewById(R.id.recBtn).performClick();
        SignIn.waitFor(() -> string(R.string.call_recording_recording).equals(info(screen)) ? true : null);
        // After the resume, the recording manager itself must report that it is recording, not
        // just the label.
        assertTrue(CallRecordingManager.getInstance().isRecording());
    }

    @Test
    public void changeTheClassificationLevelOfACall() throws Exception {
        // Mode 0 is "never". The first of the three levels is expected to be shown initially.
        CallSecurityFragment screen = inCall(0, "Unclassified", "Secret", "Top Secret");
        TextView level = screen.getView().findViewById(R.id.callSecurityLevelText);
        // the levels reach the screen through the classification manager's listener, from the VoIP looper thread
        SignIn.waitFor(() -> "Unclassified".equals(level.getText().toString()) ? true : null);
        assertEquals("Unclassified", level.getText().toString());
        // recording mode "never": no recording controls
        assertEquals(View.INVISIBLE, screen.getView().findViewById(R.id.recordingControls).getVisibility());

        // The click opens a picker dialog; idle lets it show before getLatestDialog picks it up.
        screen.getView().findViewById(R.id.securityOverrideSpinner).performClick();
        SignIn.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        Screen.clickRow(picker.getWindow().getDecorView(), "Secret");
        SignIn.waitFor(() -> "Secret".equals(level.getText().toString()) ? true : null);
        // Choosing a row must both update the level label and dismiss the picker.
        assertTrue(!picker.isShowing());
    }

    @Test
    public void recordingModeNamesFromTheServer() {
        CallRecordingManager recording = CallRecordingManager.getInstance();
        recording.setModeName("On-Demand-User-Start");
        assertEquals("on-demand-user-start", recording.getMode());
        recording.setModeName("sometimes"); // unknown: the mode stays
        assertEquals("on-demand-user-start", recording.getMode());
        recording.setModeName(null);
        assertEquals("never", recording.getMode());
        recording.setModeIndex(2);
        assertEquals("always-pause-resume", recording.getMode());
        recording.setModeIndex(7);
        assertEquals("always-pause-resume", recording.getMode());
    }
}
