/*
 * Tests contact groups in two ways. The first creates a group from Bob's profile and ticks it in
 * ContactGroupsDialog. It then checks that the address book XML stored on the UMS server ties the
 * new group's member to Bob's contact id. The second seeds that XML with a group before sign-in.
 * Both end in assertMemberListed, which walks Drawer → Groups → group row to the members screen.
 * Each test sets the servers in fake and ums, and stop closes them after every test.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.HomeDrawer;
import org.belrito.iris.testing.Rows;
import org.belrito.iris.testing.Screen;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Contact groups, kept in the per-user database and the user's address book on the UMS
 * contact-storage service, listed on the Groups screen (drawer 1006) with each group's members.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    /**
     * Null until a test starts it, so stop can tell which servers to close when a test fails
     * early.
     */
    private FakeXsiServer fake;
    private FakeUmsServer ums;

    @After
    public void stop() throws Exception {
        // The null checks cover a test that failed before creating either server.
        if (ums != null) {
            ums.close();
        }
        if (fake != null) {
            fake.close();
        }
    }

    /** Drawer → Groups, the group's row tapped: waits until its members screen shows the member. */
    private static void assertMemberListed(HomeScreenActivity home, String groupName, String member) {
        HomeDrawer.tap(home, R.string.groups);
        // Polls until findDeep returns the GroupsFragment; the drawer tap alone does not guarantee
        // the fragment is attached yet.
        GroupsFragment groups = SignIn.waitWhileTimePasses(
                () -> ContactProfileFragmentTest.findDeep(home.getSupportFragmentManager(), GroupsFragment.class));
        RecyclerView list = groups.getView().findViewById(R.id.recycler_view);
        // The row lookup is retried because the list may not hold the group row right after the
        // fragment appears.
        View row = SignIn.waitWhileTimePasses(() -> Rows.withText(list, groupName));
        row.performClick();
        SignIn.waitWhileTimePasses(() -> {
            GroupMembersFragment members = ContactProfileFragmentTest.findDeep(home.getSupportFragmentManager(), GroupMembersFragment.class);
            // The supplier answers null until the members fragment exists and its texts include
            // the member, so the wait ends only when both hold.
            return members != null && Screen.texts(members.getView()).contains(member) ? true : null;
        });
    }

    @Test
    public void groupMadeFromAProfileHoldsTheContact() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = ContactProfileFragmentTest.umsWithAddressBook(fake);
        HomeScreenActivity home = SignIn.home(fake).get();
        RecyclerView details = ContactProfileFragmentTest.openBobsProfile(home);
        Screen.rowWith(details, "Groups").performClick();
        ContactGroupsDialog picker = SignIn.waitWhileTimePasses(
                () -> ContactProfileFragmentTest.findDeep(home.getSupportFragmentManager(), ContactGroupsDialog.class));
        picker.getView().findViewById(R.id.add_group).performClick();
        // The add_group click raises the group-name prompt, which is taken as the latest dialog.
        AlertDialog name = (AlertDialog) SignIn.waitFor(ShadowDialog::getLatestDialog);
        ContactProfileFragmentTest.findEdit(name.getWindow().getDecorView()).setText("Site Leads");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView pickList = picker.getView().findViewById(R.id.groupList);
        // The adapter is checked first because the pick list may have none yet; without it,
        // Rows.withText would read an unset list.
        View group = SignIn.waitWhileTimePasses(() -> pickList.getAdapter() != null ? Rows.withText(pickList, "Site Leads") : null);
        if (!((CheckBox) group.findViewById(R.id.grpCheckBox)).isChecked()) {
            group.performClick(); // the first group made is listed unticked
        }
        // The row is looked up again on each poll rather than reusing the earlier view, and the
        // wait ends once its box reads ticked.
        SignIn.waitWhileTimePasses(() -> ((CheckBox) Rows.withText(pickList, "Site Leads").findViewById(R.id.grpCheckBox)).isChecked() ? true : null);
        picker.getView().findViewById(R.id.done).performClick();

        // Waits for a "<member " element, because the XML is not matched until the group's
        // membership has been stored.
        SignIn.waitWhileTimePasses(() -> ums.contactStorage.contains("<member ") ? true : null);
        // The backreference \1 ties the member id to Bob's contact id: with <contact id="4711">,
        // only <member id="4711"/> inside the "Site Leads" group matches.
        assertTrue(ums.contactStorage, ums.contactStorage.matches(
                ".*<contact id=\"([0-9]+)\">.*<first_name>Bob</first_name>.*<group [^>]*display_name=\"Site Leads\"[^>]*><member id=\"\\1\"/></group>.*"));
        // Waits until the picker is no longer added before using the drawer.
        SignIn.waitWhileTimePasses(() -> picker.isAdded() ? null : true);
        assertMemberListed(home, "Site Leads", "Bob Builder");
    }

    @Test
    public void groupWithAMemberFromTheServerIsListed() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = new FakeUmsServer().start(fake);
        // Contact 4711 is the only member of group 900, so the group and its member come from this
        // XML alone.
        ums.contactStorage = "<addressbook timestamp=\"0\"><contacts><contact id=\"4711\"><first_name>Bob</first_name>"
                + "<last_name>Builder</last_name><display_name>Bob Builder</display_name></contact></contacts>"
                + "<groups><group q=\"0\" display_name=\"Field Crew\" id=\"900\"><member id=\"4711\"/></group></groups></addressbook>";
        ums.contactStorageTs = 1;
        HomeScreenActivity home = SignIn.home(fake).get();
        assertMemberListed(home, "Field Crew", "Bob Builder");
    }
}
