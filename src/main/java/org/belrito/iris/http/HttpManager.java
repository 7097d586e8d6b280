/*
 * One shared client for three back ends. The first is UMS, through a Retrofit service built from
 * the config. The second is the UCaaS client service, through a cached Retrofit service with
 * bearer tokens. The third is the device config download, through XsiClient. setAppContext must
 * run before any method that reads resources, broadcasts or opens the IrisApp database. getConfig
 * downloads and stores the config. initUmsIfNeeded or setCredentials then builds umsService from
 * it, and the UMS methods read that field once and fail the callback, or return, when it is null.
 * UCaaS calls fetch a token lazily and retry once after a 401 with a renewed token. reset() drops
 * every client, token and cached config.
 */
package org.belrito.iris.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.annotation.AnnotationExclusionStrategy;
import com.belrito.android.umslibrary.annotation.ConfigConverterFactory;
import com.belrito.android.umslibrary.http.HttpAuthenticator;
import com.belrito.android.umslibrary.http.UCAASRestInterface;
import com.belrito.android.umslibrary.http.UMSRestInterface;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.model.attachment.Attachment;
import com.belrito.android.umslibrary.request.AuthenticateSubscriberRequest;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MUCCreateRoom;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.RefreshTokenRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV3;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV4;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.AuthenticateSubscriberResponse;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.CreateRoomResponse;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.StartMyRoomResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.contact.ContactCallback;
import com.belrito.android.xsilibrary.core.DeviceSettings;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ikusicloud.SmartParrot.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.FeatureFlags;
import org.belrito.iris.core.HubManager;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.ContactsHolder;
import org.belrito.iris.datamodel.db.DaoMaster;
import org.belrito.iris.datamodel.db.DaoSession;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageTypeAdapter;
import org.belrito.iris.datamodel.db.PstnAccessNumber;
import org.belrito.iris.datamodel.db.UCaaSPstnAccessNumberDao;
import org.belrito.iris.datamodel.db.UCaaSSubscriberDetails;
import org.belrito.iris.datamodel.db.AttachmentDeserializer;
import org.belrito.iris.util.EnterpriseDirectoryParser;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.greenrobot.greendao.DaoException;
import org.simpleframework.xml.core.Persister;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * The app's client for the UMS gateway (chat, presence, vCards, contact storage, rooms), the UCaaS
 * client service (authentication, reseller branding, subscriber details, directory, client
 * config, my-room start) and the calling-config download from the device-management server. The
 * server addresses come from the stored settings: the UMS domain from the config, UCAAS_URL and
 * the device URL of the Connect device.
 */
public class HttpManager implements UrlChangeListener {

    private static final String TAG = "HttpManager";

    /**
     * Presence show versions: SuperPresence is the base call, V3 and V4 add expiry, ring splash
     * and transfer number, V4 also alert-me-first.
     */
    public enum PresenceType {
        SuperPresence, SuperPresenceV3, SuperPresenceV4
    }

    public enum PresenceDeleteType {
        DeleteLocation, DeleteFreeText, DeletePresence, DeletePresenceV3, DeletePresenceV4
    }

    /**
     * Application context used for resources, preferences, local broadcasts and the IrisApp
     * database manager. It stays null until setAppContext runs.
     */
    private static Context appContext;
    private static HttpManager instance;

    /**
     * Carries the project's exclusion strategy and the Message and Attachment adapters. Every
     * Retrofit service built here uses it for request and response bodies.
     */
    private final Gson gson;
    /**
     * Built lazily with the common timeouts. Every other client is derived from it through
     * newBuilder, so they share its connection pool and dispatcher.
     */
    private OkHttpClient baseClient;

    /**
     * In-memory copy of the config. getConfigDetails restores it from CONFIG_DATA after a restart.
     */
    private ConfigDetailsBean configDetails;
    private String rawConfig;

    /**
     * Rebuilt on every config or URL change and read once by each UMS method. A null value means
     * that UMS is unavailable.
     */
    private UMSRestInterface umsService;
    /**
     * Kept apart from the service so that onUrlChanged can point a new service at another server
     * while keeping the same interceptor and authenticator.
     */
    private OkHttpClient umsClient;
    /**
     * Set once initUmsIfNeeded has started the session and cleared by reset, so the start-up calls
     * run once per session.
     */
    private boolean umsInitialized;

    private UCAASRestInterface ucaasService;
    /**
     * The normalised base URL the cached ucaasService was built for. A different address forces a
     * rebuild.
     */
    private String ucaasBaseUrl;
    /**
     * Persisted as UCAAS_TOKEN, while the refresh token below lives in memory only and is lost
     * when the process dies.
     */
    private String ucaasToken;
    private String ucaasRefreshToken;

    /**
     * A single thread, so directory searches run one after another. shutdownNow interrupts the
     * running search.
     */
    private ExecutorService searchExecutor;
    /**
     * Ids that wait for the batched vCard fetch. Guarded by this object's lock.
     */
    private final Set<String> pendingVCards = new HashSet<>();
    /**
     * Non-null while a batch fetch is scheduled, and further ids then only join pendingVCards.
     */
    private Timer contactFetchTimer;

    private HttpManager() {
        gson = new GsonBuilder()
                .setExclusionStrategies(new AnnotationExclusionStrategy())
                .registerTypeAdapter(Message.class, new MessageTypeAdapter())
                .registerTypeAdapter(Attachment.class, new AttachmentDeserializer())
                .create();
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    // region clients

    /**
     * A new builder sharing the common client's pool and timeouts; callers add their own
     * authenticator, cookies or interceptors.
     */
    public synchronized OkHttpClient.Builder getHttpClientBuilder() {
        // Created on first use and again after refreshHttpClient clears it.
        if (baseClient == null) {
            baseClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return baseClient.newBuilder();
    }

    /**
     * Drops the built clients so the next calls use freshly built ones (after a logging change).
     */
    public synchronized void refreshHttpClient() {
        // Clearing the base client and the UCaaS service makes the next calls build both again
        // with the current settings.
        baseClient = null;
        ucaasService = null;
        // The UMS service is rebuilt at once, but only when it was running and a config is held.
        // Otherwise it is left off.
        if (umsService != null && configDetails != null) {
            setCredentials(configDetails);
        }
    }

    private Retrofit.Builder retrofit(String baseUrl, OkHttpClient client) {
        // Each service gets its own Retrofit with the shared Gson and the RxJava adapter, so
        // interface methods may return either a Call or an Observable.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(ConfigConverterFactory.create(gson))
                // ConfigConverterFactory converts responses only; request bodies go through Gson.
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create());
    }

    /**
     * Points the UMS client at the gateway named in the config, with the gateway credentials.
     * SRV-resolved gateways fail over to the next record through UmsUrlInterceptor.
     */
    public synchronized void setCredentials(ConfigDetailsBean config) {
        // The config is kept even when the gateway turns out unusable. The old service is dropped
        // first, so every early return leaves isUmsAvailable false.
        configDetails = config;
        umsService = null;
        if (config == null) {
            return;
        }
        // The attachment flag comes from every config, whether or not it enables the message
        // gateway.
        FeatureFlags.getInstance().setEnabled(config.getAttachmentDetail().isEnabled());
        if (!config.isMessageGatewayEnabled() || TextUtils.isEmpty(config.getDomainName())) {
            AppLogger.logDebug(TAG, "Message gateway not configured");
            return;
        }
        DnsResolver.setConfig(config);
        // DnsResolver turns the configured domain into a base URL, and an empty answer leaves UMS
        // off.
        String url = DnsResolver.getUrl();
        if (TextUtils.isEmpty(url)) {
            AppLogger.logDebug(TAG, "Message gateway address not resolved");
            return;
        }
        UmsUrlInterceptor interceptor = new UmsUrlInterceptor();
        // Only SRV lookups get failover. The interceptor learns the resolved URL and reports a
        // move to onUrlChanged on this object.
        if ("SRV".equalsIgnoreCase(config.getDomainDNSMethod())) {
            interceptor.setDnsResolvedUrl(url);
            interceptor.setDnsChangeListener(this);
        }
        umsClient = IrisUtils.createClientBuilder(getHttpClientBuilder())
                .addInterceptor(interceptor)
                .authenticator(new HttpAuthenticator(config.getUsername(), config.getPassword()))
                .build();
        // Retrofit needs a base URL that ends in a slash. Example: a resolved URL ending in
        // ":8443" gets "/" appended.
        umsService = retrofit(url + "/", umsClient).build().create(UMSRestInterface.class);
    }

    @Override
    public synchronized void onUrlChanged(String url) {
        // Reuses the existing client, so the credentials and the interceptor carry over. Without a
        // client from setCredentials, nothing is rebuilt.
        AppLogger.logDebug(TAG, "UMS moved to " + url);
        if (umsClient != null) {
            umsService = retrofit(url + "/", umsClient).build().create(UMSRestInterface.class);
        }
    }

    public boolean isUmsAvailable() {
        // True from a successful setCredentials until the next reset, a failed setCredentials or a
        // null config.
        return umsService != null;
    }

    private static String normalizeUrl(String url) {
        String base = url.trim();
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "https://" + base;
        }
        return base.endsWith("/") ? base : base + "/";
    }

