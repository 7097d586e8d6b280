package com.belrito.android.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.CallingConfig;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.SignIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

/**
 * The device's calling config, read the two ways sign-in reads it: ConfigXmlParser into the
 * calling module's ClientSettings (where XSI call control, SIP and voicemail point) and Simple-XML
 * into ConfigDetailsBean (the message gateway, directory sources and sign-in steps).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigXmlParserTest {
    @Rule
    public final AppProcess process = new AppProcess();

    @Test
    public void configPointsCallControlSipAndVoicemailAtTheConfiguredServers() throws Exception {
        SignIn.idle(); // IrisApp.initServices builds the calling module, whose context the parser reads
        CallingConfig config = new CallingConfig("http://localhost:4711");
        ClientSettings settings = ConfigXmlParser.parseConfig(config.xml());

        assertEquals("http://localhost:4711", settings.getXsiRootAlt());
        assertEquals(FakeXsiServer.ACTIONS, settings.getXsiActionsPath());
        assertEquals(FakeXsiServer.EVENTS, settings.getXsiEventsPath());
        assertEquals(10000, settings.getXsiChannelHeartbeat());
        assertEquals("example.test", settings.getDomain());
        assertEquals("alice_line", settings.getSipUserName());
        assertEquals("2025550199", settings.getVoicemailCenterNumber());
        assertTrue(settings.isVoipModeEnabled());
        assertFalse(settings.isUpdateEmergencyLocationEnabled());
    }

    /** A config whose services hold no calls element (a client without VoIP) still has its contact settings read. */
    @Test
    public void contactSettingsAreReadFromAConfigWithoutCalls() throws Exception {
        SignIn.idle();
        CallingConfig config = new CallingConfig("http://localhost:4711");
        config.extraContacts = "<contacts-display-name-order visible=\"true\" default=\"last\"/>";
        ClientSettings settings = ConfigXmlParser.parseConfig(config.xml().replaceAll("<calls>.*</calls>", ""));

        assertEquals("last", settings.getDisplayOrder());
    }

    @Test
    public void configGivesTheMessageGatewayAndTheSignInSteps() throws Exception {
        CallingConfig config = new CallingConfig("http://localhost:4711");
        config.umsHost = "localhost";
        config.umsPort = 4712;
        ConfigDetailsBean bean = new Persister().read(ConfigDetailsBean.class, config.xml(), false);

        assertTrue(bean.isMessageGatewayEnabled());
        assertEquals("localhost", bean.getDomainName());
        assertEquals(4712, bean.getDomainPort());
        assertEquals("alice_ums", bean.getUsername());
        assertFalse(bean.isPhoneNumberEnabled());
        assertTrue(bean.isXSIEnabled());
        assertEquals(Integer.valueOf(7), bean.getPasswordExpiryWarnBeforeDays());
        assertTrue(bean.getEnterpriseSourceEnabled());
        assertFalse(bean.getPersonalSourceEnabled());
        assertEquals("ott", bean.getDeploymentType());
    }
}
