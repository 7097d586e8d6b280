/*
 * Tests the visual voicemail screen against the XSI fake's VoiceMessagingMessages. Each test
 * starts the fake, turns on config.visualVoicemail where the screen is wanted, signs in and
 * launches the drawer entry; voicemailList then waits for the fragment and for the expected number
 * of rows. Rows are expanded by a tap before their play, mark and delete buttons are used, and
 * each action is checked against the request the fake answered. For playback, the fake serves the
 * ADPCM WAV that adpcmWav builds, and devicePlayerPlaysPcmOnly makes Robolectric's media player
 * refuse that format, capture the bytes it is given, and accept only PCM. That lets the test read
 * back the audio the app decoded. Other tests cover ringing calls, a tel: caller, calling the
 * voicemail centre and the message-waiting notification.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.voipclient.FarEnd;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.audio.AudioPlayer;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.InCall;
import org.belrito.iris.testing.Screen;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.testing.XsiDocs;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Visual voicemail from the XSI VoiceMessagingMessages (drawer 1025, the message-waiting
 * notification): play (the device player cannot play the server's IMA ADPCM audio, so the app
 * decodes it first), mark read, delete, call the voicemail centre.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;

    @After
    public void stop() throws Exception {
        // Hangs up calls the tests placed before the fake closes, so no call carries over to the
        // next test.
        InCall.hangUpAll();
        if (fake != null) {
            fake.close();
        }
    }

    private static RecyclerView voicemailList(HomeScreenActivity home, int entries) {
        // Waits for the fragment by tag, then for the adapter to hold exactly entries rows. The
        // list is read from the SuperRecyclerView wrapper.
        VoicemailFragment f = SignIn.waitWhileTimePasses(
                () -> (VoicemailFragment) home.getSupportFragmentManager().findFragmentByTag(VoicemailFragment.TAG));
        RecyclerView list = ((SuperRecyclerView) f.getView().findViewById(R.id.voice_mail_list)).getRecyclerView();
        SignIn.waitWhileTimePasses(() -> list.getAdapter().getItemCount() == entries ? true : null);
        return list;
    }

    /** Mono 8 kHz IMA ADPCM WAV (format 0x11): one 256-byte block per predictor, all-zero nibbles (each block decodes to its predictor). */
    static byte[] adpcmWav(short... predictors) {
        int dataLength = 256 * predictors.length;
        ByteBuffer b = ByteBuffer.allocate(60 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        // The fmt fields are written in order: format 0x11, 1 channel, 8000 Hz, byte rate 4055
        // (8000 × 256 / 505, rounded down), block align 256, 4 bits per sample, 2 extra bytes, and
        // 505 samples per block.
        b.put("RIFF".getBytes()).putInt(52 + dataLength).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(20).putShort((short) 0x11).putShort((short) 1).putInt(8000).putInt(4055)
                .putShort((short) 256).putShort((short) 4).putShort((short) 2).putShort((short) 505)
                .put("data".getBytes()).putInt(dataLength);
        for (short p : predictors) {
            // Block header: the predictor as the first sample, then step index 0 and a reserved
            // zero. The 252 zero bytes are 504 zero nibbles; at step index 0 each nibble adds
            // nothing, so all 505 samples equal the predictor.
            b.putShort(p).put((byte) 0).put((byte) 0);
            b.put(new byte[252]);
        }
        return b.array();
    }

    /**
     * The device's media player: it plays PCM WAV but refuses IMA ADPCM (IOException, as a device
     * without that codec does); returns what it was last given to play.
     */
    static AtomicReference<byte[]> devicePlayerPlaysPcmOnly() {
        AtomicReference<byte[]> played = new AtomicReference<>();
        // Robolectric keys data sources by string, so this transform reads the whole file behind
        // the descriptor and records it as played. It returns a key built from the unsigned WAV
        // format tag at byte 20, giving "wav-format-17" for ADPCM and "wav-format-1" for PCM.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                java.nio.channels.FileChannel ch = new FileInputStream(fd).getChannel();
                ByteBuffer all = ByteBuffer.allocate((int) ch.size());
                ch.read(all, 0);
                played.set(all.array());
                return "wav-format-" + (ByteBuffer.wrap(all.array()).order(ByteOrder.LITTLE_ENDIAN).getShort(20) & 0xffff);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // Setting the ADPCM key as the data source throws an IOException. The PCM key gets media
        // info with a 12000 ms duration and no preparation delay, so playback can start.
        ShadowMediaPlayer.addException(DataSource.toDataSource("wav-format-17"), new IOException("unsupported audio format"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("wav-format-1"), new ShadowMediaPlayer.MediaInfo(12000, 0));
        return played;
    }

    /** The row showing the caller, expanded by a tap as the user opens it. */
    private static View expand(RecyclerView list, String caller) {
        // Taps the row, lets queued work run, and looks the row up again so the caller gets the
        // row as it is shown after expanding.
        Screen.rowWith(list, caller).performClick();
        SignIn.idle();
        return Screen.rowWith(list, caller);
    }

    @Test
    public void drawerVoicemailListsTheMessagesAndPlaysOne() throws Exception {
        fake = new FakeXsiServer().withClientLicence();
        fake.voiceMessageAudio = adpcmWav((short) 1000, (short) -2000);
        fake.start();
        // visualVoicemail is set after start but before sign-in, which is when the config is
        // fetched.
        fake.config.visualVoicemail = true;
        AtomicReference<byte[]> played = devicePlayerPlaysPcmOnly();
        HomeScreenActivity home = SignIn.home(fake).get();

        home.launchFragment(-1, 1025, null, null); // the drawer's "Voicemail" row
        RecyclerView list = voicemailList(home, 1);
        // The row's texts in display order: name, number, date, and then duration.
        assertEquals(Arrays.asList("Bob Builder", "2025550102", "5/2/2024", "\u00B7 0:12"),
                Screen.texts(Screen.rowWith(list, "Bob Builder")));

        expand(list, "Bob Builder").findViewById(R.id.voicemail_play_pause_button).performClick();
        SignIn.waitWhileTimePasses(() -> AudioPlayer.getInstance().isPlaying() ? true : null);

        assertTrue(fake.answered("GET", "/VoiceMessagingMessages/vm-1"));
        // the player got the server's ADPCM audio decoded to 16-bit PCM: 505 samples per block
        ByteBuffer wav = ByteBuffer.wrap(played.get()).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets follow a 44-byte PCM WAV header. The format tag at 20 is 1 (PCM), bits per
        // sample at 34 is 16, and the data size at 40 is 2 bytes × 1010 samples (two blocks of
        // 505).
        assertEquals(1, wav.getShort(20));
        assertEquals(16, wav.getShort(34));
        assertEquals(2 * 1010, wav.getInt(40));
        assertEquals(1000, wav.getShort(44));
        // Samples 0 and 504 are the first and last of block one (1000); samples 505 and 1009 are
        // the first and last of block two (-2000).
        assertEquals(1000, wav.getShort(44 + 2 * 504));
        assertEquals(-2000, wav.getShort(44 + 2 * 505));
        assertEquals(-2000, wav.getShort(44 + 2 * 1009));
        // a played message is marked read on the server
        SignIn.waitFor(() -> fake.answered("PUT", "/VoiceMessagingMessages/vm-1/MarkAsRead") ? true : null);
    }

    /** A phone call ringing while a message plays pauses the playback. */
    @Test
    public void aRingingPhoneCallPausesThePlayback() throws Exception {
        fake = new FakeXsiServer().withClientLicence();
        fake.voiceMessageAudio = adpcmWav((short) 1000);
        fake.start();
        fake.config.visualVoicemail = true;
        devicePlayerPlaysPcmOnly();
        HomeScreenActivity home = SignIn.home(fake).get();
        home.launchFragment(-1, 1025, null, null);
        RecyclerView list = voicemailList(home, 1);
        expand(list, "Bob Builder").findViewById(R.id.voicemail_play_pause_button).performClick();
        SignIn.waitWhileTimePasses(() -> AudioPlayer.getInstance().isPlaying() ? true : null);

        // The shadow TelephonyManager reports a ringing call, and idle lets the app's call-state
        // handling run before the check.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "2025550177");
        SignIn.idle();

        assertFalse(AudioPlayer.getInstance().isPlaying());
    }

    /** Opening voicemail with a message from a plain tel: caller (no "@" in its address) lists it with its number. */
    @Test
    public void messageFromATelNumberIsListed() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.config.visualVoicemail = true;
        // The fake's document is replaced with a single message, vm-2, whose SIP address is then
        // rewritten to a tel: URI so it holds no "@".
        fake.setDocument("VoiceMessagingMessages", XsiDocs.voiceMessages(fake.user.userId,
                Arrays.<String[]>asList(new String[] {"vm-2", null, "+12025550123", null}))
                .replace("sip:+12025550123@example.test", "tel:+12025550123"));
        HomeScreenActivity home = SignIn.home(fake).get();

        home.launchFragment(-1, 1025, null, null);
        RecyclerView list = voicemailList(home, 1);
        // The lookup is the whole check: the row must be found by the bare number.
        Screen.rowWith(list, "+12025550123");
    }

    @Test
    public void markAsReadAndAsNewGoToTheServer() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.config.visualVoicemail = true;
        HomeScreenActivity home = SignIn.home(fake).get();
        home.launchFragment(-1, 1025, null, null);
        RecyclerView list = voicemailList(home, 1);

        View row = expand(list, "Bob Builder");
        // An unread message offers "Mark as read"; once the server has marked it, the same button
        // offers "Mark as new".
        assertEquals("Mark as read", markLabel(list));
        row.findViewById(R.id.voicemail_mark_new_layout).performClick();
        SignIn.waitFor(() -> "Mark as new".equals(markLabel(list)) ? true : null);
        assertTrue(fake.answered("PUT", "/VoiceMessagingMessages/vm-1/MarkAsRead"));

        // The row is looked up again instead of reusing row, and the second tap must send
        // MarkAsUnread and switch the label back.
        Screen.rowWith(list, "Bob Builder").findViewById(R.id.voicemail_mark_new_layout).performClick();
        SignIn.waitFor(() -> "Mark as read".equals(markLabel(list)) ? true : null);
        assertTrue(fake.answered(null, "/VoiceMessagingMessages/vm-1/MarkAsUnread"));
    }

    private static String markLabel(RecyclerView list) {
        return String.valueOf(((TextView) Screen.rowWith(list, "Bob Builder").findViewById(R.id.voicemail_mark_new_text)).getText());
    }

    @Test
    public void deleteRemovesTheMessageOnTheServerAndFromTheList() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.config.visualVoicemail = true;
        HomeScreenActivity home = SignIn.home(fake).get();
        home.launchFragment(-1, 1025, null, null);
        RecyclerView list = voicemailList(home, 1);

        expand(list, "Bob Builder").findViewById(R.id.voicemail_delete_layout).performClick();

        // After the DELETE the list must drop to zero rows, the fake's store must be empty, and
        // the empty-state view must show.
        SignIn.waitFor(() -> fake.answered("DELETE", "/VoiceMessagingMessages/vm-1") ? true : null);
        voicemailList(home, 0);
        assertTrue(fake.voiceMessages.isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.nothingView).getVisibility());
    }

    @Test
    public void callVoicemailFromTheMenuDialsTheVoicemailCentre() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.config.visualVoicemail = true;
        HomeScreenActivity home = SignIn.home(fake).get();
        home.launchFragment(-1, 1025, null, null);
        voicemailList(home, 1);

        // The activity's action_call_vm menu item places a call; the first call's dialled number
        // is compared.
        shadowOf(home).clickMenuItem(R.id.action_call_vm);

        Call call = SignIn.waitFor(() -> InCall.calls().isEmpty() ? null : InCall.calls().get(0));
        assertEquals("2025550199", call.getOriginalDialedNumber());
    }

    @Test
    public void withoutVisualVoicemailTheDrawerItemDialsTheVoicemailCentre() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        HomeScreenActivity home = SignIn.home(fake).get();

        // Without visualVoicemail in the config, the same drawer launch dials at once: no
        // voicemail fragment is added and the message list is never fetched.
        home.launchFragment(-1, 1025, null, null);

        Call call = SignIn.waitFor(() -> InCall.calls().isEmpty() ? null : InCall.calls().get(0));
        assertEquals("2025550199", call.getOriginalDialedNumber());
        assertNull(home.getSupportFragmentManager().findFragmentByTag(VoicemailFragment.TAG));
        assertFalse(fake.received("GET", "/VoiceMessagingMessages"));
    }

    @Test
    public void messageWaitingNotificationOpensVoicemail() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        fake.config.visualVoicemail = true;
        ActivityController<HomeScreenActivity> controller = SignIn.home(fake);
        HomeScreenActivity home = controller.get();

        // the SIP server's message-waiting NOTIFY, through the VoIP stand-in
        assertTrue(FarEnd.messageWaiting(2, 0));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until notification id 7 is posted; the count of 2 passed to messageWaiting shows
        // up in its text.
        Notification waiting = SignIn.waitFor(() -> shadowOf(nm).getNotification(7));
        assertEquals("2 new voicemails", String.valueOf(shadowOf(waiting).getContentText()));
        Intent tapped = shadowOf(waiting.contentIntent).getSavedIntent();
        assertEquals("action_voicemail", tapped.getAction());

        // The notification's saved intent, with action "action_voicemail", is delivered to the
        // running activity, which must then show the voicemail list with its one message.
        controller.newIntent(tapped);
        voicemailList(home, 1);
    }
}
