/*
 * Checks that XsiResponseParser turns XSI XML documents into the app's model objects. Most inputs
 * are built by XsiDocs from a FakeXsiServer's data, so the expected values come from that fixture,
 * and only the device test starts the server. The licence tests go further by handing the parsed
 * services to the XsiSessionManager singleton, then reading FeatureFlags and calling checkLicense
 * against that shared state. The error tests confirm that an ErrorInfo document raises
 * XsiRequestException with its code and message, while non-XSI content raises a plain
 * XsiException.
 */
package com.belrito.android.xsilibrary.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.core.CallForwardNoAnswer;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.DeviceSettings;
import com.belrito.android.xsilibrary.core.ProtocolVersion;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.XsiDocs;
import org.belrito.iris.util.FeatureFlags;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The XSI documents sign-in and the settings screens rest on, read by the app's parser: the
 * services list with its licences, the device list the Connect device is picked from, the profile,
 * the server version and the error answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XsiResponseParserTest {
    @Rule
    public final AppProcess process = new AppProcess();
    /**
     * JUnit creates a new test instance per test, so this parser carries no state between tests.
     */
    private final XsiResponseParser parser = new XsiResponseParser();

    /**
     * Renders the fixture's services list for its user and parses it, so the fixture's services
     * decide which features and licences appear.
     */
    private CallSettings2 services(FakeXsiServer fake) throws XsiException {
        return parser.parseServices(new StringReader(XsiDocs.services(fake.user.userId, fake.services)));
    }

    @Test
    public void servicesListGivesFeatureFlagsAndTheClientLicence() throws Exception {
        CallSettings2 settings = services(new FakeXsiServer().withClientLicence());
        // Feature ids are plain integers; the licensed fixture enables 200, 201, 207 and 221 but
        // not 219.
        assertTrue(settings.isFeatureSupported(200));
        assertTrue(settings.isFeatureSupported(201));
        assertTrue(settings.isFeatureSupported(207));
        assertTrue(settings.isFeatureSupported(221));
        assertFalse(settings.isFeatureSupported(219));
        assertTrue(settings.hasVoiceMessaging());

        // init must come before getInstance, and the assertions that follow read the licence back
        // through FeatureFlags from the settings stored here.
        XsiSessionManager.init(RuntimeEnvironment.getApplication());
        XsiSessionManager.getInstance().setCallSettingsData(settings);
        assertEquals(FakeXsiServer.MOBILE_VIDEO_LICENCE, FeatureFlags.getInstance().getLicense(false));
        assertEquals("broadtouch business communicator mobile - video", FeatureFlags.getInstance().getLicenseType(false));
        // Here checkLicense returning without an exception is the pass condition, the opposite of
        // the next test.
        XsiSessionManager.getInstance().checkLicense();
    }

    @Test
    public void servicesListWithoutClientLicenceFailsTheLicenceCheck() throws Exception {
        // This is the same path with a fixture that has no client licence, so getLicense yields
        // null and checkLicense must throw.
        XsiSessionManager.init(RuntimeEnvironment.getApplication());
        XsiSessionManager.getInstance().setCallSettingsData(services(new FakeXsiServer()));
        assertNull(FeatureFlags.getInstance().getLicense(false));
        try {
            XsiSessionManager.getInstance().checkLicense();
            fail("signed in without a client licence");
        } catch (XsiException e) {
            // The exact message is compared, so rewording it breaks this test.
            assertEquals("No client license is assigned to your account.", e.getMessage());
        }
    }

    @Test
    public void accessDevicesKeepEachDevicesTypeUrlAndCredentials() throws Exception {
        // The server is started and closed by try-with-resources, and its connect device's url is
        // the expected device type URL.
        try (FakeXsiServer fake = new FakeXsiServer().start()) {
            List<DeviceSettings> devices = parser.parseAccessDevices(new StringReader(XsiDocs.accessDevices(fake.devices)));
            assertEquals(2, devices.size());
            assertEquals("Polycom VVX 400", devices.get(0).getDeviceType());
            // The first device carries no credentials, so its user name is null; of the two
            // devices, only the second has a user name and password.
            assertNull(devices.get(0).getUserName());
            DeviceSettings connect = devices.get(1);
            assertEquals("Connect - Mobile", connect.getDeviceType());
            assertEquals(fake.connectDevice().url, connect.getDeviceTypeUrl());
            assertEquals("alice_connect_dev", connect.getUserName());
            assertEquals("Dev-Pass-2", connect.getPassword());
            assertEquals("alice_connect", connect.getDeviceName());
            assertEquals("Group", connect.getDeviceLevel());
        }
    }

    @Test
    public void profileGivesNumberIdentityAndPasswordExpiry() throws Exception {
        FakeXsiServer fake = new FakeXsiServer();
        // The expiry "5" goes in as days and comes back as the same string, not a number.
        UserProfileData profile = parser.parseUserProfile(new StringReader(XsiDocs.profile(fake.user, "5")));
        assertEquals("alice@example.test", profile.getUserId());
        assertEquals("2025550101", profile.getOwnPhoneNumber());
        assertEquals("0101", profile.getExtension());
        assertEquals("alice@example.test", profile.getImpId());
        assertEquals("5", profile.getPasswordExpiresDays());
        // The password-change link is kept as a relative path with the v2.0 prefix.
        assertEquals("/v2.0/user/alice@example.test/profile/Password/Portal", profile.getPortalPasswordChange());
    }

    @Test
    public void versionAndErrorAnswers() throws Exception {
        // "21.7" splits at the dot into major 21 and minor 7.
        ProtocolVersion version = parser.parseServerVersion(new StringReader(XsiDocs.versions("21.7")));
        assertEquals(21, version.getMajor());
        assertEquals(7, version.getMinor());
        try {
            // An ErrorInfo body in place of a profile must raise XsiRequestException carrying the
            // server's code and message.
            parser.parseUserProfile(new StringReader(XsiDocs.errorInfo(4962, "Invalid password")));
            fail("an ErrorInfo answer was read as a profile");
        } catch (XsiRequestException e) {
            assertEquals(4962, e.getServiceError().getErrorCode());
            assertEquals("Invalid password", e.getServiceError().getErrorMessage());
        }
        try {
            // An HTML body must fail as a general XsiException, and the instanceof check rules out
            // the request-error subclass that ErrorInfo produces.
            parser.parseServices(new StringReader("<html><body>401 Unauthorized</body></html>"));
            fail("an HTML page was read as a services list");
        } catch (XsiException e) {
            assertFalse(e instanceof XsiRequestException);
        }
    }

    @Test
    public void forwardingDocumentsGiveStateNumberAndRings() throws Exception {
        // The second argument selects the service: 202 reads the no-answer document with its ring
        // count, and 205 reads the RemoteOffice document built with a null ring count.
        CallForwardNoAnswer cfna = parser.parseCallForward(new StringReader(
                XsiDocs.service("CallForwardingNoAnswer", true, "2025550133", 5)), 202);
        assertTrue(cfna.isActive());
        assertEquals("2025550133", cfna.getForwardNumber());
        assertEquals(5, cfna.getNbRings());
        CallForwardNoAnswer remoteOffice = parser.parseCallForward(new StringReader(
                XsiDocs.service("RemoteOffice", true, "2025550144", null)), 205);
        assertEquals("2025550144", remoteOffice.getForwardNumber());
        // parseServiceEnabled reads only the active flag of the same document.
        assertTrue(parser.parseServiceEnabled(new StringReader(XsiDocs.service("RemoteOffice", true, "2025550144", null)), 205));
    }

    @Test
    public void directoryCallLogAndVoicemailLists() throws Exception {
        FakeXsiServer fake = new FakeXsiServer();
        ArrayList<Contact> contacts = new ArrayList<>();
        // The return value is the number of entries read (3), and the contacts are added to the
        // list passed in.
        assertEquals(3, parser.parseEnterpriseDirectory(new StringReader(XsiDocs.enterprise(fake.directory)), contacts));
        assertEquals("Bob", contacts.get(1).getFirstName());
        assertEquals("Builder", contacts.get(1).getLastName());
        assertEquals("2025550182", contacts.get(1).getMobile());
        assertEquals("bob@example.test", contacts.get(1).getImpId());

        List<CallLogEntry> logs = parser.parseCallLogs(new StringReader(XsiDocs.callLogs(fake.callLogs)),
                RuntimeEnvironment.getApplication()).getAllCallLogs();
        assertEquals(3, logs.size());
        for (CallLogEntry log : logs) {
            // Each fixture log id maps to one type code: log-1 to 128, log-2 to 64, and any other
            // id to 32.
            assertEquals("log-1".equals(log.getId()) ? 128 : "log-2".equals(log.getId()) ? 64 : 32, log.getType());
        }

        List<CallLogEntry> voicemail = parser.parseVoiceMessages(new StringReader(
                XsiDocs.voiceMessages(fake.user.userId, fake.voiceMessages)));
        assertEquals(1, voicemail.size());
        assertEquals("vm-1", voicemail.get(0).getId());
        assertEquals("2025550102", voicemail.get(0).getNumber());
        assertEquals("Bob Builder", voicemail.get(0).getDisplayName());
    }
}
