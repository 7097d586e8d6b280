/*
 * Tests the Meeting setting end to end. It seeds the UMS fake with a Base64-encoded vCard for the
 * user's IMP id and enables Webex cross-launch in the config. After sign-in it picks the personal
 * Webex room, types its URL and saves. It then decodes the stored vCard and checks the platform
 * and URL elements. Next it checks the Meeting summary on the settings screen. Last, it taps the
 * drawer's join-room shortcut and looks for a VIEW intent carrying that URL.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.PreferenceScreen;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Where "my room" meetings start. With Webex cross-launch in the device config, Settings
 * shows "Meeting" (MeetingPlatformFragment); the choice is stored in the user's vCard on the UMS
 * gateway, and the drawer's "join room" shortcut then opens the personal Webex room instead of the
 * in-app room.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingPlatformFragmentTest {
    /**
     * Typed into the Meeting screen, then expected both inside the stored vCard and as the data of
     * the opened intent.
     */
    private static final String WEBEX = "https://example.webex.test/meet/alice";

    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private FakeUmsServer ums;

    @After
    public void stop() throws Exception {
        if (ums != null) {
            ums.close();
        }
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void choosingWebexIsStoredInTheVCardAndJoinRoomOpensIt() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = new FakeUmsServer().start(fake);
        String jid = fake.user.impId;
        // The seeded vCard holds only SIPURI and PRODID. Any PLATFORMSELECTION or WEBEXMEETINGSURL
        // found later must therefore come from the save.
        ums.vcards.put(jid, base64("<vCard xmlns='vcard-temp'><CATEGORIES><SIPURI>sip:" + jid
                + "</SIPURI></CATEGORIES><PRODID>test</PRODID></vCard>"));
        fake.config.rooms = "<rooms enabled=\"true\"><webex-meetings-cross-launch enabled=\"true\"/></rooms>";
        HomeScreenActivity home = SignIn.home(fake).get();
        Fragment settings = PreferenceScreen.openSettings(home);
        // Before any choice is made, the Meeting summary reads the my_room string.
        assertEquals(home.getString(R.string.my_room), PreferenceScreen.value(settings, home.getString(R.string.meeting)));
        PreferenceScreen.tap(settings, home.getString(R.string.meeting));
        Fragment meeting = PreferenceScreen.shown(home);
        assertTrue(String.valueOf(meeting), meeting instanceof MeetingPlatformFragment);

        PreferenceScreen.tap(meeting, home.getString(R.string.webex_my_personal_room));
        PreferenceScreen.type(meeting, home.getString(R.string.webex_url_pre_text), WEBEX);
        PreferenceScreen.save(meeting);

        // Reverses the base64 helper: Base64 decoding, then UTF-8 text.
        String stored = new String(Base64.getDecoder().decode(ums.vcards.get(jid)), StandardCharsets.UTF_8);
        // ums.requests() is appended to the failure message so a mismatch shows what the gateway
        // received.
        assertTrue(stored + ums.requests(), stored.contains("<PLATFORMSELECTION>webex</PLATFORMSELECTION>")
                && stored.contains("<WEBEXMEETINGSURL>" + WEBEX + "</WEBEXMEETINGSURL>"));
        // Leaves the Meeting screen so the settings screen shows again and its Meeting summary can
        // be read.
        home.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(home.getString(R.string.webex_my_personal_room),
                PreferenceScreen.value(PreferenceScreen.shown(home), home.getString(R.string.meeting)));

        home.findViewById(R.id.shortcut_join_room_layout).performClick();
        Intent opened;
        // Drains the started-activity queue, skipping intents that are not ACTION_VIEW; the queue
        // runs out as null, which the assertNotNull below then reports.
        do {
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (opened != null && !Intent.ACTION_VIEW.equals(opened.getAction()));
        assertNotNull("the browser is asked to open the personal room", opened);
        assertEquals(WEBEX, String.valueOf(opened.getData()));
    }

    /**
     * Encodes as UTF-8 bytes, matching the decoding used on the stored vCard.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
