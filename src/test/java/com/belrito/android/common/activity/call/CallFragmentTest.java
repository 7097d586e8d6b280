package com.belrito.android.common.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.FarEnd;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.DialerFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.InCall;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * In-call control from the call screen (CallDialogFragment → CallFragment and its control
 * grid; the keypad DialPadDialogFragment; New call / Transfer through NewCallFragment and its dial
 * pad) and from the headset button (MediaButtonReceiver) → CallController → SipCallManager /
 * AudioController → VoIPManager → the VoIP engine stand-in. FarEnd tells what the other party
 * gets: whether it hears the user, the DTMF digits received; the far end hanging up comes in
 * through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private HomeScreenActivity home;

    @After
    public void stop() throws Exception {
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void muteHoldSpeakerKeypadAndHangUp() throws Exception {
        View call = callBob();
        int bob = currentCallId();
        assertTrue(FarEnd.hearsUser(bob));

        InCall.click(call, R.id.audio_call_control_mute);
        assertTrue(call.findViewById(R.id.audio_call_control_mute).isSelected());
        assertFalse(FarEnd.hearsUser(bob));
        InCall.click(call, R.id.audio_call_control_mute);
        assertTrue(FarEnd.hearsUser(bob));

        InCall.click(call, R.id.audio_call_control_hold);
        String onHold = home.getString(R.string.onhold_uppercase); // reported from SipCallManager's hold thread
        SignIn.waitFor(() -> onHold.equals(InCall.text(call, R.id.tv_call_status)) ? Boolean.TRUE : null);
        assertEquals(home.getString(R.string.onhold_uppercase), InCall.text(call, R.id.tv_call_status));
        assertFalse(FarEnd.hearsUser(bob));
        InCall.click(call, R.id.audio_call_control_hold);
        assertTrue(FarEnd.hearsUser(bob));

        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        InCall.click(call, R.id.audio_call_control_speaker);
        assertTrue(audio.isSpeakerphoneOn());
        InCall.click(call, R.id.audio_call_control_speaker);
        assertFalse(audio.isSpeakerphoneOn());

        InCall.click(call, R.id.audio_call_control_dialpad);
        DialogFragment keypad = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment");
        InCall.press(keypad.getDialog().findViewById(R.id.dialPad), "12#");
        AppProcess.settle();
        assertEquals("12#", FarEnd.tonesReceived(bob));
        keypad.dismiss();
        SignIn.idle();

        InCall.click(call, R.id.btn_call_hangup);
        // the engine reports the closed call on the VoIP looper thread; the call is dropped and the screen closed then
        SignIn.waitFor(() -> !InCall.showing(home) && CallController.getInstance().getAllCalls().isEmpty() ? Boolean.TRUE : null);
        assertFalse(InCall.showing(home));
        assertTrue(CallController.getInstance().getAllCalls().isEmpty());
        assertFalse(FarEnd.hearsUser(bob));
    }

    @Test
    public void newCallHoldsTheFirstAndSwapGoesBackToIt() throws Exception {
        View call = callBob();
        int bob = currentCallId();

        InCall.click(call, R.id.audio_call_control_newcall);
        dialOnTheNewCallScreen("2025550103");

        call = InCall.screen(home);
        View second = call;
        SignIn.waitFor(() -> "Carol Cruz".equals(InCall.text(second, R.id.tv_call_displayname)) ? Boolean.TRUE : null);
        assertEquals("Carol Cruz", InCall.text(call, R.id.tv_call_displayname));
        int carol = currentCallId();
        assertFalse(FarEnd.hearsUser(bob));
        assertTrue(FarEnd.hearsUser(carol));

        InCall.click(call, R.id.audio_call_control_swapcall);
        SignIn.waitFor(() -> "Bob Builder".equals(InCall.text(second, R.id.tv_call_displayname)) ? Boolean.TRUE : null); // swapCallThread
        assertEquals("Bob Builder", InCall.text(call, R.id.tv_call_displayname));
        assertTrue(FarEnd.hearsUser(bob));
        assertFalse(FarEnd.hearsUser(carol));
    }

    @Test
    public void transferHandsTheCallToTheNumberChosen() throws Exception {
        View call = callBob();
        int bob = currentCallId();

        InCall.click(call, R.id.audio_call_control_transfer);
        dialOnTheNewCallScreen("2025550103");
        choose(home.getString(R.string.transfer_to_user, "2025550103"));

        SignIn.waitFor(() -> CallController.getInstance().getAllCalls().isEmpty() ? Boolean.TRUE : null);
        assertFalse(FarEnd.hearsUser(bob));
        assertFalse(InCall.showing(home));
    }

    @Test
    public void consultTransferTalksToTheTargetFirstThenCompletes() throws Exception {
        View call = callBob();
        int bob = currentCallId();

        InCall.click(call, R.id.audio_call_control_transfer);
        dialOnTheNewCallScreen("2025550103");
        choose(home.getString(R.string.transfer_call_user_first, "2025550103"));

        View consult = InCall.screen(home);
        SignIn.waitFor(() -> "Carol Cruz".equals(InCall.text(consult, R.id.tv_call_displayname)) ? Boolean.TRUE : null);
        int carol = currentCallId();
        assertFalse(FarEnd.hearsUser(bob));
        assertTrue(FarEnd.hearsUser(carol));

        InCall.click(consult, R.id.btn_transfer_complete);

        SignIn.waitFor(() -> CallController.getInstance().getAllCalls().isEmpty() ? Boolean.TRUE : null);
        assertFalse(FarEnd.hearsUser(bob));
        assertFalse(FarEnd.hearsUser(carol));
        assertFalse(InCall.showing(home));
    }

    @Test
    public void farEndHangingUpClosesTheCallScreen() throws Exception {
        callBob();

        FarEnd.hangUp(currentCallId());

        SignIn.waitFor(() -> InCall.showing(home) ? null : Boolean.TRUE);
        assertTrue(CallController.getInstance().getAllCalls().isEmpty());
    }

    @Test
    public void headsetButtonPressEndsTheCallAndAHeldPressHoldsIt() throws Exception {
        callBob();
        int bob = currentCallId();

        headsetButton(2500); // held 2-4 s: hold
        SignIn.waitFor(() -> FarEnd.hearsUser(bob) ? null : Boolean.TRUE);
        assertTrue(CallController.getInstance().getCurrentCall() != null);

        headsetButton(100); // a press: hang up
        SignIn.waitFor(() -> CallController.getInstance().getAllCalls().isEmpty() ? Boolean.TRUE : null);
        assertFalse(FarEnd.hearsUser(bob));
    }

    /** Signed in, Bob called from the dial pad; the call screen. */
    private View callBob() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        home = SignIn.home(fake).get();
        InCall.dial(home, "2025550102");
        View call = InCall.screen(home);
        SignIn.waitFor(() -> "Bob Builder".equals(InCall.text(call, R.id.tv_call_displayname)) ? Boolean.TRUE : null);
        return call;
    }

    private static int currentCallId() {
        return CallController.getInstance().getCurrentCall().getId();
    }

    /** NewCallFragment (new call, transfer): its toolbar dial pad, the number, Call. */
    private void dialOnTheNewCallScreen(String number) {
        NewCallFragment newCall = (NewCallFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        newCall.onOptionsItemSelected(new RoboMenuItem(R.id.new_call_dialpad));
        SignIn.idle();
        DialerFragment dialer = (DialerFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        InCall.press(dialer.getView().findViewById(R.id.dialPad), number);
        dialer.getView().findViewById(R.id.dialer_call).performClick();
        AppProcess.settle();
    }

    /** Picks the item with this text in the list dialog showing (e.g. the transfer type). */
    private static void choose(String item) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.text) instanceof TextView && item.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
                AppProcess.settle();
                return;
            }
        }
        throw new AssertionError("no " + item + " in the dialog");
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The headset's call button pressed for this long (ACTION_MEDIA_BUTTON down, then up). */
    private static void headsetButton(long millis) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        SignIn.idle();
        Thread.sleep(millis);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        SignIn.idle();
        AppProcess.settle();
    }
}
