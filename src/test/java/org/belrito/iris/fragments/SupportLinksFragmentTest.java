package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.HomeDrawer;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.util.List;
import org.robolectric.RobolectricTestRunner;

/**
 * Support links, the web landing page and in-app web links, all from the device config the
 * fake DMS serves (services/side-menu/web-button, deployment-model link).
 */
@RunWith(RobolectricTestRunner.class)
public class SupportLinksFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        if (fake != null) {
            fake.close();
        }
    }

    private static String webButton(String type, String links) {
        return "<side-menu><web-button enabled=\"true\" type=\"" + type + "\">" + links + "</web-button></side-menu>";
    }

    private static String link(String ref, String target, String title, String url) {
        return "<link ref=\"" + ref + "\"" + (target != null ? " target=\"" + target + "\"" : "") + ">"
                + "<url>" + url.replace("&", "&amp;") + "</url><title>" + title + "</title></link>";
    }

    @Test
    public void supportLinkOpensInTheBrowserWithTheUsersValues() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.config.extraServices = webButton("list",
                link("kb", null, "Knowledge base", fake.url() + "/kb?user=%(BWUserID)&name=%(FirstName)")
                + link("desk", "main", "Service desk", fake.url() + "/desk"));
        HomeScreenActivity home = SignIn.home(fake).get();

        HomeDrawer.tap(home, R.string.support_links);
        Fragment links = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView list = links.getView().findViewById(R.id.weblink_list);
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        Intent browser = SignIn.waitFor(() -> SignIn.nextStarted(null));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(fake.url() + "/kb?user=alice@example.test&name=Alice", browser.getDataString());
    }

    @Test
    public void directLinksAreDrawerRowsAndAMainTargetOpensInsideTheApp() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.config.extraServices = webButton("direct", link("desk", "main", "Service desk", fake.url() + "/desk?u=%(BWUserID)")
                + link("off", null, "Retired", fake.url() + "/old").replace("<link ", "<link enabled=\"false\" "));
        HomeScreenActivity home = SignIn.home(fake).get();
        List<String> rows = HomeDrawer.titles(home);
        assertFalse(rows.contains(home.getString(R.string.support_links)));
        assertFalse(rows.contains("Retired"));

        HomeDrawer.tap(home, "Service desk");
        WebLinkDialog dialog = (WebLinkDialog) home.getSupportFragmentManager().findFragmentByTag(WebLinkDialog.TAG);
        WebView page = dialog.getView().findViewById(R.id.webview);
        assertEquals(fake.url() + "/desk?u=alice@example.test", shadowOf(page).getLastLoadedUrl());
        assertNull(SignIn.nextStarted(null));
    }

    @Test
    public void tokenPlaceholderIsFilledWithALoginTokenFromXsi() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.config.extraServices = webButton("direct", link("portal", null, "Portal", fake.url() + "/portal?token=%(BWToken)"));
        HomeScreenActivity home = SignIn.home(fake).get();

        HomeDrawer.tap(home, "Portal");
        Intent browser = SignIn.waitFor(() -> SignIn.nextStarted(null));
        assertTrue(fake.answered("POST", "profile/LoginToken"));
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(fake.url() + "/portal?token=ey"));
    }

    @Test
    public void webLandingPageLoadsTheConfiguredPageAndWeblinkRefsOpenTheirLink() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.config.landingPage = "web-view";
        fake.config.landingUrl = fake.url() + "/landing?user=%(BWUserID)";
        fake.config.extraServices = webButton("direct", link("kb", null, "Knowledge base", fake.url() + "/kb"));
        HomeScreenActivity home = SignIn.home(fake).get();

        Fragment landing = home.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        assertTrue(String.valueOf(landing), landing instanceof WebPageFragment);
        WebView page = landing.getView().findViewById(R.id.webview);
        assertEquals(fake.url() + "/landing?user=alice@example.test", shadowOf(page).getLastLoadedUrl());
        // a link in the page the user follows, handed over by the WebView
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "connect://weblink?ref=KB"));
        Intent browser = SignIn.waitFor(() -> SignIn.nextStarted(null));
        assertEquals(fake.url() + "/kb", browser.getDataString());
    }
}
