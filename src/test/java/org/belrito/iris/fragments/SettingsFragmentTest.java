/*
 * Robolectric tests that sign in against a fake XSI server, open the settings list from the home
 * screen's drawer and drive its rows as a user would. Each test creates its own FakeXsiServer in
 * the shared `fake` field, and `stop` closes it after the test. Every test goes through
 * `openSettings` first. It then finds rows by their label text through `Rows`, clicks a row, a
 * switch or a dialog item, and checks the result where the app keeps it: preferences, singletons,
 * the intent it started, or the redrawn list. The helpers `toggle` and `choose` idle the main
 * looper after each click, so stored values can be read right away.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioGroup;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.HomeDrawer;
import org.belrito.iris.testing.Rows;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The preferences screen (troubleshooting switches, contact name choices, e-mail logs to
 * support), reached from the home screen's drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    /**
     * Assigned at the start of each test; it stays null if a test fails before the assignment,
     * which is why `stop` checks it.
     */
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void emailLogsToSupportAttachesTheLogArchive() throws Exception {
        // Each test builds and starts a server of its own, so no state carries over between tests.
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        RecyclerView settings = openSettings(home);

        Rows.withText(settings, home.getString(R.string.email_logs_to_support)).performClick();
        // The row starts a chooser, and the real send intent travels inside it as EXTRA_INTENT, so
        // the test unwraps it before checking action and type.
        Intent chooser = SignIn.waitFor(() -> SignIn.nextStarted(null));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        Uri archive = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log archive is handed over as a content URI from the app's own provider (authority
        // is package name plus ".files"), and the read-grant flag lets the chosen mail app open
        // it.
        assertEquals("content", archive.getScheme());
        assertEquals(home.getPackageName() + ".files", archive.getAuthority());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the URI through the app's resolver checks that the provider really serves the
        // file: one row whose display name ends in ".zip" and whose size is above zero.
        try (android.database.Cursor file = RuntimeEnvironment.getApplication().getContentResolver().query(archive, null, null, null, null)) {
            assertTrue("the provider serves the attachment", file.moveToFirst());
            assertTrue(file.getString(file.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)).endsWith(".zip"));
            assertTrue(file.getLong(file.getColumnIndex(android.provider.OpenableColumns.SIZE)) > 0);
        }
    }

    @Test
    public void troubleshootingSwitchesAreStoredAndApplied() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        RecyclerView settings = openSettings(home);
        // Tracking must start enabled so that the first toggle shows a change.
        assertTrue(Analytics.getInstance().isTrackingEnabled());

        // Each toggle clicks the row's switch and idles. The assert after it reads the value where
        // the app keeps it: the live singleton, or the stored preference when the setting only
        // takes effect later.
        toggle(settings, home.getString(R.string.send_analytics));
        assertFalse(Analytics.getInstance().isTrackingEnabled());
        toggle(settings, home.getString(R.string.crash_reporting));
        assertFalse(PreferenceUtil.getUserBoolean("crash_reporting", true)); // read at the next start (initCrashReporting)
        toggle(settings, home.getString(R.string.detailed_logging));
        assertFalse(org.belrito.iris.logging.LogManager.getInstance(home).isFileLoggingEnabled());
        toggle(settings, home.getString(R.string.chat_heads));
        assertTrue(PreferenceUtil.readGlobalBoolean("IS_HEADSUP", false)); // what the chat push handler reads

        // Opening settings again builds a new list, so these switch states come from storage and
        // not from the clicks above.
        settings = openSettings(home); // shown as stored
        assertFalse(Rows.switchIn(Rows.withText(settings, home.getString(R.string.send_analytics))).isChecked());
        assertFalse(Rows.switchIn(Rows.withText(settings, home.getString(R.string.crash_reporting))).isChecked());
        assertTrue(Rows.switchIn(Rows.withText(settings, home.getString(R.string.chat_heads))).isChecked());
        // The default fake config offers no contact entries, so `Rows.withText` finds no such row
        // and returns null.
        assertNull("contact name rows only when the config offers them", Rows.withText(settings, home.getString(R.string.display_by)));
    }

    @Test
    public void contactNameChoicesOfferedByTheConfigAreStored() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // These three visible entries in the fake config are what make the display-by, sort-by and
        // short-name rows appear.
        fake.config.extraContacts = "<contacts-sort-order visible=\"true\"/><contacts-display-name-order visible=\"true\"/>"
                + "<contacts-short-names visible=\"true\"/>";
        HomeScreenActivity home = SignIn.home(fake).get();
        RecyclerView settings = openSettings(home);

        Rows.withText(settings, home.getString(R.string.display_by)).performClick();
        choose(home.getString(R.string.last_name_first));
        // The choice updates both the in-memory flag and the stored preference, whose default of
        // true shows that a false value was really written.
        assertFalse(IrisUtils.displayFirstNameFirst);
        assertFalse(PreferenceUtil.getBoolean("displayFirstNameFirst", true));
        Rows.withText(settings, home.getString(R.string.sort_by)).performClick();
        choose(home.getString(R.string.last_name));
        assertFalse(IrisUtils.sortByFirstName);
        Rows.withText(settings, home.getString(R.string.short_name)).performClick();
        // The short-name dialog uses a RadioGroup instead of a list, so `choose` cannot pick from
        // it; checking the button and idling stores "firstonly".
        RadioGroup formats = ShadowDialog.getLatestDialog().findViewById(R.id.radioButtons);
        formats.check(R.id.firstNameOnly);
        SignIn.idle();
        assertEquals("firstonly", PreferenceUtil.getString("shortName", null));

        // Each row's texts come back as its label and current value separated by " | ", so these
        // checks prove that the list shows every choice made above.
        List<String> rows = Rows.texts(settings);
        assertTrue(rows.toString(), rows.contains(home.getString(R.string.display_by) + " | " + home.getString(R.string.last_name_first)));
        assertTrue(rows.contains(home.getString(R.string.sort_by) + " | " + home.getString(R.string.last_name)));
        assertTrue(rows.contains(home.getString(R.string.short_name) + " | " + home.getString(R.string.first_name_only)));
    }

    @Test
    public void autoDownloadChoiceIsStoredWhenTheServerOffersAttachments() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // The UMS fake is started against the XSI fake and closed by try-with-resources when the
        // test ends.
        try (FakeUmsServer ums = new FakeUmsServer().start(fake)) {
            HomeScreenActivity home = SignIn.home(fake).get();
            RecyclerView settings = openSettings(home);
            // The auto-download row appears after the list is first shown, so the test waits for
            // it instead of looking once.
            SignIn.waitFor(() -> Rows.withText(settings, home.getString(R.string.auto_download)));
            Rows.withText(settings, home.getString(R.string.auto_download)).performClick();
            SignIn.idle();
            // The click replaces settings with a choices fragment in the same content frame.
            Fragment choices = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            RecyclerView list = choices.getView().findViewById(R.id.recycler_view);
            Rows.withText(list, home.getString(R.string.wifi)).performClick();
            SignIn.idle();
            // Picking Wi-Fi stores 1 under this user key; the default of 0 here would mean nothing
            // was stored.
            assertEquals(1, PreferenceUtil.getUserInt("AUTODOWNLOAD_OPTIONS", 0)); // what attachment downloads read

            // Back returns to settings, which must now show the stored choice next to the row's
            // label.
            home.onBackPressed();
            SignIn.idle();
            RecyclerView back = ((Fragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getView().findViewById(R.id.recycler_view);
            assertTrue(Rows.texts(back).toString(), Rows.texts(back).contains(home.getString(R.string.auto_download) + " | " + home.getString(R.string.wifi)));
        }
    }

    private static RecyclerView openSettings(HomeScreenActivity home) {
        HomeDrawer.tap(home, R.string.settings);
        assertTrue(HomeDrawer.closes(home)); // the drawer slides shut before the user touches the screen (else back only closes it)
        Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The failure message names whatever fragment was found instead of SettingsFragment.
        assertTrue(String.valueOf(f), f instanceof SettingsFragment);
        return f.getView().findViewById(R.id.recycler_view);
    }

    private static void toggle(RecyclerView list, String label) {
        // The click goes to the row's switch and not to the row, and the idle lets the change
        // listener run before the caller checks the result.
        Rows.switchIn(Rows.withText(list, label)).performClick();
        SignIn.idle();
    }

    /** Picks an item of the single-choice dialog on screen. */
    private static void choose(String item) {
        // Assumes the latest dialog is an AlertDialog with a list; any other dialog fails at this
        // cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView items = dialog.getListView();
        // Items are matched by their string form, so a resource string compares equal whatever
        // CharSequence type the adapter holds.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.contentEquals(String.valueOf(items.getAdapter().getItem(i)))) {
                // The item is clicked through the ListView as a user tap would be, so the dialog's
                // own listener stores the choice; the idle lets that finish before returning.
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                SignIn.idle();
                return;
            }
        }
        // Reached only when no adapter item matches the label.
        throw new AssertionError("no choice " + item);
    }
}
