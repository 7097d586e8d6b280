package org.belrito.iris.testing;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reading what a screen shows: list rows as a user sees them. */
public final class Screen {
    private Screen() {
    }

    /** The list laid out on a phone-sized screen; its row views in order. */
    public static List<View> rows(RecyclerView list) {
        // Always 1080×1920 px, whatever the activity's size. Only children laid out within that
        // height are returned, so rows past the first screenful are missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(list.getChildAt(i));
        }
        return out;
    }

    /** The text of the view with this id in each row ("" where a row has none). */
    public static List<String> column(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list)) {
            View v = row.findViewById(id);
            // A row without a TextView for this id gets "", so the list stays aligned with the
            // rows by index.
            out.add(v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "");
        }
        return out;
    }

    /** The first row showing this text (in any visible TextView); fails if none does. */
    public static View rowWith(RecyclerView list, String text) {
        for (View row : rows(list)) {
            // contains uses equals, so a visible text must match whole, not as a substring.
            if (texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row shows \"" + text + "\"");
    }

    /** Every visible, non-empty text in the view tree, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /** The visible view showing exactly this text (a button, a menu row) for clicking; fails if none. */
    public static View withText(View root, String text) {
        View found = find(root, text);
        if (found == null) {
            throw new AssertionError("nothing shows \"" + text + "\" in " + texts(root));
        }
        return found;
    }

    /** Clicks the row of the list (ListView, Spinner…) under root that shows this text, as a tap on it does. */
    public static void clickRow(View root, String text) {
        View row = withText(root, text);
        // The text is usually nested inside the row view, so this climbs to the child held
        // directly by the AdapterView.
        while (!(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        // The position and the adapter's item id are the values the list's OnItemClickListener
        // receives on a real tap.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static View find(View v, String text) {
        // Hidden or gone views are skipped along with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        // As in find, an invisible view hides every text below it.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(String.valueOf(((TextView) v).getText()));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
