package org.belrito.iris.testing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The UMS messaging/presence gateway: the /gateway/... endpoints of UMSRestInterface on one
 * MockWebServer on localhost, answered with JSON in the shape the app's response beans read
 * ({"status":{"code":"0000000"}, ...}). The app always speaks HTTPS to UMS (DnsResolver builds
 * https://host:port), so the fake serves TLS with the test certificate for "localhost"
 * (fixtures/localhost-tls.p12) and the test JVM trusts that certificate (see {@link #trustTestCertificate}).
 *
 * Enable: {@code ums = new FakeUmsServer().start(xsiFake);} before signing in. It writes
 * umsHost/umsPort and the gateway credentials (the user's IM id) into the XSI fake's device config
 * (message-gateway dns-method "A", so DnsResolver asks no DNS). Requests without the gateway
 * credentials get 401 with a Basic challenge (HttpAuthenticator answers it); every request is recorded.
 *
 * State the app reads: {@link #systemFeatures}/{@link #domainFeatures} (/gateway/version),
 * {@link #vcards}, {@link #presence}, {@link #contactStorage}, {@link #messages} (history and
 * changelog; sent messages are stored, read receipts mark them read), rooms ({@link #rooms},
 * {@link #roomConfig}, {@link #participants}, {@link #mucQueue}). {@link #override} replaces the
 * answer for a path (error paths).
 */
public class FakeUmsServer extends RecordingDispatcher {
    /**
     * Status code of a plain success; umsError codes not starting with "0" report refusals.
     */
    public static final String OK = "0000000";
    /** Success codes of the room operations (those MUCManager checks): lists (roomlist, participants),
     *  join done, leave done, access request sent, subscriber accepted / rejected. */
    public static final String ROOM_LIST = "0000004", JOINED = "0000102", LEFT = "0000202", ACCESS_REQUESTED = "0000303",
            SUBSCRIBER_ACCEPTED = "0000702", SUBSCRIBER_REJECTED = "0000802";
    static final String KEYSTORE = "/fixtures/localhost-tls.p12";
    static final char[] KEYSTORE_PASSWORD = "fake-tls".toCharArray();

    /** An upload opened on the BCAS attachment server (POST {context}) and its file (PUT to the upload URL). */
    public static class Upload {
        public final String id;
        /** The start request: filename, mimetype, token, allowedusers, xsp, bwuserid, lifecycle, contentlength. */
        public final JsonObject request;
        public volatile byte[] content;
        public volatile String contentType, contentDisposition;

        Upload(String id, JsonObject request) {
            this.id = id;
            this.request = request;
        }
    }

    /** Context path of the BCAS attachment server (attachments-server/context); its requests carry the XSI token, not gateway credentials. */
    public static final String BCAS_CONTEXT = "/bcas/";

    /**
     * Kept in insertion order and tried in that order; the first override that answers non-null
     * wins. Putting the same method and fragment again replaces the function but keeps its
     * original place.
     */
    private final Map<String, Function<Request, MockResponse>> overrides = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Gateway credentials (message-gateway/credentials); the user's chat id. start(xsi) sets them. */
    public String user = "alice@example.test";
    public String password = "Ums-Secret-4";
    /** /gateway/version features: name → available (system list and domain list). */
    public final Map<String, Boolean> systemFeatures = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Boolean> domainFeatures = Collections.synchronizedMap(new LinkedHashMap<>());
    /** vCard text by jid (VCardBean "vcard"); POST /gateway/v2/userinfo/vcard answers those asked for. */
    public final Map<String, String> vcards = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Presence by jid: PresenceBean JSON objects (see {@link #presence(String, String, String)}). */
    public final Map<String, JsonObject> presence = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The contact storage text and its timestamp (GET /gateway/userinfo/contactstorage/{ts}). */
    public volatile String contactStorage;
    public volatile long contactStorageTs;
    /** The user's messages (Message JSON as MessageTypeAdapter reads it), oldest first. */
    public final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    /** Active rooms (roomlist), room configs and participants (MUCParticipant JSON) by room jid. */
    public final List<String> rooms = new CopyOnWriteArrayList<>();
    public final Map<String, JsonObject> roomConfig = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, List<JsonObject>> participants = Collections.synchronizedMap(new LinkedHashMap<>());
    /** MUC queue lists (MUCBaseInfo JSON): "mucGCInfo", "mucInfo", "mucInviteInfo". */
    public final Map<String, List<JsonObject>> mucQueue = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Files uploaded to the BCAS attachment server, by attachment id. */
    public final Map<String, Upload> uploads = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Timestamps given out by tick() start at the current time and only ever increase.
     */
    private volatile long clock = System.currentTimeMillis();
    private int ids;

    public FakeUmsServer() {
        server.setDispatcher(this);
        systemFeatures.put("attachments", true);
        systemFeatures.put("presence aggregation", false);
        systemFeatures.put("enhanced push registration", false);
        domainFeatures.put("presence subscription", false);
        domainFeatures.put("moderated myroom", false);
        for (String list : new String[] {"mucGCInfo", "mucInfo", "mucInviteInfo"}) {
            mucQueue.put(list, new CopyOnWriteArrayList<>());
        }
    }

    /**
     * Starts on localhost (TLS) and points the XSI fake's device config at it: message gateway on,
     * dns-method A, host localhost and this port, credentials = the user's IM id and {@link #password}.
     * Call after xsi.start() and before signing in.
     */
    public FakeUmsServer start(FakeXsiServer xsi) throws IOException {
        // The trust store must be in place before any HTTPS client is built, and HTTPS must be set
        // before the server starts.
        trustTestCertificate();
        server.useHttps(serverContext().getSocketFactory(), false);
        server.start(InetAddress.getByName("localhost"), 0);
        // The gateway credentials become the XSI user's IM id, so the credentials the app reads
        // from the device config match basicMatches.
        user = xsi.user.impId;
        xsi.config.umsHost = "localhost";
        xsi.config.umsPort = server.getPort();
        xsi.config.umsUser = user;
        xsi.config.umsPassword = password;
        // the BCAS attachment server of the deployment, on this server under BCAS_CONTEXT
        xsi.config.extraRoot += "<attachments-server><enabled>true</enabled><domain><name>localhost</name>"
                + "<dns-method>A</dns-method><port>" + server.getPort() + "</port></domain><secure>true</secure>"
                + "<context>" + BCAS_CONTEXT + "</context></attachments-server>";
        return this;
    }

    public int port() {
        return server.getPort();
    }

    /**
     * Replaces the answer to requests whose method matches and whose path contains the fragment;
     * when the function answers null the normal answer is given (later overrides replace earlier ones).
     */
    public void override(String method, String pathFragment, Function<Request, MockResponse> answer) {
        overrides.put(method + " " + pathFragment, answer);
    }

    /** A UMS error reply (status code not starting with "0") with HTTP 200, as UMS reports refusals. */
    public static MockResponse umsError(String code, String message) {
        JsonObject o = new JsonObject();
        o.add("status", status(code, message));
        return json(o);
    }

    // ---- state builders ----

    /** A message as the server stores and sends it; type "chat", "groupalias", "groupchat" or "broadcast". */
    public static JsonObject message(String msgId, String threadId, String type, String from, String to, String body, long createdTs) {
        JsonObject m = new JsonObject();
        m.addProperty("msgid", msgId);
        m.addProperty("thread_id", threadId);
        m.addProperty("type", type);
        m.addProperty("from", from);
        m.addProperty("to", to);
        m.addProperty("body", body);
        m.addProperty("createdTs", createdTs);
        m.addProperty("updatedTs", createdTs);
        return m;
    }

    /**
     * Another user's chat message to this user arrives at the server (kept in {@link #messages}; the
     * app learns of it by its next sync, or a NewText push handed in by the test). Returns it.
     */
    public JsonObject deliver(String from, String threadId, String body) {
        long now = tick();
        // Message ids and attachment ids share one counter, so no two are equal within a server.
        JsonObject m = message("srv-" + nextId(), threadId, "chat", from, user, body, now);
        m.addProperty("isSender", false);
        m.addProperty("read", false);
        messages.add(m);
        return m;
    }

    /**
     * Another user sends a file: it is stored on the BCAS server ({@link #storeFile}) and a message
     * carrying it as attachment (title, thumbnail, original/lowRes with url, key, type, size,
     * checksum, as Attachment/AttachmentData read it) arrives for this user. Returns the message.
     */
    public JsonObject deliverAttachment(String from, String fileName, String mimeType, byte[] content, String thumbnail) {
        String id = storeFile(fileName, mimeType, content);
        JsonObject data = new JsonObject();
        // The same object backs both original and lowRes, so both point at the one stored file.
        String url = "https://localhost:" + server.getPort() + BCAS_CONTEXT + "files/" + id;
        data.addProperty("url", url);
        data.addProperty("key", url);
        data.addProperty("type", mimeType);
        data.addProperty("size", String.valueOf(content.length));
        try {
            // %032x pads to 32 hex digits, since BigInteger drops leading zeros. A digest starting
            // with byte 0x0a would otherwise print as 31 digits.
            data.addProperty("checksum", String.format("%032x", new java.math.BigInteger(1,
                    java.security.MessageDigest.getInstance("MD5").digest(content))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        JsonObject attachment = new JsonObject();
        attachment.addProperty("title", fileName);
        if (thumbnail != null) {
            attachment.addProperty("thumbnail", thumbnail);
        }
        attachment.add("original", data);
        attachment.add("lowRes", data);
        JsonArray attachments = new JsonArray();
        attachments.add(attachment);
        // Delivered with a null thread id; the attachment array is added after the message is
        // already in messages.
        JsonObject m = deliver(from, null, "\uD83D\uDCCE " + fileName);
        m.add("attachments", attachments);
        return m;
    }

    /** Presence JSON as PresenceBean reads it (jid, show, text). */
    public static JsonObject presence(String jid, String show, String text) {
        JsonObject p = new JsonObject();
        p.addProperty("jid", jid);
        p.addProperty("show", show);
        if (text != null) {
            p.addProperty("text", text);
        }
        return p;
    }

    // ---- recording ----

    /**
     * Such requests that passed the credential check (each call is first sent without credentials
     * and challenged with a 401, then repeated with them), in order.
     */
    public List<Request> handled(String method, String pathFragment) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests(method, pathFragment)) {
            // Each credential challenge is recorded with status 401 and left out here, so every
            // app call counts once.
            if (r.status != 401) {
                out.add(r);
            }
        }
        return out;
    }

    /** The last such request that passed the credential check (null when none). */
    public Request last(String method, String pathFragment) {
        List<Request> found = handled(method, pathFragment);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    // ---- dispatch ----

    @Override
    public MockResponse dispatch(RecordedRequest rr) {
        String path = decode(rr.getRequestUrl().encodedPath());
        // The body can be read only once; the raw bytes are kept for BCAS uploads, which may not
        // be text.
        byte[] raw = rr.getBody().readByteArray();
        Request req = new Request(rr.getMethod(), rr.getPath(), new String(raw, StandardCharsets.UTF_8), rr.getHeader("Authorization"));
        requests.add(req);
        MockResponse response;
        try {
            // BCAS paths bypass the Basic credential check; they are checked by their own token
            // instead.
            response = path.startsWith(BCAS_CONTEXT) ? bcas(req, path, raw, rr) : answer(req, path);
        } catch (RuntimeException e) {
            // A malformed request, such as a missing JSON field, a short path or a non-numeric
            // timestamp, throws. It becomes a recorded 500 with a UMS error status.
            response = umsError("5000000", String.valueOf(e)).setResponseCode(500);
        }
        // A status line like "HTTP/1.1 200 OK" gives 200 from its second word.
        req.status = Integer.parseInt(response.getStatus().split(" ")[1]);
        return response;
    }

    private MockResponse answer(Request req, String path) {
        // Credentials are checked before overrides, so an override never sees an unauthenticated
        // request.
        if (!basicMatches(req.authorization)) {
            return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Basic realm=\"UMS\"");
        }
        synchronized (overrides) {
            for (Map.Entry<String, Function<Request, MockResponse>> o : overrides.entrySet()) {
                String[] key = o.getKey().split(" ", 2);
                // The method must match exactly; the path fragment matches anywhere, ignoring
                // case.
                if (key[0].equals(req.method) && path.toLowerCase(Locale.ROOT).contains(key[1].toLowerCase(Locale.ROOT))) {
                    MockResponse answer = o.getValue().apply(req);
                    if (answer != null) {
                        return answer;
                    }
                }
            }
        }
        // Trailing slashes are dropped before splitting: "/gateway/version/" gives "", "gateway",
        // "version".
        String[] p = path.replaceAll("/+$", "").split("/");
        // p[0] "", p[1] "gateway", then the resource
        if (p.length < 3 || !"gateway".equals(p[1])) {
            return notFound(req);
        }
        String m = req.method;
        String r = path.substring("/gateway/".length());
        if (m.equals("GET") && r.equals("version")) {
            JsonObject features = new JsonObject();
            features.add("system", features(systemFeatures));
            features.add("domain", features(domainFeatures));
            return ok("features", features);
        }
        if (r.matches("v[0-9]+/registration/.+")) {
            return m.equals("PUT") || m.equals("DELETE") ? ok() : notFound(req);
        }
        if (m.equals("POST") && r.matches("(v2/)?presence/get")) {
            JsonArray users = new JsonArray();
            for (JsonElement jid : req.json().getAsJsonArray("jids")) {
                JsonObject found = presence.get(jid.getAsString());
                // A jid with no stored presence is answered as "unavailable" instead of being left
                // out.
                users.add(found != null ? found : presence(jid.getAsString(), "unavailable", null));
            }
            return ok("users", users);
        }
        if (m.equals("PUT") && r.startsWith("presence/set/")) {
            // For "/gateway/presence/set/{jid}", p[4] is the jid; the body is stored as given.
            presence.put(p[4], req.json());
            return ok();
        }
        if (r.startsWith("superpresence/") || r.matches("v[34]/superpresence/.+")) {
            return superPresence(req, r);
        }
        if (r.startsWith("userinfo/subscription/")) {
            return ok();
        }
        if (m.equals("POST") && r.equals("v2/userinfo/vcard")) {
            JsonArray out = new JsonArray();
            for (JsonElement jid : req.json().getAsJsonArray("jids")) {
                String text = vcards.get(jid.getAsString());
                if (text != null) {
                    JsonObject v = new JsonObject();
                    v.addProperty("jid", jid.getAsString());
                    v.addProperty("vcard", text);
                    out.add(v);
                }
            }
            return ok("vcards", out);
        }
        if (m.equals("PUT") && r.startsWith("v2/userinfo/vcard/")) {
            // For "/gateway/v2/userinfo/vcard/{jid}", p[5] is the jid.
            vcards.put(p[5], req.json().get("vcard").getAsString());
            return ok();
        }
        if (m.equals("GET") && r.startsWith("userinfo/contactstorage/")) {
            JsonObject o = new JsonObject();
            o.add("status", status(OK, "OK"));
            // p[4] is the client's timestamp. The text is sent only when the stored one is newer:
            // stored 1000 and client 1000 sends none, but the timestamp is always sent.
            if (contactStorage != null && contactStorageTs > Long.parseLong(p[4])) {
                o.addProperty("contactStorage", contactStorage);
            }
            o.addProperty("timestamp", contactStorageTs);
            return json(o);
        }
        if (m.equals("PUT") && r.startsWith("v2/userinfo/contactstorage/")) {
            JsonObject body = req.json();
            // A PUT without contactStorage clears the text but still advances the timestamp.
            contactStorage = body.has("contactStorage") ? body.get("contactStorage").getAsString() : null;
            contactStorageTs = tick();
            return ok();
        }
        if (r.startsWith("room/")) {
            return room(req, p);
        }
        if (m.equals("POST") && r.startsWith("v2/msg/send/")) {
            JsonObject sent = req.json().getAsJsonObject("message");
            long now = tick();
            // A createdTs sent by the app is kept; updatedTs always comes from the server clock.
            sent.addProperty("updatedTs", now);
            if (!sent.has("createdTs") || sent.get("createdTs").isJsonNull()) {
                sent.addProperty("createdTs", now);
            }
            messages.add(sent);
            return ok();
        }
        if (m.equals("GET") && (r.startsWith("v2/msg/history/") || r.startsWith("v2/msg/changelog/"))) {
            // The since value is the seventh path segment. History returns every message; only the
            // changelog filters by updatedTs.
            long since = Long.parseLong(p[6]);
            boolean changelog = r.startsWith("v2/msg/changelog/");
            JsonArray out = new JsonArray();
            for (JsonObject msg : messages) {
                if (!changelog || msg.get("updatedTs").getAsLong() > since) {
                    out.add(msg);
                }
            }
            JsonObject o = new JsonObject();
            o.add("status", status(OK, "OK"));
            o.add("messages", out);
            // Reports the current clock without advancing it, so a later update still gets a
            // larger timestamp than this one.
            o.addProperty("timestamp", clock);
            return json(o);
        }
        if (m.equals("POST") && r.startsWith("v2/msg/read/")) {
            long now = tick();
            for (JsonElement id : req.json().getAsJsonArray("readMessages")) {
                for (JsonObject msg : messages) {
                    // Every stored message with that msgid is marked. Its updatedTs is advanced so
                    // the next changelog returns it.
                    if (id.getAsJsonObject().get("msgid").getAsString().equals(msg.get("msgid").getAsString())) {
                        msg.addProperty("read", true);
                        msg.addProperty("updatedTs", now);
                    }
                }
            }
            return ok();
        }
        return notFound(req);
    }

    private MockResponse superPresence(Request req, String r) {
        String[] p = r.split("/");
        // The v3/v4 forms carry a version segment first, shifting the kind one place right.
        String kind = p[0].equals("superpresence") ? p[1] : p[2]; // show, freetext, location, locationtext, or the udid (GET)
        // "online": the show value UMS reports for an available user (the app's internal_status_online)
        JsonObject own = presence.computeIfAbsent(user, jid -> presence(jid, "online", null));
        if (req.method.equals("GET")) {
            return json(own);
        }
        boolean delete = req.method.equals("DELETE");
        JsonObject body = req.json();
        switch (kind) {
            case "show":
                if (delete) {
                    own.addProperty("show", "online");
                    // Clearing the show also drops the free text, leaving a bare "online".
                    own.remove("text");
                } else {
                    for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                        own.add(e.getKey(), e.getValue());
                    }
                }
                return ok();
            case "freetext":
                if (delete) {
                    own.remove("text");
                } else {
                    own.add("text", body.get("text"));
                }
                return ok();
            case "location":
            case "locationtext":
                if (delete) {
                    own.remove("loc");
                } else {
                    JsonObject loc = own.has("loc") ? own.getAsJsonObject("loc") : new JsonObject();
                    // The location may arrive wrapped in a "location" object or as the body
                    // itself. Either way its fields are merged into the existing loc.
                    JsonObject sent = body.has("location") && body.get("location").isJsonObject() ? body.getAsJsonObject("location") : body;
                    for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
                        loc.add(e.getKey(), e.getValue());
                    }
                    own.add("loc", loc);
                }
                return ok();
            default:
                return notFound(req);
        }
    }

    /**
     * BCAS: POST {context} opens an upload (needs the XSI login token in the body) and answers
     * {id, path, uploadurl, expirydate}; PUT {context}upload/{id} takes the file;
     * GET {context}files/{id}?xsp&bwuserid&token answers {downloadUrl}; GET {context}blob/{id} serves the file.
     */
    private MockResponse bcas(Request req, String path, byte[] raw, RecordedRequest rr) {
        String rest = path.substring(BCAS_CONTEXT.length());
        // Opening an upload needs a non-empty XSI token in the body; without one the answer is
        // 401.
        if (req.method.equals("POST") && rest.isEmpty()) {
            JsonObject body = req.json();
            if (!body.has("token") || body.get("token").getAsString().isEmpty()) {
                return new MockResponse().setResponseCode(401);
            }
            String id = "att-" + nextId();
            uploads.put(id, new Upload(id, body));
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("path", BCAS_CONTEXT + "files/" + id);
            o.addProperty("uploadurl", "https://localhost:" + server.getPort() + BCAS_CONTEXT + "upload/" + id);
            o.addProperty("expirydate", "2099-12-31T23:59:59.000Z");
            return json(o);
        }
        String[] p = rest.split("/");
        // Only two-segment paths such as "upload/att-3" name an upload; anything else, or an
        // unknown id, is 404.
        Upload upload = p.length == 2 ? uploads.get(p[1]) : null;
        if (upload == null) {
            return notFound(req);
        }
        if (req.method.equals("PUT") && p[0].equals("upload")) {
            upload.content = raw;
            upload.contentType = rr.getHeader("Content-Type");
            upload.contentDisposition = rr.getHeader("Content-Disposition");
            return new MockResponse().setResponseCode(201).setBody("{}");
        }
        // files and blob stay 404 until the file has been PUT. files also needs a token query
        // parameter.
        if (req.method.equals("GET") && p[0].equals("files") && upload.content != null) {
            if (rr.getRequestUrl().queryParameter("token") == null) {
                return new MockResponse().setResponseCode(401);
            }
            JsonObject o = new JsonObject();
            o.addProperty("downloadUrl", "https://localhost:" + server.getPort() + BCAS_CONTEXT + "blob/" + upload.id);
            return json(o);
        }
        if (req.method.equals("GET") && p[0].equals("blob") && upload.content != null) {
            return new MockResponse().setHeader("Content-Type", upload.contentType).setBody(new okio.Buffer().write(upload.content));
        }
        return notFound(req);
    }

    /** The file a BCAS download URL ({context}blob/{id}) serves, or null. */
    public byte[] fileAt(String downloadUrl) {
        // The id is whatever follows the last slash, and only blob URLs count.
        Upload upload = uploads.get(downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1));
        return downloadUrl.contains(BCAS_CONTEXT + "blob/") && upload != null ? upload.content : null;
    }

    /** A file another user put on the BCAS server (for incoming attachments); returns its id. */
    public String storeFile(String fileName, String mimeType, byte[] content) {
        String id = "att-" + nextId();
        JsonObject request = new JsonObject();
        request.addProperty("filename", fileName);
        request.addProperty("mimetype", mimeType);
        Upload upload = new Upload(id, request);
        upload.content = content;
        upload.contentType = mimeType;
        uploads.put(id, upload);
        return id;
    }

    /** /gateway/room/{create|join|leave|roomlist|mucqueue|authorization|config|participants|accept|reject}/... */
    private MockResponse room(Request req, String[] p) {
        // In "/gateway/room/{op}/{room}/...", p[3] is the operation and p[4] the room jid.
        String op = p[3];
        switch (op) {
            case "roomlist": {
                JsonArray list = new JsonArray();
                for (String room : rooms) {
                    list.add(room);
                }
                return ok(ROOM_LIST, "roomList", list);
            }
            case "create":
                return ok();
            case "mucqueue": {
                JsonObject o = new JsonObject();
                o.add("status", status(OK, "OK"));
                for (Map.Entry<String, List<JsonObject>> e : mucQueue.entrySet()) {
                    JsonArray a = new JsonArray();
                    e.getValue().forEach(a::add);
                    o.add(e.getKey(), a);
                }
                return json(o);
            }
            case "join":
                // Joining twice lists the room once.
                if (!rooms.contains(p[4])) {
                    rooms.add(p[4]);
                }
                return ok(JOINED, null, null);
            case "leave":
                rooms.remove(p[4]);
                return ok(LEFT, null, null);
            case "config":
                return ok("config", roomConfig.getOrDefault(p[4], new JsonObject()));
            case "participants": {
                JsonArray a = new JsonArray();
                participants.getOrDefault(p[4], Collections.emptyList()).forEach(a::add);
                return ok(ROOM_LIST, "participants", a);
            }
            case "authorization":
                return ok(ACCESS_REQUESTED, null, null);
            case "accept":
            case "reject": {
                // .../{room}/user/{udid}/guest|subscriber/{jid}: the answered request leaves the queue
                for (List<JsonObject> queue : mucQueue.values()) {
                    // Segments: 3 accept|reject, 4 room, 5 "user", 6 udid, 7 guest|subscriber, 8
                    // jid. The queue entry with that jid as participantNick is removed from every
                    // list.
                    queue.removeIf(q -> q.has("participantNick") && q.get("participantNick").getAsString().equals(p[8]));
                }
                boolean subscriber = p[7].equals("subscriber");
                // Only subscriber answers carry their own status codes; guest answers get plain
                // OK.
                return subscriber ? ok(op.equals("accept") ? SUBSCRIBER_ACCEPTED : SUBSCRIBER_REJECTED, null, null) : ok();
            }
            default:
                return notFound(req);
        }
    }

    // ---- helpers ----

    private synchronized long tick() {
        // Strictly increasing even within one millisecond: clock 1000 at time 1000 gives 1001.
        // This keeps changelog comparisons distinct.
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private synchronized int nextId() {
        return ++ids;
    }

    private boolean basicMatches(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        // The 6 characters skipped are "Basic ". Invalid Base64 throws and ends as a 500 in
        // dispatch.
        String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        return decoded.equals(user + ":" + password);
    }

    private static JsonArray features(Map<String, Boolean> features) {
        JsonArray a = new JsonArray();
        // Iterating a synchronized map requires holding its lock, or a concurrent put can break
        // the iteration.
        synchronized (features) {
            for (Map.Entry<String, Boolean> f : features.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("name", f.getKey());
                o.addProperty("available", f.getValue());
                // A feature is reported enabled exactly when it is available.
                o.addProperty("enabled", f.getValue());
                a.add(o);
            }
        }
        return a;
    }

    private static JsonObject status(String code, String message) {
        JsonObject s = new JsonObject();
        s.addProperty("code", code);
        s.addProperty("message", message);
        return s;
    }

    private static MockResponse ok() {
        JsonObject o = new JsonObject();
        o.add("status", status(OK, "OK"));
        return json(o);
    }

    private static MockResponse ok(String key, JsonElement value) {
        return ok(OK, key, value);
    }

    /** A success with the status code UMS gives for that room operation (key null: no payload). */
    private static MockResponse ok(String code, String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add("status", status(code, "OK"));
        if (key != null) {
            o.add(key, value);
        }
        return json(o);
    }

    static MockResponse json(JsonElement body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private MockResponse notFound(Request req) {
        // Paths no branch answers are listed in unanswered.
        unanswered.add(req.toString());
        return umsError("4040000", "Not found").setResponseCode(404);
    }

    // ---- TLS ----

    private static SSLContext serverContext() {
        try (InputStream in = FakeUmsServer.class.getResourceAsStream(KEYSTORE)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes the JVM's default trust store (which the app's OkHttp clients use) the test certificate
     * for localhost, as a device would trust its server's certificate. The fake servers are the only
     * TLS peers in a test run. Must happen before the first HTTPS client is built (AppProcess calls it).
     */
    public static synchronized void trustTestCertificate() {
        // Set only once per JVM: the temp file below ends in this suffix, so a second call returns
        // here.
        if (System.getProperty("javax.net.ssl.trustStore", "").endsWith("fake-ums-trust.p12")) {
            return;
        }
        try (InputStream in = FakeUmsServer.class.getResourceAsStream(KEYSTORE)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            // The certificate of the keystore's first alias becomes the only trusted certificate.
            trust.setCertificateEntry("localhost", ks.getCertificate(ks.aliases().nextElement()));
            File file = File.createTempFile("fake-ums-", "-fake-ums-trust.p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trust.store(out, KEYSTORE_PASSWORD);
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            // The trust store is written with the keystore password, so the same password opens
            // it.
            System.setProperty("javax.net.ssl.trustStorePassword", new String(KEYSTORE_PASSWORD));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
