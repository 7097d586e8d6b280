/*
 * Runs the call-control notification service that the home screen asks for after sign-in, renders
 * its foreground notification's remote view, and clicks or inspects it. notificationAfterSignIn
 * enables the widget in the fake's config, signs in, and builds the service from the intent the
 * app started. Robolectric only records started services, so tests deliver later intents
 * themselves through withIntent and startCommand with rising start ids. startedService both finds
 * such an intent and drains the record, so a later call sees only newer starts.
 */
package org.belrito.iris.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.DeviceContacts;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.testing.XsiDocs;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The call-control notification ("move call here", transfer) the home screen starts after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundNotificationServiceTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() throws Exception {
        if (fake != null) fake.close();
    }

    /** Signed in with the call-control widget/notification on; runs the service the home screen started. */
    static ServiceController<ForegroundNotificationService> notificationAfterSignIn(FakeXsiServer fake) {
        // This must be set before SignIn.home, so that the config served at sign-in carries the
        // widget flag.
        fake.config.callControlWidget = true;
        SignIn.home(fake);
        // Lets sign-in's background work finish, so the home screen's service start is recorded
        // before it is looked up.
        AppProcess.settle();
        ServiceController<ForegroundNotificationService> service = Robolectric.buildService(ForegroundNotificationService.class,
                startedService("notification_signin_call_from")).create().startCommand(0, 1);
        AppProcess.settle();
        return service;
    }

    /** The last ForegroundNotificationService intent the app started with this action. */
    static Intent startedService(String action) {
        Intent intent;
        Intent found = null;
        // Drains the whole queue and keeps the last match. For example, with starts
        // [notification_signin, notification_signin_call_from, notification_signin_call_from] and
        // action notification_signin_call_from, the third one is returned. The queue is emptied
        // even when nothing matches.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        if (found == null) {
            throw new AssertionError("no service started with " + action);
        }
        return found;
    }

    private View notificationView(ServiceController<ForegroundNotificationService> service) {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Inflating the RemoteViews into a real view under a throwaway parent lets findViewById,
        // visibility checks and performClick work on it.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void moveTheCallHereFromTheNotification() throws Exception {
        DeviceContacts.install();
        fake = new FakeXsiServer().withClientLicence().start();
        // The feature access code list includes Call Retrieve, which is what allows the pull
        // button to be offered.
        fake.setDocument("profile/fac", XsiDocs.fac("Call Retrieve", "*11", "Directed Call Pickup", "*97"));
        // A call already up on another device, for the move to pull over.
        fake.calls.add("Bob Builder", "2025550102", null, null); // up on the desk phone
        ServiceController<ForegroundNotificationService> service = notificationAfterSignIn(fake);

        // The click only asks the app to start the service with notification_call_move; the next
        // line delivers that intent to the same service.
        notificationView(service).findViewById(R.id.tv_call_pull).performClick();
        service.withIntent(startedService("notification_call_move")).startCommand(0, 2);
        // The ternary turns false into null, so the wait continues until the retrieve request has
        // been answered.
        SignIn.waitFor(() -> fake.answered("PUT", "/calls/CallRetrieve") ? true : null);
        // the server calls the phone back from the callback number, which shows under the app's name
        assertEquals(app.getString(R.string.app_name), DeviceContacts.nameOf(app.getString(R.string.callback_number_string)));
    }

    @Test
    public void withoutTheCallRetrieveCodeTheNotificationOffersNoMove() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start(); // its FAC list has no "Call Retrieve"
        ServiceController<ForegroundNotificationService> service = notificationAfterSignIn(fake);

        View notification = notificationView(service);
        // Only the pull depends on the retrieve code; transfer stays visible without it.
        assertEquals(View.GONE, notification.findViewById(R.id.tv_call_pull).getVisibility());
        assertEquals(View.VISIBLE, notification.findViewById(R.id.tv_call_transfer).getVisibility());
    }

    @Test
    public void signingOutStopsTheNotification() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ServiceController<ForegroundNotificationService> service = notificationAfterSignIn(fake);

        // The sign-out intent is built here directly rather than taken from the recorded starts.
        service.withIntent(new Intent(app, ForegroundNotificationService.class).setAction("notification_signout")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
