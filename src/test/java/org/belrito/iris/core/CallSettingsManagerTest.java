/*
 * Unit checks of static and instance rules in CallSettingsManager, run in-process with no server.
 * The checks cover three things: forwarding-form comparison (case, nulls, each field), Anywhere
 * location matching against this phone's number under the active and alert-all flags, and the
 * Mobility and Remote Office matches. Two private helpers build the Anywhere settings from plain
 * values.
 */
package org.belrito.iris.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.AnywhereSettings;
import com.belrito.android.xsilibrary.core.CallForwardNoAnswer;
import com.belrito.android.xsilibrary.core.MobilityConfig;

import org.belrito.iris.testing.AppProcess;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules of CallSettingsManager that the call settings rest on: a call-forward form is sent only when it
 * differs from what the server holds, and whether this phone's number is reached through Anywhere,
 * Mobility or Remote Office (which decides the call-through / callback options offered).
 */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsManagerTest {
    @Rule
    public final AppProcess process = new AppProcess();

    @Test
    public void aForwardingFormCountsAsChangedOnlyWhenAValueDiffers() {
        // isSameCallForward is an instance method, reached here through the singleton.
        CallSettingsManager settings = CallSettingsManager.getInstance();
        CallForwardNoAnswer stored = new CallForwardNoAnswer(true, "sip:Desk@example.test", false, 3);

        // This form differs from the stored one only by letter case in the scheme, user and host,
        // so address comparison ignores case.
        assertTrue(settings.isSameCallForward(stored, new CallForwardNoAnswer(true, "SIP:desk@EXAMPLE.test", false, 3)));
        // Two nulls count as the same form, whereas null set against a real form does not.
        assertTrue(settings.isSameCallForward(null, null));
        // This and the next two cases each change one field: the active flag, the ring count, then
        // the other boolean. Each change alone makes the form count as changed.
        assertFalse(settings.isSameCallForward(stored, new CallForwardNoAnswer(false, "sip:Desk@example.test", false, 3)));
        assertFalse(settings.isSameCallForward(stored, new CallForwardNoAnswer(true, "sip:Desk@example.test", false, 4)));
        assertFalse(settings.isSameCallForward(stored, new CallForwardNoAnswer(true, "sip:Desk@example.test", true, 3)));
        // A null address differs from a set one.
        assertFalse(settings.isSameCallForward(stored, new CallForwardNoAnswer(true, null, false, 3)));
        assertFalse(settings.isSameCallForward(null, stored));
    }

    @Test
    public void anAnywhereLocationMatchesThisPhoneByNumberAndItsActiveAndAlertAllFlags() {
        // The number is stored with a country code, spaces and dashes. The match against
        // 2025550144 in the first check shows these are ignored.
        AnywhereLocation inactive = location("+1 202-555-0144", false);
        AnywhereSettings anywhere = anywhere(false, inactive);

        // from BroadWorks 20 on any location with the number will do; before it, alert-all and an active location are needed
        assertTrue(CallSettingsManager.hasActiveLocationMatch(anywhere, "2025550144", false));
        // A different last digit does not match.
        assertFalse(CallSettingsManager.hasActiveLocationMatch(anywhere, "2025550145", false));
        // An empty phone number gives no match.
        assertFalse(CallSettingsManager.hasActiveLocationMatch(anywhere, "", false));
        // With the boolean argument true, an inactive location with alert-all off fails.
        assertFalse(CallSettingsManager.hasActiveLocationMatch(anywhere, "2025550144", true));
        inactive.setActive(true);
        // Activating the location alone is still not enough while alert-all is off.
        assertFalse(CallSettingsManager.hasActiveLocationMatch(anywhere, "2025550144", true));
        // hasEnabledLocation needs the same two conditions and turns true only once alert-all is
        // set below.
        assertFalse(CallSettingsManager.hasEnabledLocation(anywhere, "2025550144"));
        anywhere.setAlertAllLocations(true);
        assertTrue(CallSettingsManager.hasActiveLocationMatch(anywhere, "2025550144", true));
        assertTrue(CallSettingsManager.hasEnabledLocation(anywhere, "2025550144"));
        // Null settings give false rather than an exception.
        assertFalse(CallSettingsManager.hasActiveLocationMatch(null, "2025550144", false));
    }

    @Test
    public void mobilityAndRemoteOfficeMatchOnlyWhenTheyRingThisPhone() {
        // A mobility config matches here only when it is active, phones to ring is both, and the
        // number matches.
        MobilityConfig mobility = new MobilityConfig();
        mobility.setActive(true);
        mobility.setMobilePhoneNumber("2025550144");
        mobility.setPhonesToRing("Fixed");
        assertFalse(CallSettingsManager.isMobilityMatch(mobility, "2025550144"));
        mobility.setPhonesToRing("both");
        // The +1 prefix is ignored when comparing with the stored 2025550144.
        assertTrue(CallSettingsManager.isMobilityMatch(mobility, "+12025550144"));
        assertFalse(CallSettingsManager.isMobilityMatch(mobility, "2025550199"));
        mobility.setActive(false);
        assertFalse(CallSettingsManager.isMobilityMatch(mobility, "2025550144"));

        // Remote office is given as a CallForwardNoAnswer form. It matches when active and its
        // number equals the device number once dashes are ignored.
        assertTrue(CallSettingsManager.isRemoteOfficeMatch(new CallForwardNoAnswer(true, "202-555-0144", false, 0), "2025550144"));
        assertFalse(CallSettingsManager.isRemoteOfficeMatch(new CallForwardNoAnswer(false, "2025550144", false, 0), "2025550144"));
        // A null device number gives no match.
        assertFalse(CallSettingsManager.isRemoteOfficeMatch(new CallForwardNoAnswer(true, "2025550144", false, 0), null));
    }

    private static AnywhereLocation location(String number, boolean active) {
        AnywhereLocation location = new AnywhereLocation();
        location.setPhoneNumber(number);
        location.setActive(active);
        return location;
    }

    private static AnywhereSettings anywhere(boolean alertAll, AnywhereLocation... locations) {
        AnywhereSettings settings = new AnywhereSettings();
        settings.setAlertAllLocations(alertAll);
        // The varargs are copied into an ArrayList because Arrays.asList is fixed-size, so the
        // settings hold a list that can grow.
        settings.setAnywhereLocations(new ArrayList<>(Arrays.asList(locations)));
        return settings;
    }
}
