/*
 * Keeps the app's single connection to a hub server. It picks up hub settings from the
 * configuration bean and gets a hub login token by turning an XSP token from the XSI session into
 * a Retrofit call. It stores that token and its expiry in user preferences, and it sends at most
 * one heartbeat per calendar day. Token and heartbeat work both rebuild the shared Retrofit
 * service for their own URL, then run on a two-thread executor. Completion is passed back through
 * RxJava subscribers or Retrofit callbacks. A one-entry cache holds a hub WebView, and branding
 * details are gathered for the session sent to the hub.
 */
package org.belrito.iris.core;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.belrito.android.log.AppLogger;
import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.umslibrary.http.HttpAuthenticator;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.google.gson.GsonBuilder;
import com.ikusicloud.SmartParrot.R;

import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.Branding;
import org.belrito.iris.datamodel.HubHeartbeatRequest;
import org.belrito.iris.datamodel.HubLoginToken;
import org.belrito.iris.datamodel.Session;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HubRestInterface;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;

/**
 * <p>
 * The HubManager class manages the hub configuration, the retrieval and
 * storage of the hub token, the hub heartbeat requests and the cached hub webview.
 * </p>
 *
 */
public class HubManager {

    /**
     * Instance of HubManager
     */
    private static HubManager instance;

    /**
     * Hub configuration details
     */
    private ConfigDetailsBean.HubConfigDetail hubConfigDetail;

    /**
     * The variable holds the executor service thread.
     */
    private ExecutorService executorService;

    /**
     * Instance of HubRestInterface
     */
    protected HubRestInterface service;

    /**
     * HUb Token Object
     */
    private HubLoginToken hubLoginToken;

    /**
     * Holds webview
     */
    private android.support.v4.util.LruCache<String, WebView> webViewCache = null;

    /**
     * Get the value of hub token until time expires.
     */
    private String hubToken;

    /**
     * Config detail object
     */
    private ConfigDetailsBean configDetails;

    /**
     * do not allow submiting post heartbeat request if its already in progress.
     */
    private boolean heartbeatInProgress = false;

    /**
     * The class cannot be instantiated from outside.
     */
    private HubManager() {
    }

