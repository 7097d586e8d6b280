/*
 * Checks that a boot broadcast starts ForegroundNotificationService with a sign-in or sign-out
 * action, depending on whether a signed-in user outlasts a process restart. serviceStartedOnBoot
 * drains the services started earlier, sends BOOT_COMPLETED to this app's package, idles the app
 * and returns the next started service.
 */
package org.belrito.iris.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.belrito.iris.service.ForegroundNotificationService;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After a reboot the call-control notification comes back for a remembered user only. */
@RunWith(RobolectricTestRunner.class)
public class CommonReceiverTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() throws Exception {
        if (fake != null) fake.close();
    }

    private Intent serviceStartedOnBoot() {
        // Empties the recorded queue so that the next service taken afterwards can only come from
        // the boot.
        while (shadowOf(app).getNextStartedService() != null) {
            // what ran before the reboot
        }
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        SignIn.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundNotificationService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void aRememberedUserGetsTheNotificationBackAfterReboot() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        SignIn.signIn(fake);
        // The restart stands for the reboot; what the sign-in saved must carry across it for the
        // boot to sign in.
        SignIn.restartProcess();

        assertEquals("notification_signin", serviceStartedOnBoot().getAction());
    }

    @Test
    public void withoutSavedCredentialsTheNotificationIsSignedOut() {
        // No sign-in happens in this test, so the boot finds no saved credentials.
        assertEquals("notification_signout", serviceStartedOnBoot().getAction());
    }
}