    private synchronized UCAASRestInterface ucaas(String baseUrl) {
        String base = normalizeUrl(baseUrl);
        // Rebuilt when no service exists or when the normalised address differs, for example when
        // discoverBam probes another server. Otherwise the cached service is reused.
        if (ucaasService == null || !base.equals(ucaasBaseUrl)) {
            OkHttpClient client = IrisUtils.createClientBuilder(getHttpClientBuilder()).build();
            ucaasService = retrofit(base, client).build().create(UCAASRestInterface.class);
            ucaasBaseUrl = base;
        }
        return ucaasService;
    }

    private UCAASRestInterface ucaas() {
        return ucaas(PreferenceUtil.getGlobalString("UCAAS_URL", ""));
    }

    // endregion

    // region session data

    public ConfigDetailsBean getConfigDetails() {
        // Restored lazily from the JSON that applyConfig writes, and still null when nothing is
        // stored.
        if (configDetails == null) {
            String data = PreferenceUtil.getUserString("CONFIG_DATA", null);
            if (!TextUtils.isEmpty(data)) {
                // A plain Gson reads it, the same kind applyConfig writes with, not the field with
                // custom adapters.
                configDetails = new Gson().fromJson(data, ConfigDetailsBean.class);
            }
        }
        return configDetails;
    }

    public boolean hasConfig() {
        return getConfigDetails() != null;
    }

    /**
     * The user's chat id: the message gateway user name, else the IM id of the XSI profile.
     */
    public String getCurrentJid() {
        ConfigDetailsBean config = getConfigDetails();
        if (config != null && !TextUtils.isEmpty(config.getUsername())) {
            return config.getUsername();
        }
        UserProfileData profile = XsiSessionManager.getInstance().getUserProfileData();
        return profile != null ? profile.getImpId() : null;
    }

    public XsiCredentials getCredentials() {
        XsiSessionManager session = XsiSessionManager.getInstance();
        session.restoreCredentials();
        return session.getLoginCredentials();
    }

    private String udid() {
        // Per-user client id from preferences. The UMS calls below send it as this device's id.
        return PreferenceUtil.getInstance().getClientId(getCurrentJid());
    }

    public DeploymentModel.TargetType getLandingTargetType() {
        ConfigDetailsBean config = getConfigDetails();
        DeploymentModel model = config != null ? config.getDeploymentModel() : null;
        if (model != null && !TextUtils.isEmpty(model.getLandingPage())) {
            try {
                // Example: the landing page " recent-calls " becomes RECENT_CALLS. A name without
                // a matching constant is logged and the default below applies.
                return DeploymentModel.TargetType.valueOf(model.getLandingPage().trim().toUpperCase().replace('-', '_'));
            } catch (IllegalArgumentException e) {
                AppLogger.logDebug(TAG, "Unknown landing page " + model.getLandingPage());
            }
        }
        // Mobile Link runs without the messaging server.
        return IrisUtils.isMlMode() ? DeploymentModel.TargetType.RECENT_CALLS : DeploymentModel.TargetType.MESSAGING;
    }

    // endregion

    // region calling config

    /**
     * The calling config XML: the one in memory, else the stored copy. A stored copy is handed to
     * the calling module when that has none loaded yet.
     */
    public String getRawConfig() {
        // Falls back to RAW_CONFIG_DATA, which applyConfig stores.
        if (TextUtils.isEmpty(rawConfig)) {
            rawConfig = PreferenceUtil.getUserString("RAW_CONFIG_DATA", null);
        }
        // Handing over the stored XML lets the calling module start from the last config without a
        // new download.
        if (!TextUtils.isEmpty(rawConfig) && !CallingModuleManager.getInstance().isConfigLoaded()) {
            CallingModuleManager.getInstance().setConfigXml(rawConfig);
        }
        return rawConfig;
    }

