/*
 * Signs in against a FakeXsiServer whose feature access code profile lists Call Retrieve as *11,
 * taps the drawer's pull-call shortcut, and checks that the placed call dials exactly that code.
 * Two waits order the test: first until the server has answered the FAC request the home screen
 * makes once loaded, then until CallController reports a current call.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrito.android.common.calls.controller.CallController;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.testing.XsiDocs;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** "Pull call" in the drawer moves a call from another device here by dialling the Call Retrieve code. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityCallPullTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        if (fake != null) fake.close();
    }

    @Test
    public void pullTheCallFromTheDrawerShortcut() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // Registered before sign-in so the home screen's FAC lookup finds the codes.
        fake.setDocument("profile/fac", XsiDocs.fac("Call Retrieve", "*11", "Directed Call Pickup", "*97"));
        ActivityController<HomeScreenActivity> home = SignIn.home(fake);
        SignIn.waitFor(() -> fake.answered("GET", "/profile/FAC") ? true : null); // the drawer's own check of the code, once the home screen has loaded
        // Lets work queued during loading finish before the tap, so the shortcut acts on a settled
        // screen.
        AppProcess.settle();

        home.get().findViewById(R.id.shortcut_pull_call_layout).performClick();
        CallController calls = CallController.getInstance();
        // The call is placed asynchronously, and waitFor returns once getCurrentCall is non-null.
        SignIn.waitFor(() -> calls.getCurrentCall());
        assertEquals("*11", calls.getCurrentCall().getOriginalDialedNumber());
        assertTrue(fake.answered("GET", "/profile/FAC"));
    }
}
