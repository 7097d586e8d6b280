/*
 * Robolectric tests of the launch flow. The first test builds SplashActivity and follows the
 * intent it starts to EulaActivity, then builds that activity from the captured intent and accepts
 * the licence. It then checks that the choice was stored and that the tour is started next. The
 * second test changes the device build tags before launch and expects the splash screen to refuse
 * to go on.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import com.ikusicloud.SmartParrot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** A first launch shows the licence; accepting it is remembered and the tour starts. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstLaunchShowsEulaAndAcceptingStartsTheTour() {
        // setup() runs the activity through create, start and resume. With fresh preferences the
        // splash screen hands off to the licence screen and finishes itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Robolectric does not launch a started activity on its own, so the captured intent is
        // used to build EulaActivity as the app would receive it.
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, next).setup().get();
        WebView licence = eula.findViewById(R.id.legalWebView);
        // This only requires that some non-blank licence text was loaded into the web view, not
        // any exact content.
        assertFalse(shadowOf(licence).getLastLoadDataWithBaseURL().data.trim().isEmpty());
        Button accept = eula.findViewById(R.id.accept);
        // The accept button's label must be the eula_accept string, so the click below hits the
        // intended button.
        assertEquals(eula.getString(R.string.eula_accept), accept.getText().toString());

        accept.performClick();

        // Reading with a default of true means this passes only if accepting actually stored false
        // under EULA in the IRIS preferences.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("IRIS", 0).getBoolean("EULA", true));
        // Once the licence is accepted, the next activity is the tour and the licence screen
        // closes.
        assertEquals(IrisTourActivity.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
        assertTrue(eula.isFinishing());
    }

    /** The brand forbids rooted devices (should_prevent_running_on_rooted_device): the app only says so and closes. */
    @Test
    public void aRootedDeviceIsTurnedAway() {
        // This test uses build tags that include test-keys to present a rooted device.
        ShadowBuild.setTags("release-keys,test-keys");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(splash.getString(R.string.application_not_compatible_with_rooted_devices), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // No activity is started after the toast, so neither the licence nor the tour is reached.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
