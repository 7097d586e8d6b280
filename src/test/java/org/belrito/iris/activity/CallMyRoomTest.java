package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.FarEnd;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.InCall;
import org.belrito.iris.testing.PreferenceScreen;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.testing.XsiDocs;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Call my conference room. The device config names a Meet-Me bridge for My Room; at
 * provisioning the app reads the user's bridges and rooms from XSI (services/MeetMeConference …).
 * The drawer's "call room" shortcut then dials the bridge with the room through DialManager and
 * CallingModuleManager: over VoIP (after the voice/video choice) or, with VoIP off, through the
 * phone with the room digits after a pause.
 */
@RunWith(RobolectricTestRunner.class)
public class CallMyRoomTest {
    /**
     * The bridge number and room appear together in both expected dial strings, so changing either
     * changes the VoIP address and the phone dial string below.
     */
    private static final String BRIDGE_NUMBER = "2025550170";
    private static final String ROOM = "7001";

    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        // Runs after every test. A call left in the shared CallController would break the next
        // test's call count or its empty check, so each call is hung up by its id before the
        // server closes.
        for (Call call : CallController.getInstance().getAllCalls()) {
            FarEnd.hangUp(call.getId()); // the bridge ends the call (VoIP stand-in's SIP side)
        }
        // fake stays null when a test fails before signInWithMyRoom starts the server.
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void callRoomShortcutCallsTheMeetMeBridgeWithMyRoomOverVoip() throws Exception {
        HomeScreenActivity home = signInWithMyRoom(true);

        home.findViewById(R.id.shortcut_call_room_layout).performClick();
        SignIn.idle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog(); // the context menu's voice / video choice
        ListView items = choice.getListView();
        assertEquals(home.getString(R.string.voip_audio_call), String.valueOf(items.getAdapter().getItem(0)));
        shadowOf(choice).clickOnItem(0);
        PreferenceScreen.settle();
        // Idling the main looper is not enough here, so this polls until the controller lists a
        // call. Null keeps waitFor polling and Boolean.TRUE ends it.
        SignIn.waitFor(() -> CallController.getInstance().getAllCalls().isEmpty() ? null : Boolean.TRUE); // placed on the app's OnOutgoingCallThread

        List<Call> calls = CallController.getInstance().getAllCalls();
        assertEquals(1, calls.size());
        String dialled = calls.get(0).getOriginalDialedNumber();
        // This uses contains, not equals, so the dialled address may carry more around the
        // "2025550170;confid=7001" part.
        assertTrue(dialled, dialled.contains(BRIDGE_NUMBER + ";confid=" + ROOM));
    }

    @Test
    public void withVoipOffTheRoomIsDialledThroughThePhone() throws Exception {
        HomeScreenActivity home = signInWithMyRoom(true);
        voipOff(home);

        home.findViewById(R.id.shortcut_call_room_layout).performClick();
        PreferenceScreen.settle();

        Intent call = InCall.phoneCall();
        assertNotNull("the phone's dialer is asked to call the bridge", call);
        // The comma is the pause before the room digits and the # ends them: "2025550170,7001#".
        // The literal 7001 must follow ROOM.
        assertEquals(BRIDGE_NUMBER + ",7001#", call.getData().getSchemeSpecificPart());
        // Dialling through the phone must not also create a VoIP call.
        assertTrue(CallController.getInstance().getAllCalls().isEmpty());
    }

    @Test
    public void withoutARoomOnTheServerTheUserIsTold() throws Exception {
        HomeScreenActivity home = signInWithMyRoom(false);
        voipOff(home);

        home.findViewById(R.id.shortcut_call_room_layout).performClick();
        PreferenceScreen.settle();

        assertEquals(home.getString(R.string.number_not_available), ShadowToast.getTextOfLatestToast());
        // Without a room there is no dial intent, only the toast.
        assertEquals(null, InCall.phoneCall());
    }

    /** Signs in with My Room on a Meet-Me bridge in the config; the server has the bridge and room when withRoom. */
    private HomeScreenActivity signInWithMyRoom(boolean withRoom) throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        String user = fake.user.userId;
        if (withRoom) {
            // The three documents are linked by the bridge id and ROOM: the room list sits under
            // "bridge-1", and the room under both. Renaming one means renaming all three.
            fake.setDocument("services/MeetMeConference", XsiDocs.meetMeBridges(user, "bridge-1", "Alice's bridge", BRIDGE_NUMBER, "0170"));
            fake.setDocument("services/MeetMeConference/bridge-1", XsiDocs.meetMeConferences(user, "bridge-1", ROOM, "MyRoom of Alice"));
            fake.setDocument("services/MeetMeConference/bridge-1/" + ROOM, XsiDocs.meetMeConference("1234", "5678"));
        }
        // default-bridge must match the "bridge-1" id above. The config is set in both cases, so
        // with withRoom false it names a bridge the server does not list.
        fake.config.rooms = "<rooms enabled=\"true\"><conference-bridge type=\"meetme\" title=\"MyRoom\" default-bridge=\"bridge-1\"/></rooms>";
        return SignIn.home(fake).get();
    }

    /**
     * Settings "Calling", "Use VoIP" switched off; waits until the switch's worker thread has set the
     * outgoing option and the list shows "This phone" chosen.
     */
    private static void voipOff(HomeScreenActivity home) {
        PreferenceScreen.tap(PreferenceScreen.openSettings(home), home.getString(R.string.calling));
        Fragment calling = PreferenceScreen.shown(home);
        PreferenceScreen.flip(calling, home.getString(R.string.use_voip));
        // The Calling list may not show its rows yet. An AssertionError from row() counts as "not
        // yet" and keeps polling instead of failing the test.
        SignIn.waitFor(() -> {
            try {
                return PreferenceScreen.row(calling, home.getString(R.string.this_phone)).findViewById(R.id.check).getVisibility() == View.VISIBLE ? Boolean.TRUE : null;
            } catch (AssertionError notListedYet) {
                return null;
            }
        });
    }
}
