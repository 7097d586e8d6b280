/*
 * In-process checks of PresenceManager's static rules and one instance method, with no server. The
 * first two tests map UMS presences to display text and map chosen statuses back to show values.
 * The third parses the start times of assistant reasons, set against the clock read at its start.
 * A helper builds each presence from a show value and a priority.
 */
package org.belrito.iris.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrito.android.umslibrary.model.PresenceBean;

import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.util.TimeFormatter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/**
 * The presence rules (a user without the personal assistant): what a UMS presence
 * (show value + priority) reads as, which show value a chosen status is sent with, and the
 * default duration of an assistant reason.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceManagerTest {
    @Rule
    public final AppProcess process = new AppProcess();

    /**
     * Builds a bean from a show value and a priority. The JID is fixed because only show and
     * priority vary across the cases.
     */
    private static PresenceBean presence(String show, int priority) {
        PresenceBean p = new PresenceBean(show);
        p.setJid("bob@example.test");
        p.setPriority(priority);
        return p;
    }

    @Test
    public void statusTextFollowsTheShowValueAndThePriority() {
        assertEquals("Available", PresenceManager.getStatusText(presence("online", 0)));
        // A negative priority adds a suffix: -10 and -100 read as mobile, and -75 reads as
        // offline, in the cases below.
        assertEquals("Available (mobile)", PresenceManager.getStatusText(presence("online", -10)));
        assertEquals("Away (mobile)", PresenceManager.getStatusText(presence("away", -100)));
        // A positive priority with away or dnd picks a named status; for example, away with 103
        // reads as At lunch.
        assertEquals("At lunch", PresenceManager.getStatusText(presence("away", 103)));
        assertEquals("Busy", PresenceManager.getStatusText(presence("busy", 100))); // UMS "busy" reads as dnd
        assertEquals("On a call", PresenceManager.getStatusText(presence("dnd", 80)));
        assertEquals("In meeting", PresenceManager.getStatusText(presence("dnd", 60)));
        assertEquals("On a call (offline)", PresenceManager.getStatusText(presence("dnd", -75)));
        assertEquals("Busy", PresenceManager.getStatusText(presence("dnd", 107))); // "in training" needs the assistant
        // A null show value reads as Offline.
        assertEquals("Offline", PresenceManager.getStatusText(presence(null, 0)));
    }

    @Test
    public void aChosenStatusIsSentWithTheShowValueOfItsPriorityOrName() {
        // This is the reverse direction: the chosen status's priority or name decides the show
        // value. For example, 108 goes out as dnd, and Busy keeps the busy value.
        assertEquals("away", PresenceManager.getInternalStatus(presence("At lunch", 103)));
        assertEquals("dnd", PresenceManager.getInternalStatus(presence("In a meeting", 104)));
        assertEquals("dnd", PresenceManager.getInternalStatus(presence("Unavailable", 108)));
        assertEquals("online", PresenceManager.getInternalStatus(presence("Available", -10)));
        assertEquals("busy", PresenceManager.getInternalStatus(presence("Busy", 100)));
        assertEquals("away", PresenceManager.getInternalStatus(presence("Away", -30)));
    }

    @Test
    public void anAssistantReasonStartsWithTheDurationOfItsKind() throws Exception {
        // The clock is read before the calls, so each derived time can be checked within a
        // one-minute tolerance.
        long now = System.currentTimeMillis();
        PresenceManager manager = PresenceManager.getInstance();
        assertEquals("Until further notice", manager.getPresenceDuration(105));
        long lunch = TimeFormatter.parseDate(manager.getPresenceDuration(103)).getTime();
        // Priority 103 lasts about an hour: the parsed time minus now minus 60 minutes must be
        // within a minute either way.
        assertTrue(Math.abs(lunch - now - TimeUnit.HOURS.toMillis(1)) < TimeUnit.MINUTES.toMillis(1));
        long trip = TimeFormatter.parseDate(manager.getPresenceDuration(101)).getTime();
        // Priority 101 starts at about the current time.
        assertTrue(Math.abs(trip - now) < TimeUnit.MINUTES.toMillis(1));
        // Priority 100 has no assistant duration and yields null.
        assertNull(manager.getPresenceDuration(100));
    }
}
