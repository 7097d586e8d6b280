package org.belrito.iris.testing;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * An emergency-location (E911) service on localhost, as the call911 library reaches it: the
 * session URL ({@link #sessionUrl()}, basic auth with the user's XSI credentials) answers 200 once
 * the user's location is confirmed, otherwise a redirect to the confirmation page, which the user
 * opens in the browser with "&user=…&pass=…" appended; {@link #browserOpens} is that browser.
 * {@link #emergencyDialing} is the calling config's emergency-dialing element pointing here.
 */
public class FakeE911Server implements Closeable {
    private final MockWebServer server = new MockWebServer();
    private final String user, password;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because MockWebServer's thread sets it and the test thread reads it. Once true it
     * stays true for the server's life.
     */
    private volatile boolean confirmed;
    /** When false the session URL answers 500 (the service is down). */
    public volatile boolean available = true;

    public FakeE911Server(String user, String password) {
        this.user = user;
        this.password = password;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    public FakeE911Server start() throws IOException {
        // Port 0 takes any free port, so sessionUrl and emergencyDialing give a usable URL only
        // after start.
        server.start(InetAddress.getByName("localhost"), 0);
        return this;
    }

    public String sessionUrl() {
        return server.url("/e911/session").toString();
    }

    /** Whether the user has confirmed the location on the confirmation page. */
    public boolean confirmed() {
        return confirmed;
    }

    /** "METHOD path" of every request, in order. */
    public List<String> requests() {
        // A copy, so later requests do not change a list the test holds.
        return new ArrayList<>(requests);
    }

    /**
     * services/emergency-dialing: the location is updated at login (required: advanced, with the
     * confirmation through this service; otherwise basic) and at will; 911 is an emergency number,
     * dialled natively first (cs-first).
     */
    public String emergencyDialing(boolean required) {
        return "<emergency-dialing><update-emergency-location enabled=\"true\">"
                + "<url verification-timeout=\"60\">" + XsiDocs.esc(sessionUrl()) + "</url>"
                + "<update-location-at-login enabled=\"true\" required=\"" + required + "\" recurring=\"always\"/>"
                + "<update-location-at-will enabled=\"true\"/></update-emergency-location>"
                + "<dial-sequence mode=\"cs-first\"/>"
                + "<numbers check-device-emergency-numbers=\"false\"><number>911</number></numbers></emergency-dialing>";
    }

    /** The browser loads the page at url (what the app opened with ACTION_VIEW); returns the HTTP status. */
    public static int browserOpens(String url) throws IOException {
        // HttpURLConnection follows redirects by default, so the status is the one of the last
        // response.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }

    private MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        // Recorded before any check, so requests answered 401, 500 or 404 are listed too.
        requests.add(request.getMethod() + " " + request.getPath());
        switch (url.encodedPath()) {
            case "/e911/session":
                // Credentials are checked first: a wrong Authorization gets 401 even when the
                // service is down or already confirmed.
                if (!(("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
                        .equals(request.getHeader("Authorization")))) {
                    return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Basic realm=\"E911\"");
                }
                // Checked before confirmed, so a down service answers 500 even after confirmation.
                if (!available) {
                    return new MockResponse().setResponseCode(500);
                }
                return confirmed ? new MockResponse().setBody("<session><status>verified</status></session>")
                        : new MockResponse().setResponseCode(302).setHeader("Location", server.url("/e911/confirm?session=s1"));
            case "/e911/confirm":
                // Compared after query decoding. A missing parameter reads as null and also gets
                // 403.
                if (!user.equals(url.queryParameter("user")) || !password.equals(url.queryParameter("pass"))) {
                    return new MockResponse().setResponseCode(403).setBody("<html>Sign in to confirm your location</html>");
                }
                confirmed = true;
                return new MockResponse().setBody("<html>Your emergency location is confirmed</html>");
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