    /**
     * Downloads the calling config of the Connect device (with the device credentials, or a device
     * token when the device has no password) and, in UCaaS mode, the client config, then applies
     * them and broadcasts "on_config_complete" ("error" extra on failure). A null device loads the
     * UCaaS client config alone. On a fast login an unchanged config is not re-applied to the
     * calling module.
     */
    public void getConfig(final DeviceSettings device, final String fileName, final boolean fastLogin) {
        // Runs on its own thread because the XSI and UCaaS requests below block. The outcome is
        // reported only through the broadcast at the end.
        new Thread() {
            @Override
            public void run() {
                String error = null;
                try {
                    String raw = null;
                    ConfigDetailsBean config = null;
                    if (device != null && !TextUtils.isEmpty(device.getDeviceTypeUrl())) {
                        String url = device.getDeviceTypeUrl().trim();
                        if (!TextUtils.isEmpty(fileName)) {
                            // Example: a device URL ending "/dms" and the file "cfg.xml" give
                            // ".../dms/cfg.xml". An empty file name uses the device URL as it is.
                            url = (url.endsWith("/") ? url : url + "/") + fileName;
                        }
                        XsiClient client = XsiSessionManager.getInstance().createRequestManager(getCredentials());
                        if (!TextUtils.isEmpty(device.getPassword())) {
                            // A device with a password downloads with its own credentials. Any
                            // other device first gets a token for its name and level and then
                            // downloads with that token.
                            raw = client.authenticateUser(url, device.getUserName(), device.getPassword());
                        } else {
                            String token = client.fetchDeviceSetting(device.getDeviceName(), device.getDeviceLevel());
                            raw = client.registerDevice(url, token);
                        }
                        if (TextUtils.isEmpty(raw)) {
                            // An empty body counts as a network failure and ends in the error
                            // broadcast.
                            throw new NetworkProblemException();
                        }
                        // Read in non-strict mode, so XML elements without a matching field do not
                        // fail the parse.
                        config = new Persister().read(ConfigDetailsBean.class, raw, false);
                    }
                    if (IrisUtils.isUcaasMode()) {
                        // The client config becomes the base, and the device config is merged into
                        // it. Without a client config, the device config is used alone.
                        ConfigDetailsBean ucaasConfig = fetchUcaasConfig();
                        if (ucaasConfig != null) {
                            if (config != null) {
                                ucaasConfig.mergeConfigDetailBeans(config);
                            }
                            config = ucaasConfig;
                        }
                    }
                    // Neither source produced a config, for example a null device outside UCaaS
                    // mode.
                    if (config == null) {
                        throw new IOException("No config available");
                    }
                    applyConfig(config, raw, fastLogin);
                    if (fastLogin) {
                        // after process death the home screen leaves the UMS start to the fast login
                        initUmsIfNeeded();
                    }
                } catch (Exception e) {
                    AppLogger.logException(TAG, "Config download failed", e);
                    // Exceptions without a message are reported with the generic network error
                    // text.
                    error = TextUtils.isEmpty(e.getMessage()) ? appContext.getString(R.string.networkerror) : e.getMessage();
                }
                Intent intent = new Intent("on_config_complete");
                if (error != null) {
                    intent.putExtra("error", error);
                }
                // Sent in every case, so a waiting screen always gets an answer. Only failures
                // carry the "error" extra.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
        }.start();
    }

    private void applyConfig(ConfigDetailsBean config, String raw, boolean fastLogin) {
        // Persisted first so that getConfigDetails can rebuild the config after a restart.
        PreferenceUtil.putUserString("CONFIG_DATA", new Gson().toJson(config));
        configDetails = config;
        DnsResolver.setConfig(config);
        FeatureFlags.getInstance().setEnabled(config.getAttachmentDetail().isEnabled());
        XsiSessionManager.getInstance().setConfigDetails(config);
        HubManager.getInstance().loadConfigDetails(config);
        if (raw != null) {
            // Compared with the copy stored by the previous download, so this check has to run
            // before RAW_CONFIG_DATA is overwritten.
            boolean unchanged = raw.equals(PreferenceUtil.getUserString("RAW_CONFIG_DATA", null));
            rawConfig = raw;
            PreferenceUtil.putUserString("RAW_CONFIG_DATA", raw);
            // The calling module is skipped only when all three hold: a fast login, the same XML
            // as before and a config already loaded. A UCaaS-only config has no raw XML and never
            // reaches this point.
            if (!(fastLogin && unchanged && CallingModuleManager.getInstance().isConfigLoaded())) {
                CallingModuleManager.getInstance().setConfigXml(raw);
            }
        }
    }

    private ConfigDetailsBean fetchUcaasConfig() throws IOException {
        // A 401 gets one token refresh and one retry. A second failure falls through to the error
        // below.
        Response<ResponseBody> response = ucaas().getClientConfig("android", ucaasAuthorization()).execute();
        if (response.code() == 401) {
            refreshUcaasToken();
            response = ucaas().getClientConfig("android", ucaasAuthorization()).execute();
        }
        if (!response.isSuccessful() || response.body() == null) {
            // HttpException carries the response, and getConfig turns it into the error broadcast.
            throw new HttpException(response);
        }
        String raw = response.body().string();
        // The raw JSON is stored before parsing, so it is kept even if the parse then fails.
        PreferenceUtil.putUserString("RAW_UCAAS_CONFIG_DATA", raw);
        // The client config is JSON read through the bean's own deserializer, unlike the XML
        // device config.
        return new GsonBuilder()
                .registerTypeAdapter(ConfigDetailsBean.class, new ConfigDetailsBean.ConfigDetailsDeserializer())
                .create().fromJson(raw, ConfigDetailsBean.class);
    }

    // endregion

    // region UCaaS client service

    /**
     * "Bearer" header with the client-service token, authenticating with the XSI credentials
     * first when no token is held. A failed authentication is broadcast as a UCaaS error.
     */
    private synchronized String ucaasAuthorization() throws IOException {
        // The token comes from memory, else from preferences, else from a new authentication
        // below.
        if (TextUtils.isEmpty(ucaasToken)) {
            ucaasToken = PreferenceUtil.getUserString("UCAAS_TOKEN", null);
        }
        if (TextUtils.isEmpty(ucaasToken)) {
            XsiCredentials credentials = getCredentials();
            if (credentials == null) {
                throw new IOException("Not signed in");
            }
            // Authenticates with the stored SP_CODE and the XSI user name and password.
            AuthenticateSubscriberRequest request = new AuthenticateSubscriberRequest(PreferenceUtil.getGlobalString("SP_CODE", null));
            request.setBwuserid(credentials.getUserName());
            request.setBwauthtoken(credentials.getPassword());
            try {
                // toBlocking().first() waits on the current thread. RxJava reports the request's
                // errors as runtime exceptions, which is why RuntimeException is caught.
                storeUcaasTokens(ucaas().authenticateSubscriber(request).toBlocking().first());
            } catch (RuntimeException e) {
                Intent intent = new Intent(appContext.getString(R.string.ucaas_error));
                intent.putExtra("error_message", appContext.getString(R.string.unable_to_process));
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                throw new IOException("UCaaS authentication failed", e);
            }
        }
        return "Bearer " + ucaasToken;
    }

    private void storeUcaasTokens(AuthenticateSubscriberResponse response) {
        // A null response clears both tokens, and refreshUcaasToken relies on this to force a
        // fresh authentication.
        ucaasToken = response != null ? response.getAuthToken() : null;
        ucaasRefreshToken = response != null ? response.getRefreshToken() : null;
        if (TextUtils.isEmpty(ucaasToken)) {
            PreferenceUtil.removeUserKey("UCAAS_TOKEN");
        } else {
            PreferenceUtil.putUserString("UCAAS_TOKEN", ucaasToken);
        }
    }

    /**
     * Renews the client-service token with the refresh token, or drops it so the next call
     * authenticates again.
     */
    private synchronized boolean refreshUcaasToken() {
        // The refresh token is read before storeUcaasTokens(null) wipes it.
        String refreshToken = ucaasRefreshToken;
        storeUcaasTokens(null);
        if (TextUtils.isEmpty(refreshToken)) {
            // Without a refresh token the method still returns true with both tokens cleared, so
            // the next ucaasAuthorization authenticates from scratch. callRoom treats this as a
            // renewal.
            return true;
        }
        try {
            Response<AuthenticateSubscriberResponse> response = ucaas().refreshUCaaSToken(new RefreshTokenRequest(refreshToken)).execute();
            if (response.isSuccessful()) {
                storeUcaasTokens(response.body());
                // Counts as success only when the answer holds a token. Otherwise both tokens stay
                // cleared and false is returned.
                return !TextUtils.isEmpty(ucaasToken);
            }
        } catch (IOException e) {
            AppLogger.logException(TAG, "Token refresh failed", e);
        }
        return false;
    }

    public void fetchUcaasApiVersion() {
        // Runs on the IO scheduler, and the version is only logged.
        ucaas().getUCaaSAPIversion().subscribeOn(Schedulers.io()).subscribe(
                version -> AppLogger.logDebug(TAG, "UCaaS API version " + (version != null ? version.getVersion() : null)),
                error -> AppLogger.logException(TAG, "UCaaS version request failed", error));
    }

    /**
     * Reseller configuration by access code from the given server; on success the server is kept
     * as BAM_URL. Runs on the caller's thread.
     */
    public void discoverBam(String spCode, String ucaasUrl, Subscriber<? super DynamicBrandingResponse> subscriber) {
        if (TextUtils.isEmpty(ucaasUrl)) {
            // An empty address fails at once without sending a request.
            subscriber.onError(new IOException("No server address"));
            return;
        }
        final String base = normalizeUrl(ucaasUrl);
        // doOnNext stores BAM_URL for each response before the subscriber sees it, so the
        // subscriber can already read the new value.
        ucaas(base).getResellerDetailsForSpCode(spCode)
                .doOnNext(response -> PreferenceUtil.putGlobalString("BAM_URL", base))
                .subscribe(subscriber);
    }

    /**
     * Reseller configuration of a BroadWorks user; delivered on the caller's thread unless async.
     */
    public void getResellerDetailsForUser(String bwUserId, Subscriber<DynamicBrandingResponse> subscriber, boolean async) {
        Observable<DynamicBrandingResponse> observable = ucaas().getResellerDetailsForUser(bwUserId);
        // Without async, subscribing runs the request and delivers the result on the calling
        // thread, which blocks until it is done.
        if (async) {
            observable = observable.subscribeOn(Schedulers.io());
        }
        observable.subscribe(subscriber);
    }

    /**
     * Client-service details of one subscriber, requested when subscribed.
     */
    public Observable<SubscriberDetailsResponse> getSubscriberDetailsObservable(final String userId, final boolean includeMyroom) {
        // Nothing is sent until subscription, and each subscription sends a new request on the
        // subscribing thread.
        return Observable.create(subscriber -> {
            try {
                // The API takes a set of ids. Only the first returned entry is passed on, and an
                // empty list counts as a failure.
                Set<String> ids = new HashSet<>(Collections.singletonList(userId));
                Response<List<SubscriberDetailsResponse>> response = ucaas()
                        .getSubscriberDetails(new SubscriberDetailsRequest(ids, includeMyroom), ucaasAuthorization()).execute();
                if (response.code() == 401) {
                    refreshUcaasToken();
                    response = ucaas().getSubscriberDetails(new SubscriberDetailsRequest(ids, includeMyroom), ucaasAuthorization()).execute();
                }
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    subscriber.onNext(response.body().get(0));
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new HttpException(response));
                }
            } catch (IOException e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Starts the room of the given contact through the client service, which then calls this
     * user into it. An expired token is renewed and reported as "refresh token" so the caller
     * can try once more.
     */
    public void callRoom(final Contact contactInfo, final Subscriber<Object> subscriber) {
        // Its own thread, because each request here executes synchronously. The subscriber is
        // called from that thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The room is chosen by the contact's id and IM id, and uPhoneNo is passed as
                    // this user's number.
                    StartMyRoomRequest request = new StartMyRoomRequest(contactInfo.getId(), contactInfo.getImpId(),
                            PreferenceUtil.getUserString("uPhoneNo", null));
                    Response<StartMyRoomResponse> response = ucaas().startMyRoom(request, ucaasAuthorization()).execute();
                    if (response.isSuccessful()) {
                        subscriber.onCompleted();
                    } else if (response.code() == 401 && refreshUcaasToken()) {
                        subscriber.onNext("refresh token");
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new HttpException(response));
                    }
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        }.start();
    }

    // endregion

    // region UCaaS directory

    public void searchContacts(final int startLimit, final String query, final String sortBy, final ContactCallback listener,
                               final boolean returnAllData, final boolean compositeSearch) {
        // A search after stopSearchExecutor finds the field null and creates a fresh executor.
        synchronized (this) {
            if (searchExecutor == null || searchExecutor.isShutdown()) {
                searchExecutor = Executors.newSingleThreadExecutor();
            }
        }
        searchExecutor.execute(() -> {
            try {
                ArrayList<Contact> results = new ArrayList<>();
                // Example: startLimit 1, a total of 120 and pages of 50. The first request has no
                // start, then start is 51 and then 101. The loop ends with 120 collected.
                int start = startLimit;
                int total;
                do {
                    Map<String, String> params = searchParams(query, sortBy, compositeSearch);
                    // start is sent only past the first row, so the first page uses the server's
                    // default offset.
                    if (start > 1) {
                        params.put("start", String.valueOf(start));
                    }
                    ArrayList<Contact> page = new ArrayList<>();
                    total = searchDirectory(params, page);
                    // stopSearchExecutor interrupts the worker, and a cancelled search then
                    // returns without any further callbacks.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // Each page is delivered as it arrives, tagged with the query and the server's
                    // total.
                    listener.onContactsLoadedWithPayload(page, query, DirectoryType.ENTERPRISE, total);
                    results.addAll(page);
                    start = results.size() + 1;
                    // An empty page ends the loop even when the total promises more, so a short
                    // server answer cannot page forever. Without returnAllData, only one page is
                    // fetched.
                    if (page.isEmpty()) {
                        break;
                    }
                } while (returnAllData && results.size() < total);
                // The final callback receives every page together.
                listener.onContactsLoaded(results, query);
            } catch (XsiException e) {
                listener.onError(e);
            }
        });
    }

    public synchronized void stopSearchExecutor() {
        if (searchExecutor != null) {
            // Interrupts any running search, and the next searchContacts creates a new executor.
            searchExecutor.shutdownNow();
            searchExecutor = null;
        }
    }

    public List<Contact> searchByNumber(String number) throws XsiException {
        Map<String, String> params = new HashMap<>();
        // The same encoded value is matched against the number, the extension and the mobile
        // number, joined with OR.
        String value = encode(number);
        params.put("number", value);
        params.put("extension", value);
        params.put("mobileNo", value);
        params.put("searchCriteriaModeOr", "true");
        return searchDirectory(params);
    }

    public List<Contact> searchByImpId(String impId) throws XsiException {
        Map<String, String> params = new HashMap<>();
        // The "/i" suffix is appended after encoding, so it is not encoded.
        params.put("impId", encode(impId) + "/i");
        return searchDirectory(params);
    }

    public List<Contact> searchByUserId(String userId) throws XsiException {
        Map<String, String> params = new HashMap<>();
        params.put("userId", encode(userId));
        return searchDirectory(params);
    }

    private Map<String, String> searchParams(String query, String sortBy, boolean compositeSearch) {
        Map<String, String> params = new HashMap<>();
        // An empty query or "*" adds no search criteria, only the optional sort column.
        if (!TextUtils.isEmpty(query) && !"*".equals(query)) {
            // Example: " jo*hn " becomes "*john*", which is encoded to "%2Ajohn%2A". With
            // compositeSearch the same pattern is also sent for the number, the extension, the
            // mobile number, the email and the IM id.
            String value = encode("*" + query.trim().replace("*", "") + "*");
            params.put("name", value + "/i");
            if (compositeSearch) {
                params.put("number", value);
                params.put("extension", value);
                params.put("mobileNo", value);
                params.put("emailAddress", value + "/i");
                params.put("impId", value + "/i");
            }
            params.put("searchCriteriaModeOr", "true");
        }
        if (sortBy != null) {
            params.put("sortColumn", sortBy);
        }
        return params;
    }

    private static String encode(String value) {
        try {
            // URLEncoder leaves "*" unencoded and turns spaces into "+". A literal "+" has already
            // become "%2B", so the second replace only affects spaces. Example: "a b*" becomes
            // "a%20b%2A".
            return URLEncoder.encode(value, "UTF-8").replace("*", "%2A").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private List<Contact> searchDirectory(Map<String, String> params) throws XsiException {
        List<Contact> contacts = new ArrayList<>();
        searchDirectory(params, contacts);
        return contacts;
    }

    /**
     * One page of the enterprise directory of the signed-in user; returns the server's total.
     */
    private int searchDirectory(Map<String, String> params, List<Contact> contacts) throws XsiException {
        try {
            // Searches as the logged-in user, with the same refresh-and-retry on 401 as the other
            // UCaaS calls.
            String user = XsiSessionManager.getInstance().getLoginUsername();
            Response<ResponseBody> response = ucaas().searchEnterpriseDirectory(user, params, ucaasAuthorization()).execute();
            if (response.code() == 401) {
                refreshUcaasToken();
                response = ucaas().searchEnterpriseDirectory(user, params, ucaasAuthorization()).execute();
            }
            if (!response.isSuccessful() || response.body() == null) {
                // A failed HTTP answer reaches search callers as an XsiException carrying the
                // status code.
                throw new XsiException("Directory search failed: " + response.code());
            }
            List<UCaaSSubscriberDetails> details = new ArrayList<>();
            // One pass fills both the contacts and the UCaaS details and returns the total the
            // server reported.
            int total = EnterpriseDirectoryParser.getInstance().parseDirectoryResponse(response.body().charStream(), contacts, details);
            saveSubscriberDetails(details);
            return total;
        } catch (IOException e) {
            // Any IO error, including a failed token authentication, becomes a
            // NetworkProblemException.
            throw new NetworkProblemException();
        }
    }

    /**
     * Keeps the UCaaS details found in the directory (room, conference and access numbers of
     * each subscriber) in the database, where the room and bridge lookups read them.
     */
    private void saveSubscriberDetails(List<UCaaSSubscriberDetails> details) {
        DatabaseManager db = ((IrisApp) appContext).getDatabaseManager();
        // Nothing is written without a database or without details.
        if (db == null || details.isEmpty()) {
            return;
        }
        Map<String, List<PstnAccessNumber>> numbers = new HashMap<>();
        for (UCaaSSubscriberDetails detail : details) {
            try {
                // Detached details answer only the numbers parsed with them.
                numbers.put(detail.getContactId(), detail.getPstnAccessNumbers());
            } catch (DaoException e) {
                // no access numbers listed for this subscriber
            }
        }
        // A new session over the writable database, used only for these writes.
        DaoSession session = new DaoMaster(db.getWritableDb()).newSession();
        // Details replace older rows that have the same key.
        session.getUCaaSSubscriberDetailsDao().insertOrReplaceInTx(details);
        for (Map.Entry<String, List<PstnAccessNumber>> entry : numbers.entrySet()) {
            // Each listed subscriber's stored numbers are deleted before the new ones go in. A
            // subscriber whose numbers threw DaoException has no map entry and keeps its old rows.
            session.getUCaaSPstnAccessNumberDao().queryBuilder()
                    .where(UCaaSPstnAccessNumberDao.Properties.contactId.eq(entry.getKey()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            session.getUCaaSPstnAccessNumberDao().insertInTx(entry.getValue());
        }
        db.restoreDatabase();
    }

    // endregion

    // region UMS start-up and registration

    /**
     * Sets up the UMS client from the stored config once per session, then loads the server
     * features and messages, registers for chat pushes and loads the own vCard, the contact
     * storage and the own presence.
     */
    public void initUmsIfNeeded() {
        synchronized (this) {
            // An already started session returns at once. The lock covers only the setup, so the
            // network calls below run outside it.
            if (umsInitialized && umsService != null) {
                return;
            }
            ConfigDetailsBean config = getConfigDetails();
            if (config == null) {
                AppLogger.logDebug(TAG, "No config, UMS not started");
                return;
            }
            // Builds umsService, which stays null when the gateway is disabled or unresolved, and
            // then nothing starts.
            setCredentials(config);
            if (umsService == null) {
                return;
            }
            // Set under the lock, so a concurrent second caller waits and then returns at the
            // first check.
            umsInitialized = true;
        }
        // checkUmsVersion parses the server features before fetching messages.
        // registerFirebaseToken can block on Firebase when no token is stored, so this method
        // suits a background thread.
        checkUmsVersion(PreferenceUtil.getLastMhSyncTime(), null);
        registerFirebaseToken();
        fetchOwnVCard();
        fetchContactStorage(PreferenceUtil.getLastContactSyncTime());
        getUserPresence(null);
    }

    /**
     * Reads the server features, then fetches the messages since the given time.
     */
    public void checkUmsVersion(final long timestamp, final Callback<MessageResponse> callback) {
        // umsService is read once into a local, so a concurrent reset cannot null it between the
        // check and the call. The UMS methods below use the same pattern.
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        service.getVersion().enqueue(new Callback<VersionResponse>() {
            @Override
            public void onResponse(Call<VersionResponse> call, Response<VersionResponse> response) {
                if (response.isSuccessful()) {
                    // Features apply only on success, but messages are fetched in either case.
                    FeatureFlags.getInstance().parseFeatures(response.body());
                }
                fetchMessages(timestamp, callback);
            }

            @Override
            public void onFailure(Call<VersionResponse> call, Throwable t) {
                AppLogger.logException(TAG, "UMS version request failed", t);
                // On failure no messages are fetched, and the caller's callback receives a null
                // call.
                if (callback != null) {
                    callback.onFailure(null, t);
                }
            }
        });
    }

    /**
     * Registers the Firebase token of this device with UMS for chat pushes. The token is the
     * stored one, else one requested from Firebase.
     */
    public void registerFirebaseToken() {
        String token = PreferenceUtil.getUserString("KEY_GCM_TOKEN", null);
        if (TextUtils.isEmpty(token)) {
            try {
                // A blocking Firebase request. Its token is stored so that later registrations
                // skip the request.
                token = FirebaseInstanceId.getInstance().getToken(appContext.getString(R.string.gcm_defaultSenderId), "FCM");
                PreferenceUtil.putUserString("KEY_GCM_TOKEN", token);
            } catch (IOException e) {
                AppLogger.logException(TAG, "No Firebase token", e);
                return;
            }
        }
        UMSRestInterface service = umsService;
        ConfigDetailsBean config = getConfigDetails();
        // Registration needs the UMS service, a config and a token. Otherwise nothing is sent.
        if (service == null || config == null || TextUtils.isEmpty(token)) {
            return;
        }
        DeviceRegistrationRequest request = new DeviceRegistrationRequest(config.isRoomsEnabled(), true,
                FeatureFlags.getInstance().isModeratedMyRoom());
        request.setDeviceType("android");
        request.setDeviceVersion(Build.VERSION.RELEASE);
        request.setAppId(appContext.getPackageName());
        request.setClientVersion(IrisUtils.getAppVersionName());
        request.setToken(token);
        // The version string passed to register follows the server features that checkUmsVersion
        // parses.
        String version = FeatureFlags.getInstance().isEnhancedPushRegistration() ? "v3" : "v2";
        service.register(version, getCurrentJid(), udid(), request).enqueue(new Callback<RegistrationResponse>() {
            @Override
            public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
                AppLogger.logDebug(TAG, "Push registration: " + response.code());
            }

            @Override
            public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                AppLogger.logException(TAG, "Push registration failed", t);
            }
        });
    }

    /**
     * Looks up the BroadWorks Anywhere portal number and keeps it for dialling.
     */
    public void requestBwksPortalNumber() {
        new Thread() {
            @Override
            public void run() {
                // Looked up off the calling thread. An empty answer removes any stored number, so
                // an old one is not kept.
                String number = XsiSessionManager.getInstance().getPortalPhoneNumber();
                if (TextUtils.isEmpty(number)) {
                    PreferenceUtil.removeUserKey("BroadworksPortalNumber");
                } else {
                    PreferenceUtil.putUserString("BroadworksPortalNumber", number);
                }
            }
        }.start();
    }

    /**
     * Unregisters this device from UMS, clears the session and returns to the login screen.
     */
    public void logout(Activity activity) {
        final UMSRestInterface service = umsService;
        if (service != null) {
            // jid and udid are read before the cleanup below, because reset() clears the config
            // that getCurrentJid reads first.
            final String jid = getCurrentJid();
            final String udid = udid();
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Failures are only logged. Logout continues without waiting for this
                        // request.
                        service.unregisterDevice(jid, udid).execute();
                    } catch (IOException e) {
                        AppLogger.logException(TAG, "UMS unregister failed", e);
                    }
                }
            }.start();
        }
        // HomeScreenActivity runs its own cleanup. Any other activity only resets this manager.
        if (activity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) activity).cleanUpData();
        } else {
            reset();
        }
        SessionManager.getInstance().startLogin(activity);
        activity.finish();
    }

    public synchronized void reset() {
        // Stops searches and the pending vCard batch, then drops every client, token and cached
        // config, so the next sign-in builds them all again.
        stopSearchExecutor();
        if (contactFetchTimer != null) {
            contactFetchTimer.cancel();
            contactFetchTimer = null;
        }
        pendingVCards.clear();
        umsService = null;
        umsClient = null;
        umsInitialized = false;
        ucaasService = null;
        ucaasBaseUrl = null;
        ucaasToken = null;
        ucaasRefreshToken = null;
        configDetails = null;
        rawConfig = null;
    }

    private static <T> void failUnavailable(Callback<T> callback) {
        if (callback != null) {
            // A missing UMS service is reported as a failure with a null call.
            callback.onFailure(null, new IOException("Messaging server not available"));
        }
    }

    private static <T> Callback<T> logging(final String what) {
        // Default callback that only logs the status code or the error.
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                AppLogger.logDebug(TAG, what + ": " + response.code());
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                AppLogger.logException(TAG, what + " failed", t);
            }
        };
    }

    private <T> void enqueue(Call<T> call, Callback<T> callback) {
        // Calls without a caller callback are still sent, and their answers are only logged.
        call.enqueue(callback != null ? callback : HttpManager.<T>logging("UMS request"));
    }

    // endregion

    // region messages

    public void syncMessages() {
        // Syncs from the last stored sync time.
        fetchMessages(PreferenceUtil.getLastMhSyncTime(), null);
    }

    /**
     * Fetches the message history (first sync) or the change log since the given time, stores the
     * messages and moves the sync time on; the callback runs after storing, off the main thread.
     */
    public void fetchMessages(final long timestamp, final Callback<MessageResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        // Taken before the request. When the server sends no timestamp, the next sync starts from
        // this moment, so messages arriving during the request are fetched again.
        final long requestTime = System.currentTimeMillis();
        // A time of zero or less means no earlier sync and asks for the full history. Otherwise
        // only the changes since that time are requested.
        Call<MessageResponse> call = timestamp > 0 ? service.getChangeLog(udid(), timestamp) : service.getMessageHistory(udid(), timestamp);
        call.enqueue(new Callback<MessageResponse>() {
            @Override
            public void onResponse(final Call<MessageResponse> call, final Response<MessageResponse> response) {
                // Saving runs on a new thread instead of the thread Retrofit answers on.
                new Thread() {
                    @Override
                    public void run() {
                        MessageResponse body = response.body();
                        // Messages and the sync time are stored only for a successful answer that
                        // is not an error. The callback hears in every case.
                        if (response.isSuccessful() && body != null && !body.isErrorResponse()) {
                            MessageHistoryManager.getInstance().saveMessages(body.getMessages());
                            // Example: a server timestamp of 0 stores requestTime instead.
                            PreferenceUtil.putUserLong("KEY_LAST_MH_SYNC", body.getTimestamp() > 0 ? body.getTimestamp() : requestTime);
                        }
                        if (callback != null) {
                            callback.onResponse(call, response);
                        }
                    }
                }.start();
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                AppLogger.logException(TAG, "Message sync failed", t);
                if (callback != null) {
                    callback.onFailure(call, t);
                }
            }
        });
    }

    public void sendMessage(SendMessageRequest request) {
        sendMessage(request, null);
    }

    /**
     * Stores the message as pending and sends it, with the given uploaded attachments; the
     * stored status becomes sent or failed with the answer.
     */
    public void sendMessage(SendMessageRequest request, List<AttachmentBean> attachments) {
        final Message message = request.getMessage();
        // Attachments are set only on a MessageBean, and each one is also updated in the database.
        if (attachments != null && message instanceof org.belrito.iris.datamodel.db.MessageBean) {
            ((org.belrito.iris.datamodel.db.MessageBean) message).setAttachments(attachments);
            for (AttachmentBean attachment : attachments) {
                DatabaseManager db = ((IrisApp) appContext).getDatabaseManager();
                if (db != null) {
                    db.updateAttachment(attachment);
                }
            }
        }
        final MessageHistoryManager history = MessageHistoryManager.getInstance();
        // Status 16 is stored before sending. It is then replaced by 2 on success, or by 8 on any
        // failure, including a missing UMS service.
        history.saveOutgoingMessage(message, 16);
        UMSRestInterface service = umsService;
        if (service == null) {
            history.saveOutgoingMessage(message, 8);
            return;
        }
        service.sendNewMessage(udid(), request).enqueue(new Callback<SendMessageResponse>() {
            @Override
            public void onResponse(Call<SendMessageResponse> call, Response<SendMessageResponse> response) {
                // A successful response without a body counts as sent, and one with an error body
                // does not.
                boolean sent = response.isSuccessful() && (response.body() == null || !response.body().isErrorResponse());
                history.saveOutgoingMessage(message, sent ? 2 : 8);
            }

            @Override
            public void onFailure(Call<SendMessageResponse> call, Throwable t) {
                AppLogger.logException(TAG, "Send failed", t);
                history.saveOutgoingMessage(message, 8);
            }
        });
    }

    public void markMessagesRead(MessageListRequest request) {
        UMSRestInterface service = umsService;
        if (service == null) {
            return;
        }
        // Fills in this user as the sender when the request has none.
        if (TextUtils.isEmpty(request.getFrom())) {
            request.setFrom(getCurrentJid());
        }
        enqueue(service.markMessagesAsRead(udid(), request), null);
    }

    // endregion

    // region vCards

    public void fetchOwnVCard() {
        // fetchVCards drops a null id, so no request goes out before the user is known.
        fetchVCards(Collections.singletonList(getCurrentJid()), true);
    }

    public void fetchVCard(String jid) {
        fetchVCards(Collections.singletonList(jid), false);
    }

    private void fetchVCards(List<String> jids, final boolean own) {
        UMSRestInterface service = umsService;
        // Nothing is sent for an empty list or for one that holds a null id.
        if (service == null || jids.isEmpty() || jids.contains(null)) {
            return;
        }
        service.getVCards(new VCardsRequest(jids)).enqueue(new Callback<VCardResponse>() {
            @Override
            public void onResponse(Call<VCardResponse> call, Response<VCardResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Cards go to ContactsManager. For the user's own card, a change on the
                    // vcardupdate URI is also dispatched through the database.
                    ContactsManager.getInstance().initVCards(response.body().getVcards(), true);
                    if (own) {
                        DatabaseManager db = ((IrisApp) appContext).getDatabaseManager();
                        if (db != null) {
                            db.dispatchChange(false, Uri.parse(appContext.getString(R.string.vcardupdate)));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<VCardResponse> call, Throwable t) {
                AppLogger.logException(TAG, "vCard request failed", t);
            }
        });
    }

    public void getVCard(String jid, Callback<VCardResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        // Unlike fetchVCard, the answer goes to the caller and is not stored here.
        service.getVCards(new VCardsRequest(Collections.singletonList(jid))).enqueue(callback);
    }

    /**
     * Collects ids whose vCards are missing and fetches them together a second later.
     */
    public synchronized void scheduleContactFetch(String jid) {
        // Example: ids A, B and A within a second. A starts the timer, B joins the set and the
        // second A is a duplicate that changes nothing. One request then fetches A and B.
        if (TextUtils.isEmpty(jid) || !pendingVCards.add(jid) || contactFetchTimer != null) {
            return;
        }
        contactFetchTimer = new Timer();
        contactFetchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                List<String> jids;
                // The set is copied and cleared under the lock, so ids added while the request
                // runs start a new batch.
                synchronized (HttpManager.this) {
                    jids = new ArrayList<>(pendingVCards);
                    pendingVCards.clear();
                    contactFetchTimer = null;
                }
                fetchVCards(jids, false);
            }
        }, 1000);
    }

    public void setVCard(String vCard, Callback<SetVCardResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        // Stored under the current user's id.
        enqueue(service.setVCard(getCurrentJid(), new SetVCardRequest(vCard)), callback);
    }

    /**
     * Uploads the own vCard with the current avatar file, then reads it back.
     */
    public void pushOwnVCard() {
        String jid = getCurrentJid();
        // Without a stored card, an empty card for this user is uploaded.
        VCardBean vCard = ContactsManager.getInstance().getVCard(jid);
        if (vCard == null) {
            vCard = new VCardBean(jid);
        }
        setVCard(ContactsManager.getInstance().encodeVCard(vCard), new Callback<SetVCardResponse>() {
            @Override
            public void onResponse(Call<SetVCardResponse> call, Response<SetVCardResponse> response) {
                if (response.isSuccessful()) {
                    // Reading back refreshes the stored card and notifies the vcardupdate
                    // listeners.
                    fetchOwnVCard();
                }
            }

            @Override
            public void onFailure(Call<SetVCardResponse> call, Throwable t) {
                AppLogger.logException(TAG, "vCard upload failed", t);
            }
        });
    }

    // endregion

    // region contact storage

    /**
     * Reads the whole contact storage now, on the caller's thread, and stores it.
     */
    public void refreshContactStorage() {
        UMSRestInterface service = umsService;
        if (service == null) {
            return;
        }
        try {
            // Time 0 asks for the whole storage. The call executes synchronously, so the caller's
            // thread waits for the network.
            Response<ContactStorageResponse> response = service.getContactStorage(0).execute();
            if (response.isSuccessful()) {
                handleContactStorage(response.body());
            }
        } catch (IOException e) {
            AppLogger.logException(TAG, "Contact storage request failed", e);
        }
    }

    public void fetchContactStorage(long timestamp) {
        UMSRestInterface service = umsService;
        if (service == null) {
            return;
        }
        service.getContactStorage(timestamp).enqueue(new Callback<ContactStorageResponse>() {
            @Override
            public void onResponse(Call<ContactStorageResponse> call, final Response<ContactStorageResponse> response) {
                if (response.isSuccessful()) {
                    // Parsing and storing run on a new thread rather than the Retrofit callback
                    // thread.
                    new Thread() {
                        @Override
                        public void run() {
                            handleContactStorage(response.body());
                        }
                    }.start();
                }
            }

            @Override
            public void onFailure(Call<ContactStorageResponse> call, Throwable t) {
                AppLogger.logException(TAG, "Contact storage request failed", t);
            }
        });
    }

    private void handleContactStorage(ContactStorageResponse response) {
        // An error answer or an empty storage changes nothing, not even the sync time.
        if (response == null || response.isErrorResponse() || TextUtils.isEmpty(response.getContactStorage())) {
            return;
        }
        try {
            ContactsHolder holder = ContactsManager.getInstance().parseContactStorage(response.getContactStorage());
            if (holder != null) {
                ContactsManager.getInstance().saveContactStorage(holder);
                // The sync time follows the server timestamp, else the current time. After that,
                // the vCards and presence of the stored contacts are refreshed.
                PreferenceUtil.putUserLong("KEY_LAST_CONTACT_SYNC",
                        response.getTimestamp() > 0 ? response.getTimestamp() : System.currentTimeMillis());
                syncContactDetails();
            }
        } catch (Exception e) {
            // Any failure while parsing or saving is only logged and leaves the previous sync
            // time.
            AppLogger.logException(TAG, "Contact storage not stored", e);
        }
    }

    public void setContactStorage(String timestamp, String contactStorage, Callback<UMSResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        enqueue(service.setContactStorage(getCurrentJid(), new SetContactStorageRequest(timestamp, contactStorage)), callback);
    }

    /**
     * Fetches the vCards and presence of the stored contacts, on a thread of its own: the caller
     * may be the upload callback a contact-storage writer waits for while it holds the database
     * transaction (ContactsManager.saveStorageSection), so the contacts are read once that ends.
     */
    public void syncContactDetails() {
        final DatabaseManager db = ((IrisApp) appContext).getDatabaseManager();
        if (db == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Collects each distinct, non-empty resolved IM id of the stored contacts.
                List<String> jids = new ArrayList<>();
                for (org.belrito.iris.datamodel.db.Contact contact : db.getAllContacts()) {
                    String jid = contact.getResolvedImpId();
                    if (!TextUtils.isEmpty(jid) && !jids.contains(jid)) {
                        jids.add(jid);
                    }
                }
                if (!jids.isEmpty()) {
                    // Both fetches are asynchronous. The presence list fetchPresences returns is
                    // not used here.
                    fetchVCards(jids, false);
                    PresenceManager.getInstance().fetchPresences(jids, null);
                }
            }
        }.start();
    }

    public void subscribePresence(String jid) {
        UMSRestInterface service = umsService;
        if (service == null || TextUtils.isEmpty(jid)) {
            return;
        }
        // Empty ids are ignored, and the answer is only logged.
        enqueue(service.addPresenceSubscription(udid(), jid), null);
    }

    // endregion

    // region presence

    public void getPresenceInfo(List<String> jids, Callback<PresenceInfoResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        PresenceInfoRequest request = new PresenceInfoRequest(jids);
        // With presence aggregation on, the V2 call is used. Both calls return a
        // PresenceInfoResponse.
        enqueue(FeatureFlags.getInstance().isPresenceAggregation() ? service.getV2PresenceInfo(request)
                : service.getPresenceInfo(request), callback);
    }

    /**
     * Reads the own presence into PresenceManager, then answers the callback.
     */
    public void getUserPresence(final Callback callback) {
        getPresenceInfo(Collections.singletonList(getCurrentJid()), new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                PresenceInfoResponse body = response.body();
                // Only the first user of a non-empty answer becomes the user's own presence. The
                // callback still receives the full response.
                if (body != null && body.getUsers() != null && !body.getUsers().isEmpty()) {
                    PresenceManager.getInstance().setPresence(body.getUsers().get(0));
                }
                if (callback != null) {
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(call, t);
                }
            }
        });
    }

    public void setSuperPresence(PresenceType type, PresenceBean presence, Callback<UMSResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        Call<UMSResponse> call;
        // V4 sends all V3 fields plus alert-me-first. Any other type sends only the show value and
        // the text.
        if (type == PresenceType.SuperPresenceV4) {
            ShowPresenceRequestV4 request = new ShowPresenceRequestV4();
            request.setShow(presence.getShow());
            request.setText(presence.getStatus());
            request.setExpirationDate(presence.getExpTime());
            request.setRingsplash(presence.isRingSplash());
            request.setXfernumber(presence.getAttendantNumber());
            request.setAlertMeFirst(presence.getAlertMeFirst());
            call = service.showSuperPresenceV4(udid(), request);
        } else if (type == PresenceType.SuperPresenceV3) {
            ShowPresenceRequestV3 request = new ShowPresenceRequestV3();
            request.setShow(presence.getShow());
            request.setText(presence.getStatus());
            request.setExpirationDate(presence.getExpTime());
            request.setRingsplash(presence.isRingSplash());
            request.setXfernumber(presence.getAttendantNumber());
            call = service.showSuperPresenceV3(udid(), request);
        } else {
            ShowPresenceRequest request = new ShowPresenceRequest();
            request.setShow(presence.getShow());
            request.setText(presence.getStatus());
            call = service.showSuperPresence(udid(), request);
        }
        enqueue(call, callback);
    }

    public void setSuperPresenceLocation(PresenceBean.Location2 location, Callback<UMSResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        enqueue(service.setSuperPresenceLocation(udid(), new LocationRequest(location)), callback);
    }

    public void setSuperPresenceLocationText(LocationTextRequest request, Callback<UMSResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        enqueue(service.setSuperPresenceLocationText(udid(), request), callback);
    }

    public void setSuperPresenceFreeText(String text, Callback<UMSResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        enqueue(service.setSuperPresenceFreeText(udid(), new FreeTextRequest(text)), callback);
    }

    public void deleteSuperPresence(PresenceDeleteType type, Callback<UMSResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        String udid = udid();
        Call<UMSResponse> call;
        switch (type) {
            case DeleteLocation:
                call = service.deleteSuperPresenceLocation(udid);
                break;
            case DeleteFreeText:
                call = service.deleteSuperPresenceFreeText(udid);
                break;
            case DeletePresenceV3:
                call = service.deleteSuperPresenceV3(udid);
                break;
            case DeletePresenceV4:
                call = service.deleteSuperPresenceV4(udid);
                break;
            // DeletePresence uses the base delete call.
            default:
                call = service.deleteSuperPresence(udid);
                break;
        }
        enqueue(call, callback);
    }

    // endregion

    // region rooms

    public void createRoom(String ownerJid) {
        UMSRestInterface service = umsService;
        if (service == null) {
            return;
        }
        // The result is only logged, and the caller gets no callback.
        enqueue(service.createRoomJid(udid(), new MUCCreateRoom(ownerJid)), HttpManager.<CreateRoomResponse>logging("Room create"));
    }

    public void getMucQueue(Callback<MUCQueueResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        enqueue(service.getMUCQueue(udid()), callback);
    }

    public void getActiveRoomList(Callback<MUCRoomListResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        enqueue(service.getActiveRoomList(udid()), callback);
    }

    public void joinRoom(String room, MUCJoinRoomRequest request, Callback<UMSResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        enqueue(service.joinRoom(udid(), room, request), callback);
    }

    public void leaveRoom(String room, Callback<UMSResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        enqueue(service.leaveRoom(udid(), room), callback);
    }

    /**
     * Unlike most calls here, the device id comes from the caller instead of udid().
     */
    public void getRoomConfiguration(String udid, String room, Callback<MUCRoomConfigResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        enqueue(service.getRoomConfiguration(udid, room), callback);
    }

    public void getParticipantList(String room, Callback<MUCParticipantList> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        enqueue(service.getParticipantList(udid(), room), callback);
    }

    /**
     * Authorisation also takes the device id from the caller.
     */
    public void authoriseJoinRoom(String udid, String room, AuthoriseMUCJoinRoomRequest request, Callback<UMSResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        enqueue(service.authoriseToJoinRoom(udid, room, request), callback);
    }

    public void acceptSubscriber(String udid, String room, String subscriberJid, MUCGuestRequest request, Callback<UMSResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        enqueue(service.acceptSubscriber(udid, room, subscriberJid, request), callback);
    }

    public void rejectSubscriber(String udid, String room, String subscriberJid, MUCGuestRequest request, Callback<UMSResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        enqueue(service.rejectSubscriber(udid, room, subscriberJid, request), callback);
    }

    public void acceptGuest(String room, String guestJid, MUCGuestRequest request, Callback<UMSResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        // Guest answers use this device's own udid.
        enqueue(service.acceptGuestUser(udid(), room, guestJid, request), callback);
    }

    public void rejectGuest(String room, String guestJid, MUCGuestRequest request, Callback<UMSResponse> callback) {
        UMSRestInterface service = umsService;
        if (service == null) {
            failUnavailable(callback);
            return;
        }
        enqueue(service.rejectGuestUser(udid(), room, guestJid, request), callback);
    }

    // endregion
}
