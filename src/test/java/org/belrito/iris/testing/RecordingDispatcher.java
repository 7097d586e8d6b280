package org.belrito.iris.testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;

/** What the fake XSI and UMS servers share: the requests they received, and the look-ups on them. */
public abstract class RecordingDispatcher extends Dispatcher {

    /** A request as the fake received it. */
    public static class Request {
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
            return body == null || body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }

        @Override
        public String toString() {
            return method + " " + path;
        }
    }

    final List<Request> requests = new CopyOnWriteArrayList<>();

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Requests whose method matches (null: any) and whose decoded path contains the fragment (case-insensitive). */
    public List<Request> requests(String method, String pathFragment) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) {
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
            if (r.status / 100 == 2) {
                return true;
            }
        }
        return false;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
