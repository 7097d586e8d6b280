package org.belrito.iris.testing;

import static org.belrito.iris.testing.XsiDocs.el;
import static org.belrito.iris.testing.XsiDocs.esc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

/**
 * The calls of FakeXsiServer's user as the XSI server keeps them (e.g. a call on the user's mobile
 * that BroadWorks Anywhere or Mobility anchors), answered the way XSI-Actions answers
 * /v2.0/user/{user}/calls… (list, call, new, Talk, Hold, release, BlindTransfer, ConsultTransfer,
 * CallRetrieve, Conference) and reported as "Advanced Call" events on the event channel: a
 * CallSubscriptionEvent with every call when the app subscribes, then CallHeld / CallRetrieved /
 * CallReleased / CallOriginated events as calls change, whoever changes them ({@link #hangUp} is
 * the far end hanging up). Every call-control request stays in FakeXsiServer.requests().
 */
public class XsiCalls {
    public static final String ANYWHERE = "xsi:BroadWorksAnywhereEndpoint";
    public static final String MOBILITY = "xsi:BroadWorksMobilityEndpoint";
    /** ErrorInfo code of a request for a call the server does not have (XsiCallManager's CALL_NOT_FOUND). */
    public static final int CALL_NOT_FOUND = 101002;
    /** ErrorInfo code of a CallRetrieve with no call to retrieve (the code WidgetCallRequest names). */
    public static final int NOTHING_TO_RETRIEVE = 111011;

    /** One call half of the user. */
    public static class Call {
        public final String callId;
        public String personality = "Terminator", state = "Active", remoteName, remoteNumber;
        /** Where the user's side of the call is: an XSI endpoint type and its number (null: none). */
        public String endpointType, endpointNumber;
        /** remoteParty userDN ("tel:+1…;ext=…"), which XSI adds for a caller inside the enterprise; null: left out. */
        public String remoteUserDN;
        public long answerTime = System.currentTimeMillis();

        Call(String callId) {
            this.callId = callId;
        }
    }

    private final FakeXsiServer server;
    /**
     * MockWebServer answers on its own threads while the test thread adds or hangs up calls.
     * Iteration works on a snapshot, so releasing calls inside a loop over this list is allowed.
     */
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(1);
    private final List<String> conference = new CopyOnWriteArrayList<>();

    XsiCalls(FakeXsiServer server) {
        this.server = server;
    }

    /** A call that is up at the endpoint (e.g. ANYWHERE, the user's mobile number). */
    public Call add(String remoteName, String remoteNumber, String endpointType, String endpointNumber) {
        // Ids start at 1 and never repeat within one instance, giving "callhalf-1:0",
        // "callhalf-2:0", and so on.
        Call call = new Call("callhalf-" + ids.getAndIncrement() + ":0");
        call.remoteName = remoteName;
        call.remoteNumber = remoteNumber;
        call.endpointType = endpointType;
        call.endpointNumber = endpointNumber;
        calls.add(call);
        return call;
    }

    public List<Call> list() {
        return new ArrayList<>(calls);
    }

    public Call find(String callId) {
        for (Call call : calls) {
            if (call.callId.equals(callId)) {
                return call;
            }
        }
        return null;
    }

    /** The far end hangs up: the call goes and a CallReleasedEvent is sent. */
    public void hangUp(Call call) {
        release(call);
    }

    /** GET calls (and calls/…) of the user; res is the path under user/{id}/, e.g. "calls/callhalf-1:0/Hold". */
    MockResponse answer(FakeXsiServer.Request req, String res, HttpUrl url) {
        String[] parts = res.split("/");
        String method = req.method;
        // A bare "calls" path, and also "calls/", because split drops trailing empty strings.
        if (parts.length == 1) {
            return "GET".equals(method) ? xml(list(calls)) : notAllowed(req);
        }
        String second = parts[1];
        // "new", "CallRetrieve" and "Conference" are matched before the call-id lookup, so they
        // are never treated as call ids.
        if (second.equalsIgnoreCase("new") && "POST".equals(method)) {
            return newCall(url.queryParameter("address"));
        }
        if (second.equalsIgnoreCase("CallRetrieve") && "PUT".equals(method)) {
            // Retrieves nothing. It only errors when the user has no calls at all.
            return calls.isEmpty() ? error(400, NOTHING_TO_RETRIEVE, "No call to retrieve") : ok();
        }
        if (second.equalsIgnoreCase("Conference")) {
            return conference(req, parts.length > 2 ? parts[2] : null);
        }
        Call call = find(second);
        if (call == null) {
            return error(404, CALL_NOT_FOUND, "Call not found");
        }
        String action = parts.length > 2 ? parts[2] : "";
        // Only the action is lowercased. An empty action gives "GET " or "DELETE " with a trailing
        // space, meaning the call itself.
        switch (method + " " + action.toLowerCase()) {
            case "GET ":
                return xml(XsiDocs.doc("Call", callFields(call)));
            case "DELETE ":
                release(call);
                return ok();
            case "PUT hold":
                return change(call, "Held", "xsi:CallHeldEvent");
            case "PUT talk":
                // Talk on an Alerting call is an answer, and on any other call a retrieve. Either
                // way the call ends Active.
                return change(call, "Active", "Alerting".equals(call.state) ? "xsi:CallAnsweredEvent" : "xsi:CallRetrievedEvent");
            case "PUT blindtransfer":
            case "PUT vmtransfer":
                release(call);
                return ok();
            case "PUT consulttransfer":
                Call target = find(url.queryParameter("targetCallId"));
                if (target == null) {
                    return error(404, CALL_NOT_FOUND, "Call not found");
                }
                release(call);
                // Both halves go, and each sends its own CallReleasedEvent.
                release(target);
                return ok();
            case "PUT callretrieve":
                return ok();
            default:
                return notAllowed(req);
        }
    }

