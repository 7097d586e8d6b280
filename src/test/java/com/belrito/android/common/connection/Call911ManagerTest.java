/*
 * Tests the emergency-location flow. servers starts a FakeXsiServer and a FakeE911Server for the
 * same user's credentials and puts the E911 emergency-dialing block into the XSI config; required
 * selects between the update-location dialog and the basic accept dialog. The login tests go
 * through SignIn.provisioningScreen, tap dialog buttons by their string resources, and follow the
 * intents the app starts, fetching browser URLs from the E911 server as the user's confirmation.
 * The dialling tests switch off one flag in that block by string replacement and then dial 911
 * with and without mobile service. @After closes whichever servers were started.
 */
package com.belrito.android.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeE911Server;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.HomeDrawer;
import org.belrito.iris.testing.Rows;
import org.belrito.iris.testing.Screen;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The emergency (911) location confirmed at login against the E911 service (through the
 * call911 stand-in), updated from Settings, and emergency numbers in dialling.
 */
@RunWith(RobolectricTestRunner.class)
public class Call911ManagerTest {
    @Rule
    public final AppProcess process = new AppProcess();
    /**
     * Used for resource strings and system services throughout.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeXsiServer fake;
    private FakeE911Server e911;

    @After
    public void stop() throws Exception {
        if (fake != null) fake.close();
        if (e911 != null) e911.close();
    }

    private void servers(boolean required) throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // The E911 server receives the XSI user's id and password, so both servers serve the same
        // account.
        e911 = new FakeE911Server(fake.user.userId, fake.user.password).start();
        // Replaces extraServices with the emergency-dialing XML; the dialling tests later edit
        // this string in place.
        fake.config.extraServices = e911.emergencyDialing(required);
    }

    /**
     * Polls until the latest dialog is an instance of type and is showing. Dialog.class accepts
     * any dialog, while AlertDialog.class waits for an alert that follows an earlier dialog.
     */
    private static Dialog dialogShowing(Class<? extends Dialog> type) {
        return SignIn.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return type.isInstance(d) && d.isShowing() ? d : null;
        });
    }

    /**
     * Finds the view whose text equals the resource string and clicks it, so a label change in the
     * resources would break the lookup.
     */
    private void tap(Dialog dialog, int text) {
        Screen.withText(dialog.getWindow().getDecorView(), app.getString(text)).performClick();
    }

    /**
     * Guards against a null intent and against implicit intents such as the ACTION_VIEW browser
     * intent, which carry no component.
     */
    private static boolean isHome(Intent intent) {
        return intent != null && intent.getComponent() != null
                && HomeScreenActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    @Test
    public void confirmTheEmergencyLocationAtLogin() throws Exception {
        servers(true);
        SignIn.provisioningScreen(fake, fake.user.userId, fake.user.password);

        tap(dialogShowing(Dialog.class), R.string.update_911_location);
        // nextStarted(null) takes the next started intent of any target; here it is the browser
        // intent for the confirmation page.
        Intent browser = SignIn.waitFor(() -> SignIn.nextStarted(null));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Fetching the page the app opened is what confirms the location; a 200 status means the
        // E911 server accepted it.
        assertEquals(200, FakeE911Server.browserOpens(browser.getDataString())); // the user confirms in the browser
        AlertDialog updated = (AlertDialog) dialogShowing(AlertDialog.class);
        assertEquals(app.getString(R.string.location_updated_successfully), shadowOf(updated).getMessage().toString());
        updated.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(isHome(SignIn.waitFor(() -> SignIn.nextStarted(null))));
        // The E911 server must have recorded the confirmation, not just the app reaching the home
        // screen.
        assertTrue(e911.confirmed());
    }

    @Test
    public void cancellingAfterTheLocationServiceFailedEndsTheLogin() throws Exception {
        servers(true);
        // With the location service unavailable, the update step fails and a retry dialog appears.
        e911.available = false;
        SignIn.provisioningScreen(fake, fake.user.userId, fake.user.password);

        tap(dialogShowing(Dialog.class), R.string.update_911_location);
        // The retry dialog is identified by its message text rather than by its type, since the
        // first dialog was also a plain Dialog.
        Dialog retry = SignIn.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && Screen.texts(d.getWindow().getDecorView())
                    .contains(app.getString(R.string.unable_to_validate_location)) ? d : null;
        });
        tap(retry, R.string.call_cancel);
        Intent next = SignIn.waitFor(() -> SignIn.nextStarted(null));
        // Cancelling here ends sign-in with ACTION_LOGIN_FAILED instead of going on to the home
        // screen.
        assertEquals(SignIn.ACTION_LOGIN_FAILED, next.getAction());
    }

    @Test
    public void theBasicLocationDialogIsAcceptedWithoutTheLocationService() throws Exception {
        servers(false);
        SignIn.provisioningScreen(fake, fake.user.userId, fake.user.password);

        tap(dialogShowing(Dialog.class), R.string.accept);
        assertTrue(isHome(SignIn.waitFor(() -> SignIn.nextStarted(null))));
        // Accepting the basic dialog must not send any request to the E911 server.
        assertTrue(e911.requests().isEmpty());
    }

    @Test
    public void updateTheLocationFromSettingsOpensTheConfirmationPage() throws Exception {
        servers(true);
        SignIn.provisioningScreen(fake, fake.user.userId, fake.user.password);
        tap(dialogShowing(Dialog.class), R.string.update_911_location);
        // The confirmation URL is kept so it can be compared with the page that Settings opens
        // later.
        String confirmPage = SignIn.waitFor(() -> SignIn.nextStarted(null)).getDataString();
        FakeE911Server.browserOpens(confirmPage);
        ((AlertDialog) dialogShowing(AlertDialog.class)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The started home intent is only recorded, so the activity is built from it with
        // Robolectric; idle then lets its setup finish.
        Intent homeIntent = SignIn.waitFor(() -> SignIn.nextStarted(HomeScreenActivity.class));
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, homeIntent).setup().get();
        SignIn.idle();

        HomeDrawer.tap(home, R.string.settings);
        RecyclerView settings = home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()
                .findViewById(R.id.recycler_view);
        Rows.withText(settings, app.getString(R.string.update_911_location)).performClick();
        Intent browser = SignIn.waitFor(() -> SignIn.nextStarted(null));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Settings must open the same confirmation page that was used at login.
        assertEquals(confirmPage, browser.getDataString());
    }

    @Test
    public void anEmergencyNumberGoesToThePhoneDialerThenOffersWifi() throws Exception {
        servers(true);
        // Sets enabled to false on the element whose enabled attribute directly precedes a url
        // element in the emergency block, before sign-in reads the config.
        fake.config.extraServices = fake.config.extraServices.replace("enabled=\"true\"><url", "enabled=\"false\"><url");
        ActivityController<HomeScreenActivity> home = SignIn.home(fake);
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        // With the mobile network in service, dialling 911 hands the number to the phone dialer,
        // and no VoIP call is created.
        shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(inService);

        DialManager.getInstance().dialNumber(home.get(), "911", 1);
        Intent dialer = SignIn.waitFor(() -> SignIn.nextStarted(null));
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals("tel:911", dialer.getDataString());
        assertTrue(CallController.getInstance().getAllCalls().isEmpty());

        // Pausing and resuming the home activity plays the return from the phone dialer, which
        // leads to the Wi-Fi offer in DialogActivity.
        home.pause().resume(); // back from the phone dialer: the call can go over Wi-Fi instead
        Intent offer = SignIn.waitFor(() -> SignIn.nextStarted(DialogActivity.class));
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, offer).setup().get();
        Screen.withText(dialog.getWindow().getDecorView(), app.getString(R.string.call)).performClick();
        // Returns once a current call exists.
        SignIn.waitFor(() -> CallController.getInstance().getCurrentCall());
        assertEquals("911", CallController.getInstance().getCurrentCall().getOriginalDialedNumber());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void withoutMobileServiceAnEmergencyNumberIsCalledOverVoip() throws Exception {
        servers(true);
        fake.config.extraServices = fake.config.extraServices.replace("enabled=\"true\"><url", "enabled=\"false\"><url");
        ActivityController<HomeScreenActivity> home = SignIn.home(fake);

        // Unlike the previous test, no in-service state is set, so 911 goes out as a VoIP call.
        DialManager.getInstance().dialNumber(home.get(), "911", 1);
        SignIn.waitFor(() -> CallController.getInstance().getCurrentCall());
        assertEquals("911", CallController.getInstance().getCurrentCall().getOriginalDialedNumber());
        Intent started;
        // Drains every remaining started intent and fails if any of them is a dial intent.
        while ((started = SignIn.nextStarted(null)) != null) {
            assertFalse(Intent.ACTION_DIAL.equals(started.getAction()));
        }
    }
}
