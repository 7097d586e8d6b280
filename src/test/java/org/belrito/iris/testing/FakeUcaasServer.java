package org.belrito.iris.testing;

import com.google.gson.Gson;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A UCaaS client-service (BAM) server and its branding-logo host on one MockWebServer on localhost.
 * It answers the reseller lookups of UCAASRestInterface with DynamicBrandingResponse JSON:
 * GET clientservice/resellers/{spcode}/resellerconfig (access code; unknown code → 404) and
 * GET clientservice/broadworks/{bwuserid}/resellerconfig; and serves the logo that
 * Branding.downloadLogo asks for at {images.src}logo-top-{density}.png. Records every request.
 */
public class FakeUcaasServer extends Dispatcher implements Closeable {
    /**
     * The logo URL the reseller configuration gives as images.src ends in this path, so a request
     * for images.src + "logo-top-{density}.png" matches the logo branch of dispatch.
     */
    public static final String LOGO_PATH = "/branding/";
    /** A 1x1 PNG. */
    private static final byte[] LOGO = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final MockWebServer server = new MockWebServer();
    /**
     * MockWebServer calls dispatch on its own threads while the test reads the list, hence a
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** The access codes (service-provider codes) the reseller knows. */
    public final List<String> accessCodes = new ArrayList<>(Collections.singletonList("ACME-42"));
    /** What the reseller configuration names as XSI server; by default this server's address. */
    public String xsiEndpointUrl;
    public String xsiActionsPath = "/com.belrito.xsi-actions/";
    /** Branding colours by R.color name. */
    public final Map<String, String> colors = new LinkedHashMap<>(Collections.singletonMap("PrimaryButton", "#123456"));

    public FakeUcaasServer() {
        server.setDispatcher(this);
    }

    public FakeUcaasServer start() throws IOException {
        // Port 0 lets the system pick a free port, so several servers can run side by side.
        server.start(InetAddress.getByName("localhost"), 0);
        // A value the test set before start is kept; only an unset value defaults to this server's
        // own address.
        if (xsiEndpointUrl == null) {
            xsiEndpointUrl = url();
        }
        return this;
    }

    /** http://localhost:port, the server address a user types on the pre-login screen. */
    public String url() {
        return "http://localhost:" + server.getPort();
    }

    /** "METHOD path" of each request, in order. */
    public List<String> requests() {
        // Returns a snapshot, so later requests do not change a list the test already holds.
        return new ArrayList<>(requests);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest rr) {
        String path = rr.getRequestUrl().encodedPath();
        // Recorded before matching, so requests answered with 404 appear as well.
        requests.add(rr.getMethod() + " " + path);
        String[] seg = path.split("/");
        // A path like "/clientservice/resellers/ACME-42/resellerconfig" splits into "",
        // "clientservice", "resellers", "ACME-42", "resellerconfig". That is 5 parts; split drops
        // a trailing empty part.
        if ("GET".equals(rr.getMethod()) && seg.length == 5 && "clientservice".equals(seg[1]) && "resellerconfig".equals(seg[4])) {
            // Any broadworks user id is answered, but an access code only when it is in
            // accessCodes. Everything else falls through to the 404 below.
            if ("broadworks".equals(seg[2]) || ("resellers".equals(seg[2]) && accessCodes.contains(seg[3]))) {
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(resellerConfig());
            }
        } else if ("GET".equals(rr.getMethod()) && path.startsWith(LOGO_PATH + "logo-top-") && path.endsWith(".png")) {
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(LOGO));
        }
        return new MockResponse().setResponseCode(404);
    }

    private String resellerConfig() {
        Map<String, Object> branding = new LinkedHashMap<>();
        List<Map<String, String>> colorList = new ArrayList<>();
        for (Map.Entry<String, String> c : colors.entrySet()) {
            Map<String, String> color = new LinkedHashMap<>();
            color.put("name", c.getKey());
            color.put("hex", c.getValue());
            colorList.add(color);
        }
        branding.put("colors", colorList);
        Map<String, String> text = new LinkedHashMap<>();
        text.put("name", "BroadWorks Anywhere");
        text.put("language", "en");
        text.put("string", "Acme Anywhere");
        branding.put("text", Collections.singletonList(text));
        branding.put("images", Collections.singletonMap("src", url() + LOGO_PATH));
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("version", 1);
        config.put("xsiEndpointUrl", xsiEndpointUrl);
        config.put("xsiActionsPath", xsiActionsPath);
        config.put("branding", branding);
        return new Gson().toJson(config);
    }
}
