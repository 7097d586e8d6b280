/*
 * Sends XSI HTTP requests through the REST library's Manager and turns each asynchronous reply
 * into a blocking result: a Reader or String of the body, an AuthenticationInfo, or a thrown
 * exception. Public request methods pick a Manager, either a shared one from the managers cache or
 * a one-off one released after use, then call executeRequest or fetchAuthInfo. These wait on a
 * one-permit semaphore until the callback has stored the body or error, then return or rethrow it.
 * Network events and releaseAll fan out to every cached Manager, and an error code of 3 notifies
 * the listener that the user is unauthorized.
 */
package com.belrito.android.xsilibrary.client;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.XsiResponseListener;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.parser.XsiResponseParser;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class XsiHttpClient {
    private static final String TAG = XsiHttpClient.class.getSimpleName();

    /**
     * Shared managers keyed by buildCacheKey. Access is guarded by the synchronized methods of
     * this client, and entries stay until releaseAll.
     */
    private final Map<String, Manager> managers = new HashMap<>();
    private final String userAgent;
    /**
     * Passed into every Manager this client creates, both cached and one-off.
     */
    private final boolean ignoreSslErrors;
    private XsiResponseListener listener;

    public XsiHttpClient(String userAgent, boolean allowAllHttpsCertificates, XsiResponseListener xsiListener) {
        this.userAgent = userAgent;
        this.ignoreSslErrors = allowAllHttpsCertificates;
        this.listener = xsiListener;
    }

    /**
     * After clearing, later calls build fresh managers through getOrCreateManager.
     */
    public synchronized void releaseAll() {
        for (Manager rest : this.managers.values()) {
            rest.release();
        }
        this.managers.clear();
    }

    //*** Network stack is provided with network data connectivity events that must be passed on.
    public synchronized void onNetworkAvailable() {
        // Reaches only cached managers; the one-off managers of getStringWithCredentials and
        // getStringWithDeviceToken are not in the map.
        for (Manager rest : this.managers.values()) {
            rest.networkAvailable();
        }
    }

    public synchronized void onNetworkUnavailable() {
        for (Manager rest : this.managers.values()) {
            rest.networkUnavailable();
        }
    }

    /**
     * Uses a cached Manager whose authentication type depends on isToken, and sends
     * bwProtocolVersion as the X-BroadWorks-Protocol-Version header. Returns null when the reply
     * carries no body.
     */
    public Reader getReader(String url, String username, String password, boolean isToken, String bwProtocolVersion)
            throws HttpXsiException, XsiRequestException {

        AppLogger.logDebug(TAG, url);

        String response;
        Manager manager = getOrCreateManager(url, username, password, isToken, userAgent);
        response = executeRequest(manager, 1, url, null, bwProtocolVersion, null);
        return response != null ? new StringReader(response) : null;
    }

    public Reader getReaderForUrl(String url)
            throws HttpXsiException, XsiRequestException {
        AppLogger.logDebug(TAG, url);

        String response;
        Manager manager = getOrCreateManager(url, null, null, false, userAgent);
        response = executeRequest(manager, 1, url, null, "1.0", null);
        return response != null ? new StringReader(response) : null;
    }

    public Reader getReaderWithCredentials(String url, String username, String password)
            throws HttpXsiException, XsiRequestException {

        AppLogger.logDebug(TAG, url);

        String response;
        Manager manager = getOrCreateManager(url, username, password, false, userAgent);
        response = executeRequest(manager, 1, url, null, "1.0", null);
        return response != null ? new StringReader(response) : null;
    }

    /**
     * Sends an unauthenticated request only to read the www-authenticate header. An error reply is
     * not thrown; it just leaves both flags false.
     */
    public AuthenticationInfo getAuthInfo(String url) throws HttpXsiException, XsiRequestException {
        AppLogger.logDebug(TAG, url);
        Manager manager = getOrCreateManager(url, null, null, false, userAgent);
        return fetchAuthInfo(manager, url);
    }

    /**
     * Uses a dedicated manager that is released once the request completes.
     */
    public String getStringWithCredentials(String url, String username, String password)
            throws HttpXsiException, XsiRequestException {
        AppLogger.logDebug(TAG, url);

        String response = null;
        // Uses authentication type 1 rather than the cached path's 0 or 2. The manager is never
        // cached, and the finally block releases it whether the request returns or throws.
        Manager manager = createManager(url, username, password, userAgent, ignoreSslErrors, 1);
        // createManager gives null for a malformed URL. In that case this method returns null
        // instead of the 400 that executeRequest would throw.
        if (manager != null) {
            try {
                // A null protocol version means no custom headers are sent.
                response = executeRequest(manager, 1, url, null, null, null);
            } catch (HttpXsiException | XsiRequestException e) {
               throw e;
            } finally {
                manager.release();
            }
        }
        return response;
    }

    public String getStringWithDeviceToken(String url, String deviceToken)
            throws HttpXsiException, XsiRequestException {
        AppLogger.logDebug(TAG, url);

        String response = null;
        // The device token travels in the password setting, with a null username and
        // authentication type 3.
        Manager manager = createManager(url, null, deviceToken, userAgent, ignoreSslErrors, 3);
        if (manager != null) {
            try {
                response = executeRequest(manager, 1, url, null, null, null);
            } catch (HttpXsiException | XsiRequestException e) {
                throw e;
            } finally {
                manager.release();
            }
        }
        return response;
    }

    public boolean verifyCredentials(String url, String username, String password, boolean isToken, String bwProtocolVersion)
            throws HttpXsiException, XsiRequestException {
        AppLogger.logDebug(TAG, url);
        boolean response;
        try {
            Manager manager = getOrCreateManager(url, username, password, isToken, userAgent);
            // The response body is discarded; success means only that executeRequest did not
            // throw.
            executeRequest(manager, 5, url,
                    null, bwProtocolVersion, null);
            response = true;
        } catch (HttpXsiException | XsiRequestException e) {
            throw e;
        } catch (Exception e) {
            AppLogger.logException(
                    AppLogger.buildCcTag(this.getClass()), "", e);
            response = false;
        }
        return response;
    }

    public Reader postXml(String url,
                          String username, String password, boolean isToken, String body, String bwProtocolVersion)
            throws HttpXsiException, XsiRequestException {

        AppLogger.logDebug(TAG, url);

        String response;
        Manager manager = getOrCreateManager(url, username, password, isToken, userAgent);
        // Type 4 makes executeRequest attach the UTF-8 XML content type to the body.
        response = executeRequest(manager, 4, url, body, bwProtocolVersion, null);
        return response != null ? new StringReader(response) : null;
    }

    public Reader putXml(String url,
                         String username, String password, boolean isToken, String body, String bwProtocolVersion)
            throws HttpXsiException, XsiRequestException {

        AppLogger.logDebug(TAG, url);

        String response;
        Manager manager = getOrCreateManager(url, username, password, isToken, userAgent);
        // Type 3 also gets the UTF-8 XML content type in executeRequest.
        response = executeRequest(manager, 3, url, body, bwProtocolVersion, null);
        return response != null ? new StringReader(response) : null;
    }

    public static boolean isValidUrl(String url) {
        boolean isValid = false;
        try {
            new URL(url);
            isValid = true;
        } catch (MalformedURLException e){

        }
        return isValid;
    }

    private static String buildCacheKey(String url, String username, String password, String userAgent) {
        String key = null;
        try {
            URL origin = new URL(url);
            String host = origin.getHost();
            int port = origin.getPort();
            String scheme = origin.getProtocol();
            if (port != -1) {
                host = host + ":" + port;
            }
            key = scheme + "://" + username + ":" + password + ":" + userAgent + "@" + host;
        } catch (Exception e) {
            AppLogger.logException(TAG, "Failed to calculate key", e);
        }
        return key;
    }

    private static String getPathAndQuery(String url) {
        String pathAndQuery = null;
        try {
            URL origin = new URL(url);
            pathAndQuery = origin.getFile();
        } catch (Exception e) {
            AppLogger.logException(TAG, "Failed to get path and query from url", e);
        }
        return pathAndQuery;
    }

    /**
     * The Manager is bound to one origin: its domain is host or host:port, and SSL is on only when
     * the scheme is exactly "https". Any exception, whether from a malformed URL or from Manager
     * construction, is logged and yields null.
     */
    private static Manager createManager(String url, String username, String password, String userAgent, boolean ignoreSslErrors, int authentication) {
        Manager manager = null;
        try {
            Settings settings = new Settings();
            URL origin = new URL(url);
            String host = origin.getHost();
            int port = origin.getPort();
            String scheme = origin.getProtocol();
            if (port != -1) {
                host = host + ":" + port;
            }
            settings.setDomain(host);
            settings.setUserName(username);
            settings.setPassword(password);
            settings.setUserAgent(userAgent);
            settings.setSslEnabled(scheme.equals("https"));
            settings.setServiceDiscoveryType(0);
            settings.setResponseType(4);
            settings.setIgnoreSslErrors(ignoreSslErrors);
            settings.setAuthentication(authentication);
            settings.setRequestTimeout(20000);
            settings.setReuseConnection(true);
            manager = new Manager(settings);
        } catch (Exception e) {
            AppLogger.logException(TAG, "Error instantiating REST  Manager", e);
        }
        return manager;
    }

    /**
     * Synchronized so that two threads asking for the same key cannot both create and cache a
     * manager. isToken chooses authentication type 2 over 0 only when the manager is first
     * created. A null key returns null, which executeRequest reports as a 400.
     */
    private synchronized Manager getOrCreateManager(String url, String username, String password, boolean isToken, String userAgent) {
        Manager manager = null;
        String key = buildCacheKey(url, username, password, userAgent);
        if (key != null) {
            manager = this.managers.get(key);
            if (manager == null) {
                final int authType = isToken ? 2 : 0;
                manager = createManager(url, username, password, userAgent, this.ignoreSslErrors, authType);
                if (manager != null) {
                    this.managers.put(key, manager);
                }
            }
        }
        return manager;
    }

    /**
     * Turns sendRequest's callback into a blocking call. The semaphore's single permit is taken
     * before sending, so the second acquire blocks until the callback releases it. When
     * httpHeaders is non-null it receives the response headers; every caller here passes null.
     */
    private String executeRequest(Manager manager, int type, String url,
                                  String body, String bwProtocolVersion, Map<String, String> httpHeaders)
            throws HttpXsiException, XsiRequestException {
        String response = null;
        final String path = getPathAndQuery(url);
        if (path == null || manager == null) {
            throw new HttpXsiException(400, "Bad request");
        }
        String contentType = null;
        final ResponseHolder responseHolder = new ResponseHolder();
        HashMap<String, String> customHeaders = null;
        Semaphore lock = new Semaphore(1);
        if (bwProtocolVersion != null) {
            customHeaders = new HashMap<>();
            customHeaders.put("X-BroadWorks-Protocol-Version", bwProtocolVersion);
        }
        try {
            // Only types 3 and 4 get the XML content type; every other type sends a null content
            // type.
            if (type == 3 || type == 4) {
                contentType = "application/xml; charset=UTF-8";
            }
            lock.acquire();
            if (manager.sendRequest(path, customHeaders, body, contentType, type, new IResultCallback() {
                @Override
                public void onRequestFinished(int error, Variant result, int statusCode, Map<String, String> responseHeaders) {
                    Charset charset = parseCharset(responseHeaders);
                    // A nonzero error is a failure. Its body is still decoded with the response
                    // charset so that buildException can parse the error text.
                    if (error != 0) {
                        responseHolder.error = buildException(error, result, charset);
                    } else {
                        try {
                            // A Variant of type 0 is treated as having no body, which gives a null
                            // response.
                            byte[] raw = result.getType() == 0 ? null : result.getRawData();
                            responseHolder.body = raw != null ? new String(raw, charset) : null;
                            if (httpHeaders != null) {
                                httpHeaders.putAll(responseHeaders);
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Must run on every callback path, including when decoding throws and the
                    // exception is caught above, or the waiting acquire never returns.
                    lock.release();
                }

                // Error 3 notifies the listener and becomes UnauthorizedXsiException. Otherwise,
                // if XsiResponseParser rejects the body, its XsiRequestException is returned. A
                // body that passes validation, or fails for another reason, becomes an
                // HttpXsiException carrying the body. No body at all gives "Network error".
                private Exception buildException(int error, Variant result, Charset charset) {
                    Exception except = null;
                    String response = null;
                    AppLogger.logError(TAG, error + " " + result);
                    try {
                        response = new String(result.getRawData(), charset);
                    } catch (Exception e) {
                    }
                    if (3 == error) {
                        notifyUnauthorized();
                        except = new UnauthorizedXsiException();
                    } else {
                        //*** Attempt to generate an XSI exception if the response is XML.
                        if (response != null) {
                            try {
                                Reader reader = new StringReader(response);
                                new XsiResponseParser().validateResponse(reader);
                                except = new HttpXsiException(error, response);
                            } catch (XsiRequestException e) {
                                except = e;
                            } catch (Exception e) {
                                except = new HttpXsiException(error, response);
                            }
                        } else {
                            except = new HttpXsiException(error, "Network error");
                        }
                    }
                    return except;
                }
            })) {
            } else {
                //*** The request was not sent, so no callback will release the lock
                if (lock.availablePermits() == 0) {
                    // Gives back the permit taken before sending, so the next acquire passes at
                    // once. The holder then stays empty and null is returned.
                    lock.release();
                }
            }
            lock.acquire();
            // Rethrows with the checked type kept. Any other exception becomes an HttpXsiException
            // with code -1 and the original message.
            if (responseHolder.error != null) {
                if (responseHolder.error instanceof HttpXsiException) {
                    throw (HttpXsiException) responseHolder.error;
                } else if (responseHolder.error instanceof XsiRequestException) {
                    throw (XsiRequestException) responseHolder.error;
                } else {
                    AppLogger.logException(TAG, "request failed", responseHolder.error);
                    throw new HttpXsiException(-1, responseHolder.error.getMessage());
                }
            } else {
                response = responseHolder.body;
            }
        } catch (InterruptedException e) {
        }
        return response;
    }

    /**
     * Uses the same semaphore handshake as executeRequest, with type 1 and an empty header map.
     * The callback ignores the error code and reads only the www-authenticate header, lower-cased,
     * so "Bearer realm=x, BroadWorksSSO" sets both flags.
     */
    private AuthenticationInfo fetchAuthInfo(Manager manager, String url)
            throws HttpXsiException, XsiRequestException {
        final String path = getPathAndQuery(url);
        if (path == null || manager == null) {
            throw new HttpXsiException(400, "Bad request");
        }
        String contentType = null;
        final HashMap<String, String> customHeaders = new HashMap<String, String>();
        final AuthenticationInfo authInfo = new AuthenticationInfo();

        Semaphore lock = new Semaphore(1);
        try {
            lock.acquire();
            if (manager.sendRequest(path, customHeaders, null, contentType, 1, new IResultCallback() {
                @Override
                public void onRequestFinished(int error, Variant result, int statusCode, Map<String, String> httpHeaders) {
                    String header = httpHeaders.get("www-authenticate");
                    if (header != null) {
                        String value = header.toLowerCase();
                        authInfo.setBearerSupported(value.contains("bearer"));
                        authInfo.setBroadWorksSsoSupported(value.contains("broadworkssso"));
                    }
                    lock.release();
                }
            })) {
            } else {
                //*** The request was not sent, so no callback will release the lock
                if (lock.availablePermits() == 0) {
                    lock.release();
                }
            }
            lock.acquire();
        } catch (InterruptedException e) {
        }
        return authInfo;
    }

    /**
     * Called from buildException when the error code is 3; does nothing when no listener was
     * given.
     */
    private synchronized void notifyUnauthorized() {
        if (this.listener != null) {
            this.listener.onUnauthorized();
        }
    }

    /**
     * Example: "text/xml; charset=utf-8" gives mimeType "text/xml" and options "; charset=utf-8".
     * "charset=" is found at 2 with no later ';', so the end is 15 and substring(10, 15) is
     * "utf-8". Without a charset, a json or xml subtype gives UTF-8. Everything else, including
     * missing headers or a name that Charset.forName rejects, gives ISO-8859-1.
     */
    private static Charset parseCharset(Map<String, String> httpHeaders) {
        String encoding = null;
        String contentType = httpHeaders != null ? httpHeaders.get("content-type") : null;
        if (contentType != null) {
            int pos1 = contentType.indexOf(";");
            String mimeType = pos1 == -1 ? contentType : contentType.substring(0, pos1);
            String options = contentType.substring(mimeType.length());
            int pos2 = options.indexOf("charset=");
            if (pos2 != -1) {
                pos1 = options.indexOf(";", pos2);
                if (pos1 == -1) {
                    pos1 = options.length();
                }
                encoding = options.substring(pos2 + 8, pos1);
            }
            if (encoding == null) {
                int pos3 = mimeType.indexOf("/");
                if (pos3 != -1) {
                    String mime = mimeType.substring(pos3 + 1);
                    if (mime.compareToIgnoreCase("json") == 0 || mime.compareToIgnoreCase("xml") == 0) {
                        encoding = "UTF-8";
                    }
                }
            }
        }
        if (encoding == null) {
            encoding = "ISO-8859-1";
        }
        Charset charset;
        try {
            charset = Charset.forName(encoding);
        } catch (Exception e) {
            AppLogger.logException(TAG, "Invalid charset specified", e);
            charset = Charset.forName("ISO-8859-1");
        }
        return charset;
    }

    /**
     * Written by the callback and read after the second acquire. The semaphore's release/acquire
     * pair orders those writes before the reads.
     */
    private static class ResponseHolder {
        String body = null;
        Exception error = null;
    }
}
