/*
 * Shows a call-settings web page inside a WebView. The page is fetched by the app itself, not by
 * the WebView: the session manager first supplies a token, then OkHttp POSTs a JSON body with
 * user, device, locale, branding and configured services and parameters, and the returned HTML is
 * loaded into the view. WebView callbacks compare each failing URL with the page URL recorded when
 * the page started loading. Authentication failures on that page get one retry, counted in a
 * shared counter. Connection failures and 5xx responses instead replace the content with an inline
 * HTML error page.
 */
package org.belrito.iris.fragments;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.ikusicloud.SmartParrot.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class WebCallSettingsFragment extends ToolbarFragment {
    /**
     * Log tag for every AppLogger call in this fragment.
     */
    public static final String TAG = WebCallSettingsFragment.class.getSimpleName();
    /**
     * Hosts both the fetched settings HTML and the inline error pages from showErrorPage.
     */
    private WebView webView;
    /**
     * One counter shared by every authentication-failure path: the WebView callbacks and the
     * POST's 401 branch. Each retries only while it is 0, then sets it to 1. Nothing here resets
     * it, so the single retry is spent for the life of the fragment instance.
     */
    private AtomicInteger retryCount = new AtomicInteger();
    private ProgressBar progressBar;
    private View rootView;
    /**
     * Set in onPageStarted. The error callbacks compare the failing URL with it, ignoring case, to
     * tell a main-page failure from a failed subresource.
     */
    private String pageUrl;
    /**
     * Built from the auth token on the request path. The success handler loads the HTML only when
     * this is non-null.
     */
    private String requestBody;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().trackScreen("Web Call Settings");
        // On tablets R.bool.isTablet is true, so the fragment registers no options menu there.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout params are not resolved
        // against container.
        rootView = inflater.inflate(R.layout.fragment_uc_one_hub, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupViews already starts the network load; the three init hooks after it have empty
        // bodies.
        setupViews(view);
        this.initData();
        this.initListeners();
        this.initLayout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setupViews(View root) {
        this.getToolbar();
        this.setHeader(this.getString(R.string.call_settings), null, null, null, null);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        webView = (WebView) root.findViewById(R.id.webview);
        // The WebView clients must be installed before the first load so that its start, finish
        // and error callbacks are seen.
        configureWebView();
        loadCallSettingsUrl();
    }

    private void configureWebView() {
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // Multiple-window support must be on for the WebView to call onCreateWindow below.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);
        // Uses a hardware layer from KitKat on and a software layer on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                AppLogger.logDebug(TAG, "Webview->Console sourceId:"+consoleMessage.sourceId()+"\nmsg:"+ consoleMessage.message() + "\n line:"+consoleMessage.lineNumber());
                // Returning true marks the console message as handled after it is logged here.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A popup request gets a new WebView handed back through the transport message.
                // The new view is never attached to parent or to the screen: the first url it
                // loads opens in the browser, as the hub's pop-up windows do.
                ViewGroup parent = (ViewGroup)webView.getParent();
                WebView newWebView = new WebView(IrisUtils.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Hands the URL to whatever activity handles ACTION_VIEW. Returning true
                        // keeps the hidden WebView from loading it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                });
                // Create dynamically a new view
                final WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                // The new view must be set on the transport before the message is sent;
                // sendToTarget then delivers it to the WebView that asked for the window.
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                AppLogger.logDebug(TAG, "onPageFinished, URL : " + url);
                // The progress bar shown when the fetch starts or a page starts stays up until a
                // page finishes or the fetch fails.
                setProgressVisible(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AppLogger.logDebug(TAG, "onPageStarted : " + url);
                // Every navigation, including a reload, overwrites the URL the error callbacks
                // match against.
                pageUrl = url;
                setProgressVisible(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                AppLogger.logDebug(TAG, "onReceivedSslError");
                // Defers to the default handling, which cancels the load.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                AppLogger.logDebug(TAG, "onReceivedHttpAuthRequest");
                String url = view.getUrl();
                // Retries only when the challenge is for the current page and no retry has been
                // spent; otherwise it shows the authentication-failed page.
                if (retryCount.get() == 0 && url != null && url.equalsIgnoreCase(pageUrl)) {
                    retryCount.incrementAndGet();
                    // A retry repeats the whole sequence of authentication, POST and HTML load,
                    // not a WebView reload.
                    loadCallSettingsUrl();
                } else {
                    // Fills the screen name into the format string of the authentication-failed
                    // message.
                    String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_authentication_failed), IrisUtils.getContext().getString(R.string.call_settings));
                    showErrorPage(errorMessage);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AppLogger.logDebug(TAG, "onReceivedError");
                AppLogger.logDebug(TAG,"Error Code: "+errorCode+" Description: "+description);
                String url = view.getUrl();
                // Failures of any other URL go to the default handling.
                if (url != null && url.equalsIgnoreCase(pageUrl)) {
                    if (errorCode == WebViewClient.ERROR_AUTHENTICATION || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION ) {
                        if(retryCount.get() == 0) {
                            retryCount.incrementAndGet();
                            loadCallSettingsUrl();
                        } else {
                            String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_authentication_failed), IrisUtils.getContext().getString(R.string.call_settings));
                            showErrorPage(errorMessage);
                        }
                    } else if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT){
                        String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), IrisUtils.getContext().getString(R.string.call_settings));
                        showErrorPage(errorMessage);
                    }
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                AppLogger.logDebug(TAG, "onReceivedError M");
                if (error != null) {
                    AppLogger.logDebug(TAG,"Error Code: "+error.getErrorCode()+" Description: "+error.getDescription());
                }
                // The failed request's own url, so that a failed image or script is not taken for
                // the page.
                String url = request.getUrl() != null ? request.getUrl().toString() : view.getUrl();
                int errorCode =(error != null) ? error.getErrorCode() : 0;
                if (url != null && url.equalsIgnoreCase(pageUrl)) {
                    if (errorCode == WebViewClient.ERROR_AUTHENTICATION || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                        if (retryCount.get() == 0) {
                            retryCount.incrementAndGet();
                            loadCallSettingsUrl();
                        } else {
                            String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_authentication_failed), IrisUtils.getContext().getString(R.string.call_settings));
                            showErrorPage(errorMessage);
                        }
                    } else if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT) {
                        String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), IrisUtils.getContext().getString(R.string.call_settings));
                        showErrorPage(errorMessage);
                    }
                } else {
                    super.onReceivedError(view, request, error);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                AppLogger.logDebug(TAG, "onReceivedHttpError");
                if (errorResponse != null) {
                    AppLogger.logDebug(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                }
                // Falls back to the view's current URL when the request carries none.
                Uri uri = request.getUrl();
                String url;
                if (uri != null) {
                    url = uri.toString();
                } else {
                    url = view.getUrl();
                }
                // A missing response becomes status 0, which matches no branch.
                int statusCode = (errorResponse != null) ? errorResponse.getStatusCode() : 0;
                if (url != null && url.equalsIgnoreCase(pageUrl)) {
                    // 401 and 403 get the single retry; 500 to 599 show the unreachable page. Any
                    // other status, such as 404, is only logged.
                    if (statusCode == 401 || statusCode == 403) {
                        if (retryCount.get() == 0) {
                            retryCount.incrementAndGet();
                            loadCallSettingsUrl();
                        } else {
                            String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_authentication_failed), IrisUtils.getContext().getString(R.string.call_settings));
                            showErrorPage(errorMessage);
                        }
                    } else if (statusCode >= 500 && statusCode <= 599) {
                        String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), IrisUtils.getContext().getString(R.string.call_settings));
                        showErrorPage(errorMessage);
                    }
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }
        });
    }

    public void showErrorPage(String errorMessage) {
        AppLogger.logDebug(TAG, "Hub::log Loading error view with errorMessage ("+errorMessage+" )");
        // The message is HTML-encoded, so markup in server error text shows as literal characters.
        // String.valueOf turns a null message into the text "null".
        String htmlData = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "\n" +
                "<head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n" +
                "<style>\n" +
                "    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body><div style=\"text-align:center;margin-top:2px;text-align:left;\"><div><p>"+TextUtils.htmlEncode(String.valueOf(errorMessage))+"</p></div>";

        // A null MIME type lets the WebView fall back to its default of text/html. The data is
        // read as a URL, so '%' and '#' are escaped; a bare '#' would end it.
        webView.loadData(htmlData.replace("%", "%25").replace("#", "%23"), null, null);
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    private void setProgressVisible(int visible) {
        progressBar.setVisibility(visible);
    }

    /**
     * These three hooks run after setupViews in onViewCreated and currently do nothing.
     */
    public void initData() {
    }

    public void initListeners() {
    }

    public void initLayout() {
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener listener) {
        // Inflates the main menu, prepares its items at once, and sets the back-arrow icon with no
        // click listener of its own.
        baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        baseDialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, (View.OnClickListener) null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Routes toolbar menu clicks through the fragment's standard options-menu handler.
        return this.onOptionsItemSelected(item);
    }

    /**
     * Casts the host activity to HomeScreenActivity, so any other host throws ClassCastException.
     * The icon argument is ignored, and the arrow drawable is always used.
     */
    @Override
    protected void setNavigation(boolean handlingMenu, int icon, View.OnClickListener listener) {
        ((HomeScreenActivity) this.getActivity()).configureHomeButton(handlingMenu, listener, R.drawable.action_top_nav_arrow);
    }


    /**
     * Chooses the endpoint: the string resource in ML mode, otherwise the URL from the downloaded
     * config details. Called on first setup and by every retry path.
     */
    private void loadCallSettingsUrl() {
        String currentUrl;
        if(IrisUtils.isMlMode()) {
            currentUrl = getString(R.string.webCallSettingsUrl);
        } else {
            currentUrl = HttpManager.getInstance().getConfigDetails().getWebCallSettingsUrl();
        }
        fetchCallSettings(currentUrl);
    }

    private void fetchCallSettings(final String currentUrl) {
        // When offline, shows the unreachable page directly without trying authentication.
        if(!NetworkStatus.getInstance().isConnected(IrisUtils.getContext())) {
            AppLogger.logDebug(TAG, "no internet connection");
            String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), IrisUtils.getContext().getString(R.string.call_settings));
            showErrorPage(errorMessage);
        } else {
            AppLogger.logDebug(TAG, "fetch login token");
            setProgressVisible(View.VISIBLE);
            // authenticateHub emits a token, and flatMap turns that token into the POST
            // observable.
            Observable<String> observable = XsiSessionManager.getInstance().authenticateHub();
            Observable<String> callSettingsDataobservable = observable.flatMap(new Func1<String,Observable<String>>() {
                @Override
                public Observable<String> call(String authenticateToken) {
                    Observable<String> result = null;
                    // Only a non-empty token builds a request; otherwise result stays null.
                    if(!TextUtils.isEmpty(authenticateToken)) {
                        AppLogger.logDebug(TAG, "Hub::log authenticateHubUser token received");
                        requestBody = buildCallSettingsParams(authenticateToken);
                        result = Observable.create(
                                subscriber -> {
                                    // Cookies are kept in shared preferences through the WebView's
                                    // context, so they persist across fragment instances.
                                    okhttp3.CookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(webView.getContext()));
                                    OkHttpClient.Builder builder = IrisUtils.createClientBuilder(HttpManager.getInstance().getHttpClientBuilder());
                                    // Automatic redirects are off so that the 301, 302 and 307
                                    // branch below can repeat the POST itself against Location.
                                    OkHttpClient httpClient = builder.cookieJar(cookieJar).followRedirects(false).build();
                                    // POSTs the JSON body as UTF-8 with the protocol-version and
                                    // user-agent headers.
                                    Request request = new Request.Builder().url(currentUrl).post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody))
                                            .addHeader("X-BELRITO-PROTOCOL-VERSION", getString(R.string.x_belrito_protocol_version))
                                            .addHeader("User-Agent", IrisUtils.getUserAgent()).build();
                                    try {
                                        // A blocking call, run off the main thread by the IO
                                        // scheduler set below.
                                        Response response = httpClient.newCall(request).execute();

                                        if (!response.isSuccessful()) {
                                            // On 401 the first time, a new full load begins from
                                            // here through loadCallSettingsUrl.
                                            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                                // Retry once on an unauthorized response
                                                if (retryCount.get() == 0) {
                                                    retryCount.incrementAndGet();
                                                    loadCallSettingsUrl();
                                                } else {
                                                    subscriber.onError(new Exception(response.message()));
                                                }
                                            } else if (response.code() == HttpURLConnection.HTTP_MOVED_PERM || response.code() == HttpURLConnection.HTTP_MOVED_TEMP || response.code() == 307) {
                                                String newLocation = response.header("Location");
                                                AppLogger.logDebug(TAG, "URL Redirect " + response.code() + " new location " + newLocation);
                                                if (newLocation != null && !newLocation.equalsIgnoreCase(currentUrl)) {
                                                    fetchCallSettings(newLocation);
                                                    return;
                                                }
                                            }
                                            // Other failures end the stream with the HTTP reason
                                            // phrase, which the error handler shows as the page
                                            // text.
                                            subscriber.onError(new Exception(response.message()));
                                        } else {
                                            // The whole body is read as one string and emitted as
                                            // the single item before completion.
                                            String data = response.body().string();
                                            subscriber.onNext(data);
                                            subscriber.onCompleted();
                                        }
                                    } catch (IOException e1) {
                                        AppLogger.logException(TAG, e1.getMessage(), e1);
                                        subscriber.onError(e1);
                                    }
                                });
                    }
                    return result;
                }
            });
            // Subscription work goes to the RxJava IO scheduler, and results are delivered on the
            // Android main thread.
            callSettingsDataobservable = callSettingsDataobservable.subscribeOn(rx.schedulers.Schedulers.io());
            callSettingsDataobservable = callSettingsDataobservable.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
            callSettingsDataobservable.subscribe(data -> runOnUi(new Runnable() {
                @Override
                public void run() {
                    if(requestBody != null) {
                        // currentUrl serves as both base URL and history URL, so relative links in
                        // the returned HTML resolve against the server address.
                        webView.loadDataWithBaseURL(currentUrl, data, "text/html", "UTF-8", currentUrl);
                    }
                }
            }), error -> runOnUi(() -> {
                // Hides the progress bar and shows the error's message as the page text.
                AppLogger.logException(TAG, error.getMessage(), error);
                setProgressVisible(View.GONE);
                showErrorPage(error.getMessage());
            }));
        }
    }

    /**
     * Builds the POST body. A JSONException stops filling at the failing step, but the object
     * built so far is still returned. For example, if branding fails, userId, authorization and
     * the other earlier fields are still sent.
     */
    private String buildCallSettingsParams(String token) {
        JSONObject request = new JSONObject();
        try {
            request.put("userId", XsiSessionManager.getInstance().getLoginCredentials().getUserId());
            // The token is sent inside the body with a fixed scheme prefix, not as an HTTP header.
            request.put("authorization", "BroadWorksSSO " + token );
            request.put("appName", getString(R.string.internal_app_name));
            request.put("appVersion", getString(R.string.internal_app_version));
            // An unset phone-number preference is sent as an empty string.
            request.put("deviceMobileNo", PreferenceUtil.getUserString("uPhoneNo", ""));
            request.put("language", Locale.getDefault().toString());
            // Tablets report android_Tab and phones android_Mob, decided by the same isTablet flag
            // as the options menu.
            request.put("platform", getResources().getBoolean(R.bool.isTablet)?"android_Tab":"android_Mob");
            addServices(request);

            JSONObject branding = new JSONObject();
            //Add font detail
            TypedArray a = getActivity().obtainStyledAttributes(R.style.AppTheme, new int[] { android.R.attr.fontFamily });
            branding.put("fontStyle", a.getString(0));
            // The TypedArray must be recycled after use.
            a.recycle();

            //Add font Size
            JSONObject fontSize = new JSONObject();
            // Converts each dimension from pixels to scale-independent units. For example, 48 px
            // at a scaledDensity of 3.0 is sent as 16.0.
            fontSize.put("RestrictiveButtonStyle", getResources().getDimension(R.dimen.RestrictiveButtonStyle)/getResources().getDisplayMetrics().scaledDensity);
            fontSize.put("RestrictiveLabelStyle",getResources().getDimension(R.dimen.RestrictiveLabelStyle)/getResources().getDisplayMetrics().scaledDensity);
            fontSize.put("RestrictiveSmallLabelStyle", getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle)/getResources().getDisplayMetrics().scaledDensity);
            branding.put("fontSize", fontSize);

            //Add Color
            JSONObject color = new JSONObject();
            // Each color resource is sent under its own name as a hex string from
            // IrisUtils.getHexColor.
            color.put("PrimaryButton", IrisUtils.getHexColor(R.color.PrimaryButton));
            color.put("ContentBackground", IrisUtils.getHexColor(R.color.ContentBackground));
            color.put("ControlBackground", IrisUtils.getHexColor(R.color.ControlBackground));
            color.put("PrimaryBackground", IrisUtils.getHexColor(R.color.PrimaryBackground));
            color.put("PrimaryText", IrisUtils.getHexColor(R.color.PrimaryText));
            color.put("PrimaryContentText", IrisUtils.getHexColor(R.color.PrimaryContentText));
            color.put("SecondaryContentText", IrisUtils.getHexColor(R.color.SecondaryContentText));
            color.put("TertiaryContentText", IrisUtils.getHexColor(R.color.TertiaryContentText));
            color.put("DimmedText", IrisUtils.getHexColor(R.color.DimmedText));
            color.put("Separators", IrisUtils.getHexColor(R.color.Separators));
            color.put("SymbolicGreen", IrisUtils.getHexColor(R.color.SymbolicGreen));
            color.put("SymbolicRed", IrisUtils.getHexColor(R.color.SymbolicRed));
            branding.put("color", color);

            request.put("branding", branding);
            // Added last, so a configured parameter whose key matches an earlier field, such as
            // language, replaces that field's value.
            addParameters(request);
        } catch(JSONException exceptoin) {
            AppLogger.logException(TAG, "Error while create call settings param", exceptoin);
        }
        return request.toString();
    }

    /**
     * Adds a services array of name and visible pairs. When the config or its list is null or
     * empty, the services key is left out entirely.
     */
    private void addServices(JSONObject request) {
        ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
        if(configDetailsBean != null) {
            List<ServiceSettings> services = configDetailsBean.getServices();
            if(services != null &&  services.size() > 0) {
                JSONArray serviceJsonArray;
                try {
                    serviceJsonArray = new JSONArray();
                    String name;
                    boolean visible;
                    for (ServiceSettings service : services) {
                        try {
                            name = service.getName();
                            visible = service.isVisible();
                            JSONObject serviceJson = new JSONObject();
                            serviceJson.put("name", name);
                            serviceJson.put("visible", visible);
                            serviceJsonArray.put(serviceJson);
                        } catch (JSONException excpetion) {
                            AppLogger.logException(TAG, excpetion.getMessage(), excpetion);
                        }
                    }
                    request.put("services", serviceJsonArray);
                } catch (JSONException excpetion) {
                    AppLogger.logException(TAG, excpetion.getMessage(), excpetion);
                }
            }
        }
    }

    /**
     * Copies each configured key and value into the top level of the request, converted by its
     * declared type.
     */
    private void addParameters(JSONObject request) {
        ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
        if(configDetailsBean!= null) {
            List<CallSettingParameter> parameters = configDetailsBean.getParameters();
            if(parameters != null && parameters.size() > 0) {
                for (CallSettingParameter parameter : parameters) {
                    try {
                        String key = parameter.getKey();
                        String value = parameter.getValue();
                        String datType = parameter.getType();
                        // Entries with a null value or a null type are skipped.
                        if (value != null && datType != null) {
                            // The type is matched case-insensitively: "Boolean" with value "true"
                            // gives JSON true, while "yes" parses to false. An unknown type is
                            // sent as the raw string.
                            switch (datType.toLowerCase()) {
                                case "boolean":
                                    request.put(key, Boolean.parseBoolean(value));
                                    break;
                                case "integer":
                                    request.put(key, Long.parseLong(value));
                                    break;
                                case "decimal":
                                    // A value such as "NaN" parses, but org.json rejects
                                    // non-finite doubles with a JSONException. That exception is
                                    // caught below, so only this entry is dropped.
                                    request.put(key, Double.parseDouble(value));
                                    break;
                                default:
                                    request.put(key, value);
                            }
                        }
                    } catch (JSONException excpetion) {
                        AppLogger.logException(TAG, excpetion.getMessage(), excpetion);
                    }
                }
            }
        }
    }
}
