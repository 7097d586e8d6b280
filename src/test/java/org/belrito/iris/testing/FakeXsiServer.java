package org.belrito.iris.testing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A BroadWorks XSI server, its SSO/token service and the device-management (DMS) server on one
 * MockWebServer on localhost. It answers what XsiClient/UrlBuilder/XsiRequestBuilder send during
 * sign-in and in the settings screens, with XsiDocs bodies, checks credentials like a real server
 * (401 with a Basic challenge otherwise) and records every request.
 *
 * Licensing is only what {@link #services} lists, and it lists no client licence: the app's own
 * licence check refuses until a test grants one ({@link #withClientLicence()}, or a name it adds).
 *
 * Paths: XSI actions {@value #ACTIONS}v2.0/… (calls: {@link #calls}), XSI events {@value #EVENTS}v2.0/…
 * (a channel stays open and carries {@link #pushEvent}s as they happen), SSO /authService/…,
 * device config {@value #DMS_PATH}{deviceName}/{file} (device credentials). A PUT of a service
 * merges the sent elements into its document; changes are answered 200 with no body, as XSI does;
 * unknown resources 404 with an ErrorInfo (see {@link #unanswered()}).
 */
public class FakeXsiServer extends RecordingDispatcher {
    public static final String ACTIONS = "/com.belrito.xsi-actions/";
    public static final String EVENTS = "/com.belrito.xsi-events/";
    public static final String DMS_PATH = "/dms/";
    public static final String MOBILE_VIDEO_LICENCE = "BroadTouch Business Communicator Mobile - Video";

    /** A BroadWorks user: the signed-in user and the enterprise directory entries. */
    public static class User {
        public String userId, password, firstName, lastName, number, extension, mobile, email, impId;
        public String groupId = "grp-test", serviceProvider = "ent-test", countryCode = "1";

        public User(String userId, String password, String firstName, String lastName, String number, String extension) {
            this.userId = userId;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.number = number;
            this.extension = extension;
            this.email = userId;
            this.impId = userId;
        }
    }

    /** An access device of the user (profile/Device). */
    public static class Device {
        public String name, level = "Group", linePort, type, url, userName, password;
    }


    public final User user = new User("alice@example.test", "Alice-Pass-1", "Alice", "Tester", "2025550101", "0101");
    /** The user's services (GET services/): features and licences. */
    public final List<String> services = new ArrayList<>(Arrays.asList(
            "Do Not Disturb", "Call Forwarding Always", "Call Forwarding Busy", "Call Forwarding No Answer",
            "Call Forwarding Not Reachable", "Remote Office", "Calling Line ID Delivery Blocking", "BroadWorks Anywhere",
            "BroadWorks Mobility", "Voice Messaging User", "Basic Call Logs", "Call Waiting", "Authentication"));
    public final List<Device> devices = new ArrayList<>();
    /** The enterprise directory (the user is in it too). */
    public final List<User> directory = new ArrayList<>();
    /** Basic call log entries {placed|received|missed, number, name, id}. */
    public final List<String[]> callLogs = new ArrayList<>();
    /** Voicemail {messageId, name, number, userId}. */
    public final List<String[]> voiceMessages = new ArrayList<>();
    /** The audio every voice message carries (messageMediaContent, mediaType WAV). */
    public byte[] voiceMessageAudio = "RIFF-test-audio".getBytes(StandardCharsets.UTF_8);
    /** Anywhere locations by number: flat element maps (phoneNumber, description, active, …). */
    public final Map<String, Map<String, String>> anywhereLocations = Collections.synchronizedMap(new LinkedHashMap<>());
    /** SSO identity providers {name, url} served at /authService/providers/{context}. */
    public final List<String[]> ssoProviders = new ArrayList<>();
    /** XSI Event documents sent on the event channel right after it opens (Advanced Call package). */
    public final List<String> channelEvents = new CopyOnWriteArrayList<>();
    /** The user's calls (XSI call control under user/{id}/calls, and their Advanced Call events). */
    public final XsiCalls calls = new XsiCalls(this);
    private final EventChannel channel = new EventChannel();
    /** When true the server offers Bearer tokens (long-lived JWT from /authService/token). */
    public boolean bearerSupported;
    /** Lifetime of the tokens the token service issues (JWT exp); an expired token is refused (401). */
    public long tokenLifetimeSeconds = 30L * 24 * 3600;
    public String baseline = "22.0";
    /** profile passwordExpiresDays; null leaves it out (no expiry). A password change resets it to null. */
    public String passwordExpiresDays;
    public CallingConfig config;
    /** Service documents by lower-case path under user/{id}/ (e.g. "services/donotdisturb"). */
    private final Map<String, String> documents = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Each value is {Integer errorCode, String summary}.
     */
    private final Map<String, Object[]> refusals = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Written by dispatcher threads and read by tests and by FakeWebPortal through issued().
     */
    private final List<String> issuedTokens = new CopyOnWriteArrayList<>();

    public FakeXsiServer() {
        // The event channel's socket factory must be in place before the server starts.
        server.setServerSocketFactory(channel.socketFactory());
        server.setDispatcher(this);
        directory.add(user);
        User bob = new User("bob@example.test", "Bob-Pass-1", "Bob", "Builder", "2025550102", "0102");
        bob.mobile = "2025550182";
        directory.add(bob);
        directory.add(new User("carol@example.test", "Carol-Pass-1", "Carol", "Cruz", "2025550103", "0103"));
        callLogs.add(new String[] {"placed", "2025550102", "Bob Builder", "log-1"});
        callLogs.add(new String[] {"received", "2025550103", "Carol Cruz", "log-2"});
        callLogs.add(new String[] {"missed", "2025550177", "Unknown", "log-3"});
        voiceMessages.add(new String[] {"vm-1", "Bob Builder", "2025550102", "bob@example.test"});
        for (String root : new String[] {"DoNotDisturb", "CallForwardingAlways", "CallForwardingBusy",
                "CallForwardingNotReachable", "RemoteOffice", "CallingLineIDDeliveryBlocking"}) {
            documents.put("services/" + root.toLowerCase(Locale.ROOT), XsiDocs.service(root, false, null, null));
        }
        documents.put("services/callforwardingnoanswer", XsiDocs.service("CallForwardingNoAnswer", false, null, 3));
        documents.put("services/broadworksmobility", XsiDocs.mobility(false, "2025550181"));
        documents.put("services/callrecording", XsiDocs.doc("CallRecording", XsiDocs.el("recordingMode", "Never")));
        documents.put("services/personalassistant", XsiDocs.doc("PersonalAssistant", XsiDocs.el("presence", "None")
                + XsiDocs.el("enableTransferToAttendant", false) + XsiDocs.el("ringSplash", false)
                + XsiDocs.el("enableExpirationTime", false)));
        documents.put("services/meetmeconference", XsiDocs.doc("MeetMeConferencingUserBridges", ""));
        documents.put("profile/fac", XsiDocs.fac("Call Pull", "*11", "Directed Call Pickup", "*97"));
        documents.put("directories/broadworksanywhereportal",
                XsiDocs.doc("BroadWorksAnywherePortal", "<phoneNumbers>" + XsiDocs.el("phoneNumber", "2025550150") + "</phoneNumbers>"));
        Map<String, String> office = new LinkedHashMap<>();
        office.put("phoneNumber", "2025550160");
        office.put("description", "Office");
        office.put("active", "false");
        office.put("broadworksCallControl", "false");
        office.put("useDiversionInhibitor", "false");
        office.put("answerConfirmationRequired", "false");
        anywhereLocations.put("2025550160", office);
    }

    /** Assigns the user the mobile video client licence the sign-in's licence check asks for. */
    public FakeXsiServer withClientLicence() {
        services.add(MOBILE_VIDEO_LICENCE);
        return this;
    }

    /** Starts on localhost with a "Connect - Mobile" device whose config URL points back here. */
    public FakeXsiServer start() throws IOException {
        server.start(InetAddress.getByName("localhost"), 0);
        // The config is built only after start(), since its URL needs the chosen port.
        config = new CallingConfig(url());
        Device d = new Device();
        d.name = "alice_connect";
        d.linePort = "alice_line@example.test";
        d.type = "Connect - Mobile";
        // The URL ends with "/", as dms() requires of a device path.
        d.url = url() + DMS_PATH + d.name + "/";
        d.userName = "alice_connect_dev";
        d.password = "Dev-Pass-2";
        Device desk = new Device();
        desk.name = "alice_desk";
        desk.level = "User";
        desk.linePort = "alice_desk@example.test";
        desk.type = "Polycom VVX 400";
        desk.url = url() + DMS_PATH + desk.name + "/";
        devices.add(desk);
        devices.add(d);
        return this;
    }

    /** http://localhost:port, the XSI server address a user enters. */
    public String url() {
        return "http://localhost:" + server.getPort();
    }

    /** Sends an XSI Event document on the open event channel(s) now, as the server does when something happens. */
    public void pushEvent(String event) {
        channel.push(event);
    }

    public Device connectDevice() {
        for (Device d : devices) {
            // Found by type, not position, since the desk phone is listed first.
            if (d.type.startsWith("Connect - Mobile")) {
                return d;
            }
        }
        return null;
    }

    /** Replaces the document served (GET) at a path under user/{id}/, e.g. "services/CallForwardingAlways". */
    public void setDocument(String userPath, String xml) {
        // Lower-cased, so "services/CallForwardingAlways" replaces the document stored as
        // "services/callforwardingalways".
        documents.put(userPath.toLowerCase(Locale.ROOT), xml);
    }

    /**
     * From now on a change (PUT) of the service at this path is refused as BroadWorks refuses one:
     * 400 with an ErrorInfo carrying errorCode and summary; the document stays as it was.
     */
    public void refuseChanges(String userPath, int errorCode, String summary) {
        refusals.put(userPath.toLowerCase(Locale.ROOT), new Object[] {errorCode, summary});
    }

    public String document(String userPath) {
        return documents.get(userPath.toLowerCase(Locale.ROOT));
    }

    // ---- dispatch ----

    @Override
    public MockResponse dispatch(RecordedRequest rr) {
        String body = rr.getBody().readUtf8();
        Request req = new Request(rr.getMethod(), rr.getPath(), body, rr.getHeader("Authorization"));
        requests.add(req);
        MockResponse response = answer(req, rr.getRequestUrl());
        // The status line reads like "HTTP/1.1 200 OK", so its second word is the numeric code
        // recorded on the request.
        req.status = Integer.parseInt(response.getStatus().split(" ")[1]);
        return response;
    }

    private MockResponse answer(Request req, HttpUrl url) {
        String path = decode(url.encodedPath());
        try {
            // Order matters here. Device config checks its own device credentials, providers and
            // token have their own rules, and logout asks for none, so all of them come before the
            // user credential check.
            if (path.startsWith(DMS_PATH)) {
                return dms(req, path);
            }
            if (path.startsWith("/authService/providers/")) {
                return json(providersJson());
            }
            if (path.equals("/authService/token")) {
                // Without Bearer support the token service answers 404, like a server that lacks
                // it, and the request is recorded as unanswered.
                if (!bearerSupported) {
                    return notFound(req);
                }
                if (!basicMatches(req.authorization, user.userId, user.password)) {
                    return challenge();
                }
                String token = issueToken();
                return json("{\"token\":{\"bearer\":\"" + token + "\"}}");
            }
            // Matched anywhere in the path and ahead of the credential check.
            if (path.endsWith("/j_logout")) {
                return new MockResponse(); // ends whatever session the request has: no credentials asked
            }
            // Everything below this point, events included, needs the user's Basic credentials or
            // a valid Bearer token.
            if (!authorised(req.authorization)) {
                return challenge();
            }
            if (path.startsWith(EVENTS)) {
                return events(req, path);
            }
            if (!path.startsWith(ACTIONS + "v2.0")) {
                return notFound(req);
            }
            String rest = path.substring((ACTIONS + "v2.0").length());
            if (rest.equals("/versions")) {
                return xml(XsiDocs.versions(baseline));
            }
            String prefix = "/user/" + user.userId + "/";
            if (!rest.startsWith(prefix)) {
                return notFound(req);
            }
            // One trailing slash is dropped, so "services/" and "services" reach the same
            // resource.
            return userResource(req, trimSlash(rest.substring(prefix.length())), url);
        } catch (RuntimeException e) {
            return new MockResponse().setResponseCode(500).setBody(XsiDocs.errorInfo(500, String.valueOf(e)));
        }
    }

    private MockResponse userResource(Request req, String res, HttpUrl url) {
        // Documents and refusals are stored under lower-case keys, so paths match whatever their
        // case.
        String key = res.toLowerCase(Locale.ROOT);
        switch (key) {
            case "profile":
                return xml(XsiDocs.profile(user, passwordExpiresDays));
            case "services":
                return xml(XsiDocs.services(user.userId, services));
            case "profile/device":
                return xml(XsiDocs.accessDevices(devices));
            case "profile/logintoken":
            case "profile/device/token":
                // Each request issues a fresh token, which issued() and Bearer authorisation then
                // accept.
                return xml(XsiDocs.doc("LoginToken", XsiDocs.el("token", issueToken())));
            case "profile/password/portal":
                return changePassword(req);
            case "directories/enterprise":
                return xml(XsiDocs.enterprise(search(url)));
            case "directories/calllogs":
                return "DELETE".equals(req.method) ? clearCallLogs() : xml(XsiDocs.callLogs(callLogs));
            case "voicemessagingmessages": // a document set with setDocument replaces the voiceMessages list
                return xml(documents.containsKey(key) ? documents.get(key) : XsiDocs.voiceMessages(user.userId, voiceMessages));
            case "calls/messagesummary":
                return xml(XsiDocs.messageSummary(voiceMessages.size(), 0));
            case "services/broadworksanywhere":
                return xml(XsiDocs.anywhere(new ArrayList<>(anywhereLocations.values())));
            default:
                break;
        }
        if (key.startsWith("services/broadworksanywhere/location")) {
            return anywhereLocation(req, res);
        }
        if (key.startsWith("directories/calllogs/")) {
            return "DELETE".equals(req.method) ? deleteCallLog(res) : notFound(req);
        }
        if (key.startsWith("voicemessagingmessages/")) {
            return voiceMessage(req, res);
        }
        if (key.equals("calls") || key.startsWith("calls/")) {
            return calls.answer(req, res, url);
        }
        String doc = documents.get(key);
        if (doc == null) {
            return notFound(req);
        }
        // The refusal is checked before merging, so a refused PUT leaves the document as it was;
        // GETs of it are still served.
        if ("PUT".equals(req.method) && refusals.containsKey(key)) {
            return error(400, (Integer) refusals.get(key)[0], (String) refusals.get(key)[1]);
        }
        if ("PUT".equals(req.method)) {
            documents.put(key, merge(doc, req.body));
            return new MockResponse();
        }
        // Any method other than PUT, POST and DELETE included, is answered with the stored
        // document.
        return xml(doc);
    }

    private MockResponse changePassword(Request req) {
        Map<String, String> fields = fields(req.body);
        // A missing oldPassword also fails this comparison.
        if (!user.password.equals(fields.get("oldPassword"))) {
            return error(400, 4962, "Invalid password");
        }
        user.password = fields.get("newPassword");
        passwordExpiresDays = null; // a new password starts a new (here: unlimited) lifetime
        return new MockResponse();
    }

    private MockResponse anywhereLocation(Request req, String res) {
        String[] parts = res.split("/");
        // For "services/broadworksanywhere/location/2025550160" the parts are services,
        // broadworksanywhere, location and 2025550160, so parts[3] is the number. Without a fourth
        // part the number is null.
        String number = parts.length > 3 ? parts[3] : null;
        Map<String, String> fields = req.body.isEmpty() ? null : fields(req.body);
        switch (req.method) {
            case "POST":
                // A POST stores the location under the phoneNumber it carries and replaces any
                // location already there.
                anywhereLocations.put(fields.get("phoneNumber"), fields);
                return new MockResponse();
            case "PUT":
                if (number == null || !anywhereLocations.containsKey(number)) {
                    return notFound(req);
                }
                // A PUT changes only the sent fields of an existing location; an unknown number is
                // answered 404.
                anywhereLocations.get(number).putAll(fields);
                return new MockResponse();
            case "DELETE":
                // A DELETE without a number removes nothing and is answered 404.
                return anywhereLocations.remove(number) != null ? new MockResponse() : notFound(req);
            default:
                Map<String, String> loc = number == null ? null : anywhereLocations.get(number);
                return loc == null ? notFound(req) : xml(XsiDocs.anywhereLocation(loc));
        }
    }

    private MockResponse voiceMessage(Request req, String res) {
        // For "voicemessagingmessages/vm-1" the id is "vm-1".
        String id = res.split("/")[1];
        for (String[] m : voiceMessages) {
            if (m[0].equals(id)) {
                if ("DELETE".equals(req.method)) {
                    // Removing inside the for-each works only because the method returns right
                    // after; continuing the loop would throw ConcurrentModificationException.
                    voiceMessages.remove(m);
                    return new MockResponse();
                }
                // A longer path under a known message is answered 200 and changes nothing.
                if (res.split("/").length > 2) {
                    return new MockResponse();
                }
                return xml(XsiDocs.doc("VoiceMessage", "<messageMediaContent>" + XsiDocs.el("mediaType", "WAV")
                        + XsiDocs.el("content", Base64.getEncoder().encodeToString(voiceMessageAudio))
                        + "</messageMediaContent>"));
            }
        }
        return notFound(req);
    }

    private MockResponse clearCallLogs() {
        callLogs.clear();
        return new MockResponse();
    }

    private MockResponse deleteCallLog(String res) {
        // The id is whatever follows the last slash; an unknown id is still answered 200.
        String id = res.substring(res.lastIndexOf('/') + 1);
        callLogs.removeIf(e -> e[3].equals(id));
        return new MockResponse();
    }

    /** Enterprise search: the name/number/id query values (wildcards '*', case suffix '/i'), OR or AND. */
    private List<User> search(HttpUrl url) {
        // Criteria are combined with OR unless searchCriteriaModeOr is exactly "false"; an absent
        // parameter means OR.
        boolean or = !"false".equals(url.queryParameter("searchCriteriaModeOr"));
        List<User> out = new ArrayList<>();
        for (User u : directory) {
            Boolean match = null;
            for (String name : url.queryParameterNames()) {
                String value = url.queryParameter(name);
                String[] fields = fieldsOf(u, name);
                if (fields == null || value == null) {
                    continue;
                }
                boolean hit = matches(value, fields);
                // match stays null until a recognised parameter is seen. A query with none of them
                // returns the whole directory, and unrecognised parameters are skipped.
                match = match == null ? hit : (or ? match || hit : match && hit);
            }
            if (match == null || match) {
                out.add(u);
            }
        }
        return out;
    }

    private static String[] fieldsOf(User u, String param) {
        switch (param) {
            // A name query matches either "Bob Builder" or "Builder Bob".
            case "name": return new String[] {u.firstName + " " + u.lastName, u.lastName + " " + u.firstName};
            case "firstName": return new String[] {u.firstName};
            case "lastName": return new String[] {u.lastName};
            case "number": return new String[] {u.number};
            case "extension": return new String[] {u.extension};
            case "mobileNo": return new String[] {u.mobile};
            case "emailAddress": return new String[] {u.email};
            case "impId": return new String[] {u.impId};
            case "userId": return new String[] {u.userId};
            default: return null;
        }
    }

    private static boolean matches(String value, String[] fields) {
        // The "/i" suffix is dropped, and matching is case-insensitive either way. Any '*' turns
        // the value into a substring test after all '*' are removed: "*uild*" and "uild*" both
        // match "Builder". Without '*' the whole field must match.
        String v = value.endsWith("/i") ? value.substring(0, value.length() - 2) : value;
        boolean wildcard = v.contains("*");
        v = v.replace("*", "").toLowerCase(Locale.ROOT);
        for (String f : fields) {
            // A null field, such as the mobile number of most users, never matches.
            if (f != null && (wildcard ? f.toLowerCase(Locale.ROOT).contains(v) : f.equalsIgnoreCase(v))) {
                return true;
            }
        }
        return false;
    }

    private MockResponse events(Request req, String path) {
        String rest = path.substring(EVENTS.length());
        if ("POST".equals(req.method) && rest.equals("v2.0/channel")) {
            // the channel stays open until close(): the Channel document and channelEvents at once,
            // then every pushEvent as it happens
            StringBuilder head = new StringBuilder(XsiDocs.doc("Channel", XsiDocs.el("channelId", "channel-1")
                    + XsiDocs.el("expires", 3600)));
            for (String event : channelEvents) {
                head.append(event);
            }
            return channel.open(head.toString());
        }
        if ("POST".equals(req.method) && rest.startsWith("v2.0/user/")) {
            // an Advanced Call subscription starts with a snapshot of the user's calls
            if (req.body.contains("Advanced Call")) {
                // The snapshot goes onto the event channel before this subscription request is
                // answered.
                pushEvent(calls.subscriptionEvent());
            }
            return xml(XsiDocs.doc("Subscription", XsiDocs.el("subscriptionId", "subscription-1") + XsiDocs.el("expires", 3600)));
        }
        // Any other event request is answered 200 with no body.
        return new MockResponse();
    }

    private MockResponse dms(Request req, String path) {
        for (Device d : devices) {
            if (path.startsWith(DMS_PATH + d.name + "/")) {
                // The path must continue with "/" after the device name, so a name that prefixes
                // another device's name does not match it. A device without userName, like the
                // desk phone, is always challenged.
                if (d.userName == null || !basicMatches(req.authorization, d.userName, d.password)) {
                    return challenge();
                }
                // config is set by start(); before that the device config is answered 404.
                return config == null ? notFound(req) : xml(config.xml());
            }
        }
        return notFound(req);
    }

    // ---- auth ----

    private boolean authorised(String authorization) {
        if (authorization != null && authorization.startsWith("Bearer ")) {
            String token = authorization.substring(7).trim();
            // A Bearer header never falls back to Basic. It passes only while bearerSupported is
            // set, and only for a token this server issued that has not expired.
            return bearerSupported && issuedTokens.contains(token) && expiry(token) > System.currentTimeMillis() / 1000;
        }
        return basicMatches(authorization, user.userId, user.password);
    }

    private static boolean basicMatches(String authorization, String userName, String password) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        // Malformed Base64 throws IllegalArgumentException, which answer() turns into a 500.
        String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        return decoded.equals(userName + ":" + password);
    }

    private MockResponse challenge() {
        // The Bearer scheme is offered only while bearerSupported is set.
        String challenge = "Basic realm=\"BroadWorks\"" + (bearerSupported ? ", Bearer realm=\"BroadWorks\"" : "");
        return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", challenge)
                .setHeader("Content-Type", "text/html").setBody("<html><body>401 Unauthorized</body></html>");
    }

    /**
     * A JWT whose payload carries exp {@link #tokenLifetimeSeconds} ahead (JwtToken reads "exp"). Public for
     * SSO sign-in: the test plays the customer IdP, which hands the app a token this token service issued.
     */
    public String issueToken() {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        // exp is in epoch seconds; with the default lifetime of 30 days it lies 2,592,000 seconds
        // ahead.
        long exp = System.currentTimeMillis() / 1000 + tokenLifetimeSeconds;
        String token = enc.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(("{\"sub\":\"" + user.userId + "\",\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8))
                + ".sig" + issuedTokens.size();
        issuedTokens.add(token);
        return token;
    }

    /** Whether this server issued the token (and it has not expired): what a portal asks the XSP. */
    public boolean issued(String token) {
        // A null or expired token gives false. Tokens from profile/loginToken and
        // profile/device/token count too, since they come from issueToken.
        return token != null && issuedTokens.contains(token) && expiry(token) > System.currentTimeMillis() / 1000;
    }

    private static long expiry(String token) {
        String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
        // Takes the digits after "exp": in the payload; for {"sub":"x","exp":2592000} that is
        // 2592000.
        return Long.parseLong(payload.replaceAll(".*\"exp\":(\\d+).*", "$1"));
    }

    // ---- helpers ----

    private String providersJson() {
        StringBuilder sb = new StringBuilder("{\"providers\":[");
        for (int i = 0; i < ssoProviders.size(); i++) {
            sb.append(i == 0 ? "" : ",").append("{\"name\":\"").append(ssoProviders.get(i)[0]).append("\",\"url\":\"")
                    .append(ssoProviders.get(i)[1]).append("\"}");
        }
        return sb.append("]}").toString();
    }

    private static MockResponse xml(String body) {
        return new MockResponse().setHeader("Content-Type", "application/xml; charset=UTF-8").setBody(body);
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private static MockResponse error(int status, int errorCode, String summary) {
        return xml(XsiDocs.errorInfo(errorCode, summary)).setResponseCode(status);
    }

    private MockResponse notFound(Request req) {
        unanswered.add(req.toString());
        return error(404, 4008, "Resource not found");
    }

    private static String trimSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** The root element's children as name → text (nil elements map to null). */
    static Map<String, String> fields(String xml) {
        Map<String, String> out = new LinkedHashMap<>();
        Element root = parse(xml);
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                // getLocalName is set because parsing is namespace-aware. nil is looked up by its
                // qualified name, so it is seen only with the "xsi" prefix.
                out.put(e.getLocalName(), "true".equals(e.getAttribute("xsi:nil")) ? null : e.getTextContent());
            }
        }
        return out;
    }

    /** The text of every element with this local name, in document order. */
    static List<String> texts(String xml, String localName) {
        List<String> out = new ArrayList<>();
        org.w3c.dom.NodeList nodes = parse(xml).getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            out.add(nodes.item(i).getTextContent());
        }
        return out;
    }

    /** A PUT of a service: the sent elements replace the stored ones, nil ones are removed. */
    static String merge(String stored, String update) {
        Element root = parse(stored);
        Map<String, String> fields = fields(update);
        StringBuilder sb = new StringBuilder();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Stored elements the update does not name keep their order. The sent ones follow in
            // the order sent, so a changed element moves to the end.
            if (n instanceof Element && !fields.containsKey(n.getLocalName())) {
                sb.append(XsiDocs.el(n.getLocalName(), n.getTextContent()));
            }
        }
        for (Map.Entry<String, String> f : fields.entrySet()) {
            sb.append(XsiDocs.el(f.getKey(), f.getValue()));
        }
        return XsiDocs.doc(root.getLocalName(), sb.toString());
    }

    private static Element parse(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getLocalName and for getElementsByTagNameNS("*",
            // …) in texts().
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            // Inside a request this exception becomes a 500 with an ErrorInfo.
            throw new IllegalArgumentException("not XML: " + xml, e);
        }
    }
}
