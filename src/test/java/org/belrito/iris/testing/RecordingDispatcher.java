package org.belrito.iris.testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;

/** What the fake XSI and UMS servers share: their server, the requests they received, and the look-ups on them. */
public abstract class RecordingDispatcher extends Dispatcher implements Closeable {

    /** A request as the fake received it. */
    public static class Request {
        /**
         * status is volatile because the server thread sets it after answering while the test
         * thread reads it.
         */
        public final String method, path, body, authorization;
        /** The HTTP status the fake answered with. */
        public volatile int status;

        Request(String method, String path, String body, String authorization) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.authorization = authorization;
        }

        /** The JSON body (an empty object when there is none). */
        public JsonObject json() {
            // A null or empty body gives an empty object. A body that is not a JSON object makes
            // getAsJsonObject throw.
            return body == null || body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }

        @Override
        public String toString() {
            return method + " " + path;
        }
    }

    final MockWebServer server = new MockWebServer();
    /**
     * The server thread adds requests while tests iterate. Copy-on-write lists let each loop read
     * a stable snapshot.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    final List<String> unanswered = new CopyOnWriteArrayList<>();

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Requests whose method matches (null: any) and whose decoded path contains the fragment (case-insensitive). */
    public List<Request> requests(String method, String pathFragment) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) {
            // Both sides are lower-cased with Locale.ROOT, so the match does not depend on the
            // default locale's case rules.
            if ((method == null || method.equals(r.method))
                    && decode(r.path).toLowerCase(Locale.ROOT).contains(pathFragment.toLowerCase(Locale.ROOT))) {
                out.add(r);
            }
        }
        return out;
    }

    public boolean received(String method, String pathFragment) {
        return !requests(method, pathFragment).isEmpty();
    }

    /** Whether such a request got a 2xx answer (it passed the credential check). */
    public boolean answered(String method, String pathFragment) {
        for (Request r : requests(method, pathFragment)) {
            // Any status from 200 to 299 counts. A request whose status is not yet set (0) does
            // not.
            if (r.status / 100 == 2) {
                return true;
            }
        }
        return false;
    }

    /** Requests this fake had no answer for (404), for diagnosing a run. */
    public List<String> unanswered() {
        return new ArrayList<>(unanswered);
    }

    /** Lets the app's in-flight work finish against this server (AppProcess.settle), then stops it. */
    @Override
    public void close() throws IOException {
        // Settling first lets the app's in-flight requests finish before the server stops
        // answering.
        AppProcess.settle();
        server.shutdown();
    }

    static String decode(String s) {
        try {
            // "+" is escaped before decoding so a literal plus survives, as URLDecoder would turn
            // it into a space. For example, "a+b%40c" decodes to "a+b@c". A malformed escape
            // leaves the path undecoded.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
