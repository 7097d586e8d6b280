/*
 * Tests the conversation list and chat screens against the UMS fake. Each test signs in, most
 * through signIn, and drives the screens via the ChatScreens helpers. It then reads back what the
 * fake recorded: ums.last gives the latest request for a method and path, and ums.handled gives
 * all of them. The cases are a new 1:1 chat with a reply and an incoming message, the read receipt
 * for an unread conversation, a group alias and a broadcast, a new SMS, and resending a refused
 * message. The fields fake and ums belong to each test and are closed by stop after it.
 */
package org.belrito.iris.fragments;

import static org.belrito.iris.testing.ChatScreens.idleFor;
import static org.belrito.iris.testing.ChatScreens.list;
import static org.belrito.iris.testing.ChatScreens.openChat;
import static org.belrito.iris.testing.ChatScreens.pickRecipient;
import static org.belrito.iris.testing.ChatScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ikusicloud.SmartParrot.R;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Chat 1:1 / group alias / broadcast from the conversation list (MessagesFragment): the FAB
 * opens NewChatDialogFragment, the message goes to the UMS fake, the conversation opens in
 * ChatFragment and a reply from there reaches the fake too; an incoming message shows in the list;
 * opening an unread conversation sends the read receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    /**
     * Null until a test starts it; stop closes only the ones that were created.
     */
    private FakeXsiServer fake;
    private FakeUmsServer ums;

    @After
    public void stop() throws Exception {
        if (fake != null) {
            fake.close();
        }
        if (ums != null) {
            ums.close();
        }
    }

    /**
     * Returns only after UMS has answered the app's GET /msg/history and the process has settled,
     * so the sign-in's history sync is done before the test acts.
     */
    private HomeScreenActivity signIn() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = new FakeUmsServer().start(fake);
        HomeScreenActivity home = SignIn.home(fake).get();
        SignIn.waitFor(() -> ums.answered("GET", "/msg/history") ? true : null);
        AppProcess.settle();
        return home;
    }

    @Test
    public void newChatFromTheFabAndAReplyFromTheChatReachTheServerAndIncomingMessagesShowInTheList() throws Exception {
        HomeScreenActivity home = signIn();
        MessagesFragment list = list(home);

        // The FAB opens NewChatDialogFragment, which is found by its TAG once the main looper has
        // idled.
        list.getView().findViewById(R.id.fab_image_button).performClick();
        SignIn.idle();
        NewChatDialogFragment newChat = (NewChatDialogFragment) home.getSupportFragmentManager().findFragmentByTag(NewChatDialogFragment.TAG);
        pickRecipient((AutoCompleteTextView) newChat.getView().findViewById(R.id.to), "Carol");
        ((TextView) newChat.getView().findViewById(R.id.messageComposeEdtText)).setText("Hello Carol");
        newChat.getView().findViewById(R.id.sendMessage).performClick();
        // The supplier answers null until a POST /msg/send is recorded, then hands back its
        // "message" object.
        JsonObject first = SignIn.waitFor(() -> ums.last("POST", "/msg/send") != null ? ums.last("POST", "/msg/send").json().getAsJsonObject("message") : null);
        assertEquals("chat", first.get("type").getAsString());
        // The sender is the signed-in user's IM id; the recipient is the address picked for
        // "Carol".
        assertEquals("alice@example.test", first.get("from").getAsString());
        assertEquals("carol@example.test", first.get("to").getAsString());
        assertEquals("Hello Carol", first.get("body").getAsString());

        ChatFragment chat = openChat(home);
        ((TextView) chat.getView().findViewById(R.id.messageComposeEdtText)).setText("Are you free at 3?");
        chat.getView().findViewById(R.id.sendMessage).performClick();
        // Waits for a second send; ums.last alone would still return the first message until the
        // reply arrives.
        SignIn.waitFor(() -> ums.handled("POST", "/msg/send").size() == 2 ? true : null);
        JsonObject reply = ums.last("POST", "/msg/send").json().getAsJsonObject("message");
        // No recipient is picked here, so "to" comes from the open conversation.
        assertEquals("carol@example.test", reply.get("to").getAsString());
        assertEquals("Are you free at 3?", reply.get("body").getAsString());

        home.onBackPressed();
        // Delivered only after leaving the chat, so the message has to show up through the list.
        ums.deliver("bob@example.test", null, "Lunch at noon?");
        list.onRefresh(); // the list's pull-to-refresh listener
        String shown = SignIn.waitFor(() -> {
            // Each poll idles for 100 ms before reading the list's texts, giving the refresh time
            // to bind rows.
            idleFor(100);
            String t = texts(list.getView());
            return t.contains("Lunch at noon?") ? t : null;
        });
        // The sender's display name must come right before the message text, both followed by "|".
        assertTrue(shown, shown.contains("Bob Builder|Lunch at noon?|"));
        // Carol's conversation stays in the list, showing the reply sent from the chat.
        assertTrue(shown, shown.contains("Are you free at 3?"));
    }

    @Test
    public void openingAnUnreadConversationSendsTheReadReceiptAndClearsTheCount() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = new FakeUmsServer().start(fake);
        // Bob's message is queued before sign-in, and its msgid is kept to check the read receipt.
        String msgId = ums.deliver("bob@example.test", null, "Hi Alice, lunch?").get("msgid").getAsString();
        HomeScreenActivity home = SignIn.home(fake).get();
        MessagesFragment list = list(home);
        RecyclerView rows = SignIn.waitFor(() -> {
            idleFor(100);
            // The list is a SuperRecyclerView; its inner RecyclerView holds the rows that are
            // waited for.
            RecyclerView r = ((com.malinskiy.superrecyclerview.SuperRecyclerView) list.getView().findViewById(R.id.mesgHistoryListView)).getRecyclerView();
            return r.getChildCount() > 0 && texts(r).contains("Hi Alice, lunch?|") ? r : null;
        });
        assertTrue(texts(rows), texts(rows).endsWith("|1|")); // the row's unread count
        AppProcess.settle(); // the sign-in's message syncs have stored their answers

        // Bob's conversation is the only one listed, so it is the first child.
        rows.getChildAt(0).performClick();
        JsonObject receipt = SignIn.waitFor(() -> ums.last("POST", "/msg/read/") != null ? ums.last("POST", "/msg/read/").json() : null);
        // The receipt names the delivered msgid as the first entry of readMessages.
        assertEquals(msgId, receipt.getAsJsonArray("readMessages").get(0).getAsJsonObject().get("msgid").getAsString());
        assertEquals("alice@example.test", receipt.get("from").getAsString());
        assertEquals(0, MessageHistoryManager.getInstance().getUnreadCount("bob@example.test"));
        // The fake's stored copy of that message is now marked read.
        assertTrue(ums.messages.get(0).get("read").getAsBoolean());
    }

    @Test
    public void severalRecipientsMakeAGroupAliasAndABroadcastGoesToEveryMemberWithRepliesOff() throws Exception {
        HomeScreenActivity home = signIn();
        MessagesFragment list = list(home);

        list.getView().findViewById(R.id.fab_image_button).performClick();
        SignIn.idle();
        NewChatDialogFragment group = (NewChatDialogFragment) home.getSupportFragmentManager().findFragmentByTag(NewChatDialogFragment.TAG);
        AutoCompleteTextView to = group.getView().findViewById(R.id.to);
        // Both recipients go into the same "to" field; two recipients make the send a group alias
        // rather than a chat.
        pickRecipient(to, "Bob");
        pickRecipient(to, "Carol");
        ((TextView) group.getView().findViewById(R.id.messageComposeEdtText)).setText("Team lunch?");
        group.getView().findViewById(R.id.sendMessage).performClick();
        JsonObject alias = SignIn.waitFor(() -> ums.last("POST", "/msg/send") != null ? ums.last("POST", "/msg/send").json().getAsJsonObject("message") : null);
        assertEquals("groupalias", alias.get("type").getAsString());
        // The members are the sender plus both picked recipients.
        assertEquals("[{\"jid\":\"alice@example.test\"},{\"jid\":\"bob@example.test\"},{\"jid\":\"carol@example.test\"}]",
                alias.get("members").toString());
        home.onBackPressed();

        // The broadcast dialog is opened from the list's menu rather than the FAB.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_broadcast));
        SignIn.idle();
        NewChatDialogFragment broadcast = (NewChatDialogFragment) home.getSupportFragmentManager().findFragmentByTag(NewChatDialogFragment.TAG);
        pickRecipient((AutoCompleteTextView) broadcast.getView().findViewById(R.id.to), "Bob");
        ((TextView) broadcast.getView().findViewById(R.id.messageComposeEdtText)).setText("Fire drill at 2");
        broadcast.getView().findViewById(R.id.sendMessage).performClick();
        // Two sends in all: the alias first, then the broadcast.
        SignIn.waitFor(() -> ums.handled("POST", "/msg/send").size() == 2 ? true : null);
        JsonObject alert = ums.last("POST", "/msg/send").json().getAsJsonObject("message");
        assertEquals("groupalert", alert.get("type").getAsString()); // the "allow replies" switch is off
        // The broadcast's members are the sender and Bob only.
        assertEquals("[{\"jid\":\"alice@example.test\"},{\"jid\":\"bob@example.test\"}]", alert.get("members").toString());
        assertTrue(alert.get("thread_id").getAsString().endsWith("-groupalert"));
        // The alias and the broadcast get separate threads.
        assertTrue(!alias.get("thread_id").getAsString().equals(alert.get("thread_id").getAsString()));
    }

    /** New SMS from the menu: typing a number and a message enables Send, and the SMS reaches the server for that number. */
    @Test
    public void aNewSmsToATypedNumberCanBeSent() throws Exception {
        HomeScreenActivity home = signIn();
        list(home).onOptionsItemSelected(new RoboMenuItem(R.id.action_new_sms));
        SignIn.idle();
        NewChatDialogFragment sms = (NewChatDialogFragment) home.getSupportFragmentManager().findFragmentByTag(NewChatDialogFragment.TAG);
        ((TextView) sms.getView().findViewById(R.id.smsTo)).setText("2025550123");
        ((TextView) sms.getView().findViewById(R.id.messageComposeEdtText)).setText("See you at 5");
        View send = sms.getView().findViewById(R.id.sendMessage);
        // Send is enabled once both a number and a text are filled in.
        assertTrue(send.isEnabled());
        send.performClick();
        JsonObject sent = SignIn.waitFor(() -> ums.last("POST", "/msg/send") != null ? ums.last("POST", "/msg/send").json().getAsJsonObject("message") : null);
        assertEquals("SMS", sent.get("type").getAsString());
        assertEquals("2025550123", sent.get("to").getAsString());
        assertEquals("See you at 5", sent.get("body").getAsString());
    }

    @Test
    public void aMessageTheServerRefusesShowsTheErrorMarkAndTryAgainResendsIt() throws Exception {
        HomeScreenActivity home = signIn();
        // Every POST /msg/send gets this UMS error until the override is replaced below.
        ums.override("POST", "/msg/send", req -> FakeUmsServer.umsError("1000401", "Recipient not allowed"));
        list(home).getView().findViewById(R.id.fab_image_button).performClick();
        SignIn.idle();
        NewChatDialogFragment newChat = (NewChatDialogFragment) home.getSupportFragmentManager().findFragmentByTag(NewChatDialogFragment.TAG);
        pickRecipient((AutoCompleteTextView) newChat.getView().findViewById(R.id.to), "Bob");
        ((TextView) newChat.getView().findViewById(R.id.messageComposeEdtText)).setText("Hello?");
        newChat.getView().findViewById(R.id.sendMessage).performClick();
        ChatFragment chat = openChat(home);
        // Polls until the chat shows the send-error image as visible, which marks the refused
        // message.
        View error = SignIn.waitFor(() -> {
            idleFor(100);
            View e = chat.getView().findViewById(R.id.msgSendErrorImg);
            return e != null && e.getVisibility() == View.VISIBLE ? e : null;
        });
        // The refused message's msgid is kept to prove the retry resends the same message.
        String msgId = ums.last("POST", "/msg/send").json().getAsJsonObject("message").get("msgid").getAsString();

        ums.override("POST", "/msg/send", req -> null); // the server takes messages again
        error.performClick();
        // Tapping the error mark asks for confirmation; the positive button resends the message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignIn.waitFor(() -> ums.handled("POST", "/msg/send").size() == 2 ? true : null);
        JsonObject resent = ums.last("POST", "/msg/send").json().getAsJsonObject("message");
        // The retry reuses the original msgid instead of making a new message.
        assertEquals(msgId, resent.get("msgid").getAsString());
        assertEquals("Hello?", resent.get("body").getAsString());
        assertEquals(Integer.valueOf(2), SignIn.waitFor(() -> {
            // Waits until the stored message's status reads 2, after the successful resend.
            Integer status = MessageHistoryManager.getInstance().getMessage(msgId).getMsgStatus();
            return status == 2 ? status : null;
        }));
    }
}
