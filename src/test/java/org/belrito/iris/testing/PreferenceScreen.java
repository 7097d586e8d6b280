package org.belrito.iris.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.ToolbarFragment;

import java.time.Duration;

/**
 * The settings screens (SettingsFragment and the screens it opens: call forward, calling, Anywhere,
 * call from, meeting …) as a user works them: rows of a PreferenceAdapter list found by their label,
 * tapped, switched, typed into, and the toolbar's Save.
 */
public final class PreferenceScreen {
    private PreferenceScreen() {
    }

    /** The drawer's "Settings" row tapped (menu id 1015); returns the settings screen. */
    public static Fragment openSettings(HomeScreenActivity home) {
        HomeDrawer.tap(home, R.string.settings);
        return shown(home);
    }

    /** The screen in the home screen's content frame once the app's work has settled. */
    public static Fragment shown(HomeScreenActivity home) {
        settle();
        // Null when nothing has been placed in content_frame.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The row whose label shows this text (fails if none does). */
    public static View row(Fragment screen, String label) {
        // Screen.rows lays the list out on a 1080×1920 screen. Only rows laid out within that
        // height are searched.
        for (View row : Screen.rows(list(screen))) {
            TextView l = row.findViewById(R.id.label);
            if (l != null && label.contentEquals(l.getText())) {
                return row;
            }
        }
        throw new AssertionError("no row \"" + label + "\" in " + Screen.texts(list(screen)));
    }

    /** Taps the row (navigation rows open their screen, choice rows select). */
    public static void tap(Fragment screen, String label) {
        row(screen, label).performClick();
        settle();
    }

    /** Flips the row's switch as a finger would. */
    public static void flip(Fragment screen, String label) {
        // The switch itself is clicked, not the row, which may open a screen instead.
        row(screen, label).findViewById(R.id.slideswitch).performClick();
        settle();
    }

    public static boolean isOn(Fragment screen, String label) {
        return ((CompoundButton) row(screen, label).findViewById(R.id.slideswitch)).isChecked();
    }

    /** Types into the row's text field (replacing what it shows). */
    public static void type(Fragment screen, String label, String text) {
        ((EditText) row(screen, label).findViewById(R.id.editText)).setText(text);
        // Idling lets work the text change posts to the main thread run before the next step.
        SignIn.idle();
    }

    /** The row's value as shown: its text field, else its status text. */
    public static String value(Fragment screen, String label) {
        View row = row(screen, label);
        // Rows with a text field report what it shows. Other rows report their status text.
        TextView v = row.findViewById(R.id.editText);
        if (v == null) {
            v = row.findViewById(R.id.status);
        }
        return String.valueOf(v.getText());
    }

    /** The toolbar action ("Save") of the screen. */
    public static void save(Fragment screen) {
        ((ToolbarFragment) screen).getCancelView().performClick();
        settle();
    }

    /** The screen's list (common_recyclerview, or the only RecyclerView of its layout). */
    public static RecyclerView list(Fragment screen) {
        View list = screen.getView().findViewById(R.id.recycler_view);
        // Falls back to the first RecyclerView found depth-first in the screen's layout.
        return (RecyclerView) (list != null ? list : find(screen.getView()));
    }

    private static RecyclerView find(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = find(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Lets the app's background work and its delayed main-thread steps run out (the call-settings
     * loads publish their result one second after they finish): twice, the work settles and then
     * the device clock moves on 1.5 s.
     */
    public static void settle() {
        // Each round moves the clock 15 × 100 ms = 1.5 s, past the 1 s publish delay. The second
        // round catches work started by the published result, and the final settle runs what that
        // posted.
        for (int round = 0; round < 2; round++) {
            AppProcess.settle();
            for (int i = 0; i < 15; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        AppProcess.settle();
    }
}
