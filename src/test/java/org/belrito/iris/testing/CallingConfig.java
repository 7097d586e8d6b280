package org.belrito.iris.testing;

import static org.belrito.iris.testing.XsiDocs.el;

/**
 * The calling-config document the device-management server hands the "Connect - Mobile" device.
 * One document read twice by the app: ConfigXmlParser (protocols/sip, protocols/xsi, ums-http,
 * services, settings → ClientSettings) and Simple-XML into ConfigDetailsBean (message-gateway,
 * services/dialing, password-update, ...). Every server in it is on this machine (the fake's URL).
 */
public class CallingConfig {
    public String name = "Connect test account";
    /** XSI root for call control and the event channel; the fake XSI server's URL. */
    public String xsiRoot;
    public String sipDomain = "example.test";
    public String sipHost = "localhost";
    public int sipPort = 5060;
    public String sipUser = "alice_line";
    public String sipPassword = "Sip-Secret-3";
    public String phoneNumber = "2025550101";
    public String voicemailNumber = "2025550199";
    /** protocols/voice-mail visual-voicemail: the voicemail list (else the drawer item dials the voicemail centre). */
    public boolean visualVoicemail = false;
    /** UMS gateway host:port on this machine; null leaves the message gateway off. */
    public String umsHost;
    /**
     * Only read when umsHost is set. It is then written twice: as host:port in ums-http and as the
     * port of message-gateway/domain.
     */
    public int umsPort;
    public String umsUser = "alice_ums";
    public String umsPassword = "Ums-Secret-4";
    /** services/my-telephone-number: when on, the home screen first asks for the mobile number. */
    public boolean phoneNumberStep = false;
    public boolean voipMode = true;
    /** services/calls/video: video calls (the device still needs a camera and the video licence). */
    public boolean video = false;
    /** services/push-notifications-for-calls: the VoIP client registers for call pushes (NewCall …). */
    public boolean callPushes = false;
    /** services/dialing: call-through offered, the default service (voip, callback, callthrough, native), VoIP first. */
    public boolean callThrough = false;
    /**
     * Written as dialing/default. native and callback are always written true, while callthrough
     * follows callThrough.
     */
    public String dialingDefault = "voip";
    public boolean defaultUseVoip = true;
    /** deployment-model landing-page ("recent-calls", "messaging", "dial-pad", "web-view"); null leaves it out. */
    public String landingPage;
    /** deployment-model link: the web landing page's URL (with landingPage "web-view"). */
    public String landingUrl;
    /** Extra children of services/contacts (raw XML), e.g. contacts-sort-order for the settings screen. */
    public String extraContacts = "";
    /** Extra children of services (raw XML), for tests that need more. */
    public String extraServices = "";
    /** services/calls/extended-call-control call-control-window: XSI control of calls on other devices. */
    public boolean callControlWindow = false;
    /** extended-call-control enable_widget: the call-control notification and home-screen widget. */
    public boolean callControlWidget = false;
    /** Extra children of services/calls (raw XML), e.g. call-park. */
    public String extraCalls = "";
    /** services/rooms (raw XML), e.g. a meet-me conference-bridge for My Room. */
    public String rooms = "<rooms enabled=\"false\"/>";
    /** Extra children of services/dialing (raw XML), e.g. persona-management. */
    public String extraDialing = "";
    /** Extra children of the config root (raw XML), e.g. uchub or settings. */
    public String extraRoot = "";

    /**
     * xsiRoot is the one value without a default. FakeXsiServer.ACTIONS and EVENTS are appended
     * under it as paths.
     */
    public CallingConfig(String xsiRoot) {
        this.xsiRoot = xsiRoot;
    }

