package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeWebPortal;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.PreferenceScreen;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Hub: with a uchub section in the device config, Settings shows "Hub"; its screen
 * (HubSettingsFragment → HubFragment in settings mode 15) gets a hub token from the hub server in
 * exchange for the XSI login token, keeps the hub's session cookie and opens the hub settings page.
 */
@RunWith(RobolectricTestRunner.class)
public class HubSettingsFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private FakeWebPortal hub;

    @After
    public void stop() throws Exception {
        if (hub != null) {
            hub.close();
        }
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void hubSettingsOpenWithTheHubTokenGotForTheXspToken() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        hub = new FakeWebPortal(fake).start();
        // Without a uchub section in the device config, Settings shows no "Hub" entry.
        fake.config.extraRoot = hub.hub();
        HomeScreenActivity home = SignIn.home(fake).get();

        PreferenceScreen.tap(PreferenceScreen.openSettings(home), home.getString(R.string.UC_One_Hub));
        Fragment screen = PreferenceScreen.shown(home);
        assertTrue(String.valueOf(screen), screen instanceof HubSettingsFragment);
        Fragment page = screen.getChildFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(page), page instanceof HubFragment);
        // The URL is only known once the web view has loaded it, so this polls.
        String url = SignIn.waitFor(() -> shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());

        // The first hub login carries the XSI login token in xspLoginToken.
        String xspToken = hub.requests("POST", FakeWebPortal.HUB_LOGIN).get(0).json().getString("xspLoginToken");
        // The token must be one the XSI fake actually issued, so the exchange used the real login
        // token.
        assertTrue(fake.issued(xspToken));
        // "&mode=15" means mode follows another query parameter; it cannot be the first one after
        // "?".
        assertTrue(url, url.startsWith(hub.url() + FakeWebPortal.HUB_SETTINGS + "?") && url.contains("&mode=15"));
        // The hub's session cookie must be stored for host localhost with the token the hub
        // returned.
        assertEquals("hubsession=" + hub.hubToken, CookieManager.getInstance().getCookie("localhost"));
        // HubManager posts the heartbeat on its own executor once it holds the hub token, unordered with the page load
        SignIn.waitFor(() -> hub.requests("POST", FakeWebPortal.HUB_HEARTBEAT).isEmpty() ? null : Boolean.TRUE);
        // The heartbeat must carry the same hub token the login returned.
        assertEquals(hub.hubToken, hub.requests("POST", FakeWebPortal.HUB_HEARTBEAT).get(0).json().getString("hubLoginToken"));
    }
}
