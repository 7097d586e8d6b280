/*
 * Walks the settings screens to the Anywhere location list and checks that adding, deleting and
 * first-sign-in registration reach the fake XSI server's anywhereLocations map, keyed by phone
 * number. openAnywhere is the shared path into the list: open settings, tap Calling, check for
 * DialingServiceFragment, tap the Anywhere entry, check for AnywhereFragment. The PreferenceScreen
 * helpers tap rows by title, type into and flip preferences, and report the fragment now shown.
 * That lets each step check which screen it reached before acting on it. The fake field is set by
 * each test and closed in the After hook.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.PreferenceScreen;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/**
 * BroadWorks Anywhere locations (Settings "Calling" → DialingServiceFragment → Anywhere →
 * AnywhereLocationFragment) and registering this phone's number at first sign-in
 * (PhoneNumberFragment, then PhoneNumberConfigFragment when the number has no Anywhere location),
 * against the XSI services/BroadWorksAnywhere resources of the fake.
 */
@RunWith(RobolectricTestRunner.class)
public class AnywhereFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;

    /**
     * Closes the fake only if the test got as far as starting it.
     */
    @After
    public void stop() throws Exception {
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void aLocationAddedInCallingSettingsIsCreatedOnTheServer() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        Fragment anywhere = openAnywhere(home);
        // Add location opens a new AnywhereLocationFragment; passing the shown fragment as the
        // assert message names what appeared instead if it fails.
        PreferenceScreen.tap(anywhere, home.getString(R.string.add_location));
        Fragment location = PreferenceScreen.shown(home);
        assertTrue(String.valueOf(location), location instanceof AnywhereLocationFragment);

        PreferenceScreen.type(location, home.getString(R.string.telephone_no), "2025550177");
        PreferenceScreen.type(location, home.getString(R.string.description), "Home phone");
        PreferenceScreen.flip(location, home.getString(R.string.active));
        // Saving should POST the location, so the fake's map gains an entry keyed by the typed
        // number.
        PreferenceScreen.save(location);

        Map<String, String> created = fake.anywhereLocations.get("2025550177");
        // The failure message includes the fake's request log to show what was sent instead.
        assertNotNull("POST services/BroadWorksAnywhere/Location: " + fake.requests(), created);
        assertEquals("Home phone", created.get("description"));
        assertEquals("true", created.get("active"));
        // After saving, the app returns to the list, and the new number's row reads the On string
        // because the location was flipped active.
        assertTrue(PreferenceScreen.shown(home) instanceof AnywhereFragment);
        assertEquals(home.getString(R.string.on), PreferenceScreen.value(anywhere, "2025550177"));
    }

    @Test
    public void aLocationIsDeletedFromItsScreen() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        Fragment anywhere = openAnywhere(home);
        // 2025550160 is a row already in the location list; tapping it opens that location's own
        // screen.
        PreferenceScreen.tap(anywhere, "2025550160");
        Fragment location = PreferenceScreen.shown(home);
        assertTrue(String.valueOf(location), location instanceof AnywhereLocationFragment);

        PreferenceScreen.tap(location, home.getString(R.string.delete_location));

        assertTrue(fake.answered("DELETE", "services/BroadWorksAnywhere/Location/2025550160"));
        assertFalse(fake.anywhereLocations.containsKey("2025550160"));
        // The list shown after the delete must no longer carry the number.
        assertFalse(org.belrito.iris.testing.Screen.texts(PreferenceScreen.list(PreferenceScreen.shown(home))).contains("2025550160"));
    }

    @Test
    public void aDeleteAnsweredAfterTheScreenIsGoneEndsQuietly() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ActivityController<HomeScreenActivity> controller = SignIn.home(fake);
        HomeScreenActivity home = controller.get();
        PreferenceScreen.tap(openAnywhere(home), "2025550160");
        Fragment location = PreferenceScreen.shown(home);

        // The click only starts the delete; the activity is torn down on the next line while the
        // request may still be pending.
        PreferenceScreen.row(location, home.getString(R.string.delete_location)).performClick();
        controller.pause().stop().destroy(); // the system ends the screen before the answer comes
        // settle lets the pending request run; the test passes only if the delete still reaches
        // the fake and nothing throws from the destroyed screen.
        AppProcess.settle();

        assertFalse(fake.anywhereLocations.containsKey("2025550160"));
    }

    @Test
    public void theNumberGivenAtFirstSignInBecomesAnAnywhereLocation() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // These two settings make sign-in give the home screen a launch_bwks extra of phone_number
        // and turn on the offer to register the number as a location.
        fake.config.phoneNumberStep = true;
        fake.config.extraRoot = "<settings><auto-configure-anywhere enabled=\"true\"/></settings>";
        Intent intent = SignIn.signIn(fake);
        assertEquals("phone_number", intent.getStringExtra("launch_bwks"));
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, intent).setup().get();
        // settle lets the home screen add its first-sign-in fragment before it is looked up by
        // tag.
        PreferenceScreen.settle();

        Fragment ask = home.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment");
        assertTrue(String.valueOf(ask), ask instanceof PhoneNumberFragment);
        ((EditText) ask.getView().findViewById(R.id.phone_number)).setText("2025550144");
        ask.getView().findViewById(R.id.continueBtn).performClick();
        PreferenceScreen.settle();

        // The entered number is stored in user preferences under uPhoneNo.
        assertEquals("2025550144", PreferenceUtil.getUserString("uPhoneNo", null));
        // The registration offer is looked up by the AutoConfigBwkSFragment tag, even though its
        // class is PhoneNumberConfigFragment.
        Fragment register = home.getSupportFragmentManager().findFragmentByTag("AutoConfigBwkSFragment");
        assertTrue("no location for the number yet, so the app offers to register it: " + register,
                register instanceof PhoneNumberConfigFragment);
        register.getView().findViewById(R.id.yesBtn).performClick();
        PreferenceScreen.settle();

        Map<String, String> created = fake.anywhereLocations.get("2025550144");
        assertNotNull("POST services/BroadWorksAnywhere/Location: " + fake.requests(), created);
        assertEquals("true", created.get("active"));
        // Accepting the offer must both create an active location for the number and remove the
        // offer fragment.
        assertFalse(register.isAdded());
    }

    /** Settings → "Calling" → "Anywhere" (the location list). */
    private static Fragment openAnywhere(HomeScreenActivity home) {
        // Each tap is followed by a check on the shown fragment, so a wrong screen fails here
        // rather than in a later step.
        PreferenceScreen.tap(PreferenceScreen.openSettings(home), home.getString(R.string.calling));
        Fragment calling = PreferenceScreen.shown(home);
        assertTrue(String.valueOf(calling), calling instanceof DialingServiceFragment);
        PreferenceScreen.tap(calling, home.getString(R.string.broadworks_anywhere));
        Fragment anywhere = PreferenceScreen.shown(home);
        assertTrue(String.valueOf(anywhere), anywhere instanceof AnywhereFragment);
        return anywhere;
    }
}
