/*
 * Drives the signed-in home screen with links and shares from other apps and checks what reaches
 * the fakes. Each test starts a FakeXsiServer, and for chat also a FakeUmsServer started against
 * it, then signs in through SignIn.home. A link goes through openLink, which launches
 * SplashActivity with an ACTION_VIEW intent and replays the intent it starts on the existing home
 * controller. A share is delivered to the home controller directly as an ACTION_SEND intent.
 * Results are read back as requests the fakes answered or recorded, or as text in the in-call
 * screen and the new-chat dialog.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.fragments.NewChatDialogFragment;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.ChatScreens;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.InCall;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Links from other apps (tel: and the app's own scheme, opened through SplashActivity,
 * which hands them to the running home screen) start a call; text shared from another app
 * (ACTION_SEND text/plain to HomeScreenActivity) opens a new chat with that text.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkAndShareTest {
    @Rule
    public final AppProcess process = new AppProcess();
    /**
     * Set by each test; the After hook closes it.
     */
    private FakeXsiServer fake;
    /**
     * Stays null in the two call tests, which never start a UMS fake.
     */
    private FakeUmsServer ums;

    @After
    public void stop() throws Exception {
        // Each fake is closed only if the test started it, so teardown also works for tests that
        // skip UMS.
        if (ums != null) {
            ums.close();
        }
        if (fake != null) {
            fake.close();
        }
    }

    @Test
    public void telLinkFromAnotherAppCallsTheNumber() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // With callback as the default dialing mode and VoIP off by default, the tel link is
        // expected to become an XSI call request rather than a VoIP call.
        fake.config.dialingDefault = "callback";
        fake.config.defaultUseVoip = false;
        // The fake answers services/RemoteOffice with the service active and the number
        // 2025550160.
        fake.setDocument("services/RemoteOffice", org.belrito.iris.testing.XsiDocs.service("RemoteOffice", true, "2025550160", null));
        ActivityController<HomeScreenActivity> home = SignIn.home(fake);
        AppProcess.settle(); // the sign-in's background work (call settings, SIP registration) ends first

        openLink(home, "tel:2025550102");
        // waitFor returns the first non-null value its lambda gives, so returning null keeps
        // waiting; here it waits until the fake has answered a POST carrying the dialed number as
        // the address query.
        SignIn.waitFor(() -> fake.answered("POST", "/calls/new?address=2025550102") ? Boolean.TRUE : null);
    }

    @Test
    public void appSchemeLinkStartsAVoipCall() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ActivityController<HomeScreenActivity> home = SignIn.home(fake);

        // The callvoip path of the app scheme does not produce an XSI call request, so the check
        // is made on the in-call screen rather than on the fake's request log.
        openLink(home, "connect://callvoip/2025550102");
        android.view.View call = InCall.screen(home.get());
        assertEquals("2025550102", SignIn.waitFor(() -> { // filled in when the VoIP engine reports the call
            String number = InCall.text(call, R.id.tv_call_displaymobile);
            return number.isEmpty() ? null : number;
        }));
        // Hangs up so the call does not outlive the test.
        InCall.click(call, R.id.btn_call_hangup);
    }

    @Test
    public void chatLinkOpensAChatWithTheRecipient() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = new FakeUmsServer().start(fake);
        ActivityController<HomeScreenActivity> home = SignIn.home(fake);

        openLink(home, "connect://message/chat/bob@example.test");
        // The chat link adds NewChatDialogFragment under its TAG; waitFor repeats the lookup until
        // it is there.
        NewChatDialogFragment newChat = SignIn.waitFor(() -> (NewChatDialogFragment) home.get().getSupportFragmentManager().findFragmentByTag(NewChatDialogFragment.TAG));
        // Runs pending work so the dialog's views hold the recipient before they are read.
        SignIn.idle();
        // startsWith allows the to field to hold more text after the address.
        assertTrue(((TextView) newChat.getView().findViewById(R.id.to)).getText().toString().startsWith("bob@example.test"));
        ((TextView) newChat.getView().findViewById(R.id.messageComposeEdtText)).setText("Call me");
        newChat.getView().findViewById(R.id.sendMessage).performClick();
        // The last POST to /msg/send has a message object whose to field must be the recipient
        // taken from the link.
        JsonObject sent = SignIn.waitFor(() -> ums.last("POST", "/msg/send") != null ? ums.last("POST", "/msg/send").json().getAsJsonObject("message") : null);
        assertEquals("bob@example.test", sent.get("to").getAsString());
    }

    /** A chat link naming its recipient (a +number, URL-encoded) in the to[] query opens a chat to exactly that number. */
    @Test
    public void chatLinkWithToQueryKeepsTheFullNumber() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = new FakeUmsServer().start(fake);
        ActivityController<HomeScreenActivity> home = SignIn.home(fake);

        // %2B is the URL-encoded plus sign, so the decoded recipient is +12025550123; both checks
        // below require the plus to survive decoding and sending.
        openLink(home, "connect://message/chat?to[]=%2B12025550123");
        NewChatDialogFragment newChat = SignIn.waitFor(() -> (NewChatDialogFragment) home.get().getSupportFragmentManager().findFragmentByTag(NewChatDialogFragment.TAG));
        SignIn.idle();
        String to = ((TextView) newChat.getView().findViewById(R.id.to)).getText().toString();
        assertTrue(to, to.startsWith("+12025550123"));
        ((TextView) newChat.getView().findViewById(R.id.messageComposeEdtText)).setText("Call me");
        newChat.getView().findViewById(R.id.sendMessage).performClick();
        JsonObject sent = SignIn.waitFor(() -> ums.last("POST", "/msg/send") != null ? ums.last("POST", "/msg/send").json().getAsJsonObject("message") : null);
        assertEquals("+12025550123", sent.get("to").getAsString());
    }

    @Test
    public void sharedTextOpensANewChatWithIt() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = new FakeUmsServer().start(fake);
        ActivityController<HomeScreenActivity> home = SignIn.home(fake);

        // the share sheet starts the (singleTask) home screen, which is already running
        home.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Minutes: ship on Friday"));
        // Running pending work is enough here: the home screen handles the new intent on the main
        // looper, so the dialog is looked up once without waiting.
        SignIn.idle();
        NewChatDialogFragment newChat = (NewChatDialogFragment) home.get().getSupportFragmentManager().findFragmentByTag(NewChatDialogFragment.TAG);
        assertNotNull(newChat);
        TextView compose = newChat.getView().findViewById(R.id.messageComposeEdtText);
        assertEquals("Minutes: ship on Friday", compose.getText().toString());
        ChatScreens.pickRecipient((AutoCompleteTextView) newChat.getView().findViewById(R.id.to), "Bob");
        newChat.getView().findViewById(R.id.sendMessage).performClick();
        JsonObject sent = SignIn.waitFor(() -> ums.last("POST", "/msg/send") != null ? ums.last("POST", "/msg/send").json().getAsJsonObject("message") : null);
        assertEquals("bob@example.test", sent.get("to").getAsString());
        assertEquals("Minutes: ship on Friday", sent.get("body").getAsString());
    }

    /** Another app opens the link: Android starts SplashActivity, which hands it to the home screen. */
    private static void openLink(ActivityController<HomeScreenActivity> home, String link) {
        // setup runs SplashActivity through create, start and resume with the link as its intent.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // nextStarted gives the intent that was started for HomeScreenActivity; waitFor keeps
        // asking until there is one.
        Intent toHome = SignIn.waitFor(() -> SignIn.nextStarted(HomeScreenActivity.class));
        // The intent is delivered to the running home controller rather than used to build a
        // second home screen.
        home.newIntent(toHome);
        SignIn.idle();
    }
}
