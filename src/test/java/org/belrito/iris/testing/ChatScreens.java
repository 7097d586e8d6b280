package org.belrito.iris.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.Contact;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.MessagesFragment;

import java.time.Duration;

/**
 * What a user does on the chat screens: the conversation list (MessagesFragment, the
 * messaging landing page), the recipients field of NewChatDialogFragment, the open conversation
 * (MessageDetailsFragment → ChatFragment). The app posts delayed work there (directory search,
 * view binding), so these advance the main looper's clock while waiting.
 */
public final class ChatScreens {
    private ChatScreens() {
    }

    /** Advances the main looper's clock by ms, running what falls due. */
    public static void idleFor(long ms) {
        // Runs only main-looper work due within ms. Work posted further ahead stays queued for a
        // later call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static MessagesFragment list(HomeScreenActivity home) {
        // Null until a fragment with that tag is added, e.g. when messaging is not the landing
        // page.
        return (MessagesFragment) home.getSupportFragmentManager().findFragmentByTag("MessagesFragment");
    }

    /** The conversation rows of the list, once one shows the text. */
    public static RecyclerView rowsShowing(HomeScreenActivity home, String text) {
        // Each try moves the clock 100 ms so delayed binding can run. Null means the text is not
        // shown yet.
        return SignIn.waitFor(() -> {
            idleFor(100);
            MessagesFragment list = list(home);
            RecyclerView rows = ((SuperRecyclerView) list.getView().findViewById(R.id.mesgHistoryListView)).getRecyclerView();
            return texts(rows).contains(text) ? rows : null;
        });
    }

    /** Taps the conversation row showing the text and returns its ChatFragment. */
    public static ChatFragment openConversation(HomeScreenActivity home, String text) {
        RecyclerView rows = rowsShowing(home, text);
        // Only rows currently laid out as children are searched. A row scrolled out of the list is
        // not found and the method throws.
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A substring match on the row's visible texts, so "Al" also matches a row showing
            // "Alice".
            if (texts(rows.getChildAt(i)).contains(text)) {
                rows.getChildAt(i).performClick();
                return openChat(home);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Types into the recipients field (after what is there) and picks the first directory suggestion. */
    public static void pickRecipient(AutoCompleteTextView to, String typed) {
        to.requestFocus();
        // Appends, so recipients already in the field stay. The cursor then goes to the end of the
        // new text.
        to.getText().append(typed);
        to.setSelection(to.getText().length());
        int position = SignIn.waitFor(() -> {
            idleFor(200);
            // The adapter may be null until the first filtering. Only Contact items count, so any
            // other kind of item is skipped.
            for (int i = 0; to.getAdapter() != null && i < to.getAdapter().getCount(); i++) {
                if (to.getAdapter().getItem(i) instanceof Contact) {
                    return i;
                }
            }
            return null;
        });
        // position is the adapter index of the first Contact. performCompletion then picks it as a
        // tap on the suggestion would.
        to.setListSelection(position);
        to.performCompletion();
        SignIn.idle();
    }

    /** The ChatFragment of the open conversation, once its views are bound. */
    public static ChatFragment openChat(HomeScreenActivity home) {
        return SignIn.waitFor(() -> {
            idleFor(250);
            Fragment details = home.getSupportFragmentManager().findFragmentByTag("MessageDetailsFragment");
            // The details fragment can be found by tag before it is added. It is waited for until
            // then.
            if (details == null || !details.isAdded()) {
                return null;
            }
            for (Fragment f : details.getChildFragmentManager().getFragments()) {
                // A ChatFragment only counts once its send button has a click listener, i.e. its
                // views are bound, not merely created.
                if (f instanceof ChatFragment && f.getView() != null && f.getView().findViewById(R.id.sendMessage).hasOnClickListeners()) {
                    return (ChatFragment) f;
                }
            }
            return null;
        });
    }

    /** The visible texts under the view, each followed by '|'. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // A view that is not VISIBLE (INVISIBLE or GONE) is skipped together with all its
        // children.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
