package org.belrito.iris.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.FarEnd;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.fragments.DialerFragment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The call screens as a user meets them. The SIP call screen is CallDialogFragment
 * (tag "calldialogfragment") over the home screen, holding CallFragment and its control grid; call
 * intents the app starts for the home screen (action_voice_call …, CallIntentHelper) reach the
 * running singleTask HomeScreenActivity through onNewIntent, as Android delivers them.
 */
public final class InCall {
    private InCall() {
    }

    /** Drawer "Dialpad", the number typed on its keys, then Call. */
    public static void dial(HomeScreenActivity home, String number) {
        HomeDrawer.tap(home, R.string.drawer_dialpad);
        SignIn.idle();
        DialerFragment dialer = (DialerFragment) home.getSupportFragmentManager().findFragmentByTag(DialerFragment.TAG);
        press(dialer.getView().findViewById(R.id.dialPad), number);
        // The keys must have produced exactly the number. A missed or doubled press would
        // otherwise only show up later as a call to the wrong number.
        if (!number.equals(text(dialer.getView(), R.id.digitsText))) {
            throw new AssertionError("the dial pad shows " + text(dialer.getView(), R.id.digitsText));
        }
        dialer.getView().findViewById(R.id.dialer_call).performClick();
        AppProcess.settle();
    }

    /** Presses the keys of a Dialpad (the dial pad screen, the in-call keypad) by their labels. */
    public static void press(View dialPad, String keys) {
        // Each character is a key label. "*" and "#" must match a button's text exactly, or the
        // press fails.
        for (char c : keys.toCharArray()) {
            View key = key(dialPad, String.valueOf(c));
            if (key == null) {
                throw new AssertionError("no key " + c);
            }
            key.performClick();
        }
        SignIn.idle();
    }

    /**
     * Depth-first search that returns the first Button whose whole text equals the label.
     * Visibility is not checked.
     */
    private static View key(View pad, String label) {
        if (pad instanceof Button && label.contentEquals(((Button) pad).getText())) {
            return pad;
        }
        if (pad instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) pad).getChildCount(); i++) {
                View key = key(((ViewGroup) pad).getChildAt(i), label);
                if (key != null) {
                    return key;
                }
            }
        }
        return null;
    }

    /** The call dialog's window once it shows (waits for it). */
    public static View screen(HomeScreenActivity home) {
        // Polls until the fragment exists, has a dialog and the dialog shows. The decor view is
        // returned so findViewById reaches the controls inside the dialog window.
        return SignIn.waitFor(() -> {
            DialogFragment d = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
            Dialog dialog = d == null ? null : d.getDialog();
            return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        });
    }

    /** Whether the call dialog is showing now. */
    public static boolean showing(HomeScreenActivity home) {
        // Reads the state as it is now and does not wait.
        DialogFragment d = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        return d != null && d.getDialog() != null && d.getDialog().isShowing();
    }

    /**
     * Waits for the next activity intent the app starts for HomeScreenActivity with this action
     * (other started activities are skipped) and hands it to the running home screen; returns it.
     */
    public static Intent deliverToHome(ActivityController<HomeScreenActivity> home, String action) {
        Intent intent = SignIn.waitFor(() -> {
            // Intents with another action are passed over until one with this action comes.
            Intent next = SignIn.nextStarted(HomeScreenActivity.class);
            return next != null && action.equals(next.getAction()) ? next : null;
        });
        // Handing the intent to the controller runs onNewIntent on the running activity, as a
        // singleTask launch does on a device.
        home.newIntent(intent);
        SignIn.idle();
        return intent;
    }

    /** The text of a TextView in the view tree. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks a control (e.g. R.id.audio_call_control_hold) and lets the app's work settle. */
    public static void click(View root, int id) {
        View view = root.findViewById(id);
        // isShown needs the view and all its ancestors visible. performClick would otherwise also
        // work on a control the user cannot see.
        if (view == null || !view.isShown()) {
            throw new AssertionError("not on the call screen: " + root.getResources().getResourceEntryName(id));
        }
        view.performClick();
        AppProcess.settle();
    }

    /** The call the app asked the phone to place (ACTION_CALL), if any. */
    public static Intent phoneCall() {
        Intent next;
        // getNextStartedActivity takes intents off Robolectric's queue, so any started before the
        // ACTION_CALL are used up here. Returns null once the queue is empty.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    /** The calls the calling module holds. */
    public static List<Call> calls() {
        return ((CallController) CallingModuleManager.getInstance().getCallController()).getAllCalls();
    }

    /** The other party hangs up each call still up (at a test's end). */
    public static void hangUpAll() {
        for (Call call : calls()) {
            FarEnd.hangUp(call.getId());
        }
    }
}