    /**
     * Used to instantiate the executor service.
     */
    protected void ensureExecutor() {
        // The pool is created lazily, only once, and shared by token retrieval and heartbeat
        // posting. Each Retrofit callback also hops back onto it before touching preferences or
        // the subscriber.
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(2);
        }
    }

    /**
     * Initializes the service HubRestInterface based on hub url and credientials
     * @param credentials credentials used by the authenticator
     * @param hubUrl base url of the service
     */
    public void initService(XsiCredentials credentials, String hubUrl) {
        // If the server URL does not end with '/' then add it.
        String url;
        // Retrofit rejects a base URL whose path does not end in a slash, so a URL ending in /api
        // becomes /api/. An empty or null URL is passed through unchanged.
        if (!TextUtils.isEmpty(hubUrl) && !hubUrl.endsWith("/")) {
            url = hubUrl + "/";
        } else {
            url = hubUrl;
        }

        // Initialize the Authenticator with the credentials.
        HttpAuthenticator authenticator = new HttpAuthenticator(
                credentials.getUserName(), credentials.getPassword());

        // The shared HTTP client builder is adapted by IrisUtils, and the client gets a basic
        // authenticator built from the XSI login credentials. Every call to initService replaces
        // the service field, so it always points at the last URL used, whether that was the login
        // URL or the heartbeat URL.
        OkHttpClient.Builder okHttpClient = IrisUtils.configureClientBuilder(HttpManager.getInstance().getHttpClientBuilder());
        // Set authenticator to OkHttp client.
        okHttpClient.authenticator(authenticator);


        OkHttpClient client = okHttpClient.build();


        Retrofit.Builder builder = new Retrofit.Builder();
        // Set the base url.
        builder.baseUrl(url);
        // Set the OkHttp client.
        builder.client(client);
        // Set the convertor used to convert response to Java objects.
        builder.addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()));
        // Build the retrofit service.
        Retrofit retrofit = builder.build();
        // Initialize the HubRestInterface instance.
        service = retrofit.create(HubRestInterface.class);

    }

    /**
     * Retrieves the class instance.
     *
     * @return Instance of the class.
     */
    public static HubManager getInstance() {
        // Lazy creation with no locking. clearInstance resets the field so that the next call
        // builds a fresh manager with empty state.
        if (instance == null) {
            instance = new HubManager();
        }
        return instance;
    }

    /**
     * Authenticate the token request with XSP.
     */
    public void authenticateHubUser(final rx.Subscriber<? super HubLoginToken> subscriber) {
        if (hubConfigDetail != null) {
            // The chain first obtains an XSP token from XsiSessionManager, then flat-maps it into
            // a hub token request. If hubConfigDetail is null, nothing runs and the subscriber
            // gets no callback at all.
            Observable<String> subscribe = XsiSessionManager.getInstance().authenticateHub();
            Observable<HubLoginToken> xsp_token_observable = subscribe.flatMap(new rx.functions.Func1<String, Observable<HubLoginToken>>() {
                @Override
                public Observable<HubLoginToken> call(final String token) {
                    Observable<HubLoginToken> hubtokenobservable = null;
                    if (!TextUtils.isEmpty(token)) {
                        AppLogger.logDebug("HubManager", "Hub::log authenticateHubUser token received");
                        hubtokenobservable = Observable.create(hubTokenSubscriber -> {
                            // Uses the server URL from hubConfigDetail, which setConfigDetails
                            // updates for each enabled configuration.
                            retrieveHubToken(hubTokenSubscriber, HubManager.this.hubConfigDetail.getLoginUrl(), token);
                        });
                    }
                    // When the XSP token is empty, no hub request is built for it.
                    return hubtokenobservable;
                }

            });

            // The network work is subscribed on the IO scheduler, while results and errors are
            // delivered on the Android main thread, where the string resources below are read.
            xsp_token_observable = xsp_token_observable.subscribeOn(rx.schedulers.Schedulers.io());
            xsp_token_observable = xsp_token_observable.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());

            // The token is stored before the caller is notified, so a subscriber that reads
            // getHubToken in onNext already sees the new value.
            xsp_token_observable.subscribe(hubLoginToken -> {
                storeHubToken(hubLoginToken);
                if(subscriber != null ){
                    subscriber.onNext(hubLoginToken);
                    subscriber.onCompleted();
                }
            }, throwable -> {
                throwable.printStackTrace();
                // Get the error message.
                String errorMessage = "";
                // An UnknownHostException means the hub is unreachable. That covers real DNS
                // failures and also non-2xx token responses, which retrieveHubToken wraps in this
                // type. Any other error becomes the authentication-failed message, and both
                // messages are formatted with the hub's display name.
                if(throwable instanceof UnknownHostException){
                    errorMessage = String.format(IrisUtils.getContext().
                            getString(R.string.hub_not_reachable_error),
                            IrisUtils.getContext().getString(R.string.UC_One_Hub));
                } else {
                    errorMessage = String.format(IrisUtils.getContext()
                            .getString(R.string.hub_authentication_failed),
                            IrisUtils.getContext().getString(R.string.UC_One_Hub));
                }
                if(subscriber != null){
                    subscriber.onError(new Exception(errorMessage));
                }
                AppLogger.logDebug("HubManager", "Hub::log " + "Error getting Hub Token : " + errorMessage);

            });

        }else{
            AppLogger.logDebug("HubManager","Not Authenticating User with XSP since hubConfigDetail null");
        }

    }

    /**
     * Set the configuration details to the resources used to locate the hub.
     * The hub configuration is kept only if the hub is enabled and has a server url.
     *
     * @param configDetailsBean configuration details.
     */
    public void setConfigDetails(ConfigDetailsBean configDetailsBean) {
        AppLogger.logDebug("HubManager", "set config details");
        // Only the first bean ever passed is kept in configDetails. Later beans cannot replace it,
        // though they can still update hubConfigDetail below.
        if(configDetails == null){
            configDetails = configDetailsBean;
        }
        // hubConfigDetail is replaced only by an enabled configuration that has a login URL. A
        // disabled or URL-less bean leaves the previous hub settings in place and does not clear
        // them.
        if (configDetailsBean != null
                && configDetailsBean.getHubConfigDetail().isEnabled()
                && !TextUtils.isEmpty(configDetailsBean.getHubConfigDetail().getLoginUrl())) {
            this.hubConfigDetail = configDetailsBean.getHubConfigDetail();
        }

    }

    /**
     * Loads the configure details to use in client
     * @param configDetailsBean configuration details.
     */
    public void loadConfigDetails(final ConfigDetailsBean configDetailsBean) {
        AppLogger.logDebug("HubManager", "Hub::log Loading configDetail and Hub Configuration");
        setConfigDetails(configDetailsBean);
        // The heartbeat is attempted only when this very bean enables the hub with a login URL,
        // which matches the condition setConfigDetails used to store it.
        if (configDetailsBean != null
                && configDetailsBean.getHubConfigDetail().isEnabled()
                && !TextUtils.isEmpty(configDetailsBean.getHubConfigDetail().getLoginUrl())) {
            sendHeartbeat();
        }
    }

    /**
     * Returns if the hub is configured and enabled by the user.
     */
    public boolean isHubEnabled() {
        // The hub also needs a contextual gadget URL, and the user's HUB_ENABLED preference counts
        // as on until it is set to false.
        return getInstance().getHubConfigDetail() != null
                && !TextUtils.isEmpty(getInstance().getHubConfigDetail().getContextualGadgetUrl())
                && PreferenceUtil.getUserBoolean("HUB_ENABLED", true);
    }

    /**
     * Returns if hub settings are available in UC_One client or not
     */
    public boolean isHubSettingsEnabled() {
        // Any exception from these checks is logged and treated as false, such as a bean with no
        // hub detail.
        try {
            if(isConfigUCOneHubEnabled()
            && ! TextUtils.isEmpty(configDetails.getHubConfigDetail().getHubButtonUrl())){
                AppLogger.logDebug("HubManager","isHubSettingsEnabled returning true");
                return true;
            }
        }catch (Exception e){
            AppLogger.logException("HubManager", e.getMessage(), e);
        }
        AppLogger.logDebug("HubManager","isHubSettingsEnabled returning false");
        return false;
    }

    /**
     * Returns if hub is enabled in UC_One client or not.
     */
    public boolean isConfigUCOneHubEnabled() {
        // This reads the first stored configuration bean, not hubConfigDetail, so it can differ
        // from isHubEnabled after later configuration updates.
        boolean isHubEnabled = configDetails != null
        && configDetails.getHubConfigDetail().isEnabled();
        AppLogger.logDebug("HubManager","isConfigUCOneHubEnabled returning "+isHubEnabled);
        return isHubEnabled;
    }

    /**
     * Sets the cookie to the cookie manager
     * @param url domain of the cookie
     * @param cookie cookie value
     */
    private void setCookie(final String url, final String cookie) {
        // CookieSyncManager.sync pushes the cookie from memory to persistent storage on older
        // Android versions. The cookie is keyed by host only, as passed in by retrieveHubToken.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(IrisUtils.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, cookie);
        cookieSyncManager.sync();
    }


    /**
     * Used to handle getting Hub Token and set as a cookie
     */
    private void retrieveHubToken(final rx.Subscriber<? super HubLoginToken> subscriber, final String hubUrl, final String token) {
        AppLogger.logDebug("HubManager", "Hub::log Getting Hub Token from hub server : " + hubUrl);

        // This rebuilds the service with the login URL each time a token is requested, replacing
        // any service built earlier for the heartbeat URL.
        initService(XsiSessionManager.getInstance().getLoginCredentials(), hubUrl);
        if (service != null) {
            ensureExecutor();

            final Callback<HubLoginToken> callback = new Callback<HubLoginToken>() {
                @Override
                public void onResponse(Call<HubLoginToken> call, final Response<HubLoginToken> response) {

                    // Retrofit callbacks arrive on the Android main thread, so handling moves onto
                    // the executor before the cookie store and subscriber are used.
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            // For a 2xx response, the hub's set-cookie header is stored for the
                            // hub host, whether or not the body holds a token. Success is emitted
                            // only when the body has a non-empty token.
                            if(response.code() >= 200&&response.code() < 300) {
                                setCookie(Uri.parse(hubUrl).getHost(), response.headers().get("set-cookie"));
                                HubLoginToken body = response.body();
                                if (body != null && !TextUtils.isEmpty(body.getToken())) {
                                    AppLogger.logDebug("HubManager", "Hub Login Token recevied successfully");
                                    subscriber.onNext(body);
                                    subscriber.onCompleted();
                                } else {
                                    AppLogger.logDebug("HubManager", "Hub Login Token recevied is empty");
                                    subscriber.onError(new Exception("HubToken is empty"));
                                }

                            } else {
                                AppLogger.logDebug("HubManager", "Hub Login Token response error : " + response.code());
                                // A non-2xx status is reported as an UnknownHostException so that
                                // authenticateHubUser shows the "not reachable" message rather
                                // than the authentication failure.
                                subscriber.onError(new UnknownHostException("not reachable"));
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Call<HubLoginToken> call, Throwable t) {
                    AppLogger.logException("HubManager", "Hub::log retrieveHubToken Failed ", t);
                    // A transport failure surfaces as a plain Exception, which authenticateHubUser
                    // maps to the authentication-failed message.
                    subscriber.onError(new Exception("HubToken is empty"));
                }
            };

            // The session is assembled on the executor because buildBrandingInfo reads resources
            // and preferences. It carries the user id, the XSP URL, the XSP token, any previous
            // hub token, branding, and the session id and call type from SessionManager.
            executorService.execute(new Runnable() {
                @Override
                public void run(){
                    Session session = new Session();
                    session.setId(XsiSessionManager.getInstance().getLoginCredentials().getUserId());
                    session.setXsp(XsiSessionManager.getInstance().getLoginCredentials().getXspUrl());
                    session.setXspLoginToken(token);

                    // Fall back to the stored hub token
                    if(TextUtils.isEmpty(hubToken)) {
                        // A token saved by an earlier run is reloaded from preferences so the hub
                        // can receive the previous token. If none is stored, the session omits it.
                        hubToken = PreferenceUtil.getUserString("HUB_TOKEN", null);
                    }
                    if (!TextUtils.isEmpty(hubToken)) {
                        session.setHubLoginToken(hubToken);
                    }

                    session.setBranding(buildBrandingInfo());
                    session.setXsiActionRoot(SessionManager.getInstance().getSessionId());
                    session.setXsiDomain(SessionManager.getInstance().getCallType());

                    Call<HubLoginToken> retrieveToken = service.getToken(session);
                    retrieveToken.enqueue(callback);

                }
            });
        }
    }

    /**
     * Stores the hub token and its expiry time in the shared preference.
     * @param hubLoginToken token received from the hub
     */
    public void storeHubToken(HubLoginToken hubLoginToken) {
        // The whole token object stays in memory even when maxAge is -1. getHubToken relies on
        // this to fall back to a token that was deliberately not persisted.
        this.hubLoginToken = hubLoginToken;
        String token = hubLoginToken.getToken();

        // A maxAge of -1 marks a token that must not be persisted. The in-memory string and the
        // HUB_TOKEN preference are cleared, but the token object above is kept.
        if (hubLoginToken.getMaxAge() != -1) {
            AppLogger.logDebug("HubManager", "Hub::log Updating the hubtoken");
            hubToken = token;
            PreferenceUtil.putUserString("HUB_TOKEN", hubToken);
        } else {
            AppLogger.logDebug("HubManager", "Hub::log Removed the stored hubtoken");
            hubToken = null;
            PreferenceUtil.removeUserKey("HUB_TOKEN");
        }

        if (!TextUtils.isEmpty(token) && hubLoginToken.getMaxAge() != -1) {
            AppLogger.logDebug("HubManager", "Hub::log Updating the token expiry time");
            // The expiry is an absolute wall-clock time in milliseconds. For example, with maxAge
            // 3600 seconds and a current time of 1,000,000 ms, the stored expiry is 1,000,000 +
            // 3,600,000 = 4,600,000 ms.
            PreferenceUtil.putUserLong("HUB_TOKEN_MAX_AGE", System.currentTimeMillis() + (hubLoginToken.getMaxAge() * 1000));
        } else {
            AppLogger.logDebug("HubManager", "Hub::log Removed the token expiry element");
            PreferenceUtil.removeUserKey("HUB_TOKEN_MAX_AGE");
        }
    }

    public ConfigDetailsBean.HubConfigDetail getHubConfigDetail() {
        return hubConfigDetail;
    }


    /**
     * Returns current hubtoken, loading it from the preferences if not set.
     * @param encode true to percent-encode the token
     * @return the hub token or null
     */
    public String getHubToken(boolean encode) {
        String token = null;
        // A value of 0 means no expiry is stored. That happens when no token was saved or when
        // storeHubToken removed the key for a maxAge of -1.
        long tokenExpiry = PreferenceUtil.getUserLong("HUB_TOKEN_MAX_AGE", 0L);

        // The lookup order is the in-memory string, then the HUB_TOKEN preference, then the last
        // token object received. This method does not check the expiry time. Callers use
        // isTokenExpired for that.
        if (TextUtils.isEmpty(hubToken)) {
            hubToken = PreferenceUtil.getUserString("HUB_TOKEN", null);
        }

        // Fall back to the token held in memory
        if(tokenExpiry == 0 && hubToken==null && hubLoginToken != null){
            // This branch covers a token received with maxAge -1. storeHubToken removed both
            // preferences and cleared the string, so the token is taken from the object kept in
            // memory and cached in hubToken from then on.
            AppLogger.logDebug("HubManager","Hub::log Getting the temporarily stored token.");
            hubToken = hubLoginToken.getToken();
        }

        if (hubToken != null) {
            AppLogger.logDebug("HubManager", "Hub::log HubToken Before Encoding");
            if (encode) {
                token = IrisUtils.percentEncodeComponent(hubToken);
                AppLogger.logDebug("HubManager", "Hub::log HubToken After Encoded ");
            } else {
                token = hubToken;
            }
        }

        return token;
    }

    /**
     * Returns query params required for hub URL.
     * @param hubMode hub mode
     * @return query string
     */
    public String buildQueryParams(int hubMode) {
        // Each parameter begins with an ampersand, so the result is meant to be appended after an
        // existing query. With mode 2, tracking off and the default locale en_US, the result is
        // &app_name=<encoded app name>&mode=2&lang=en_US&nohubmetrics=yes.
        StringBuilder queryStringBuilder = new StringBuilder();
        boolean isTrackingEnabled = Analytics.getInstance().isTrackingEnabled();

        queryStringBuilder.append("&app_name="
                + IrisUtils.urlEncode(IrisUtils.getContext().getString(R.string.app_name)));

        queryStringBuilder.append("&mode=" + hubMode);
        String current = Locale.getDefault().toString();
        queryStringBuilder.append("&lang=" + IrisUtils.urlEncode(current));

        // Provider, reseller and company ids are sent only when both app analytics tracking and
        // hub metrics are on. A null id is sent as an empty value. Otherwise the single flag
        // nohubmetrics=yes is sent. hubConfigDetail must already be set here.
        if (isTrackingEnabled && hubConfigDetail.isMetricsEnabled()) {

            String tempString = hubConfigDetail.getServiceProviderId();
            queryStringBuilder
                    .append("&serviceproviderid=" + (tempString == null ? "" : IrisUtils.urlEncode(tempString)));

            tempString = hubConfigDetail.getResellerId();
            queryStringBuilder.append("&resellerid=" + (tempString == null ? "" : IrisUtils.urlEncode(tempString)));

            tempString = hubConfigDetail.getCompanyId();
            queryStringBuilder.append("&companyid=" + (tempString == null ? "" : IrisUtils.urlEncode(tempString)));
        } else {
            queryStringBuilder.append("&nohubmetrics=yes");
        }

        return queryStringBuilder.toString();
    }

    /**
     * Check the current hub token is expired or not
     */
    public boolean isTokenExpired() {
        long tokenExpiry = PreferenceUtil.getUserLong("HUB_TOKEN_MAX_AGE", 0L);
        long currentTimeMillis = System.currentTimeMillis();
        // A token with no stored expiry, where the value is 0, is never reported as expired. For
        // example, an expiry of 4,600,000 ms counts as expired once the clock passes that time.
        if (tokenExpiry > 0 && tokenExpiry < currentTimeMillis) {
            AppLogger.logDebug("HubManager", "isTokenExpired - true");
            return true;
        }
        AppLogger.logDebug("HubManager", "isTokenExpired - false");
        return false;
    }


    /**
     * Adds the webview to cache to retrieve whenever its required.
     * A null webview removes the entry for the key.
     * @param v webview to cache
     * @param key cache key
     */
    public void cacheWebView(WebView v, String key) {
        AppLogger.logDebug("HubManager", "Hub::log Storing the webview in the cache");
        if (webViewCache == null) {
            // With the default size of one per entry and a maximum of 1, this cache holds a single
            // WebView. Putting a second key evicts the first.
            webViewCache = new android.support.v4.util.LruCache<String, WebView>(1);
        }

        // A null WebView with a key removes that entry. An empty or null key is ignored in both
        // cases.
        if (v == null && !TextUtils.isEmpty(key)) {
            webViewCache.remove(key);
        } else if (!TextUtils.isEmpty(key)) {
            webViewCache.put(key, v);
        }
    }

    /**
     * Returns the cached webview based on key.
     * @param key cache key
     * @return WebView
     */
    public WebView getCachedWebView(String key) {
        WebView wv = null;
        // LruCache.get returns null for a missing key, so callers must handle null even when the
        // cache exists.
        if (webViewCache != null && key != null) {
            AppLogger.logDebug("HubManager", "Webview Found in cache");
            wv = webViewCache.get(key);
        } else {
            AppLogger.logDebug("HubManager", "Webview NOT Found in cache");
        }
        return wv;
    }

    /**
     * Returns if hub is usable or not.
     */
    private boolean isHubUsable() {
        // Usability needs all of the following: the first configuration bean, an enabled hub
        // detail, the user preference (on until it is set to false) and a heartbeat URL.
        boolean isHubEnabled = PreferenceUtil.getUserBoolean("HUB_ENABLED", true);

        return (configDetails != null
                && hubConfigDetail != null
                && hubConfigDetail.isEnabled()
                && isHubEnabled
                && !TextUtils.isEmpty(hubConfigDetail.getHeartbeatUrl()));
    }

    /**
     * Used to check if heartbeat is due or not
     * @return boolean
     */
    private boolean isHeartbeatDue() {
        // A heartbeat is due unless one succeeded earlier on the same calendar day. A timestamp of
        // 0 means none was ever recorded.
        boolean isHeartbeatDue = true;

        long lastHeartbeatRequestTimeStamp = PreferenceUtil
                .getUserLong("KEY_LAST_HUB_HEARTBEAT_REQUEST", 0L);

        Calendar currentTimeStamp = Calendar.getInstance();

        if (lastHeartbeatRequestTimeStamp != 0) {
            // Limiting the day-of-month comparison to the last 24 hours keeps the same day number
            // in a different month from matching. For example, a heartbeat at 09:00 on the 5th
            // blocks another at 17:00 on the 5th. A heartbeat at 23:00 on the 5th does not block
            // one at 01:00 on the 6th, because the day numbers differ.
            if (((currentTimeStamp.getTimeInMillis() - lastHeartbeatRequestTimeStamp) <= AlarmManager.INTERVAL_DAY)) {
                Calendar previousTimeStamp = Calendar.getInstance();
                previousTimeStamp.setTimeInMillis(lastHeartbeatRequestTimeStamp);
                if ((currentTimeStamp.get(Calendar.DAY_OF_MONTH) == previousTimeStamp
                        .get(Calendar.DAY_OF_MONTH))) {
                    AppLogger.logDebug("HubManager", "Hub::log Heartbeat already requested today");
                    isHeartbeatDue = false;
                }
            }
        }

        return isHeartbeatDue;
    }

    /**
     * Trigger hub heartbeat request, fetching a new hub token first if it is missing or expired.
     */
    public void sendHeartbeat() {
        // The checks run in order, and each one returns silently. The network must be up, the hub
        // must be configured, the heartbeat must be due and the hub must be usable.
        if (!NetworkStatus.getInstance().isNetworkAvailable(IrisUtils.getContext())) {
            AppLogger.logDebug("HubManager", "Hub::log Network unavailable");
            return;
        }

        if(hubConfigDetail == null){
            AppLogger.logDebug("HubManager", "Hub::log Either hub is not configured or loading hub service");
            return;
        }

        if (!isHeartbeatDue() || !isHubUsable()) {
            AppLogger.logDebug("HubManager", "Hub::log can't request postHubHeartbeat");
            return;
        }

        String token = getHubToken(false);
        // A missing or expired token triggers a fresh login first, and the heartbeat is posted
        // only from onNext after the new token has been stored. Errors are only logged, so no
        // heartbeat is sent that time.
        if (TextUtils.isEmpty(token) || getInstance().isTokenExpired()) {
            AppLogger.logDebug("HubManager", "Hub::log Getting the new hub token if existing token is expired");

            // A raw Subscriber is used, so onNext receives Object and casts it to HubLoginToken.
            authenticateHubUser(new Subscriber() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    AppLogger.logDebug("HubManager", "Hub::log error in getting hub login token");
                    AppLogger.logException("HubManager", e.getMessage(), e);
                }

                @Override
                public void onNext(Object hubLoginToken) {
                    handleHubLoginToken((HubLoginToken)hubLoginToken);
                }

                public void handleHubLoginToken(HubLoginToken hubLoginToken){
                    AppLogger.logDebug("HubManager", "Hub::log hub login token successfully received");
                    postHeartbeat();
                }
            });

        } else {

            // A token already exists and has not expired, so it is reused directly.
            postHeartbeat();

        }


    }

    /**
     * Called to post hub heartbeat request
     */
    private void postHeartbeat(){
        // This guard stops overlapping posts. The flag is cleared only by the response or failure
        // callback, so a call that never completes leaves it set.
        if (heartbeatInProgress) {
            AppLogger.logDebug("HubManager", "Hub::log Heartbeat request inProgress");
        } else {
            // The token is read again here because the authentication path may have just stored a
            // new one, or may have left it empty.
            String token = getHubToken(false);
            if (TextUtils.isEmpty(token)) {
                AppLogger.logDebug("HubManager", "Hub::log token is empty");
                return;
            }
            AppLogger.logDebug("HubManager", "Hub::log request postHubHeartbeat");
            // The service is rebuilt for the heartbeat URL, replacing the one built for the login
            // URL during token retrieval.
            String url = getInstance().getHubConfigDetail().getHeartbeatUrl();
            initService(XsiSessionManager.getInstance().getLoginCredentials(), url);
            if (service != null) {
                ensureExecutor();
                // The flag is set before the request is queued, so a second sendHeartbeat in the
                // meantime is turned away.
                heartbeatInProgress = true;
                // Define the callback for resource successful responses or failure

                final Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                        executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                heartbeatInProgress = false;

                                if(response.code() >= 200
                                        && response.code() < 300) {
                                    ResponseBody responseBody = response.body();

                                    // The timestamp is written only after a 2xx response. After a
                                    // failed or rejected heartbeat, isHeartbeatDue still reports a
                                    // heartbeat as due, and the next sendHeartbeat tries again.
                                    PreferenceUtil.putUserLong(
                                            "KEY_LAST_HUB_HEARTBEAT_REQUEST",
                                            System.currentTimeMillis());

                                    AppLogger.logDebug("HubManager", "Hub::log postHubHeartbeat response : "
                                            + responseBody);
                                } else {
                                    AppLogger.logDebug("HubManager", "Hub::log postHubHeartbeat response error : " + response.code());
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // The flag is cleared on transport failure too, so later heartbeats are
                        // not blocked.
                        heartbeatInProgress = false;
                        AppLogger.logException("HubManager", "Hub::log postHubHeartbeat request failed ", t);
                    }
                };

                // The token captured above is sent in the heartbeat body. Retrofit's enqueue then
                // runs the request asynchronously and calls back on the main thread.
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        HubHeartbeatRequest hubHeartbeatInterface = new HubHeartbeatRequest();
                        hubHeartbeatInterface.setHubToken(token);
                        Call<ResponseBody> postHeartBeatCall = service.postHubHeartbeat(hubHeartbeatInterface);
                        postHeartBeatCall.enqueue(callback);
                    }
                });

            }
        }
    }

    /**
     * Clears the instance so that a new one is created on next access.
     */
    public void clearInstance() {
        // Only the static reference is dropped. Code that still holds the old instance keeps its
        // fields, the executor and any cached WebView.
        instance = null;
    }

    private Branding buildBrandingInfo(){
        Context ctx = IrisUtils.getContext();
        Branding brandingInfo = new Branding();
        Branding.FontSizes fontSizes = new Branding.FontSizes();

        // getDimension returns pixels, so dividing by scaledDensity gives scale-independent sizes.
        // For example, 32 px at a scaledDensity of 2 gives 16.
        fontSizes.setRestrictiveButtonStyle(ctx.getResources().getDimension(R.dimen.RestrictiveButtonStyle)/ctx.getResources().getDisplayMetrics().scaledDensity);
        fontSizes.setRestrictiveLabelStyle(ctx.getResources().getDimension(R.dimen.RestrictiveLabelStyle)/ctx.getResources().getDisplayMetrics().scaledDensity);
        fontSizes.setRestrictiveSmallLabelStyle(ctx.getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle)/ctx.getResources().getDisplayMetrics().scaledDensity);
        brandingInfo.setFontSize(fontSizes);

        // Only the fontFamily attribute is read from the app theme. getString(0) returns null when
        // the theme does not define it.
        TypedArray appTheme = ctx.obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.fontFamily});
        brandingInfo.setFontStyle(appTheme.getString(0));

        Branding.BrandColors brandColors = new Branding.BrandColors();
        brandColors.setPrimaryButton(IrisUtils.getHexColor(R.color.PrimaryButton));
        brandColors.setContentBackground(IrisUtils.getHexColor(R.color.ContentBackground));
        brandColors.setControlBackground(IrisUtils.getHexColor(R.color.ControlBackground));
        brandColors.setPrimaryBackground(IrisUtils.getHexColor(R.color.PrimaryBackground));
        brandColors.setPrimaryText(IrisUtils.getHexColor(R.color.PrimaryText));
        brandColors.setPrimaryContentText(IrisUtils.getHexColor(R.color.PrimaryContentText));
        brandColors.setSecondaryContentText(IrisUtils.getHexColor(R.color.SecondaryContentText));
        brandColors.setTertiaryContentText(IrisUtils.getHexColor(R.color.TertiaryContentText));
        brandColors.setDimmedText(IrisUtils.getHexColor(R.color.DimmedText));
        brandColors.setSeparators(IrisUtils.getHexColor(R.color.Separators));
        brandColors.setSymbolicGreen(IrisUtils.getHexColor(R.color.SymbolicGreen));
        brandColors.setSymbolicRed(IrisUtils.getHexColor(R.color.SymbolicRed));
        brandingInfo.setColor(brandColors);

        // The TypedArray is recycled after its value has been copied into the branding, returning
        // it to the framework's pool.
        if(appTheme != null){
            appTheme.recycle();
        }
        return brandingInfo;
    }

} // end HubManager.java
