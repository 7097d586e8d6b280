/*
 * These tests drive the call-control home-screen widget under Robolectric against a fake XSI
 * server. Each test starts the fake with a client licence, adds the calls it needs, then signs in
 * and places the widget. It then taps one widget button, runs the service request that the tap
 * started, and checks the fake's recorded requests, the app's broadcasts or the widget's message
 * text. widgetAfterSignIn is the only place that sets widgets and widget, so tap and message must
 * run after it.
 */
package org.belrito.iris.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.service.ForegroundNotificationService;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.DeviceContacts;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.testing.XsiCalls;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The call-control home-screen widget (move a call here, transfer two calls). */
@RunWith(RobolectricTestRunner.class)
public class CallFeatureWidgetProviderTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private int widget;

    @After
    public void stop() throws Exception {
        // fake is still null when a test fails before starting the server, and the check keeps
        // stop from throwing then.
        if (fake != null) fake.close();
    }

    /** Signed in with the widget allowed by the config, and the user puts the widget on the home screen. */
    private void widgetAfterSignIn() {
        DeviceContacts.install();
        // This is set before SignIn.home, so the widget switch is already on when sign-in runs.
        fake.config.callControlWidget = true;
        SignIn.home(fake);
        AppProcess.settle();
        // The empty loop drains every service start queued during sign-in, so the next
        // getNextStartedService call in tap returns the widget click's intent and not the sign-in
        // notification.
        while (shadowOf(app).getNextStartedService() != null) {
            // the home screen's sign-in notification
        }
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget returns the new widget's id, which getViewFor needs in tap and message.
        widget = widgets.createWidget(CallFeatureWidgetProvider.class, R.layout.widget_call_feature_layout);
        // The enabled broadcast is sent straight to the provider, as the system does when the
        // first instance is placed. SignIn.idle then lets the work it triggers finish.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, CallFeatureWidgetProvider.class));
        SignIn.idle();
    }

    /** The user taps a widget button; the service runs the request it was sent. */
    private void tap(int id, String action) {
        widgets.getViewFor(widget).findViewById(id).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(action, sent.getAction());
        // Robolectric does not run a started service by itself, so the test builds one from the
        // sent intent and calls create, then startCommand with flags 0 and startId 1.
        ServiceController<ForegroundNotificationService> service = Robolectric.buildService(ForegroundNotificationService.class, sent);
        service.create().startCommand(0, 1);
    }

    private String message() {
        View view = widgets.getViewFor(widget);
        // The message is null while container_text is hidden, so a wait comparing against
        // message() keeps polling until the text is shown.
        return view.findViewById(R.id.container_text).getVisibility() == View.VISIBLE
                ? ((TextView) view.findViewById(R.id.tv_msg_text)).getText().toString() : null;
    }

    @Test
    public void transferTheTwoCallsOfTheDeskPhoneFromTheWidget() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        XsiCalls.Call bob = fake.calls.add("Bob Builder", "2025550102", null, null);
        XsiCalls.Call carol = fake.calls.add("Carol Cruz", "2025550103", null, null);
        widgetAfterSignIn();

        tap(R.id.call_transfer_container, "widget_call_transfer");
        // The lambda gives null until the fake has answered a consult transfer with bob's call id
        // in the path and carol's as targetCallId.
        SignIn.waitFor(() -> fake.answered("PUT", "/calls/" + bob.callId + "/ConsultTransfer?targetCallId=" + carol.callId) ? true : null);
        String success = app.getString(R.string.widget_call_transfer_success);
        SignIn.waitFor(() -> {
            // Every broadcast sent so far is scanned for one whose UPDATE_MESSAGE extra carries
            // the success text.
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (success.equals(sent.getStringExtra("connect.widget.UPDATE_MESSAGE"))) {
                    return true;
                }
            }
            return null;
        });
        // Once the transfer succeeds, the fake holds neither call.
        assertTrue(fake.calls.list().isEmpty());
    }

    @Test
    public void movingWhenNoCallIsUpShowsTheMoveError() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // No call is added, so the move has nothing to pull.
        widgetAfterSignIn();

        tap(R.id.call_pull_container, "widget_call_move");
        // The widget shows the error followed by a space and the tap-to-continue text, for example
        // "<move error> <tap to continue>".
        String expected = app.getString(R.string.widget_call_move_error) + " " + app.getString(R.string.widget_tap_to_continue_text);
        SignIn.waitFor(() -> expected.equals(message()) ? true : null);
    }

    @Test
    public void transferWithOneCallShowsTheTransferError() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // Only one call exists, but a transfer joins two.
        fake.calls.add("Bob Builder", "2025550102", null, null);
        widgetAfterSignIn();

        tap(R.id.call_transfer_container, "widget_call_transfer");
        String expected = app.getString(R.string.widget_call_transfer_error) + " " + app.getString(R.string.widget_tap_to_continue_text);
        SignIn.waitFor(() -> expected.equals(message()) ? true : null);
        // With one call, no ConsultTransfer PUT may reach the fake at all.
        assertTrue(fake.requests("PUT", "ConsultTransfer").isEmpty());
    }
}
