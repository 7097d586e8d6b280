/*
 * Drives the presence location screen against fake XSI and UMS servers: each UI test signs in,
 * opens the screen through an in-app deep link, adds labels through the add dialog, and then
 * checks three things. These are the last request the UMS fake got, the checkbox rows on screen
 * and the labels kept in the app's Location table. The helpers addLabel, checked and storedLabels
 * are shared by those tests. The last test skips the screen and calls
 * PresenceManager.selectLocation directly to check how many labels are kept, their order, and how
 * a label repeated in another case is merged.
 */
package org.belrito.iris.fragments;

import static org.belrito.iris.testing.PresenceScreens.gone;
import static org.belrito.iris.testing.PresenceScreens.list;
import static org.belrito.iris.testing.PresenceScreens.shown;
import static org.belrito.iris.testing.PresenceScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.google.gson.JsonObject;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.datamodel.db.Location2;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.PresenceScreens;
import org.belrito.iris.testing.Screen;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Share my location / time zone in presence with labels typed by the user, kept in the
 * database (Location table). Automatic location needs Google Play services' fused location and
 * a geocoder, which this build has not: only the labelled (manual) locations are driven here.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceLocationFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private FakeUmsServer ums;

    @Before
    public void start() throws Exception {
        // The XSI fake is started first because presenceServer builds the UMS fake on top of it.
        fake = new FakeXsiServer().withClientLicence().start();
        ums = PresenceScreens.presenceServer(fake);
    }

    @After
    public void stop() throws Exception {
        // Both fakes are closed after every test so the next test starts with servers that have no
        // requests recorded.
        fake.close();
        ums.close();
    }

    @Test
    public void aNewLabelIsSharedWithTheTimeZoneAndKept() {
        HomeScreenActivity home = SignIn.home(fake).get();
        PresenceLocationFragment screen = openLocations(home);
        addLabel(screen, "Head office");

        // Reads the body of the newest POST to the locationtext endpoint. loctext carries the
        // typed label, and tz carries the offset of the default time zone, formatted by the same
        // PresenceBean helper, so the assertion holds in whatever zone the test runs.
        JsonObject sent = ums.last("POST", "/gateway/superpresence/locationtext/").json();
        assertEquals("Head office", sent.get("loctext").getAsString());
        assertEquals(PresenceBean.getOffsetString(TimeZone.getDefault()), sent.get("tz").getAsString());
        assertTrue(checked(Screen.rowWith(list(screen, R.id.recycler_view), "Head office")));
        assertEquals(Arrays.asList("Head office"), storedLabels());
    }

    @Test
    public void aStoredLabelIsSharedAgainAndClearLocationOnlyStopsSharing() {
        HomeScreenActivity home = SignIn.home(fake).get();
        PresenceLocationFragment screen = openLocations(home);
        addLabel(screen, "Head office");
        addLabel(screen, "Home");
        RecyclerView rows = list(screen, R.id.recycler_view);

        tap(rows, "Head office");
        // The ternary turns false into null, which waitFor keeps polling on, so this waits until
        // the tapped row shows as checked.
        SignIn.waitFor(() -> checked(Screen.rowWith(rows, "Head office")) ? true : null);
        assertEquals("Head office", ums.last("POST", "/gateway/superpresence/locationtext/").json().get("loctext").getAsString());
        assertFalse(checked(Screen.rowWith(rows, "Home")));

        // Clear location sends a DELETE for the location instead of a new locationtext POST, and
        // it leaves both stored labels in place in the order they were added.
        tap(rows, "Clear location");
        SignIn.waitFor(() -> checked(Screen.rowWith(rows, "Clear location")) ? true : null);
        assertTrue(ums.answered("DELETE", "/gateway/superpresence/location/"));
        assertFalse(checked(Screen.rowWith(rows, "Head office")));
        assertEquals(Arrays.asList("Head office", "Home"), storedLabels());

        // "Add label" closed without adding leaves nothing shared
        tap(rows, "Add label");
        // Closes the add dialog with its close button instead of Share; settle lets the dismissal
        // run before the rows are checked.
        shown(screen.getChildFragmentManager(), AddLocationDialog.TAG).getView().findViewById(R.id.toolbar_close).performClick();
        AppProcess.settle();
        assertTrue(checked(Screen.rowWith(rows, "Clear location")));
        assertFalse(checked(Screen.rowWith(rows, "Head office")));
    }

    @Test
    public void anEmptyLabelIsRefusedAndARefusedShareKeepsTheSharedLocation() {
        HomeScreenActivity home = SignIn.home(fake).get();
        PresenceLocationFragment screen = openLocations(home);
        tap(list(screen, R.id.recycler_view), "Add label");
        AddLocationDialog add = shown(screen.getChildFragmentManager(), AddLocationDialog.TAG);
        // Share is pressed with the name field left empty, so an error dialog with
        // location_name_error must appear and no locationtext POST may be sent.
        add.getView().findViewById(R.id.toolbar_action_btn).performClick();
        assertTrue(Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(home.getString(R.string.location_name_error)));
        assertFalse(ums.received("POST", "locationtext"));
        // The error dialog is dismissed and the add dialog closed, so the later addLabel calls
        // open a fresh add dialog.
        ShadowDialog.getLatestDialog().dismiss();
        add.getView().findViewById(R.id.toolbar_close).performClick();
        AppProcess.settle();

        addLabel(screen, "Head office");
        addLabel(screen, "Home");
        // Only POSTs made from here on are refused. The two labels above were already shared, so
        // "Home" is the location that must stay checked after the refused tap.
        ums.override("POST", "/superpresence/locationtext/", request -> FakeUmsServer.umsError("4000001", "Refused"));
        RecyclerView rows = list(screen, R.id.recycler_view);
        tap(rows, "Head office");

        // Waits for the newest dialog to be showing with the unable_to_process text; the dialog is
        // returned as the non-null value that ends the wait.
        SignIn.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d.isShowing() && Screen.texts(d.getWindow().getDecorView()).contains(home.getString(R.string.unable_to_process)) ? d : null;
        });
        assertTrue(checked(Screen.rowWith(rows, "Home")));
        assertFalse(checked(Screen.rowWith(rows, "Head office")));
    }

    @Test
    public void theFiveLastUsedLabelsAreKeptAndAReusedOneMovesToTheTop() throws Exception {
        SignIn.home(fake);
        // Waits until PresenceManager has a presence before any label is selected.
        SignIn.waitFor(() -> PresenceManager.getInstance().getPresence());
        for (String label : new String[] {"A", "B", "C", "D", "E", "F"}) {
            select(label);
        }
        // Six picks leave five labels, newest first: "A", the oldest, is dropped.
        assertEquals(Arrays.asList("F", "E", "D", "C", "B"), storedLabels());
        // Index 3 of [F, E, D, C, B] is C; its row id is kept to check that the row is reused.
        long idOfC = stored().get(3).getId();

        select("c"); // the same label, typed in other case

        // "c" matches C regardless of case, so C's row is moved to the front with the new spelling
        // instead of a sixth row being added. The list stays at five: c, F, E, D, B.
        assertEquals(Arrays.asList("c", "F", "E", "D", "B"), storedLabels());
        assertEquals(idOfC, (long) stored().get(0).getId());
    }

    private static PresenceLocationFragment openLocations(HomeScreenActivity home) {
        // an in-app link (WebPageFragment / WebLinkDialog hand these to the home screen)
        home.handleDeepLink(Uri.parse(home.getString(R.string.CFBundleURLSchemes) + "://location"), null);
        return shown(home.getSupportFragmentManager(), PresenceLocationFragment.logTag);
    }

    /** Add label → type the name → Share (the time zone switch left on). */
    private static void addLabel(PresenceLocationFragment screen, String label) {
        tap(list(screen, R.id.recycler_view), "Add label");
        // Finds the add dialog by its tag in the screen's child fragment manager.
        AddLocationDialog add = shown(screen.getChildFragmentManager(), AddLocationDialog.TAG);
        ((EditText) add.getView().findViewById(R.id.location_name)).setText(label);
        add.getView().findViewById(R.id.toolbar_action_btn).performClick();
        // Returns only once the dialog has left the child fragment manager, so each call can open
        // a new one.
        SignIn.waitFor(() -> gone(screen.getChildFragmentManager(), AddLocationDialog.TAG) ? true : null);
    }

    /** The user picks a label the way the location screens hand it to PresenceManager. */
    private static void select(String label) throws InterruptedException {
        Location2 location = new Location2();
        location.setLabel(label);
        PresenceManager.getInstance().selectLocation(location);
        Thread.sleep(5); // one pick per clock tick, as a user's picks are
    }

    private static boolean checked(View row) {
        CheckBox box = row.findViewById(R.id.checkbox);
        // A hidden checkbox counts as unchecked even if its checked state is set.
        return box.getVisibility() == View.VISIBLE && box.isChecked();
    }

    private static List<Location2> stored() {
        // Reads the labels in the order DatabaseManager returns them; the order assertions above
        // rely on newest first.
        return ((IrisApp) RuntimeEnvironment.getApplication()).getDatabaseManager().getLocations();
    }

    private static List<String> storedLabels() {
        List<String> labels = new ArrayList<>();
        for (Location2 location : stored()) {
            labels.add(location.getLabel());
        }
        return labels;
    }
}
