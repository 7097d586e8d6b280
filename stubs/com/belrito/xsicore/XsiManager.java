// Stand-in for the XSI core library's call-control client (com.belrito.xsicore, native, built on
// libREST; not available from a registry). It sends the XSI-Actions call requests to the server in
// XsiSettings over HTTP and keeps an XSI-Events channel for the "Advanced Call" package. It loads
// no native library.
package com.belrito.xsicore;

import android.util.Base64;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class XsiManager {
	private static final String XSI_NS = "http://schema.broadsoft.com/xsi";
	/** Event package 2 is the advanced call package the call manager listens to. */
	private static final int ADVANCED_CALL_PACKAGE = 2;
	private static final Pattern DOCUMENT_START = Pattern.compile("<([A-Za-z_][\\w.:-]*)");

	private final XsiSettings settings;
	private final ExecutorService requests = Executors.newSingleThreadExecutor();
	private final ScheduledExecutorService heartbeats = Executors.newSingleThreadScheduledExecutor();
	private final String channelSetId = UUID.randomUUID().toString();
	private IXsiEventCallback eventCallback;
	private volatile int eventChannelStatus = 0;
	private volatile int registeredPackage = -1;
	private volatile HttpURLConnection channelConnection;
	private volatile String channelId;
	private volatile String subscriptionId;

	public XsiManager(XsiSettings settings) {
		this.settings = settings;
	}

	public static void debugHelper() {
	}

	public void registerEventChannelCallback(IXsiEventCallback callback) {
		this.eventCallback = callback;
	}

	// ---- call control (XSI-Actions) ----

	public boolean getCalls(IResultCallback callback) {
		return send("GET", userUrl("/calls"), null, callback);
	}

	public boolean newCall(String address, String location, String originatorCallId, String callbackNumber,
			String personality, String orderedPriority, String extTrackingId, IResultCallback callback) {
		return send("POST", userUrl("/calls/new") + query("address", address, "location", location,
				"callId", originatorCallId, "callbackNumber", callbackNumber, "personality", personality,
				"priority", orderedPriority, "extTrackingId", extTrackingId), null, callback);
	}

	public boolean talk(String callId, IResultCallback callback) {
		return send("PUT", userUrl("/calls/" + enc(callId) + "/Talk"), null, callback);
	}

	public boolean hold(String callId, IResultCallback callback) {
		return send("PUT", userUrl("/calls/" + enc(callId) + "/Hold"), null, callback);
	}

	public boolean releaseCall(String callId, boolean decline, int reason, IResultCallback callback) {
		return send("DELETE", userUrl("/calls/" + enc(callId))
				+ query("decline", decline ? "true" : null, "reason", reason > 0 ? String.valueOf(reason) : null), null, callback);
	}

	// toVoiceMail sends the call to the target's voice mail instead
	public boolean blindTransfer(String callId, String address, boolean toVoiceMail, IResultCallback callback) {
		String action = toVoiceMail ? "/VmTransfer" : "/BlindTransfer";
		return send("PUT", userUrl("/calls/" + enc(callId) + action) + query("address", address), null, callback);
	}

	public boolean consultTransfer(String callId, String targetCallId, IResultCallback callback) {
		return send("PUT", userUrl("/calls/" + enc(callId) + "/ConsultTransfer") + query("targetCallId", targetCallId), null, callback);
	}

	// "all" retrieves every call; address names the device to move them to
	public boolean callRetrieve(String callId, String address, IResultCallback callback) {
		String path = "all".equals(callId) ? "/calls/CallRetrieve" : "/calls/" + enc(callId) + "/CallRetrieve";
		return send("PUT", userUrl(path) + query("address", address), null, callback);
	}

	public boolean startConference(String[] callIds, IResultCallback callback) {
		return send("POST", userUrl("/calls/Conference"), conferenceBody(callIds), callback);
	}

	public boolean addParticipantToConference(String callId, IResultCallback callback) {
		return send("PUT", userUrl("/calls/Conference"), conferenceBody(new String[] { callId }), callback);
	}

	public boolean holdConference(IResultCallback callback) {
		return send("PUT", userUrl("/calls/Conference/Hold"), null, callback);
	}

	public boolean unholdConference(IResultCallback callback) {
		return send("PUT", userUrl("/calls/Conference/Talk"), null, callback);
	}

	public boolean endConference(IResultCallback callback) {
		return send("DELETE", userUrl("/calls/Conference"), null, callback);
	}

	public boolean jLogout(IResultCallback callback) {
		return send("GET", rootUrl(settings.xsiActionsPath) + "/j_logout", null, callback);
	}

	// ---- event channel (XSI-Events) ----

	/** 0 closed, 1 opening, 2 open. */
	public int getEventChannelStatus() {
		return eventChannelStatus;
	}

	public void registerForEventPackage(int eventPackage) {
		if (eventPackage != ADVANCED_CALL_PACKAGE) {
			if (eventCallback != null) {
				eventCallback.onEventChannelOpenFailed();
			}
			return;
		}
		registeredPackage = eventPackage;
		openChannel();
	}

	public void unregisterForEventPackage(int eventPackage) {
		if (registeredPackage == eventPackage) {
			registeredPackage = -1;
			closeChannel();
		}
	}

	public void networkAvailable() {
		if (registeredPackage != -1 && eventChannelStatus == 0) {
			openChannel();
		}
	}

	public void networkUnavailable() {
		closeChannel();
	}

	public void release() {
		registeredPackage = -1;
		closeChannel();
		requests.shutdown();
		heartbeats.shutdownNow();
	}

	private synchronized void openChannel() {
		if (eventChannelStatus != 0) {
			return;
		}
		eventChannelStatus = 1;
		new Thread("XsiEventChannel") {
			@Override
			public void run() {
				readChannel();
			}
		}.start();
	}

	private void readChannel() {
		boolean opened = false;
		try {
			HttpURLConnection connection = connect("POST", rootUrl(settings.xsiEventsPath) + "/v2.0/channel",
					"<Channel xmlns=\"" + XSI_NS + "\"><channelSetId>" + channelSetId + "</channelSetId>"
							+ "<priority>1</priority><weight>100</weight><expires>3600</expires></Channel>", 0);
			channelConnection = connection;
			if (connection.getResponseCode() / 100 == 2) {
				InputStream in = connection.getInputStream();
				StringBuilder pending = new StringBuilder();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					pending.append(new String(buffer, 0, n, "UTF-8"));
					String document;
					while ((document = nextDocument(pending)) != null) {
						Variant variant = Variant.fromBody(document.getBytes("UTF-8"));
						if (!opened && variant.getSubValue("Channel/channelId") != null) {
							opened = true;
							onChannelOpened(variant.getSubValue("Channel/channelId").getString());
						} else if (variant.getSubValue("Event") != null) {
							onEvent(variant.getSubValue("Event"));
						}
					}
				}
			}
		} catch (Exception e) {
			// the channel is reported closed or failed below
		}
		channelConnection = null;
		channelId = null;
		eventChannelStatus = 0;
		if (eventCallback != null) {
			if (opened) {
				eventCallback.onEventChannelClosed();
			} else {
				eventCallback.onEventChannelOpenFailed();
			}
		}
	}

	// cuts the first complete XML document off the stream buffer
	private static String nextDocument(StringBuilder pending) {
		String text = pending.toString();
		int start = text.indexOf('<');
		while (start >= 0 && (text.startsWith("<?", start) || text.startsWith("<!", start))) {
			int declarationEnd = text.indexOf('>', start);
			if (declarationEnd < 0) {
				return null;
			}
			start = text.indexOf('<', declarationEnd + 1);
		}
		if (start < 0) {
			return null;
		}
		Matcher matcher = DOCUMENT_START.matcher(text);
		if (!matcher.find(start) || matcher.start() != start) {
			return null;
		}
		int tagEnd = text.indexOf('>', start);
		if (tagEnd < 0) {
			return null;
		}
		int end;
		if (text.charAt(tagEnd - 1) == '/') {
			end = tagEnd + 1;
		} else {
			String close = "</" + matcher.group(1) + ">";
			int closeAt = text.indexOf(close, tagEnd);
			if (closeAt < 0) {
				return null;
			}
			end = closeAt + close.length();
		}
		pending.delete(0, end);
		return text.substring(start, end);
	}

	private void onChannelOpened(String newChannelId) {
		channelId = newChannelId;
		eventChannelStatus = 2;
		if (eventCallback != null) {
			eventCallback.onEventChannelOpened();
		}
		send("POST", rootUrl(settings.xsiEventsPath) + "/v2.0/user/" + enc(settings.userName),
				"<Subscription xmlns=\"" + XSI_NS + "\"><event>Advanced Call</event><expires>3600</expires>"
						+ "<channelSetId>" + channelSetId + "</channelSetId><applicationId>" + channelSetId
						+ "</applicationId></Subscription>", new IResultCallback() {
					@Override
					public void onRequestFinished(int code, Variant data, int httpResponseCode, Map<String, String> headers) {
						Variant id = data.getSubValue("Subscription/subscriptionId");
						try {
							subscriptionId = id == null ? null : id.getString();
						} catch (Variant.TypeException e) {
							subscriptionId = null;
						}
					}
				});
		final String heartbeatChannel = newChannelId;
		heartbeats.schedule(new Runnable() {
			@Override
			public void run() {
				if (heartbeatChannel.equals(channelId)) {
					send("PUT", rootUrl(settings.xsiEventsPath) + "/v2.0/channel/" + enc(heartbeatChannel) + "/heartbeat", null, null);
					heartbeats.schedule(this, Math.max(settings.heartbeatTimeout, 1000), TimeUnit.MILLISECONDS);
				}
			}
		}, Math.max(settings.heartbeatTimeout, 1000), TimeUnit.MILLISECONDS);
	}

	private void onEvent(Variant event) throws Variant.TypeException {
		Variant eventId = event.getSubValue("eventID");
		if (eventId != null) {
			send("POST", rootUrl(settings.xsiEventsPath) + "/v2.0/channel/eventresponse",
					"<EventResponse xmlns=\"" + XSI_NS + "\"><eventID>" + eventId.getString()
							+ "</eventID><statusCode>200</statusCode><reason>OK</reason></EventResponse>", null);
		}
		Variant eventData = event.getSubValue("eventData");
		Variant eventType = event.getSubValue("eventData/@args/type");
		if (eventData != null && eventType != null && eventCallback != null) {
			eventCallback.onEventReceived(eventType.getString(), eventData);
		}
	}

	private void closeChannel() {
		final String oldChannel = channelId;
		final String oldSubscription = subscriptionId;
		HttpURLConnection connection = channelConnection;
		channelId = null;
		subscriptionId = null;
		if (oldSubscription != null) {
			send("DELETE", rootUrl(settings.xsiEventsPath) + "/v2.0/subscription/" + enc(oldSubscription), null, null);
		}
		if (oldChannel != null) {
			send("DELETE", rootUrl(settings.xsiEventsPath) + "/v2.0/channel/" + enc(oldChannel), null, null);
		}
		if (connection != null) {
			connection.disconnect();
		}
	}

	// ---- HTTP ----

	private boolean send(final String method, final String url, final String body, final IResultCallback callback) {
		if (settings.xsiDomain == null || settings.xsiDomain.isEmpty()) {
			return false;
		}
		try {
			requests.execute(new Runnable() {
				@Override
				public void run() {
					int code;
					int httpCode = 0;
					byte[] data = null;
					Map<String, String> headers = new HashMap<String, String>();
					try {
						HttpURLConnection connection = connect(method, url, body, settings.requestTimeout);
						httpCode = connection.getResponseCode();
						for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
							if (header.getKey() != null && !header.getValue().isEmpty()) {
								headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
							}
						}
						InputStream in = httpCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
						data = in == null ? null : readAll(in);
						connection.disconnect();
						code = httpCode / 100 == 2 ? 0 : (httpCode == 401 || httpCode == 403) ? 3 : 1;
					} catch (Exception e) {
						code = 2;
					}
					if (callback != null) {
						callback.onRequestFinished(code, Variant.fromBody(data), httpCode, headers);
					}
				}
			});
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private HttpURLConnection connect(String method, String url, String body, int readTimeout) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (settings.ignoreSslErrors && connection instanceof HttpsURLConnection) {
			trustAll((HttpsURLConnection) connection);
		}
		connection.setRequestMethod(method);
		connection.setConnectTimeout(settings.requestTimeout);
		connection.setReadTimeout(readTimeout);
		String credentials = settings.authentication == 2
				? "Bearer " + settings.password
				: "Basic " + Base64.encodeToString((settings.userName + ":" + settings.password).getBytes("UTF-8"), Base64.NO_WRAP);
		connection.setRequestProperty("Authorization", credentials);
		if (settings.userAgent != null) {
			connection.setRequestProperty("User-Agent", settings.userAgent);
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		return connection;
	}

	private static void trustAll(HttpsURLConnection connection) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, new SecureRandom());
		connection.setSSLSocketFactory(context.getSocketFactory());
		connection.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	// ---- URLs ----

	private String rootUrl(String path) {
		String domain = settings.xsiDomain.trim();
		if (!domain.contains("://")) {
			domain = "https://" + domain;
		}
		while (domain.endsWith("/")) {
			domain = domain.substring(0, domain.length() - 1);
		}
		String p = path == null ? "" : path.trim();
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		if (!p.isEmpty() && !p.startsWith("/")) {
			p = "/" + p;
		}
		return domain + p;
	}

	private String userUrl(String path) {
		return rootUrl(settings.xsiActionsPath) + "/v2.0/user/" + enc(settings.userName) + path;
	}

	private static String conferenceBody(String[] callIds) {
		StringBuilder body = new StringBuilder("<Conference xmlns=\"" + XSI_NS + "\"><conferenceParticipantList>");
		for (String callId : callIds) {
			body.append("<conferenceParticipant><callId>").append(callId).append("</callId></conferenceParticipant>");
		}
		return body.append("</conferenceParticipantList></Conference>").toString();
	}

	// "?name=value&..." for the pairs whose value is not null
	private static String query(String... pairs) {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				query.append(query.length() == 0 ? '?' : '&').append(pairs[i]).append('=').append(enc(pairs[i + 1]));
			}
		}
		return query.toString();
	}

	private static String enc(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
