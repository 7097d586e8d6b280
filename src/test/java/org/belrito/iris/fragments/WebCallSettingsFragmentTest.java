/*
 * Drives the call-settings screen against two local fakes: an XSI server that issues login tokens
 * and a web portal that serves the call-settings page. signInWithPortal starts both, puts the
 * portal's service entry into the XSI server's device config and signs in. Each test then taps the
 * preference, finds the WebView of the shown fragment through its shadow and waits for it to load.
 * stop closes whichever fakes exist after every test, the portal first.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeWebPortal;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.PreferenceScreen;
import org.belrito.iris.testing.SignIn;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web call-settings portal: Settings "Call settings" → WebCallSettingsFragment asks
 * the XSI server for a login token (profile/LoginToken), posts it with the user's details to the
 * portal URL of the device config and shows the portal's page in its WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCallSettingsFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private FakeWebPortal portal;

    /**
     * Either field is null when signInWithPortal failed before creating it.
     */
    @After
    public void stop() throws Exception {
        if (portal != null) {
            portal.close();
        }
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void thePortalOpensSignedInWithTheXspLoginToken() throws Exception {
        HomeScreenActivity home = signInWithPortal();
        PreferenceScreen.tap(PreferenceScreen.openSettings(home), home.getString(R.string.call_settings));
        Fragment screen = PreferenceScreen.shown(home);
        // On failure the message names the fragment that was shown instead.
        assertTrue(String.valueOf(screen), screen instanceof WebCallSettingsFragment);
        ShadowWebView web = shadowOf((WebView) screen.getView().findViewById(R.id.webview));
        // The supplier stays null until the fragment hands the WebView a page with a base URL.
        SignIn.waitFor(() -> web.getLastLoadDataWithBaseURL());

        assertTrue(fake.answered("POST", "profile/LoginToken"));
        JSONObject sent = portal.requests("POST", FakeWebPortal.CALL_SETTINGS).get(0).json();
        assertEquals(fake.user.userId, sent.getString("userId"));
        // The prefix is stripped, and the fake must confirm it issued the bare token, e.g.
        // "BroadWorksSSO abc" becomes "abc". The full header is the failure message.
        assertTrue(sent.getString("authorization"), fake.issued(sent.getString("authorization").replace("BroadWorksSSO ", "")));
        assertEquals(portal.page, web.getLastLoadDataWithBaseURL().data);
        assertEquals(portal.url() + FakeWebPortal.CALL_SETTINGS, web.getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void aPortalThatRefusesTheSessionIsTriedOnceMoreThenReported() throws Exception {
        HomeScreenActivity home = signInWithPortal();
        // The portal refuses the next two call-settings posts, so the first attempt and its single
        // retry both fail.
        portal.refuseCallSettings.set(2);
        PreferenceScreen.tap(PreferenceScreen.openSettings(home), home.getString(R.string.call_settings));
        Fragment screen = PreferenceScreen.shown(home);
        ShadowWebView web = shadowOf((WebView) screen.getView().findViewById(R.id.webview));
        // The error page arrives through loadData, which has no base URL, so the test waits on
        // that call instead.
        SignIn.waitFor(() -> web.getLastLoadData());

        assertEquals(2, portal.requests("POST", FakeWebPortal.CALL_SETTINGS).size());
        assertTrue(web.getLastLoadData().data, web.getLastLoadData().data.contains("<p>"));
        assertEquals(null, web.getLastLoadDataWithBaseURL());
    }

    private HomeScreenActivity signInWithPortal() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        portal = new FakeWebPortal(fake).start();
        // This must follow the portal's start, which supplies its URL, and come before sign-in, so
        // that the served config carries the portal.
        fake.config.extraServices = portal.webCallSettings();
        return SignIn.home(fake).get();
    }
}
