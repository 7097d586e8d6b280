package com.belrito.android.xsilibrary.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrito.android.xsilibrary.core.CallForwardNoAnswer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The service documents the app sends to change call forwarding and Do-Not-Disturb:
 * forwarding on busy / no answer / not reachable cannot be active without a number, forwarding
 * always and DND carry the chosen state as it is, and only no-answer carries the ring count.
 */
@RunWith(RobolectricTestRunner.class)
public class XsiRequestBuilderTest {
    private final XsiRequestBuilder builder = new XsiRequestBuilder();

    @Test
    public void conditionalForwardingWithoutANumberIsSentInactive() {
        // Active is requested with an empty number, yet the document is sent with active false and
        // a nil forwardToPhoneNumber.
        String busy = builder.buildServiceXml(203, new CallForwardNoAnswer(true, "", false, 0));
        assertTrue(busy, busy.contains("<active>false</active>") && busy.contains("forwardToPhoneNumber xsi:nil=\"true\""));
        // With a number, 202 stays active and carries the ring count 5.
        String noAnswer = builder.buildServiceXml(202, new CallForwardNoAnswer(true, "2025550188", false, 5));
        assertTrue(noAnswer, noAnswer.contains("<active>true</active>") && noAnswer.contains("<forwardToPhoneNumber>2025550188</forwardToPhoneNumber>")
                && noAnswer.contains("<numberOfRings>5</numberOfRings>"));
        // 204 gets the same input as 202, but its document must carry no numberOfRings.
        String notReachable = builder.buildServiceXml(204, new CallForwardNoAnswer(true, "2025550188", false, 5));
        assertFalse(notReachable, notReachable.contains("numberOfRings"));
    }

    @Test
    public void forwardingAlwaysAndDoNotDisturbCarryTheChosenState() {
        // Forwarding always stays active with a null number, and the third constructor argument
        // becomes ringSplash.
        String always = builder.buildServiceXml(201, new CallForwardNoAnswer(true, null, true, 0));
        assertTrue(always, always.contains("<CallForwardingAlways") && always.contains("<active>true</active>")
                && always.contains("<ringSplash>true</ringSplash>"));
        // DND carries false as chosen and has no forwarding number element.
        String dnd = builder.buildServiceXml(200, new CallForwardNoAnswer(false, null, false, 0));
        assertTrue(dnd, dnd.contains("<DoNotDisturb") && dnd.contains("<active>false</active>") && !dnd.contains("forwardToPhoneNumber"));
    }
}
