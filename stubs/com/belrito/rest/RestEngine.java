// Stand-in for the HTTP engine of the native REST library (libREST, behind com.belrito.rest.Manager;
// not available from a registry). stubs/native/REST.c forwards Manager's native methods here; each
// Manager's handle is the id of one RestEngine. Requests go out with OkHttp, asynchronously, to
// http(s)://<Settings domain><path>; results reach the IResultCallback with the codes its callers read
// (XsiHttpClient, XsiSessionManager.localizeError, CallSettingsManager): 0 for a 2xx answer, 1 when the
// server could not be reached (no raw data then), 3 for 401, 4 for 404 (invalid path) and the HTTP
// status itself for any other answer; the body as a Variant and the response headers under lower-case
// names. Only name resolution by host name (RESOLVE_BY_NAME) is done; SRV/NAPTR discovery is not.
package com.belrito.rest;

import com.belrito.core.Logger;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Challenge;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.tls.OkHostnameVerifier;

public class RestEngine {
	private static final String TAG = "REST";
	private static final String[] METHODS = { "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "CONNECT" };
	private static final Map<Long, RestEngine> engines = new ConcurrentHashMap<Long, RestEngine>();
	private static final AtomicLong nextHandle = new AtomicLong(1);
	private static volatile boolean useSharedCookieStorage = false;

	private final Settings settings;
	private final OkHttpClient client;
	private volatile boolean messageLogging = false;

	private RestEngine(Settings settings) throws Exception {
		this.settings = settings;
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.connectTimeout(settings.getRequestTimeout(), TimeUnit.MILLISECONDS)
				.readTimeout(settings.getRequestTimeout(), TimeUnit.MILLISECONDS)
				.writeTimeout(settings.getRequestTimeout(), TimeUnit.MILLISECONDS);
		if (!settings.getReuseConnection()) {
			builder.connectionPool(new okhttp3.ConnectionPool(0, 1, TimeUnit.SECONDS));
		}
		if (settings.getIgnoreSslErrors()) {
			X509TrustManager trustAll = new X509TrustManager() {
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
			};
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { trustAll }, new SecureRandom());
			builder.sslSocketFactory(context.getSocketFactory(), trustAll);
			builder.hostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		} else if (settings.getSslVerificationName() != null) {
			final String name = settings.getSslVerificationName();
			builder.hostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return OkHostnameVerifier.INSTANCE.verify(name, session);
				}
			});
		}
		if (settings.getAuthentication() == Settings.AUTHENTICATION_DIGEST) {
			builder.authenticator(new ChallengeAuthenticator());
		}
		this.client = builder.build();
	}

	// ---- called from REST.c ----

	static long create(Settings settings) {
		try {
			long handle = nextHandle.getAndIncrement();
			engines.put(handle, new RestEngine(settings));
			return handle;
		} catch (Exception e) {
			Logger.logException(TAG, "initInstance failed", e);
			return 0;
		}
	}

	static void release(long handle) {
		engines.remove(handle);
	}

	static void networkChanged(long handle) {
		RestEngine engine = engines.get(handle);
		if (engine != null) {
			// connections opened on the previous network are not reused
			engine.client.connectionPool().evictAll();
		}
	}

	static boolean isMessageLoggingEnabled(long handle) {
		RestEngine engine = engines.get(handle);
		return engine != null && engine.messageLogging;
	}

	static void enableMessageLogging(long handle, boolean enable) {
		RestEngine engine = engines.get(handle);
		if (engine != null) {
			engine.messageLogging = enable;
		}
	}

	static boolean isUseSharedCookieStorage() {
		return useSharedCookieStorage;
	}

	static void setUseSharedCookieStorage(boolean value) {
		useSharedCookieStorage = value;
	}

	static boolean send(long handle, String url, String[] headerNames, String[] headerValues, String body,
			String contentType, int queryType, boolean persistent, final IResultCallback handlers) {
		RestEngine engine = engines.get(handle);
		if (engine == null || url == null || queryType < 0 || queryType >= METHODS.length) {
			return false;
		}
		final String fullUrl = url.contains("://") ? url
				: (engine.settings.getSslEnabled() ? "https://" : "http://") + engine.settings.getDomain() + url;
		final boolean logging = engine.messageLogging;
		try {
			Request.Builder request = new Request.Builder().url(fullUrl);
			String method = METHODS[queryType];
			RequestBody requestBody = null;
			if (body != null || method.equals("POST") || method.equals("PUT")) {
				MediaType type = contentType == null ? null : MediaType.parse(contentType);
				requestBody = RequestBody.create(type, body == null ? "" : body);
			}
			request.method(method, requestBody);
			for (int i = 0; headerNames != null && i < headerNames.length; i++) {
				request.header(headerNames[i], headerValues[i]);
			}
			if (engine.settings.getUserAgent() != null) {
				request.header("User-Agent", engine.settings.getUserAgent());
			}
			String authorization = engine.authorization();
			if (authorization != null) {
				request.header("Authorization", authorization);
			}
			if (useSharedCookieStorage) {
				String[] cookies = cookiesForUrl(fullUrl);
				if (cookies != null) {
					StringBuilder cookie = new StringBuilder();
					for (String c : cookies) {
						cookie.append(cookie.length() == 0 ? "" : "; ").append(c);
					}
					request.header("Cookie", cookie.toString());
				}
			}
			OkHttpClient client = persistent ? engine.client.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build() : engine.client;
			if (logging) {
				Logger.debug(TAG, method + " " + fullUrl);
			}
			client.newCall(request.build()).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					if (logging) {
						Logger.debug(TAG, fullUrl + " failed: " + e);
					}
					if (handlers != null) {
						handlers.onRequestFinished(1, Variant.none(), 0, new HashMap<String, String>());
					}
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					byte[] data;
					try {
						data = response.body() == null ? null : response.body().bytes();
					} finally {
						response.close();
					}
					Map<String, String> headers = new HashMap<String, String>();
					for (String name : response.headers().names()) {
						headers.put(name.toLowerCase(), response.header(name));
					}
					List<String> setCookies = response.headers("Set-Cookie");
					if (useSharedCookieStorage && !setCookies.isEmpty()) {
						String[] cookies = new String[setCookies.size()];
						for (int i = 0; i < cookies.length; i++) {
							String c = setCookies.get(i);
							cookies[i] = c.indexOf(';') >= 0 ? c.substring(0, c.indexOf(';')).trim() : c.trim();
						}
						setCookiesForUrl(fullUrl, cookies);
					}
					int status = response.code();
					if (logging) {
						Logger.debug(TAG, fullUrl + " -> " + status);
					}
					int code = status / 100 == 2 ? 0 : status == 401 ? 3 : status == 404 ? 4 : status;
					if (handlers != null) {
						handlers.onRequestFinished(code, Variant.fromBody(data), status, headers);
					}
				}
			});
			return true;
		} catch (Exception e) {
			Logger.logException(TAG, "sendRequest failed", e);
			return false;
		}
	}

	// the cookie callbacks of Manager, reached through REST.c
	private static native String[] cookiesForUrl(String url);

	private static native void setCookiesForUrl(String url, String[] cookies);

	private String authorization() {
		String user = settings.getUserName();
		String password = settings.getPassword();
		switch (settings.getAuthentication()) {
			case Settings.AUTHENTICATION_BASIC:
				return user == null ? null : Credentials.basic(user, password == null ? "" : password);
			case Settings.AUTHENTICATION_TOKEN:
			case Settings.AUTHENTICATION_DEVICE_TOKEN:
				return password == null ? null : "Bearer " + password;
			default:
				// digest: answered on the server's challenge
				return null;
		}
	}

	// answers a 401 challenge once, with Digest (qop auth, MD5) or Basic as the server asks
	private class ChallengeAuthenticator implements Authenticator {
		private int nonceCount = 0;

		@Override
		public Request authenticate(Route route, Response response) {
			String user = settings.getUserName();
			String password = settings.getPassword() == null ? "" : settings.getPassword();
			if (user == null || response.request().header("Authorization") != null) {
				return null;
			}
			for (Challenge challenge : response.challenges()) {
				if ("Basic".equalsIgnoreCase(challenge.scheme())) {
					return response.request().newBuilder().header("Authorization", Credentials.basic(user, password)).build();
				}
				if ("Digest".equalsIgnoreCase(challenge.scheme())) {
					Map<String, String> params = challenge.authParams();
					String realm = params.get("realm");
					String nonce = params.get("nonce");
					String qop = params.get("qop");
					String opaque = params.get("opaque");
					String uri = response.request().url().encodedPath()
							+ (response.request().url().encodedQuery() == null ? "" : "?" + response.request().url().encodedQuery());
					String ha1 = md5(user + ":" + realm + ":" + password);
					String ha2 = md5(response.request().method() + ":" + uri);
					StringBuilder value = new StringBuilder("Digest username=\"" + user + "\", realm=\"" + realm
							+ "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"");
					if (qop != null) {
						String nc = String.format("%08x", ++nonceCount);
						String cnonce = Long.toHexString(new SecureRandom().nextLong());
						value.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
								.append("\", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
					} else {
						value.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
					}
					if (opaque != null) {
						value.append(", opaque=\"").append(opaque).append('"');
					}
					return response.request().newBuilder().header("Authorization", value.toString()).build();
				}
			}
			return null;
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
