/*
 * Checks the web links the app builds from the device config that the XSI fake serves. Each test
 * starts the fake, puts side-menu web-button XML into config.extraServices through the webButton
 * and link builders, signs in, and then follows a link. It asserts where the link lands, either as
 * a VIEW Intent taken from SignIn.nextStarted or as a URL loaded into an in-app WebView. The tests
 * cover "%(...)" placeholders filled with the signed-in user's values, list versus direct buttons,
 * links opened in the main target, a kept-loaded page that is cached, the web landing page and
 * links that page hands back to the app.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.HomeDrawer;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.util.IrisUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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
        // Each test creates its own fake, so fake stays null if a test fails before assigning it.
        if (fake != null) {
            fake.close();
        }
    }

    /**
     * Type "list" shows the links on a Support links screen; type "direct" puts each link in the
     * drawer, as the tests below show.
     */
    private static String webButton(String type, String links) {
        return "<side-menu><web-button enabled=\"true\" type=\"" + type + "\">" + links + "</web-button></side-menu>";
    }

    /**
     * The target attribute is written only when it is non-null. "&" is escaped because the URL
     * sits in XML text, so "?user=%(BWUserID)&name=%(FirstName)" is written with "&amp;" and comes
     * back as "&" once the config is parsed. The title is not escaped.
     */
    private static String link(String ref, String target, String title, String url) {
        return "<link ref=\"" + ref + "\"" + (target != null ? " target=\"" + target + "\"" : "") + ">"
                + "<url>" + url.replace("&", "&amp;") + "</url><title>" + title + "</title></link>";
    }

    @Test
    public void supportLinkOpensInTheBrowserWithTheUsersValues() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // The config is changed before sign-in so that the config fetched during sign-in already
        // holds the web button.
        fake.config.extraServices = webButton("list",
                link("kb", null, "Knowledge base", fake.url() + "/kb?user=%(BWUserID)&name=%(FirstName)")
                + link("desk", "main", "Service desk", fake.url() + "/desk"));
        HomeScreenActivity home = SignIn.home(fake).get();

        HomeDrawer.tap(home, R.string.support_links);
        Fragment links = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView list = links.getView().findViewById(R.id.weblink_list);
        // Two link elements in a list button give two rows.
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        // The first row has no target, so tapping it starts an activity; the wait returns that
        // Intent.
        Intent browser = SignIn.waitFor(() -> SignIn.nextStarted(null));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Both placeholders were replaced, %(BWUserID) with the user's id and %(FirstName) with
        // the first name.
        assertEquals(fake.url() + "/kb?user=alice@example.test&name=Alice", browser.getDataString());
    }

    @Test
    public void directLinksAreDrawerRowsAndAMainTargetOpensInsideTheApp() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // A string replace adds enabled="false" to the second link only.
        fake.config.extraServices = webButton("direct", link("desk", "main", "Service desk", fake.url() + "/desk?u=%(BWUserID)")
                + link("off", null, "Retired", fake.url() + "/old").replace("<link ", "<link enabled=\"false\" "));
        HomeScreenActivity home = SignIn.home(fake).get();
        List<String> rows = HomeDrawer.titles(home);
        // With direct links there is no Support links row, and the disabled link gets no drawer
        // row.
        assertFalse(rows.contains(home.getString(R.string.support_links)));
        assertFalse(rows.contains("Retired"));

        HomeDrawer.tap(home, "Service desk");
        WebLinkDialog dialog = (WebLinkDialog) home.getSupportFragmentManager().findFragmentByTag(WebLinkDialog.TAG);
        WebView page = dialog.getView().findViewById(R.id.webview);
        // The main target opens in a WebLinkDialog's WebView with the placeholder filled, and no
        // activity is started.
        assertEquals(fake.url() + "/desk?u=alice@example.test", shadowOf(page).getLastLoadedUrl());
        assertNull(SignIn.nextStarted(null));
    }

    @Test
    public void aKeptLinkPageWithAnImageThatFailsStaysLoaded() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.config.extraServices = webButton("direct", link("desk", "main", "Service desk", fake.url() + "/desk")
                .replace("<link ", "<link keep-loaded=\"true\" "));
        HomeScreenActivity home = SignIn.home(fake).get();
        HomeDrawer.tap(home, "Service desk");
        WebLinkDialog dialog = (WebLinkDialog) home.getSupportFragmentManager().findFragmentByTag(WebLinkDialog.TAG);
        WebView page = dialog.getView().findViewById(R.id.webview);

        // the WebView loads the page, and one image on it is on a host that cannot be found
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, fake.url() + "/desk", null);
        // The error is for a sub-resource request (isForMainFrame false) with a host-lookup
        // failure, not for the page itself.
        client.onReceivedError(page, image(fake.url() + "/logo.png"), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        client.onPageFinished(page, fake.url() + "/desk");

        // The same WebView instance must still be cached under the page URL after the failed
        // image.
        assertSame(page, IrisUtils.getCachedWebView(fake.url() + "/desk"));
    }

    /**
     * A GET request for a sub-resource: not the main frame, not a redirect, no gesture, no
     * headers.
     */
    private static WebResourceRequest image(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return false;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void tokenPlaceholderIsFilledWithALoginTokenFromXsi() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.config.extraServices = webButton("direct", link("portal", null, "Portal", fake.url() + "/portal?token=%(BWToken)"));
        HomeScreenActivity home = SignIn.home(fake).get();

        HomeDrawer.tap(home, "Portal");
        Intent browser = SignIn.waitFor(() -> SignIn.nextStarted(null));
        // A %(BWToken) placeholder makes the app POST to profile/LoginToken before opening the
        // link. The URL is passed as the assertion message so a failure shows what was opened.
        assertTrue(fake.answered("POST", "profile/LoginToken"));
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(fake.url() + "/portal?token=ey"));
    }

    @Test
    public void webLandingPageLoadsTheConfiguredPageAndWeblinkRefsOpenTheirLink() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // landingPage "web-view" makes the landing screen a WebPageFragment in menu_frame, loading
        // landingUrl with its placeholder filled.
        fake.config.landingPage = "web-view";
        fake.config.landingUrl = fake.url() + "/landing?user=%(BWUserID)";
        fake.config.extraServices = webButton("direct", link("kb", null, "Knowledge base", fake.url() + "/kb"));
        HomeScreenActivity home = SignIn.home(fake).get();

        Fragment landing = home.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        // The fragment found is passed as the message so a failure names it.
        assertTrue(String.valueOf(landing), landing instanceof WebPageFragment);
        WebView page = landing.getView().findViewById(R.id.webview);
        assertEquals(fake.url() + "/landing?user=alice@example.test", shadowOf(page).getLastLoadedUrl());
        // a link in the page the user follows, handed over by the WebView
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "connect://weblink?ref=KB"));
        // The ref "KB" in the link picked the link whose ref is "kb", so refs are matched without
        // regard to case. Returning true above means the WebView does not load that URL itself.
        Intent browser = SignIn.waitFor(() -> SignIn.nextStarted(null));
        assertEquals(fake.url() + "/kb", browser.getDataString());

        // a link the page opens in a new window goes to the browser
        Message created = Message.obtain(new Handler(Looper.getMainLooper()));
        created.obj = page.new WebViewTransport();
        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, created));
        WebView window = ((WebView.WebViewTransport) created.obj).getWebView();
        // Any URL the new window tries to load is overridden and opened in the browser instead.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, fake.url() + "/news"));
        assertEquals(fake.url() + "/news", SignIn.waitFor(() -> SignIn.nextStarted(null)).getDataString());
    }
}