    /**
     * Built from the fields on every call, so change the fields before calling. The same instance
     * can be changed and rendered again.
     */
    public String xml() {
        // umsHost decides three places: ums-http under protocols, message-gateway enabled, and the
        // gateway's credentials and domain. While it is null, umsPort and the ums credentials are
        // left out.
        boolean ums = umsHost != null;
        // sipHost is both the registrar URI and the proxy address, sipPort both the proxy port and
        // preferred-port, and xsiRoot both xsi/root and xsi/paths/root, so one field moves each
        // pair. Attribute values (hosts, flags, landingPage) and the rooms and extra* fragments
        // are spliced in as they stand. They must be valid XML in their place, and an empty extra
        // adds nothing. landingUrl is written only when landingPage is set.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config version=\"1\">"
                + el("name", name)
                + "<protocols>"
                + "<sip>" + el("domain", sipDomain)
                + "<registrar uri=\"" + sipHost + "\"/>"
                + "<proxy address=\"" + sipHost + "\" port=\"" + sipPort + "\"/>"
                + el("preferred-port", sipPort)
                + "<credentials>" + el("username", sipUser) + el("password", sipPassword) + el("phone-number", phoneNumber) + "</credentials>"
                + "<transports type=\"tcp\"/>"
                + "</sip>"
                + "<xsi>" + el("root", xsiRoot)
                + "<paths>" + el("root", xsiRoot) + el("actions", FakeXsiServer.ACTIONS) + el("events", FakeXsiServer.EVENTS) + "</paths>"
                + "<event-channel>" + el("heartbeat", 10000) + "</event-channel>"
                + "</xsi>"
                + "<voice-mail enabled=\"true\" visual-voicemail=\"" + visualVoicemail + "\">" + el("center-number", voicemailNumber) + "</voice-mail>"
                + (ums ? "<ums-http><domain address=\"" + umsHost + ":" + umsPort + "\"/><ssl enabled=\"false\"/></ums-http>" : "")
                + "</protocols>"
                + "<services>"
                + "<call-history enabled=\"true\" enhanced=\"false\"/>"
                + "<calls>"
                + "<voip-mode enabled=\"" + voipMode + "\"/>"
                + "<extended-call-control enabled=\"true\" call-control-window=\"" + callControlWindow
                + "\" enable_widget=\"" + callControlWidget + "\"/>"
                + "<call-pull enabled=\"true\"/>"
                + "<transfer-call enabled=\"true\"/>"
                + "<conference enabled=\"true\"/>"
                + "<audio enabled=\"true\"><codec name=\"opus\"/><codec name=\"PCMU\"/></audio>"
                + "<video enabled=\"" + video + "\"/>"
                + extraCalls
                + "</calls>"
                + "<deployment type=\"ott\"/>"
                + "<dialing>" + el("native", true) + el("callthrough", callThrough) + el("callback", true) + el("default", dialingDefault)
                + el("defaultUseVoip", defaultUseVoip) + extraDialing + "</dialing>"
                + "<push-notifications-for-calls enabled=\"" + callPushes + "\"/>"
                + "<my-telephone-number enabled=\"" + phoneNumberStep + "\"/>"
                + "<password-update enabled=\"true\">" + el("warn-before-days", 7) + "</password-update>"
                + "<contacts><xsi enabled=\"true\">" + searchSources() + "</xsi>" + extraContacts + "</contacts>"
                + "<supplementary-services><xsi>"
                + "<broadworks-anywhere enabled=\"true\"/><broadworks-mobility enabled=\"true\"/>"
                + "<remote-office enabled=\"true\"/><call-forwarding-always enabled=\"true\"/><do-not-disturb enabled=\"true\"/>"
                + "<default-call-type enabled=\"true\" type=\"sip-call\"/>"
                + "</xsi></supplementary-services>"
                + rooms
                + extraServices
                + "</services>"
                + "<contacts><xsi>" + searchSources() + "</xsi></contacts>"
                + (landingPage != null ? "<deployment-model landing-page=\"" + landingPage + "\">"
                + (landingUrl != null ? "<link>" + el("url", landingUrl) + "</link>" : "") + "</deployment-model>" : "")
                + "<message-gateway>" + el("enabled", ums)
                + (ums ? "<credentials>" + el("username", umsUser) + el("password", umsPassword) + "</credentials>"
                + "<domain>" + el("name", umsHost) + el("dns-method", "A") + el("port", umsPort) + "</domain>" + el("secure", false) : "")
                + "</message-gateway>"
                + extraRoot
                + "</config>\n";
    }

    /**
     * The same sources go under services/contacts/xsi and under the root contacts/xsi, so both
     * readers of the document see one set: only enterprise is enabled.
     */
    private static String searchSources() {
        return "<search-sources><enterprise enabled=\"true\"/><enterprise-common enabled=\"false\"/>"
                + "<personal enabled=\"false\"/><group-common enabled=\"false\"/></search-sources>";
    }
}
