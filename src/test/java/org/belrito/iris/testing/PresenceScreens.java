package org.belrito.iris.testing;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The presence, location and profile screens as a user works them: dialog fragments
 * found once shown, their option lists laid out on a phone screen and rows tapped by the text
 * they show; the drawer header with the own presence.
 */
public final class PresenceScreens {
    /** services/personal-assistant-presence with alert-me-first and silent alert (ring reminder) on. */
    public static final String PERSONAL_ASSISTANT = "<personal-assistant-presence enabled=\"true\">"
            + "<alert-me-first enabled=\"true\"/><silent-alert enabled=\"true\"/></personal-assistant-presence>";

    private PresenceScreens() {
    }

    /**
     * The UMS fake for a user whose server aggregates presence (super presence v3/v4, free text,
     * location) and who is available with a mood text; started and put in the device config.
     */
    public static FakeUmsServer presenceServer(FakeXsiServer fake) throws java.io.IOException {
        // start(fake) links this UMS fake to the XSI fake's user.
        FakeUmsServer ums = new FakeUmsServer().start(fake);
        ums.systemFeatures.put("presence aggregation", true);
        ums.systemFeatures.put("presence aggregation v3", true);
        // Presence is keyed by the user's impId. The user is "online" with the mood text "In the
        // office".
        ums.presence.put(fake.user.impId, FakeUmsServer.presence(fake.user.impId, "online", "In the office"));
        return ums;
    }

    /** The dialog fragment with this tag once it shows its view. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(FragmentManager fm, String tag) {
        return SignIn.waitFor(() -> {
            Fragment f = fm.findFragmentByTag(tag);
            // Waits until the fragment is added and its view exists. Before then getView is null
            // and list() could not read it.
            return f != null && f.isAdded() && f.getView() != null ? (T) f : null;
        });
    }

    /** Whether the fragment with this tag is gone (dismissed). */
    public static boolean gone(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        // A fragment that is missing and one that has been removed both count as gone.
        return f == null || !f.isAdded();
    }

    /** The option list of a dialog (R.id.recycler_view, a plain or a SuperRecyclerView). */
    public static RecyclerView list(Fragment f, int id) {
        View v = f.getView().findViewById(id);
        // A SuperRecyclerView wraps its RecyclerView. The inner one is returned so its adapter and
        // rows can be reached.
        return v instanceof SuperRecyclerView ? ((SuperRecyclerView) v).getRecyclerView() : (RecyclerView) v;
    }

    /** Taps the row showing the text and lets the app act on it. */
    public static void tap(RecyclerView list, String text) {
        Screen.rowWith(list, text).performClick();
        AppProcess.settle();
    }

    /** The drawer's header (own name, presence, notification panel), the drawer opened. */
    public static View drawerHeader(HomeScreenActivity home) {
        HomeDrawer.open(home);
        // Position 0 of the drawer list is the header row.
        return Rows.at((RecyclerView) home.findViewById(R.id.RecyclerView), 0);
    }

    /** The presence text the drawer header shows. */
    public static String drawerPresence(HomeScreenActivity home) {
        return String.valueOf(((TextView) drawerHeader(home).findViewById(R.id.left_menu_presence)).getText());
    }
}
