/*
 * Builds XSI response bodies as plain XML strings. doc wraps a root element, with an XML
 * declaration and the default namespace, around children already built as markup. el writes one
 * escaped text element and drops null values, and esc escapes text. The public builders combine
 * these three to shape each document. event builds a subscription event without an XML
 * declaration, and the static EVENT_IDS counter it uses is shared by every caller in the JVM.
 */
package org.belrito.iris.testing;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * XSI response bodies in the shapes com.belrito.android.xsilibrary.parser.XsiResponseParser reads
 * (root and element names of the XSI interface, in the default namespace XsiRequestBuilder writes).
 */
public final class XsiDocs {
    /**
     * Only the root carries this default namespace, and the child elements built by el have no
     * xmlns of their own, so they inherit it.
     */
    public static final String NS = "http://schema.vendor.example/xsi";

    private XsiDocs() {
    }

    /**
     * children goes in verbatim and unescaped, so it must already be markup from el, flat or
     * escaped text; doc("FAC", "") gives an empty FAC root with the declaration and xmlns.
     */
    static String doc(String root, String children) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"" + NS + "\">" + children + "</" + root + ">";
    }

    /**
     * A null value gives the empty string, so an optional field drops out of the document instead
     * of appearing empty. Other values go through String.valueOf and are escaped, but the element
     * name is not: el("active", true) gives "<active>true</active>".
     */
    static String el(String name, Object value) {
        return value == null ? "" : "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    /**
     * The ampersand is replaced first, so the entities added by the later replacements are not
     * escaped twice: "a<b&c" becomes "a&lt;b&amp;c". Double quotes are replaced too, so the result
     * can also sit inside a double-quoted attribute value.
     */
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** GET .../v2.0/versions (parseServerVersion). */
    public static String versions(String baseline) {
        // A null baseline leaves an empty commands element.
        return doc("Versions", "<commands>" + el("baseline", baseline) + "</commands>");
    }

    /** ErrorInfo, which parseErrorInfo turns into XsiRequestException(errorCode, summary). */
    public static String errorInfo(int errorCode, String summary) {
        // The summary text is written twice, as summary and as summaryEnglish, and the int
        // errorCode is written through String.valueOf.
        return doc("ErrorInfo", el("summary", summary) + el("summaryEnglish", summary) + el("errorCode", errorCode));
    }

    /** GET user/{id}/profile/ (parseUserProfile). */
    public static String profile(FakeXsiServer.User u, String passwordExpiresDays) {
        // The three link elements below hold server paths built from this prefix, not full URLs.
        String base = "/v2.0/user/" + u.userId + "/profile/";
        // serviceProvider is written by hand because it carries the isEnterprise attribute, which
        // el cannot add. nationalPrefix is fixed at "1", and a null passwordExpiresDays leaves
        // that element out.
        return doc("Profile", "<details>" + el("userId", u.userId) + el("firstName", u.firstName) + el("lastName", u.lastName)
                + el("groupId", u.groupId) + "<serviceProvider isEnterprise=\"true\">" + esc(u.serviceProvider) + "</serviceProvider>"
                + el("number", u.number) + el("extension", u.extension) + el("countryCode", u.countryCode)
                + el("nationalPrefix", "1") + "</details>"
                + "<additionalDetails>" + el("emailAddress", u.email) + el("impId", u.impId) + "</additionalDetails>"
                + el("passwordExpiresDays", passwordExpiresDays)
                + el("fac", base + "Fac") + el("registrations", base + "Registrations")
                + el("portalPasswordChange", base + "Password/Portal"));
    }

    /** GET user/{id}/services/ (parseServices: every name, licences included). */
    public static String services(String userId, List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            // The uri is the name with its spaces removed, lower-cased: "Call Forwarding Always"
            // becomes .../services/callforwardingalways.
            sb.append("<service>").append(el("name", name))
                    .append(el("uri", "/v2.0/user/" + userId + "/services/" + name.replace(" ", "").toLowerCase()))
                    .append("</service>");
        }
        return doc("Services", sb.toString());
    }

    /** GET user/{id}/profile/Device (parseAccessDevices). */
    public static String accessDevices(List<FakeXsiServer.Device> devices) {
        StringBuilder sb = new StringBuilder();
        for (FakeXsiServer.Device d : devices) {
            sb.append("<accessDevice>").append(el("deviceName", d.name)).append(el("deviceLevel", d.level))
                    .append(el("deviceLinePort", d.linePort)).append(el("deviceType", d.type))
                    .append(el("deviceTypeUrl", d.url));
            // The credentials block appears only when the device has a userName; a null password
            // inside it is then dropped by el.
            if (d.userName != null) {
                sb.append("<deviceUserNamePassword>").append(el("userName", d.userName))
                        .append(el("password", d.password)).append("</deviceUserNamePassword>");
            }
            sb.append("</accessDevice>");
        }
        return doc("AccessDevices", sb.toString());
    }

    /** Service document of call forwarding, DND, remote office, CLID blocking (parseCallForward / parseServiceEnabled). */
    public static String service(String root, boolean active, String number, Integer rings) {
        // Only the RemoteOffice root names its number remoteOfficeNumber; every other root uses
        // forwardToPhoneNumber.
        String numberTag = "RemoteOffice".equals(root) ? "remoteOfficeNumber" : "forwardToPhoneNumber";
        // A null number or null rings is left out, and ringSplash false is added only for
        // DoNotDisturb and CallForwardingAlways. So service("DoNotDisturb", true, null, null)
        // holds just active true and ringSplash false.
        return doc(root, el("active", active) + el(numberTag, number) + el("numberOfRings", rings)
                + ("DoNotDisturb".equals(root) || "CallForwardingAlways".equals(root) ? el("ringSplash", false) : ""));
    }

    /** GET services/BroadWorksAnywhere (parseBroadWorksAnywhere); each location is its flat element map. */
    public static String anywhere(Collection<Map<String, String>> locations) {
        // An empty collection still yields an empty locations element.
        StringBuilder sb = new StringBuilder("<locations>");
        for (Map<String, String> loc : locations) {
            sb.append("<location>").append(flat(loc)).append("</location>");
        }
        // The two alert flags are fixed at false and come before the locations.
        return doc("BroadWorksAnywhere", el("alertAllLocationsForClickToDialCalls", false)
                + el("alertAllLocationsForGroupPagingCalls", false) + sb + "</locations>");
    }

    /** GET services/BroadWorksAnywhere/Location/{number} (parseBroadWorksAnywhereLocation). */
    public static String anywhereLocation(Map<String, String> location) {
        return doc("BroadWorksAnywhereLocation", flat(location));
    }

    /**
     * Element order follows the map's iteration order, and entries with null values are dropped.
     */
    static String flat(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            sb.append(el(f.getKey(), f.getValue()));
        }
        return sb.toString();
    }

    /** GET services/BroadWorksMobility, pre-R21 element names (parseBroadWorksMobility(.., false)). */
    public static String mobility(boolean active, String mobileNumber) {
        // Only active and the mobile number vary; every other field is fixed, with phonesToRing
        // set to "Fixed" and the flags set to false.
        return doc("BroadWorksMobility", el("active", active) + el("phonesToRing", "Fixed") + el("mobilePhoneNumber", mobileNumber)
                + el("alertClickToDialCalls", false) + el("alertGroupPagingCalls", false)
                + el("enableDiversionInhibitor", false) + el("requireAnswerConfirmation", false)
                + el("broadworksCallControl", false));
    }

    /** Enterprise directory page (parseEnterpriseDirectory). */
    public static String enterprise(List<FakeXsiServer.User> entries) {
        StringBuilder sb = new StringBuilder();
        for (FakeXsiServer.User u : entries) {
            sb.append("<directoryDetails>").append(el("userId", u.userId)).append(el("firstName", u.firstName))
                    .append(el("lastName", u.lastName)).append(el("groupId", u.groupId)).append(el("number", u.number))
                    .append(el("extension", u.extension)).append("<additionalDetails>").append(el("mobile", u.mobile))
                    .append(el("emailAddress", u.email)).append(el("impId", u.impId)).append("</additionalDetails>")
                    .append("</directoryDetails>");
        }
        // startIndex is 1, and both record counts equal entries.size(), so the page always
        // describes the whole list.
        return doc("Enterprise", el("startIndex", 1) + el("numberOfRecords", entries.size())
                + el("totalAvailableRecords", entries.size()) + "<enterpriseDirectory>" + sb + "</enterpriseDirectory>");
    }

    /** Basic call logs (parseCallLogs); each entry is {type: placed|received|missed, number, name, id}. */
    public static String callLogs(List<String[]> entries) {
        StringBuilder sb = new StringBuilder();
        // All three sections are written in this order, even when empty. The entries are scanned
        // once per section, so an entry whose type is none of the three appears nowhere.
        for (String section : new String[] {"placed", "received", "missed"}) {
            sb.append('<').append(section).append('>');
            for (String[] e : entries) {
                if (section.equals(e[0])) {
                    // e[1] is the number, e[2] the name and e[3] the log id; countryCode and time
                    // are the same for every entry.
                    sb.append("<callLogsEntry>").append(el("countryCode", "1")).append(el("phoneNumber", e[1]))
                            .append(el("name", e[2])).append(el("time", "2024-05-02T10:15:30.000Z"))
                            .append(el("callLogId", e[3])).append("</callLogsEntry>");
                }
            }
            sb.append("</").append(section).append('>');
        }
        return doc("CallLogs", sb.toString());
    }

    /** Voicemail list (parseVoiceMessages); each entry is {messageId, name, number, userId}. */
    public static String voiceMessages(String userId, List<String[]> messages) {
        StringBuilder sb = new StringBuilder("<messageInfoList>");
        for (String[] m : messages) {
            // m[2] becomes the address "sip:" + m[2] + "@example.test", and m[0] becomes the last
            // segment of a full message path under the user. The duration and time are the same
            // for every message.
            sb.append("<messageInfo>").append(el("duration", 12000)).append("<callingPartyInfo>").append(el("name", m[1]))
                    .append(el("userId", m[3])).append(el("address", "sip:" + m[2] + "@example.test"))
                    .append("</callingPartyInfo>").append(el("time", 1714644930000L))
                    .append(el("messageId", "/v2.0/user/" + userId + "/VoiceMessagingMessages/" + m[0]))
                    .append("</messageInfo>");
        }
        return doc("VoiceMessagingMessages", sb + "</messageInfoList>");
    }

    /** calls/MessageSummary (parsePendingVoiceMessages). */
    public static String messageSummary(int newMessages, int oldMessages) {
        return doc("MessageSummary", "<summary>" + el("newMessages", newMessages) + el("oldMessages", oldMessages) + "</summary>");
    }

    /** profile/FAC (parseFeatureAccessCodes): pairs of codeName, code. */
    public static String fac(String... nameCodePairs) {
        StringBuilder sb = new StringBuilder();
        // The loop condition stops at the last full pair, so an odd trailing name is ignored:
        // fac("a", "*1", "b") gives one entry.
        for (int i = 0; i + 1 < nameCodePairs.length; i += 2) {
            sb.append("<featureAccessCode>").append(el("codeName", nameCodePairs[i])).append(el("code", nameCodePairs[i + 1]))
                    .append("</featureAccessCode>");
        }
        return doc("FAC", sb.toString());
    }

    /**
     * The counter is static and is never reset, so ids keep rising across every server and test in
     * the JVM.
     */
    private static final java.util.concurrent.atomic.AtomicInteger EVENT_IDS = new java.util.concurrent.atomic.AtomicInteger(1);

    /** An XSI-Events Event of the Advanced Call subscription; eventType e.g. "xsi:CallHeldEvent", eventData its children. */
    public static String event(String userId, String eventType, String eventData) {
        // The same number becomes the eventID "event-n" and the sequenceNumber n, so each event's
        // sequence number is higher than that of any event built before it.
        int id = EVENT_IDS.getAndIncrement();
        // No XML declaration is written here. The xsi prefix is declared for the xsi:type
        // attributes on Event and eventData, and eventType and eventData go in unescaped.
        return "<Event xmlns=\"" + NS + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"xsi:SubscriptionEvent\">"
                + el("eventID", "event-" + id) + el("sequenceNumber", id) + el("userId", userId)
                + el("subscriptionId", "subscription-1") + el("channelId", "channel-1") + el("targetId", userId)
                + "<eventData xsi:type=\"" + eventType + "\">" + eventData + "</eventData></Event>";
    }

    /** services/MeetMeConference (parseConferenceBridges): one active bridge of the user; its bridgeUri is a full server path. */
    public static String meetMeBridges(String userId, String bridgeId, String name, String number, String extension) {
        // bridgeUri is prefixed with FakeXsiServer.ACTIONS, so it is a full server path that ends
        // in the bridgeId.
        return doc("MeetMeConferencingUserBridges", "<userBridges><userBridge>" + el("bridgeId", bridgeId) + el("name", name)
                + el("phoneNumber", number) + el("extension", extension)
                + el("bridgeUri", FakeXsiServer.ACTIONS + "v2.0/user/" + userId + "/services/MeetMeConference/" + bridgeId)
                + el("isActive", true) + "</userBridge></userBridges>");
    }

    /** services/MeetMeConference/{bridgeId} (parseConferenceRooms): one conference (room) on the bridge. */
    public static String meetMeConferences(String userId, String bridgeId, String conferenceId, String title) {
        // conferenceUri extends the bridge path with the conferenceId.
        return doc("MeetMeConferencingUserConferences", "<userConferences><userConference>" + el("conferenceId", conferenceId)
                + el("title", title) + el("type", "Reservationless") + el("isActive", true)
                + el("conferenceUri", FakeXsiServer.ACTIONS + "v2.0/user/" + userId + "/services/MeetMeConference/" + bridgeId + "/" + conferenceId)
                + "</userConference></userConferences>");
    }

    /** services/MeetMeConference/{bridgeId}/{conferenceId} (parseConferencePins). */
    public static String meetMeConference(String moderatorPin, String securityPin) {
        return doc("MeetMeConferencingConference", el("moderatorPin", moderatorPin) + el("securityPin", securityPin));
    }

    /** services/PersonalAssistant (parsePersonalAssistant): presence, transfer to attendant, ring splash. */
    public static String personalAssistant(String presence, String attendantNumber, boolean ringSplash) {
        // enableTransferToAttendant is derived from whether attendantNumber is null; a null number
        // gives false and leaves attendantNumber out.
        return doc("PersonalAssistant", el("presence", presence) + el("enableTransferToAttendant", attendantNumber != null)
                + el("attendantNumber", attendantNumber) + el("ringSplash", ringSplash) + el("enableExpirationTime", false));
    }
}
