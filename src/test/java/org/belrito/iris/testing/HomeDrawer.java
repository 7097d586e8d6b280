package org.belrito.iris.testing;

import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's drawer as a user works it: the hamburger on the menu toolbar opens it, rows are
 * scrolled into view and tapped with a finger (down + up, which HomeScreenActivity's item-touch
 * listener takes as a single tap and hands to launchFragment with the row's R.integer.menu_* id).
 */
public final class HomeDrawer {
    private HomeDrawer() {
    }

    /** Lets a closing drawer slide out; returns whether it is closed. */
    public static boolean closes(HomeScreenActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.DrawerLayout);
        // The lambda returns null to keep waiting and TRUE to end the wait once the drawer no
        // longer reports open. Driving computeScroll by hand advances the slide, because nothing
        // draws in the test.
        return SignIn.waitWhileTimePasses(() -> {
            drawer.computeScroll();
            return isOpen(home) ? null : Boolean.TRUE;
        });
    }

    public static boolean isOpen(HomeScreenActivity home) {
        return ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).isDrawerOpen(GravityCompat.START);
    }

    public static void open(HomeScreenActivity home) {
        if (!isOpen(home)) {
            Toolbar bar = home.findViewById(R.id.menu_tool_bar);
            // Every ImageButton child of the toolbar is clicked. The navigation button is found by
            // its type, not by an id.
            for (int i = 0; i < bar.getChildCount(); i++) {
                if (bar.getChildAt(i) instanceof ImageButton) {
                    bar.getChildAt(i).performClick(); // the navigation (hamburger) button
                }
            }
            DrawerLayout drawer = home.findViewById(R.id.DrawerLayout);
            // it slides in frame by frame (computeScroll runs on each draw; nothing draws here)
            SignIn.waitWhileTimePasses(() -> {
                drawer.computeScroll();
                return isOpen(home) ? Boolean.TRUE : null;
            });
        }
    }

    /** The titles of the drawer's item rows, top to bottom (opens the drawer). */
    public static List<String> titles(HomeScreenActivity home) {
        open(home);
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        List<String> titles = new ArrayList<>();
        // The item count includes rows without a left_menu_title, such as the header at position
        // 0. Those rows are skipped, so only item titles are listed.
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            TextView title = Rows.at(list, p).findViewById(R.id.left_menu_title);
            if (title != null) {
                titles.add(String.valueOf(title.getText()));
            }
        }
        return titles;
    }

    /** Opens the drawer and taps the row showing that title. */
    public static void tap(HomeScreenActivity home, String wanted) {
        open(home);
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            View row = Rows.at(list, p);
            TextView title = row.findViewById(R.id.left_menu_title);
            if (title != null && wanted.contentEquals(title.getText())) {
                // Row bounds are relative to the list, and the events go to the list, so this is
                // the row's centre in list coordinates. For example, top 200 and height 120 give y
                // = 260.
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                // The same down time, the same point and an up 50 ms later mean there is no move,
                // so the item-touch listener sees a single tap rather than a scroll.
                list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
                SignIn.idle();
                return;
            }
        }
        // The message lists every title shown, to tell a wrong label from a missing row.
        throw new AssertionError("no drawer item " + wanted + " in " + titles(home));
    }

    public static void tap(HomeScreenActivity home, int titleId) {
        tap(home, home.getString(titleId));
    }
}
