package com.belrito.android.common.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrito.android.common.activity.IncomingCallActivity;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * Video calls. The device config allows video (services/calls/video), the server grants
 * the video licence, the device has a front and a back camera (Robolectric's camera list). The VoIP
 * engine stand-in has no capturer: its far end never sends video, so a video call it answers goes
 * on as voice and an upgrade the user asks for is declined; a far end asking for video
 * (FarEnd.askForVideo) is the way a call becomes video. Started from the home screen's call
 * menu "Video call" (HomeScreenActivity.onMenuItemClick, as the history/contact popups send it).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private ActivityController<HomeScreenActivity> home;

    @After
    public void stop() throws Exception {
        // Null when a test fails before its server is started.
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void videoCallAnsweredWithoutVideoGoesOnAsVoiceOnTheSpeaker() throws Exception {
        View call = videoCallToBob();
        AudioManager audio = (AudioManager) home.get().getSystemService(Context.AUDIO_SERVICE);
        // the answer without video comes on the VoIP looper thread; the speaker is switched on by AudioController's routing thread
        SignIn.waitFor(() -> !CallController.getInstance().getCurrentCall().isVideo() && audio.isSpeakerphoneOn()
                && call.findViewById(R.id.audio_call_control_addvideo).isShown() ? Boolean.TRUE : null);

        // These repeat the waited-for conditions so that a failure names the one that broke.
        assertEquals("Bob Builder", InCall.text(call, R.id.tv_call_displayname));
        assertFalse(CallController.getInstance().getCurrentCall().isVideo());
        assertTrue(((AudioManager) home.get().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertTrue(call.findViewById(R.id.audio_call_control_addvideo).isShown());
    }

    @Test
    public void farEndAskingForVideoIsAskedAndAcceptingTurnsTheCallToVideo() throws Exception {
        videoCallToBob();

        // The request is addressed by the current call's id, so it must come after the call
        // exists.
        FarEnd.askForVideo(CallController.getInstance().getCurrentCall().getId());
        answerVideoRequest("Accept");

        // Read the call screen again after the dialog closes, since the fragment's views may have
        // been rebuilt.
        View call = InCall.screen(home.get());
        SignIn.waitFor(() -> CallController.getInstance().getCurrentCall().isVideo() ? Boolean.TRUE : null);
        // the video layout and controls follow the engine's upgrade report (VoIP looper thread)
        SignIn.waitFor(() -> call.findViewById(R.id.videoViews).isShown() && call.findViewById(R.id.btn_swap_camera).isShown() ? Boolean.TRUE : null);
        assertTrue(call.findViewById(R.id.videoViews).isShown());
        assertTrue(call.findViewById(R.id.btn_swap_camera).isShown()); // two cameras
    }

    @Test
    public void decliningTheFarEndsVideoKeepsTheCallVoice() throws Exception {
        videoCallToBob();

        FarEnd.askForVideo(CallController.getInstance().getCurrentCall().getId());
        answerVideoRequest("Decline");

        // Checked without waiting, because answerVideoRequest has already settled after the click.
        assertFalse(CallController.getInstance().getCurrentCall().isVideo());
        assertTrue(InCall.screen(home.get()).findViewById(R.id.audio_call_control_addvideo).isShown());
    }

    @Test
    public void addingVideoTheFarEndCannotTakeLeavesTheCallVoice() throws Exception {
        View call = videoCallToBob();

        InCall.click(call, R.id.audio_call_control_addvideo);
        // the far end's refusal comes on the VoIP looper thread; the add-video control is offered again then
        SignIn.waitFor(() -> InCall.screen(home.get()).findViewById(R.id.audio_call_control_addvideo).isShown() ? Boolean.TRUE : null);

        assertFalse(CallController.getInstance().getCurrentCall().isVideo());
        assertTrue(InCall.screen(home.get()).findViewById(R.id.audio_call_control_addvideo).isShown());
    }

    @Test
    public void withoutACameraVideoIsNeitherOfferedNorAnswered() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // No ShadowCamera.addCameraInfo here, so the camera list is empty even though the config
        // allows video.
        fake.config.video = true; // the device has no camera
        home = SignIn.home(fake);

        // Bob calls in, and the home screen is told about it the way the engine's broadcast would
        // reach it.
        FarEnd.call("\"Bob Builder\" <sip:2025550102@example.test>", true);
        InCall.deliverToHome(home, "action_voice_call");
        Intent incoming = SignIn.waitFor(() -> SignIn.nextStarted(IncomingCallActivity.class));
        IncomingCallActivity ringing = Robolectric.buildActivity(IncomingCallActivity.class, incoming).setup().get();
        assertEquals(ringing.getString(R.string.incoming_call), ((TextView) ringing.findViewById(R.id.incoming_call_text)).getText().toString());
        // With no camera, the option to answer with video is hidden.
        assertEquals(View.INVISIBLE, ringing.findViewById(R.id.video_call_answer_layout).getVisibility());

        ringing.findViewById(R.id.audio_call_answer_layout).performClick();
        // The update is delivered after the answer so the home screen sees that the call was
        // accepted.
        InCall.deliverToHome(home, "action_voice_call_update");
        // the engine reports the answered call; the call screen then sets its controls for it
        SignIn.waitFor(() -> {
            com.belrito.android.common.calls.Call answered = CallController.getInstance().getCurrentCall();
            return answered != null && answered.isAccepted() ? Boolean.TRUE : null;
        });
        // Settle after acceptance so the call screen has finished setting its controls before they
        // are read.
        AppProcess.settle();
        View call = InCall.screen(home.get());
        View addVideo = call.findViewById(R.id.audio_call_control_addvideo);
        // The add-video view may be missing from the layout; missing and hidden both pass.
        assertFalse(addVideo != null && addVideo.isShown());
        assertFalse(CallController.getInstance().getCurrentCall().isVideo());
    }

    /** Signed in on a device with two cameras, a video call to Bob from the call menu; the call screen. */
    private View videoCallToBob() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.config.video = true;
        // Index 0 faces front. Index 1 keeps CameraInfo's default facing, 0, which is
        // CAMERA_FACING_BACK, so two cameras are listed.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        home = SignIn.home(fake);

        // A menu item shaped like the one the history and contact popups send: id video_call, with
        // the number in the "callingNumber" extra.
        RoboMenuItem videoCall = new RoboMenuItem(R.id.video_call);
        videoCall.setIntent(new Intent().putExtra("callingNumber", "2025550102"));
        home.get().onMenuItemClick(videoCall);
        AppProcess.settle();
        View call = InCall.screen(home.get());
        // The screen is returned only after it shows Bob's name, so callers start from a call the
        // app has matched to Bob.
        SignIn.waitFor(() -> "Bob Builder".equals(InCall.text(call, R.id.tv_call_displayname)) ? Boolean.TRUE : null);
        return call;
    }

    /** The "wants to add video" dialog the far end's request opens: its button with this label. */
    private static void answerVideoRequest(String label) {
        // Matched by its message text, because the latest dialog could be some other one.
        Dialog dialog = SignIn.waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest.isShowing() && text(latest.getWindow().getDecorView(), "Bob Builder wants to add video.")
                    ? latest : null;
        });
        for (View button : dialog.getWindow().getDecorView().getTouchables()) {
            // contentEquals compares the CharSequence label without converting it to a String.
            if (button instanceof Button && label.contentEquals(((Button) button).getText())) {
                button.performClick();
                AppProcess.settle();
                return;
            }
        }
        // Fails the test when the dialog has no button with this label.
        throw new AssertionError("no " + label + " button");
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals this exactly.
     */
    private static boolean text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (text(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
