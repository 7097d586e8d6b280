/*
 * Marks a contact as a favourite from its profile and checks that the Favorites screen then lists
 * it. A FakeUmsServer holds the address book next to the FakeXsiServer. Setup and the profile
 * screen come from ContactProfileFragmentTest helpers. The test waits for the favourite to reach
 * the UMS contact storage before opening Favorites.
 */
package org.belrito.iris.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;


import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.Screen;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Favourites, kept in the per-user database and the user's address book on the UMS
 * contact-storage service, listed on the Favorites screen (drawer 1005).
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private FakeUmsServer ums;

    @After
    public void stop() throws Exception {
        // The UMS server is closed before the XSI server; each is guarded, since a test may fail
        // before starting either.
        if (ums != null) {
            ums.close();
        }
        if (fake != null) {
            fake.close();
        }
    }

    private static View content(HomeScreenActivity home, String tag) {
        // Waits until the fragment under the tag exists and has a view, returning null until both
        // hold.
        return SignIn.waitWhileTimePasses(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null ? f.getView() : null;
        });
    }

    @Test
    public void favouriteFromAProfileIsListedInFavorites() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // The UMS server is built from the XSI server before sign-in.
        ums = ContactProfileFragmentTest.umsWithAddressBook(fake);
        HomeScreenActivity home = SignIn.home(fake).get();
        RecyclerView details = ContactProfileFragmentTest.openBobsProfile(home);
        Screen.rowWith(details, "Add to favorites").performClick();
        // Waits for a favourite element in the stored address book, so the change has reached the
        // server.
        SignIn.waitWhileTimePasses(() -> ums.contactStorage.contains("<favourite ") ? true : null);
        // settle() lets the app finish its own follow-up work before Favorites opens.
        AppProcess.settle();

        home.launchFragment(-1, 1005, null, null); // the drawer's "Favorites" row
        View favorites = content(home, FavoritesFragment.TAG);
        // There is no separate assertion: the wait for Bob Builder's name on the Favorites screen
        // is the check.
        SignIn.waitWhileTimePasses(() -> Screen.texts(favorites).contains("Bob Builder") ? true : null);
    }
}
