package org.belrito.iris.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Rows of a RecyclerView list as the user sees them: scrolled into view, found by the text they show. */
public final class Rows {
    private Rows() {
    }

    /** The row at an adapter position, scrolled into view and laid out. */
    public static View at(RecyclerView list, int position) {
        // scrollToPosition only requests a layout. Idling the main looper for 50 ms lets that
        // layout run and bind the row.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // If the row is still not bound, the list is measured and laid out at its current size,
        // and the lookup is tried again.
        if (holder == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            holder = list.findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }

    /** The first row with a TextView showing exactly this text (scrolled into view), or null. */
    public static View withText(RecyclerView list, String text) {
        // Scrolls to each adapter position in turn, so rows below the first screenful are found
        // too, unlike Screen.rowWith.
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            View row = at(list, p);
            if (shows(row, text)) {
                return row;
            }
        }
        return null;
    }

    /** The texts of all rows (each row's TextViews joined with " | "), top to bottom. */
    public static List<String> texts(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            StringBuilder sb = new StringBuilder();
            collect(at(list, p), sb);
            out.add(sb.toString());
        }
        return out;
    }

    /** The switch (or other CompoundButton) inside a row, or null. */
    public static android.widget.CompoundButton switchIn(View v) {
        // Depth-first search, and the view passed in counts too. It returns the first
        // CompoundButton of any kind.
        if (v instanceof android.widget.CompoundButton) {
            return (android.widget.CompoundButton) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.CompoundButton b = switchIn(((ViewGroup) v).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        // Only the TextView's own visibility is checked, not its ancestors'.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collect(View v, StringBuilder sb) {
        // Empty texts are skipped so no empty separators appear. For example, a name and a status
        // give "Alice | Online".
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
