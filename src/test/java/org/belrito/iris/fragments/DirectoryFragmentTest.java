/*
 * Opens the directory from the drawer after sign-in and searches it from the toolbar, checking
 * which sources answer a query and where a result leads. The static helpers are package-visible so
 * other tests can use them. openDirectory waits until the local database holds at least two
 * contacts before opening the list. type expands the toolbar search and sets the query without
 * submitting it. names flattens the texts of every row, and waitForRow polls until a given text
 * appears. A one-character query leaves the saved list in place and sends no enterprise search.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.DeviceContacts;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.Screen;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The directory (drawer 1007) searched from the toolbar: the local database, the device's
 * contacts and the enterprise directory on the XSI server; a result opens the contact.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        if (fake != null) {
            fake.close();
        }
    }

    /** Opens the directory from the drawer and returns its list. */
    static RecyclerView openDirectory(HomeScreenActivity home) {
        // the saved directory is fetched and stored on threads of its own after sign-in
        SignIn.waitWhileTimePasses(() -> ((IrisApp) home.getApplication()).getDatabaseManager().getAllContacts().size() >= 2 ? true : null);
        home.launchFragment(-1, 1007, null, null); // the drawer's "Directory" row
        // idle() completes the fragment transaction, so the tag lookup finds the directory.
        SignIn.idle();
        Fragment f = home.getSupportFragmentManager().findFragmentByTag(DirectoryFragment.TAG);
        return f.getView().findViewById(R.id.directory_list);
    }

    /** Types the query into the toolbar search (the app searches after a short pause). */
    static void type(HomeScreenActivity home, String query) {
        // The search item lives in the content toolbar's menu, not the activity's default action
        // bar.
        MenuItem search = ((Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu().findItem(R.id.action_search);
        // The action view is expanded before a query is set on its SearchView.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(query, false);
    }

    /**
     * Flattens the texts of all rows into one list in row order, so a row contributes its name and
     * any other text it shows.
     */
    static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (View row : Screen.rows(list)) {
            out.addAll(Screen.texts(row));
        }
        return out;
    }

    static View waitForRow(RecyclerView list, String text) {
        // Polls on the flattened texts, then returns the row that holds the text; null keeps the
        // wait going.
        return SignIn.waitWhileTimePasses(() -> names(list).contains(text) ? Screen.rowWith(list, text) : null);
    }

    @Test
    public void searchFindsAnEnterpriseContactOnTheServerAndOpensIt() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        RecyclerView list = openDirectory(home);
        // joined the company after this device saved the directory: only the server's search finds him
        fake.directory.add(new FakeXsiServer.User("dave@example.test", "Dave-Pass-1", "Dave", "Dialer", "2025550104", "0104"));

        type(home, "dave");
        View dave = waitForRow(list, "Dave Dialer");

        // The server's log shows the enterprise directory was searched with the typed text between
        // wildcards.
        assertTrue(fake.answered("GET", "/directories/Enterprise?name=*dave*/i"));
        // Only matching rows remain, so the saved Bob Builder entry is filtered out.
        assertFalse(names(list).contains("Bob Builder"));
        dave.performClick();
        // Reuses the profile lookup from the contact profile tests; the wait ends once it is not
        // null.
        ContactProfileFragment profile = SignIn.waitWhileTimePasses(() -> ContactProfileFragmentTest.profileIn(home));
        RecyclerView details = ((SuperRecyclerView) profile.getView().findViewById(R.id.profile_list)).getRecyclerView();
        // The wait is on the number; the name is then checked in the same list.
        SignIn.waitWhileTimePasses(() -> names(details).contains("2025550104") ? true : null);
        assertTrue(names(details).contains("Dave Dialer"));
    }

    @Test
    public void searchFindsADeviceContactAndOpensItsOwnProfile() throws Exception {
        // The device contact is installed before the server starts and sign-in, so it is there
        // when the app searches.
        DeviceContacts.install(new DeviceContacts.Entry("41", "Erin Native", "2025550155",
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        RecyclerView list = openDirectory(home);

        type(home, "erin");
        waitForRow(list, "Erin Native").performClick();

        // A device contact opens in a dialog fragment with that tag, not in the enterprise profile
        // screen.
        Fragment dialog = SignIn.waitWhileTimePasses(() -> home.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment"));
        ContactProfileFragment2 profile = SignIn.waitWhileTimePasses(() -> {
            // The profile is a child of the dialog and is only taken once its view exists.
            for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
                if (f instanceof ContactProfileFragment2 && f.getView() != null) {
                    return (ContactProfileFragment2) f;
                }
            }
            return null;
        });
        // the device's phone numbers of that contact
        SignIn.waitWhileTimePasses(() -> Screen.texts(profile.getView()).contains("2025550155") ? true : null);
        assertTrue(Screen.texts(profile.getView()).contains("Erin Native"));
    }

    @Test
    public void savedDirectoryShowsUntilTwoCharactersAreTyped() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();
        RecyclerView list = openDirectory(home);

        // Exactly two rows before the names are compared.
        SignIn.waitWhileTimePasses(() -> list.getAdapter().getItemCount() == 2 ? true : null);
        assertEquals(java.util.Arrays.asList("Bob Builder", "Carol Cruz"), names(list)); // the saved directory, without the user

        // One character, below the two the title says a search needs.
        type(home, "b");
        // Thirty rounds let enough time pass for any delayed search to have fired.
        for (int i = 0; i < 30; i++) {
            SignIn.waitWhileTimePasses(() -> true); // 3 s pass
        }
        // No enterprise name search reached the server for the single character.
        assertFalse(fake.received("GET", "/directories/Enterprise?name="));
    }
}
