/*
 * Signs in against a fake XSI server that reports a password expiring in three days. It opens the
 * drawer's notification panel, builds the list screen from the intent the panel starts, and clears
 * the warning there. The fake server is created inside the test and closed in the @After method,
 * so a failing test still releases it.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.HomeDrawer;
import org.belrito.iris.testing.Rows;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * System notifications: what the app raised (here the server's password-expiry warning)
 * shows on the drawer's notification panel, which opens SystemNotificationsActivity listing it.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemNotificationsActivityTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void passwordExpiryWarningIsListedFromTheDrawerPanel() throws Exception {
        fake = new FakeXsiServer().withClientLicence();
        // This value is given as a string; the list is expected to show it formatted with the long
        // value 3 below.
        fake.passwordExpiresDays = "3";
        fake.start();
        HomeScreenActivity home = SignIn.home(fake).get();

        HomeDrawer.open(home);
        // The notification panel lives inside the drawer's first row, so row 0 of the drawer list
        // is searched for it.
        View panel = Rows.at((RecyclerView) home.findViewById(R.id.RecyclerView), 0).findViewById(R.id.sliderNotificationPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.performClick();
        // The panel starts the list for a result. Its intent is replayed into a newly built
        // SystemNotificationsActivity, because Robolectric does not start it.
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        SystemNotificationsActivity screen = Robolectric.buildActivity(SystemNotificationsActivity.class, open).setup().get();
        SignIn.idle();

        RecyclerView list = screen.findViewById(R.id.notifications_list);
        // The expected text is formatted the same way the app formats it, with 3L as the day
        // count.
        String warning = home.getString(R.string.password_expires_in_days, 3L);
        View row = Rows.withText(list, warning);
        // On failure, the message lists every row text, showing what the list held instead.
        assertNotNull(Rows.texts(list).toString(), row);
        row.findViewById(R.id.clear).performClick();
        SignIn.idle();
        // Both the shared manager's count and the adapter must reach zero, so clearing has to
        // update the model as well as the visible list.
        assertEquals(0, SystemNotificationManager.getInstance().getCount());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