    /** The CallSubscriptionEvent XSI sends when an Advanced Call subscription starts. */
    String subscriptionEvent() {
        StringBuilder sb = new StringBuilder("<calls>");
        for (Call call : calls) {
            sb.append("<call>").append(callFields(call)).append("</call>");
        }
        return XsiDocs.event(server.user.userId, "xsi:CallSubscriptionEvent", sb + "</calls>");
    }

    private MockResponse newCall(String address) {
        if (address == null || address.isEmpty()) {
            return error(400, 110001, "Invalid address");
        }
        Call call = add(null, address, null, null);
        call.personality = "Originator";
        call.state = "Alerting";
        // A placed call takes the endpoint of the first call that has one, so it shows at the same
        // Anywhere or Mobility number. Without such a call it has no endpoint element.
        Call mine = firstWithEndpoint();
        if (mine != null) {
            call.endpointType = mine.endpointType;
            call.endpointNumber = mine.endpointNumber;
        }
        server.pushEvent(XsiDocs.event(server.user.userId, "xsi:CallOriginatedEvent", "<call>" + callFields(call) + "</call>"));
        return xml(XsiDocs.doc("CallStartInfo", el("callId", call.callId) + el("externalTrackingId", call.callId)));
    }

    private MockResponse conference(FakeXsiServer.Request req, String action) {
        if ("DELETE".equals(req.method) && action == null) {
            // release also removes the id from conference. The loop works on a snapshot, so it
            // still visits every id.
            for (String id : conference) {
                Call call = find(id);
                if (call != null) {
                    release(call);
                }
            }
            conference.clear();
            return ok();
        }
        if (action == null && ("POST".equals(req.method) || "PUT".equals(req.method))) {
            for (String id : FakeXsiServer.texts(req.body, "callId")) {
                // Ids checked before a missing one stay in the conference when this 404 returns.
                if (find(id) == null) {
                    return error(404, CALL_NOT_FOUND, "Call not found");
                }
                conference.add(id);
            }
            return ok();
        }
        // Any action on a conference that has members is accepted and changes nothing.
        if ("PUT".equals(req.method) && action != null && !conference.isEmpty()) {
            return ok();
        }
        return error(400, 110640, "No conference");
    }

    private MockResponse change(Call call, String state, String eventType) {
        call.state = state;
        server.pushEvent(XsiDocs.event(server.user.userId, eventType, "<call>" + callFields(call) + "</call>"));
        return ok();
    }

    private void release(Call call) {
        // remove is false for a call already gone, so releasing twice (e.g. hangUp after DELETE)
        // sends only one event.
        if (calls.remove(call)) {
            conference.remove(call.callId);
            server.pushEvent(XsiDocs.event(server.user.userId, "xsi:CallReleasedEvent",
                    "<call>" + callFields(call) + "</call>"));
        }
    }

    private Call firstWithEndpoint() {
        for (Call call : calls) {
            if (call.endpointType != null) {
                return call;
            }
        }
        return null;
    }

    private static String list(List<Call> calls) {
        StringBuilder sb = new StringBuilder();
        for (Call call : calls) {
            sb.append("<call>").append(el("callId", call.callId)).append(el("extTrackingId", call.callId)).append("</call>");
        }
        return XsiDocs.doc("Calls", sb.toString());
    }

    private static String callFields(Call call) {
        return el("callId", call.callId) + el("extTrackingId", call.callId) + el("personality", call.personality)
                + el("state", call.state)
                + "<remoteParty>" + el("name", call.remoteName)
                + (call.remoteNumber == null ? "" : "<address countryCode=\"1\">" + esc(tel(call.remoteNumber)) + "</address>")
                + (call.remoteUserDN == null ? "" : "<userDN countryCode=\"1\">" + esc(call.remoteUserDN) + "</userDN>")
                + "</remoteParty>"
                + (call.endpointType == null ? "" : "<endpoint xsi:type=\"" + call.endpointType
                + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + el("address", tel(call.endpointNumber)) + "</endpoint>")
                + el("appearance", 1)
                + ("Alerting".equals(call.state) ? "" : el("answerTime", call.answerTime));
    }

    private static String tel(String number) {
        // For example, "5551234" becomes "tel:+15551234". Values that already start with "tel:" or
        // contain "@" pass unchanged.
        return number.startsWith("tel:") || number.contains("@") ? number : "tel:+1" + number;
    }

    private static MockResponse ok() {
        return new MockResponse();
    }

    private static MockResponse xml(String body) {
        return new MockResponse().setHeader("Content-Type", "application/xml; charset=UTF-8").setBody(body);
    }

    private static MockResponse error(int status, int errorCode, String summary) {
        return xml(XsiDocs.errorInfo(errorCode, summary)).setResponseCode(status);
    }

    private MockResponse notAllowed(FakeXsiServer.Request req) {
        return error(405, 4001, "Method not allowed: " + req);
    }
}
