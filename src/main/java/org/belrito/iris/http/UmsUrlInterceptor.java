/*
 * OkHttp interceptor that sends each request and, when file logging is on, logs the response body
 * with sensitive fields masked. When a DNS-resolved URL has been set, network failures are retried
 * against the next address that DnsResolver supplies, and a listener is told of each switch.
 * parseBodyType stores the response's format in a field just before maskSensitiveData reads it, so
 * the masking pattern follows the current response.
 */
package org.belrito.iris.http;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.belrito.android.log.AppLogger;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.logging.LogManager;
import org.belrito.iris.util.IrisUtils;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UmsUrlInterceptor implements Interceptor {
    /**
     * Null or empty selects the single-attempt path in intercept. Otherwise its text is checked
     * for the failing host when deciding whether to retry.
     */
    private String dnsResolvedUrl;
    /**
     * May be null; it is checked before each notification.
     */
    private UrlChangeListener dnsChangeListener;
    /**
     * Written by parseBodyType for each logged response and read by maskSensitiveData to pick the
     * JSON or XML pattern.
     */
    private ResponseBodyType bodyType;

    public void setDnsChangeListener(UrlChangeListener dnsChangeListener) {
        this.dnsChangeListener = dnsChangeListener;
    }

    public void setDnsResolvedUrl(String dnsResolvedURL) {
        this.dnsResolvedUrl = dnsResolvedURL;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Without a resolved URL the request is sent once and failures are rethrown
        if (TextUtils.isEmpty(dnsResolvedUrl)) {
            try {
                Response rawResponse = chain.proceed(request);
                LogManager logManager = LogManager.getExistingInstance();

                if (logManager != null && logManager.isFileLoggingEnabled()) {
                    // string() consumes the response stream, so a new body built from the same
                    // text replaces it below; without that, later readers would find the body
                    // already used up.
                    String body = rawResponse.body().string();
                    String urlString = request.url().toString().toLowerCase();
                    bodyType = parseBodyType(rawResponse.body().contentType());

                    AppLogger.logDebug("ConnectHttpInterceptor",
                            maskSensitiveData(urlString, body));

                    ResponseBody bodyResponse =
                            ResponseBody.create(rawResponse.body()
                                    .contentType(), body);
                    rawResponse = rawResponse.newBuilder().body(bodyResponse).build();
                }
                return rawResponse;
            } catch (UnknownHostException e) {
                AppLogger.logException("ConnectHttpInterceptor",
                        e.getMessage(), e);
                throw e;
            } catch (IOException e) {
                AppLogger.logException("ConnectHttpInterceptor",
                        e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                AppLogger.logException("ConnectHttpInterceptor",
                        e.getMessage(), e);
                throw e;
            }
        }

        // Keeps the most recent network failure so it can be rethrown once no retry applies.
        IOException lastError = null;
        while (true) {
            try {
                String body;
                Response rawResponse = chain.proceed(request);
                LogManager logManager = LogManager.getExistingInstance();

                // Without file logging the response passes through untouched. Analytics records
                // the method, the URL and a status that is "OK" only for code 200, so a 404 is
                // logged as "error" with "404".
                if (logManager == null || !logManager.isFileLoggingEnabled()) {
                    String operation = request.method();
                    String url = request.url().toString();
                    String status = rawResponse.code() == 200 ? "OK" : "error";

                    Analytics.getInstance().getInternalEvents().logUmsRequest(
                            operation, url, status, "" + rawResponse.code());
                    // A successful reply clears DnsResolver's record-visit tracking before
                    // returning.
                    DnsResolver.resetRecordVisits();
                    return rawResponse;
                }

                body = rawResponse.body().string();
                String urlString = request.url().toString().toLowerCase();
                bodyType = parseBodyType(rawResponse.body().contentType());

                AppLogger.logDebug("ConnectHttpInterceptor",
                        new StringBuilder().append(" ")
                                .append(request.method()).append(" ").append(urlString).toString());

                AppLogger.logDebug("ConnectHttpInterceptor",
                        maskSensitiveData(urlString, body));

                ResponseBody bodyResponse =
                        ResponseBody.create(rawResponse.body()
                                .contentType(), body);
                DnsResolver.resetRecordVisits();
                return rawResponse.newBuilder().body(bodyResponse).build();

            } catch (UnknownHostException e) {
                AppLogger.logException("ConnectHttpInterceptor", e.getMessage(), e);
                lastError = e;
            } catch (IOException e) {
                AppLogger.logException("ConnectHttpInterceptor", e.getMessage(), e);
                lastError = e;
            } catch (Exception e) {
                AppLogger.logException("ConnectHttpInterceptor", e.getMessage(), e);
                throw e;
            }

            // Retry the request with the next resolved URL
            String requestHost = request.url().host();
            // Gives up, rethrowing the last network error, unless the next record was already visited, or the host is
            // part of the resolved URL and more than one record exists.
            if (!DnsResolver.isNextRecordVisited(requestHost)
                    && (!dnsResolvedUrl.contains(requestHost)
                            || DnsResolver.getRecordCount() == 1)) {
                throw lastError;
            }

            // Only the scheme, host and port come from nextUrl; the rest of the current URL is
            // appended below.
            String nextUrl = DnsResolver.resolve(requestHost);
            String currentUrl = request.url().toString();

            int hostIndex = currentUrl.indexOf(requestHost);
            StringBuilder builder = new StringBuilder();

            builder.append(nextUrl);
            // An unparseable nextUrl throws MalformedURLException here. This is outside the try,
            // so it leaves intercept instead of starting another retry.
            URL url = new URL(nextUrl);
            if (url == null || url.getPort() == -1) {
                builder.append(currentUrl.substring(hostIndex
                        + requestHost.length()));
            } else {
                // The new url brings its own port: only the path and query carry over.
                builder.append(currentUrl.substring(currentUrl.indexOf('/', hostIndex)));
            }

            // Built from the original request, so its method, headers and body carry over and only
            // the URL changes.
            request = chain.request().newBuilder().url(builder.toString()).build();

            // Notified before the next attempt, so the listener learns of the switch even if that
            // attempt also fails.
            if (dnsChangeListener != null) {
                dnsChangeListener.onUrlChanged(nextUrl);
            }
        }
    }

    /**
     * Masking applies only to URLs containing one of the listed fragments; every other body is
     * returned unchanged. The requestUrl passed in is already lowercased.
     */
    private String maskSensitiveData(String requestUrl, String body) {
        if (requestUrl.contains("myroom/start")
                || requestUrl.contains("bwauthenticate")
                || requestUrl.contains("clientconfig")
                || requestUrl.contains(IrisUtils.getConfigFileName())
                || requestUrl.contains("changelog")) {

            // Replace the sensitive info
            if (bodyType == ResponseBodyType.JSON) {
                StringBuilder key = new StringBuilder(
                                "password|authToken|token|ucaas_auth_token|ucaas_refresh_token|xspLoginToken|hubLoginToken");
                // An "invalid_token" error also masks error_description, and changelog responses
                // also mask "body".
                if (body.indexOf("invalid_token") != -1) {
                    key.append("|error_description");
                }
                if (requestUrl.indexOf("changelog") != -1) {
                    key.append("|body");
                }
                // Group 4 is the quoted string value, matched lazily up to the next quote. So
                // {"token" : "abc"} becomes {"token" : "xxx"}, while unquoted values such as
                // numbers are not matched.
                String pattern = "(?i)(\"\\s*(?:"
                        + key.toString()
                        + ")\\s*\")(\\s*:\\s*)(\\s*\")(.*?)(\")";
                body = replaceGroup(body, pattern, 4, "xxx").replaceAll(
                        "\\r\\s*\\n", "\n");
            } else {
                // Group 2 is the text between a password, authToken or token open tag and its
                // close tag, e.g. <token>abc</token> becomes <token>xxx</token>.
                String pattern = "(?i)(\\<\\s*(?:password|authToken|token)\\s*>)(.*?)(\\<\\/\\s*(?:password|authToken|token)\\s*>)";
                body = replaceGroup(body, pattern, 2, "xxx").replaceAll(
                        "\\r\\s*\\n", "\n");
            }
        }
        return body;
    }

    /**
     * Copies the text between matches unchanged and swaps only the chosen group, keeping the rest
     * of each match. For example, "a<token>s</token>b" with group 2 gives "a<token>xxx</token>b".
     */
    public static String replaceGroup(String text, String pattern,
            int groupToReplace, String replaceString) {
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        int lastIndex = 0;
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            result.append(text.substring(lastIndex,
                    matcher.start(groupToReplace)));
            result.append(replaceString);
            lastIndex = matcher.end(groupToReplace);
        }
        result.append(text.substring(lastIndex));
        return result.toString();
    }

    private ResponseBodyType parseBodyType(MediaType contentType) {
        // Not checking for text/xml since the logic default to it
        ResponseBodyType bodyType = ResponseBodyType.XML;
        // Any content type whose text contains "json", such as "application/json; charset=utf-8",
        // counts as JSON; a null or any other type falls back to XML.
        if (contentType != null
                && contentType.toString().toLowerCase().contains("json")) {
            bodyType = ResponseBodyType.JSON;
        }
        return bodyType;
    }

    public enum ResponseBodyType {
        XML, JSON
    }
}
