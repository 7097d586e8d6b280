/*
 * Opens Bob's directory entry as a profile and checks favouriting and calling from it, plus
 * copying a number by long press. openBobsProfile uses DirectoryFragmentTest to search for bob and
 * tap his row. It then waits for profileIn to find the ContactProfileFragment inside
 * ContactDetailDialogFragment, and for that profile's list to show a number. umsWithAddressBook
 * gives the UMS fake an empty address book, so a favourite can be written into contactStorage and
 * checked there. findEdit and findDeep are package-visible static helpers that search a view tree
 * and nested fragment managers depth-first.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belrito.android.common.calls.Call;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.InCall;
import org.belrito.iris.testing.Screen;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * A contact found in the directory, viewed and acted on: made a favourite (stored in the
 * user's address book on the UMS contact-storage service) and called.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private FakeUmsServer ums;

    @After
    public void stop() throws Exception {
        // Ends any call a test left open before the fakes close.
        InCall.hangUpAll();
        if (ums != null) {
            ums.close();
        }
        if (fake != null) {
            fake.close();
        }
    }

    /**
     * Returns null until the detail dialog exists and holds a profile fragment with a view, which
     * suits polling. Fragments without a view are passed over.
     */
    static ContactProfileFragment profileIn(HomeScreenActivity home) {
        Fragment dialog = home.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (dialog == null) {
            return null;
        }
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (f instanceof ContactProfileFragment && f.getView() != null) {
                return (ContactProfileFragment) f;
            }
        }
        return null;
    }

    /** Bob's profile, opened from a directory search as the user does. */
    static RecyclerView openBobsProfile(HomeScreenActivity home) {
        RecyclerView list = DirectoryFragmentTest.openDirectory(home);
        DirectoryFragmentTest.type(home, "bob");
        DirectoryFragmentTest.waitForRow(list, "Bob Builder").performClick();
        // Polls profileIn until the profile fragment has a view to read its list from.
        ContactProfileFragment profile = SignIn.waitWhileTimePasses(() -> profileIn(home));
        RecyclerView details = ((SuperRecyclerView) profile.getView().findViewById(R.id.profile_list)).getRecyclerView();
        // The profile's list fills after it opens. Waiting for 2025550102 makes sure the rows are
        // present before callers click or long-press them.
        SignIn.waitWhileTimePasses(() -> DirectoryFragmentTest.names(details).contains("2025550102") ? true : null);
        return details;
    }

    /** UMS with the user's (still empty) address book, as a provisioned messaging account has. */
    static FakeUmsServer umsWithAddressBook(FakeXsiServer fake) throws Exception {
        FakeUmsServer ums = new FakeUmsServer().start(fake);
        // An address book with no contacts; adding a favourite is expected to write both the
        // contact and a favourite element into this string.
        ums.contactStorage = "<addressbook timestamp=\"0\"><contacts></contacts></addressbook>";
        ums.contactStorageTs = 1;
        return ums;
    }

    @Test
    public void directoryContactIsMadeAFavouriteAndCalled() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = umsWithAddressBook(fake);
        HomeScreenActivity home = SignIn.home(fake).get();
        RecyclerView details = openBobsProfile(home);
        assertTrue(DirectoryFragmentTest.names(details).containsAll(Arrays.asList("Bob Builder", "bob@example.test", "2025550182")));

        Screen.rowWith(details, "Add to favorites").performClick();
        SignIn.waitWhileTimePasses(() -> ums.contactStorage.contains("<favourite ") ? true : null);
        // The back-reference \1 requires the favourite's id to equal the id of the contact whose
        // first name is Bob; for example, contact id="5" needs favourite id="5".
        assertTrue(ums.contactStorage, ums.contactStorage.matches(".*<contact id=\"([0-9]+)\">.*<first_name>Bob</first_name>.*<favourite q=\"0\" id=\"\\1\"/>.*"));
        // The row's label changing to Remove from favorites shows the profile picked up the stored
        // favourite.
        SignIn.waitWhileTimePasses(() -> DirectoryFragmentTest.names(details).contains("Remove from favorites") ? true : null);

        Screen.rowWith(details, "2025550102").performClick();
        // The first entry in InCall.calls is the call placed from the tapped row; its original
        // dialed number must be that row's number.
        Call call = SignIn.waitFor(() -> InCall.calls().isEmpty() ? null : InCall.calls().get(0));
        assertEquals("2025550102", call.getOriginalDialedNumber());
    }

    /** A long press on a number copies it and says so once, however many copies came before. */
    @Test
    public void longPressingANumberCopiesItAndSaysSoOnce() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = umsWithAddressBook(fake);
        HomeScreenActivity home = SignIn.home(fake).get();
        RecyclerView details = openBobsProfile(home);
        Screen.rowWith(details, "2025550102").performLongClick();
        SignIn.idle();
        // told is the toast count after the first copy, so the final check counts only the toast
        // from the second long press.
        int told = ShadowToast.shownToastCount();

        Screen.rowWith(details, "2025550182").performLongClick();
        SignIn.idle();

        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("2025550182", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        assertEquals(home.getString(R.string.content_copied), ShadowToast.getTextOfLatestToast());
        // Exactly one more toast: the second copy is announced once, however many copies came
        // before.
        assertEquals(told + 1, ShadowToast.shownToastCount());
    }

    /**
     * Depth-first search returning the first EditText in v or its descendants, or null when there
     * is none.
     */
    static android.widget.EditText findEdit(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Searches each fragment and then its child manager depth-first, returning the first instance
     * of type that has a view. A match without a view is skipped, but its children are still
     * searched; null means none was found.
     */
    static <T> T findDeep(android.support.v4.app.FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            T inner = findDeep(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }
}
