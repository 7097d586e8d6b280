/*
 * Drives the signed-in home screen against a fake XSI server and checks which fragment sits in
 * each frame, the landing frame and the content frame, read through the two private helpers at the
 * end. Each test changes the fake's services or device config before start or sign-in, signs in
 * with SignIn.home, then taps drawer rows, uses the toolbar search or feeds links to the landing
 * WebView's client. One test runs under tablet qualifiers, where a drawer screen opens inside a
 * dialog fragment and the content frame stays empty.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.DialerFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.HomeDrawer;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The home screen after sign-in: the landing page the device config names, the drawer
 * (rows → launchFragment by R.integer.menu_* id), the toolbar search and the in-app deep links
 * (app-scheme links in a web page → handleDeepLink).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {
    @Rule
    public final AppProcess process = new AppProcess();
    /**
     * Set by each test; stop closes it only if a test created it.
     */
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void drawerOpensTheChosenScreens() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        // With the fake's default config the landing frame holds the messages screen.
        assertTrue(landing(home) instanceof MessagesFragment);

        HomeDrawer.tap(home, R.string.settings);
        assertTrue(content(home) instanceof SettingsFragment);
        // Choosing a row also closes the drawer.
        assertTrue(HomeDrawer.closes(home));
        HomeDrawer.tap(home, R.string.drawer_favorites);
        assertTrue(content(home) instanceof FavoritesFragment);
        HomeDrawer.tap(home, R.string.directory); // a deeper back stack is cut before the next screen
        assertTrue(content(home) instanceof DirectoryFragment);
        // Three drawer screens were opened in turn, yet only two back-stack entries remain,
        // matching the cut noted above.
        assertEquals(2, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void landingPageComesFromTheConfigAndLeavesItsOwnRowOut() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // Set before sign-in so the device config the app fetches names call history as the
        // landing page.
        fake.config.landingPage = "recent-calls";
        HomeScreenActivity home = SignIn.home(fake).get();
        assertTrue(landing(home) instanceof CallHistoryFragment);
        List<String> rows = HomeDrawer.titles(home);
        // The landing screen's own row is dropped from the drawer, while messages, no longer the
        // landing page, is listed.
        assertFalse(rows.contains(home.getString(R.string.call_history)));
        assertTrue(rows.contains(home.getString(R.string.messages)));
        SignIn.restartProcess();

        FakeXsiServer dialPad = new FakeXsiServer().withClientLicence().start();
        // The second fake is unknown to stop, so finally closes it even when an assertion fails.
        try {
            dialPad.config.landingPage = "dial-pad";
            home = SignIn.home(dialPad).get();
            assertTrue(landing(home) instanceof DialerFragment);
            assertFalse(HomeDrawer.titles(home).contains(home.getString(R.string.drawer_dialpad)));
        } finally {
            dialPad.close();
        }
    }

    @Test
    public void drawerLeavesOutWhatTheAccountLacks() throws Exception {
        // Not started yet, so the service list can be changed before the app first reads it.
        fake = new FakeXsiServer().withClientLicence();
        fake.services.remove("Basic Call Logs"); // no call logs service: no call history
        fake.start();
        HomeScreenActivity home = SignIn.home(fake).get();

        List<String> rows = HomeDrawer.titles(home);
        // The row list is the failure message, to show what the drawer did hold.
        assertFalse(rows.toString(), rows.contains(home.getString(R.string.call_history)));
        assertFalse(rows.contains(home.getString(R.string.help))); // this brand has no help URL
        assertFalse(rows.contains(home.getString(R.string.messages))); // messaging is the landing page
        assertTrue(rows.contains(home.getString(R.string.directory)));
        assertTrue(rows.contains(home.getString(R.string.sign_out)));
    }

    @Test
    public void toolbarSearchOnTheDirectorySearchesTheServer() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        HomeDrawer.tap(home, R.string.directory);

        // The search item lives in the content toolbar's menu; expanding it creates the SearchView
        // used below.
        MenuItem search = ((Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SignIn.idle();
        ((SearchView) search.getActionView()).setQuery("Builder", true);
        // Passing true to setQuery submits it, and the directory request carries the typed text
        // between asterisks.
        SignIn.waitWhileTimePasses(() -> fake.received("GET", "directories/Enterprise?name=*Builder*") ? Boolean.TRUE : null);
    }

    @Test
    public void appLinksInTheWebLandingPageOpenTheirScreens() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // The landing page is a web view loading a page served by the fake itself.
        fake.config.landingPage = "web-view";
        fake.config.landingUrl = fake.url() + "/landing";
        HomeScreenActivity home = SignIn.home(fake).get();
        WebView page = landing(home).getView().findViewById(R.id.webview);
        WebViewClient browser = shadowOf(page).getWebViewClient(); // the WebView hands it each link the user follows

        // A true return means the app took the app-scheme link and opened the matching screen
        // instead of loading it.
        assertTrue(browser.shouldOverrideUrlLoading(page, "connect://settings"));
        SignIn.idle();
        assertTrue(content(home) instanceof SettingsFragment);
        assertTrue(browser.shouldOverrideUrlLoading(page, "connect://callhistory"));
        SignIn.idle();
        assertTrue(content(home) instanceof CallHistoryFragment);
        assertTrue(browser.shouldOverrideUrlLoading(page, "connect://nowhere")); // not a screen: nothing opens
        SignIn.idle();
        assertTrue(content(home) instanceof CallHistoryFragment);
        // An ordinary http link returns false, so the WebView loads it itself.
        assertFalse(browser.shouldOverrideUrlLoading(page, fake.url() + "/next")); // web links stay in the page
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletDrawerScreensOpenInTheDetailDialog() throws Exception {
        // No client licence here; the two tablet services are added instead, before start.
        fake = new FakeXsiServer();
        fake.services.add("BroadTouch Business Communicator Tablet - Video");
        fake.services.add("BroadTouch Business Communicator Tablet - Audio");
        fake.start();
        // Changed after start on the fake's connect device entry, which the tablet signs in as.
        fake.connectDevice().type = "Connect - Tablet";
        HomeScreenActivity home = SignIn.home(fake).get(); // a tablet signs in as the account's "Connect - Tablet" device

        HomeDrawer.tap(home, R.string.settings);
        // On the tablet the chosen screen is hosted in a dialog fragment found by its tag.
        android.support.v4.app.DialogFragment detail = (android.support.v4.app.DialogFragment)
                home.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        assertTrue(detail.getDialog().isShowing());
        boolean settingsInside = false;
        // The settings screen is a child of the dialog fragment, so its child manager is searched.
        for (Fragment f : detail.getChildFragmentManager().getFragments()) {
            settingsInside |= f instanceof SettingsFragment;
        }
        assertTrue(settingsInside);
        // Nothing goes into the content frame, and the landing frame still holds messages.
        assertEquals(null, content(home));
        assertTrue(landing(home) instanceof MessagesFragment);
    }

    /**
     * Reads the fragment in the landing frame.
     */
    private static Fragment landing(HomeScreenActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
    }

    /**
     * Reads the fragment in the content frame, null when none was placed there.
     */
    private static Fragment content(HomeScreenActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
