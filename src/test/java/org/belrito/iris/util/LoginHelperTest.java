package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.receiver.CommonReceiver;
import org.belrito.iris.service.ForegroundNotificationService;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Automatic / fast re-login after the process died (launcher, restored home screen, boot).
 * Fast sign-in needs the device's push registration: FCM is outside the app, so the test plays it by
 * issuing a token through the Firebase stand-in (FirebaseInstanceId.issue) before the first sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginHelperTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private FakeUmsServer ums;

    /**
     * ums is closed before fake, the reverse of the order they are started in. Each field stays
     * null if its server failed to start, so the null checks keep a failed setup from adding a
     * second error.
     */
    @After
    public void stop() throws Exception {
        if (ums != null) {
            ums.close();
        }
        if (fake != null) {
            fake.close();
        }
    }

    /** Launcher → home screen restored by fast sign-in: stored credentials and profile, no login screen. */
    @Test
    public void afterARestartTheLauncherSignsInAgainWithoutAsking() throws Exception {
        // mark is the number of requests made before the restart. Checks through since() and
        // answeredSince() only look at later requests, so traffic from the first sign-in never
        // counts.
        int mark = signedInThenRestarted();

        HomeScreenActivity screen = launch();
        // Status 100 is signed in. The other tests wait for 101 (offline) and 102 (refused).
        SignIn.waitFor(() -> PreferenceUtil.getUserInt("LOGIN_STATUS", 0) == 100 ? Boolean.TRUE : null);

        assertFalse(screen.isFinishing());
        assertNull(SignIn.nextStarted(com.belrito.android.common.login.LoginActivity.class));
        assertTrue(answeredSince(mark, "GET", "/com.belrito.xsi-actions/v2.0/versions"));
        assertTrue(answeredSince(mark, "GET", "/user/alice@example.test/services"));
        assertTrue(answeredSince(mark, "GET", "/dms/alice_connect/config.xml"));
        assertTrue(since(mark, "GET", "/profile/").stream().noneMatch(r -> r.path.endsWith("/profile/"))); // the stored profile serves
    }

    /** Without a network the restored home screen stays up signed in offline (status 101) and tries no sign-in. */
    @Test
    public void offlineTheRestoredHomeScreenWaitsWithoutAServer() throws Exception {
        int mark = signedInThenRestarted();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the shadowed ConnectivityManager reports no connection at
        // all.
        shadowOf(cm).setActiveNetworkInfo(null);

        HomeScreenActivity screen = launch();
        SignIn.waitFor(() -> PreferenceUtil.getUserInt("LOGIN_STATUS", 0) == 101 ? Boolean.TRUE : null);
        // Lets queued work run after status 101, so a late sign-in attempt would show up before
        // the check.
        AppProcess.settle();

        assertFalse(screen.isFinishing());
        assertTrue(since(mark, null, "/versions").isEmpty());
    }

    /** The password was changed elsewhere: fast sign-in is refused (status 102) and the user signs in again. */
    @Test
    public void aPasswordChangedElsewhereSendsTheUserBackToSignIn() throws Exception {
        int mark = signedInThenRestarted();
        // The stored credentials still hold the old password, so they no longer match the fake's
        // user.
        fake.user.password = "Changed-On-Portal-9";

        HomeScreenActivity screen = launch();
        Intent login = SignIn.waitFor(() -> SignIn.nextStarted(com.belrito.android.common.login.LoginActivity.class));

        assertEquals(SignIn.ACTION_LOGIN, login.getAction());
        assertEquals(102, PreferenceUtil.getUserInt("LOGIN_STATUS", 0));
        assertTrue(screen.isFinishing());
        // The first versions request after the mark is the refused fast sign-in. get(0) throws if
        // none was made.
        assertEquals(401, since(mark, "GET", "/com.belrito.xsi-actions/v2.0/versions").get(0).status);
    }

    /**
     * At boot the ongoing notification shows the user signed in while credentials are stored (tapping it
     * opens the app, which signs in as above). The signed-out case: HomeScreenActivitySignOutTest.
     */
    @Test
    public void atBootTheNotificationShowsTheUserStillSignedIn() throws Exception {
        // The request mark is not needed because this test only checks the service.
        signedInThenRestarted();
        ForegroundNotificationService service = boot("notification_signin");

        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(R.layout.custom_notification_nougat_view, shadowOf(service).getLastForegroundNotification().contentView.getLayoutId());
    }

    /** BOOT_COMPLETED reaches the receiver; the service it starts (with the expected action) handles it. */
    private static ForegroundNotificationService boot(String expectedAction) {
        Context app = RuntimeEnvironment.getApplication();
        new CommonReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Takes the intent off Robolectric's queue of started services. If the receiver started
        // nothing, this is null and the next line throws.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(expectedAction, started.getAction());
        // Runs onCreate and then onStartCommand with flags 0 and startId 1, in the order the
        // system uses.
        return Robolectric.buildService(ForegroundNotificationService.class, started).create().startCommand(0, 1).get();
    }

    /** Signed in (with the push registration fast sign-in needs), then the process dies; returns the request mark. */
    private int signedInThenRestarted() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = new FakeUmsServer().start(fake);
        FirebaseInstanceId.issue("fcm-registration-1");
        SignIn.signIn(fake);
        // Restarting before the token is stored would leave no push registration for fast sign-in.
        SignIn.waitFor(() -> PreferenceUtil.getUserString("KEY_GCM_TOKEN", null));
        SignIn.restartProcess();
        return fake.requests().size();
    }

    /** The launcher opens the home screen (auto-login), which is built as Android would. */
    private static HomeScreenActivity launch() {
        // The splash screen only starts the home screen. The home screen is then built from the
        // intent it sent.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent home = SignIn.nextStarted(HomeScreenActivity.class);
        return Robolectric.buildActivity(HomeScreenActivity.class, home).setup().get();
    }

    /**
     * Matching requests from the whole log, narrowed to positions mark and later. Example: mark 5
     * with 8 requests keeps only matches among requests 5 to 7.
     */
    private List<FakeXsiServer.Request> since(int mark, String method, String path) {
        List<FakeXsiServer.Request> all = fake.requests(method, path);
        all.retainAll(fake.requests().subList(mark, fake.requests().size()));
        return all;
    }

    private boolean answeredSince(int mark, String method, String path) {
        for (FakeXsiServer.Request r : since(mark, method, path)) {
            // Only statuses 200 to 299 count, so a 401 or a redirect does not.
            if (r.status / 100 == 2) {
                return true;
            }
        }
        return false;
    }

}
