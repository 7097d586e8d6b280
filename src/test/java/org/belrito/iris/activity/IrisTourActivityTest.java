package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.fragments.IrisTourFragment;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.BrandFlags;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * End of the first run: the tour page (tutorial.html) talks to the app through its "Android"
 * bridge; its last button calls tourCompleted, which opens pre-login or the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class IrisTourActivityTest {
    @Rule
    public final AppProcess process = new AppProcess();

    @Test
    public void finishingTheTourOpensTheLoginScreen() throws Exception {
        IrisTourActivity tour = startTour();
        Object bridge = bridge(tour);
        // Page index 0 maps to the first page's title.
        assertEquals(tour.getString(R.string.tutorial_page1_title), call(bridge, "getTourTitle", 0));
        assertEquals(tour.getString(R.string.skip), call(bridge, "getSkipText"));

        call(bridge, "tourCompleted", 2);
        SignIn.idle();

        Intent next = shadowOf(tour).getNextStartedActivity();
        assertEquals(com.belrito.android.common.login.LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SignIn.ACTION_LOGIN, next.getAction());
        assertTrue(tour.isFinishing());
    }

    /**
     * The rule at the tour's end: a brand built with self-activation sends a new user to pre-login
     * (access code), but once self-activation is recorded the tour goes to the login screen.
     */
    @Test
    public void withSelfActivationTheTourLeadsToPreLoginUntilActivated() throws Exception {
        // This brand flag stays set for both tours below.
        BrandFlags.set(R.bool.ucaasSelfActivationEnabled, true);
        IrisTourActivity tour = startTour();
        call(bridge(tour), "tourCompleted", 2);
        SignIn.idle();
        assertEquals(PreLoginActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tour.isFinishing());

        // Recorded between the tours, so only the second tour sees self-activation as done.
        PreferenceUtil.putGlobalBoolean("SELF_ACTIVATION", true);
        tour = startTour();
        call(bridge(tour), "tourCompleted", 2);
        SignIn.idle();
        assertEquals(SignIn.ACTION_LOGIN, shadowOf(tour).getNextStartedActivity().getAction());
    }

    static IrisTourActivity startTour() {
        IrisTourActivity tour = Robolectric.buildActivity(IrisTourActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IrisTourActivity.class)).setup().get();
        SignIn.idle();
        return tour;
    }

    /** The object the page reaches as "Android" in the tour fragment's WebView. */
    static Object bridge(IrisTourActivity tour) {
        IrisTourFragment fragment = (IrisTourFragment) tour.getSupportFragmentManager().findFragmentByTag(IrisTourFragment.TAG);
        WebView page = fragment.getView().findViewById(R.id.loadTour);
        // Fails early when the fragment loaded another page than the tour.
        assertEquals("file:///android_asset/tutorial.html", shadowOf(page).getLastLoadedUrl());
        return shadowOf(page).getJavascriptInterface("Android");
    }

    static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            // Matches by name and argument count only, and the first declared match wins. Boxed
            // arguments are unboxed by invoke, and setAccessible allows a non-public bridge.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        // No method matched, so the test fails with the name it asked for.
        throw new NoSuchMethodException(name);
    }
}
