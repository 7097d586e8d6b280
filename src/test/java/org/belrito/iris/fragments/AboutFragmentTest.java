/*
 * UI tests of the About and licence pages and of the pre-sign-in settings. The first test signs in
 * against the fake XSI server, opens About from the drawer, and compares what the shared web view
 * shows on each tab with the raw resources. The second test stays on the login screen, opens
 * settings through the options dialog, toggles analytics, and opens About from there. Two private
 * helpers search a view tree by type and read a raw resource as text.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.HomeDrawer;
import org.belrito.iris.testing.Rows;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * About and licence pages from the drawer, and the settings-and-about screen before sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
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
    public void aboutShowsTheVersionAndTheLicencePages() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        // Taps the About entry in the home drawer, then finds the fragment by its tag.
        HomeDrawer.tap(home, R.string.about);
        AboutFragment about = (AboutFragment) home.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG);
        View page = about.getView();
        // The version text must be the formatted version_number string with 1.0.
        assertEquals(home.getString(R.string.version_number, "1.0"), ((TextView) page.findViewById(R.id.version_name)).getText().toString());
        // The package line must end with the package name, whatever label precedes it.
        assertTrue(((TextView) page.findViewById(R.id.packageName)).getText().toString().endsWith(home.getPackageName()));

        page.findViewById(R.id.privacy).performClick(); // the License tab
        WebView licence = page.findViewById(R.id.legalWebView);
        // The web view must hold exactly the raw licence text, as read back by raw.
        assertEquals(raw(home, R.raw.license), shadowOf(licence).getLastLoadDataWithBaseURL().data);
        // The same web view is reused, and the legal tab replaces its content with the raw legal
        // text.
        page.findViewById(R.id.legal).performClick();
        assertEquals(raw(home, R.raw.legal), shadowOf(licence).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void settingsAndAboutBeforeSignIn() throws Exception {
        // No client licence is set up, because this test stays on the login screen.
        fake = new FakeXsiServer().start();
        com.belrito.android.common.login.LoginActivity login = SignIn.openLoginScreen(fake).get();
        login.findViewById(R.id.settings_button).performClick();
        SignIn.idle();
        // The options list is found by walking the dialog's decor view rather than by an id.
        ListView options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Position and id 0 select the first option.
        options.performItemClick(options.getChildAt(0), 0, 0); // "Settings and about"
        SignIn.idle();
        SettingsAboutFragment settings = (SettingsAboutFragment) login.getSupportFragmentManager().findFragmentByTag(SettingsAboutFragment.TAG);
        RecyclerView rows = settings.getView().findViewById(R.id.recycler_view);
        // Clicks the switch in the analytics row to turn it off.
        Rows.switchIn(Rows.withText(rows, login.getString(R.string.send_analytics))).performClick();
        SignIn.idle();
        assertFalse(PreferenceUtil.getGlobalBoolean("send_analytics", true)); // no user yet: the device-wide choice

        Rows.withText(rows, login.getString(R.string.about)).performClick();
        SignIn.idle();
        // Tapping About in this list shows AboutFragment under the login activity's fragment
        // manager.
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG));
    }

    /**
     * Depth-first, pre-order search: it returns v itself if it has the type, otherwise the first
     * match among its children in order, or null if none. Views that are not groups end the
     * recursion.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the whole raw resource into a string using the platform default charset;
     * try-with-resources closes the stream even if reading fails.
     */
    private static String raw(android.content.Context context, int id) throws Exception {
        try (java.io.InputStream in = context.getResources().openRawResource(id)) {
            return new String(in.readAllBytes());
        }
    }
}
