package org.belrito.iris.testing;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * The web servers on one MockWebServer on localhost: the web call-settings portal
 * (POST {@value #CALL_SETTINGS} with the JSON the app builds → the portal's HTML page) and the Hub
 * (POST {@value #HUB_LOGIN} with the XSP login token → hub token + session cookie, POST
 * {@value #HUB_HEARTBEAT}, and the settings / contextual-gadget pages the app's WebView opens).
 * Both check the XSP login token with the XSI server that issued it (a token it did not issue: 401).
 * Put {@link #webCallSettings()} into CallingConfig.extraServices and {@link #hub()} into
 * CallingConfig.extraRoot.
 */
public class FakeWebPortal implements Closeable {
    public static final String CALL_SETTINGS = "/portal/callsettings";
    public static final String HUB_LOGIN = "/hub/login/";
    public static final String HUB_HEARTBEAT = "/hub/heartbeat/";
    public static final String HUB_SETTINGS = "/hub/settings";
    public static final String HUB_GADGET = "/hub/gadget";

    /** A request as the portal received it. */
    public static class Request {
        public final String method, path, body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                throw new AssertionError("not JSON: " + body, e);
            }
        }

        @Override
        public String toString() {
            return method + " " + path;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final FakeXsiServer xsi;
    /**
     * Dispatcher threads append while a test reads, and a test's iteration sees a snapshot.
     */
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    /** The page the call-settings portal answers with. */
    public String page = "<html><body><h1>My call settings</h1></body></html>";
    public String hubToken = "hub-token-1";
    /** The next this-many call-settings posts are refused with 401 (a session the portal does not accept). */
    public final AtomicInteger refuseCallSettings = new AtomicInteger();

    public FakeWebPortal(FakeXsiServer xsi) {
        this.xsi = xsi;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest rr) {
                // Every request is recorded before it is answered, refused ones included; the body
                // is read only once, here.
                Request req = new Request(rr.getMethod(), rr.getPath(), rr.getBody().readUtf8());
                requests.add(req);
                return answer(req);
            }
        });
    }

    public FakeWebPortal start() throws IOException {
        // Port 0 takes a free port, so url(), webCallSettings() and hub() give usable addresses
        // only after start().
        server.start(InetAddress.getByName("localhost"), 0);
        return this;
    }

    public String url() {
        return "http://localhost:" + server.getPort();
    }

    /** services/web-call-settings of the device config: the portal on, at this server. */
    public String webCallSettings() {
        return "<web-call-settings><enabled>true</enabled><url>" + url() + CALL_SETTINGS + "</url></web-call-settings>";
    }

    /** uchub of the device config: the Hub on, its login, settings, gadget and heartbeat URLs here. */
    public String hub() {
        return "<uchub><enabled>true</enabled>"
                + "<login><url>" + url() + HUB_LOGIN + "</url></login>"
                + "<settings><url>" + url() + HUB_SETTINGS + "</url></settings>"
                + "<contextual-gadget><url>" + url() + HUB_GADGET + "</url></contextual-gadget>"
                + "<heartbeat><url>" + url() + HUB_HEARTBEAT + "</url></heartbeat></uchub>";
    }

    /** Requests whose method matches (null: any) and whose path starts with the prefix. */
    public List<Request> requests(String method, String pathPrefix) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) {
            // pathPrefix must not be null; "" matches every path.
            if ((method == null || method.equals(r.method)) && r.path.startsWith(pathPrefix)) {
                out.add(r);
            }
        }
        return out;
    }

    @Override
    public void close() throws IOException {
        AppProcess.settle();
        server.shutdown();
    }

    private MockResponse answer(Request req) {
        try {
            if ("POST".equals(req.method) && req.path.equals(CALL_SETTINGS)) {
                // optString gives "" when the field is absent, which fails the prefix test and is
                // answered 401.
                String authorization = req.json().optString("authorization");
                // "BroadWorksSSO " is 14 characters, so substring(14) is the bare token. The ||
                // chain short-circuits, so only a post whose token passed uses up a refusal.
                // getAndUpdate returns the old count and floors it at 0, so a count of 2 refuses
                // exactly the next two such posts.
                if (!authorization.startsWith("BroadWorksSSO ") || !xsi.issued(authorization.substring(14))
                        || refuseCallSettings.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                    return new MockResponse().setResponseCode(401).setBody("<html><body>Not authorised</body></html>");
                }
                return new MockResponse().setHeader("Content-Type", "text/html").setHeader("Set-Cookie", "portal=s1; Path=/")
                        .setBody(page);
            }
            if ("POST".equals(req.method) && req.path.equals(HUB_LOGIN)) {
                // With a null default an absent token reaches issued(null), which is false, so the
                // login is refused.
                if (!xsi.issued(req.json().optString("xspLoginToken", null))) {
                    return new MockResponse().setResponseCode(401);
                }
                return new MockResponse().setHeader("Content-Type", "application/json")
                        .setHeader("Set-Cookie", "hubsession=" + hubToken)
                        .setBody("{\"token\":\"" + hubToken + "\",\"max-age\":3600}");
            }
            if ("POST".equals(req.method) && req.path.equals(HUB_HEARTBEAT)) {
                // The heartbeat is checked against the current hubToken, so changing hubToken
                // makes heartbeats from an earlier login fail with 401.
                return hubToken.equals(req.json().optString("hubLoginToken")) ? new MockResponse().setBody("{}")
                        : new MockResponse().setResponseCode(401);
            }
            // getPath includes any query string. The GET pages therefore match by prefix, while
            // the POST endpoints must match exactly with no query.
            if ("GET".equals(req.method) && (req.path.startsWith(HUB_SETTINGS) || req.path.startsWith(HUB_GADGET))) {
                return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>Hub</body></html>");
            }
        } catch (RuntimeException e) {
            // A runtime exception while answering becomes a 500 whose body is the exception text.
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(404);
    }
}
