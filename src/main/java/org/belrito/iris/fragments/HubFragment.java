/*
 * Hosts a WebView that shows a remote hub page in one of two modes read from the fragment
 * arguments. Mode 15 configures the WebView and loads the settings page during setupViews. Mode 31
 * reuses a WebView cached by HubManager for the buddyId, or configures a fresh one, and loads only
 * when loadContextualPage is called with data. Before any load, refreshTokenIfNeeded may start a
 * token request instead; when the token arrives, requestHubToken's subscriber reloads the page for
 * the current mode, and on failure it shows an error page. The WebViewClient posts hubData into
 * each finished page, keeps the HubManager cache current, and on authentication errors for
 * currentUrl requests a token once before showing an error page.
 */
package org.belrito.iris.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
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
import com.ikusicloud.SmartParrot.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.core.HubManager;
import org.belrito.iris.datamodel.HubLoginToken;
import org.belrito.iris.util.IrisUtils;

import rx.Subscriber;

public class HubFragment extends ToolbarFragment {

    public static final String TAG = HubFragment.class.getSimpleName();

    private View rootView;

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Counts token refreshes started by auth failures on the main page. At 0 one refresh is
     * allowed; at 1 the next failure shows the error page. Only loads with pageReload false reset
     * it.
     */
    private AtomicInteger authRetryCount = new AtomicInteger();

    /**
     * True once a contextual page has finished loading or a cached WebView was adopted.
     * loadContextualPage then posts new data into the open page instead of loading the URL again.
     */
    private boolean contextualLoaded;
    /**
     * Last data given to loadContextualPage. It is inserted as-is as a JavaScript expression into
     * the postMessage call after each page finish, and reused when a token refresh reloads the
     * page.
     */
    private String hubData;
    private String buddyId;

    private int hubMode;
    /**
     * Full URL with query string of the last page load. The error handlers match failing URLs
     * against it case-insensitively to tell main-page errors from errors on other resources, and
     * it is the target-origin argument of postMessage.
     */
    private String currentUrl;

    /**
     * Set when a page starts and again when it finishes, so each logged duration runs from the
     * previous start or finish event.
     */
    private long pageStartTime = 0;

    public HubFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // getInt yields 0 when "mode" is absent, and then setupViews neither configures nor loads
        // the WebView.
        hubMode = args.getInt("mode");
        buddyId = args.getString("buddyId");

        //In settings mode the options menu is shown on phones only.
        if (hubMode == 15) {
            setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_uc_one_hub, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
        onLoadData();
        onBindViews();
        onSetupListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setupViews(View root) {
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        webView = (WebView) root.findViewById(R.id.webview);

        //First check if we can reuse existing webview.
        if (hubMode == 31) {
            WebView cachedWebView = HubManager.getInstance().getCachedWebView(buddyId);
            if (cachedWebView == null) {
                configureWebView();
            } else {
                ViewGroup rootViewGroup = (ViewGroup) webView.getParent();
                ViewGroup cachedParentViewGroup = (ViewGroup) cachedWebView.getParent();
                cachedParentViewGroup.removeView(cachedWebView);
                rootViewGroup.addView(cachedWebView);
                webView = cachedWebView;
                configureWebView();
                // Marks the adopted page as loaded, so the first loadContextualPage call only
                // posts data into it.
                contextualLoaded = true;
            }
        } else if (hubMode == 15) {
            configureWebView();
            // pageReload false means a missing or expired token starts a token request, and the
            // page is then loaded from the subscriber once the token arrives.
            loadSettingsPage(false);
        }
    }
    
    private void configureWebView(){
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // Multiple windows together with script-opened windows let the page's window.open calls
        // reach onCreateWindow below.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);

        // Uses a hardware layer on API 19 and above, and a software layer on older versions.
        if(Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                AppLogger.logDebug(TAG, "Hub::log Webview->Console sourceId:"+cm.sourceId()+"\nmsg:"+cm.message()+"\n line:"+cm.lineNumber());
                //Drop the cached webview when the page reports an error.
                if (cm.messageLevel() != null && cm.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)){
                    HubManager.getInstance().cacheWebView(null, buddyId);
                }
                // Returning true marks the console message as handled by this client.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // A popup gets a detached WebView that never shows content: any navigation in it
                // is handed to an external ACTION_VIEW intent limited to browsable handlers. The
                // new view is returned through the WebViewTransport carried in resultMsg, and
                // sendToTarget completes the window creation.
                WebView newWebview = new WebView(IrisUtils.getContext());
                newWebview.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                        Uri uri = request.getUrl();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(browserIntent);
                        return true;
                    }

                    // Older overload for platform versions that do not call the WebResourceRequest
                    // variant.
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Uri uri = Uri.parse(url);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(browserIntent);
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebview);
                resultMsg.sendToTarget();
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                AppLogger.logDebug(TAG, "onPageFinished, URL : " + stripQuery(url));
                long currentMillis = System.currentTimeMillis();
                // Example: a page started at 10000 ms and finished at 12345 ms gives 2345 ms,
                // logged as "2.345".
                long timeTaken = currentMillis - pageStartTime;
                pageStartTime = currentMillis;
                AppLogger.logDebug(TAG, "Hub::Log Progress bar Total time " + timeTaken / 1000 + "." + timeTaken % 1000);
                if(!TextUtils.isEmpty(url) && !url.equalsIgnoreCase("about:blank")) {
                    //post message to webpage once its loaded
                    String javascript = "javascript:window.postMessage(" + hubData + ",'" + currentUrl + "')";
                    webView.loadUrl(javascript);
                    contextualLoaded = true;
                    AppLogger.logDebug(TAG, "Hub::log Webview cache is enabled and updated the cache with webview");
                    HubManager.getInstance().cacheWebView(webView, buddyId);
                } else {
                    HubManager.getInstance().cacheWebView(null, buddyId);
                }
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AppLogger.logDebug(TAG, "onPageStarted : " + stripQuery(url));
                pageStartTime = System.currentTimeMillis();
                setProgressVisibility(View.VISIBLE);
                //A blank page is not cached.
                if (TextUtils.isEmpty(url) || url.equalsIgnoreCase("about:blank")){
                    HubManager.getInstance().cacheWebView(null, buddyId);
                    setProgressVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AppLogger.logDebug(TAG, "onReceivedSslError");
                super.onReceivedSslError(view, handler, error);
                //Do not call handler.proceed(SslError) or handler.cancel() as by default it will be cancelled.
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                AppLogger.logDebug(TAG, "onReceivedHttpAuthRequest");
                String existingUrl = view.getUrl();
                // Only the first challenge for the main page starts a token refresh. Later
                // challenges, or challenges while another URL is shown, get the base client's
                // default handling.
                if (authRetryCount.get() == 0 && existingUrl!= null && existingUrl.equalsIgnoreCase(currentUrl)) {
                    authRetryCount.incrementAndGet();
                    requestHubToken();
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String existingUrl = view.getUrl();
                if (existingUrl!= null && existingUrl.equalsIgnoreCase(currentUrl)) {
                    switch (errorCode){
                        case ERROR_PROXY_AUTHENTICATION:
                        case ERROR_AUTHENTICATION:
                            if (authRetryCount.get() == 0) {
                                authRetryCount.incrementAndGet();
                                requestHubToken();
                            } else {
                                String errorMsg = String.format(getString(R.string.hub_authentication_failed), IrisUtils.getContext().getString(R.string.UC_One_Hub));
                                showErrorPage(errorMsg);
                            }
                            break;
                        case ERROR_TIMEOUT:
                        case ERROR_HOST_LOOKUP:
                        case ERROR_CONNECT:
                            String errorMsg = String.format(getString(R.string.hub_not_reachable_error), IrisUtils.getContext().getString(R.string.UC_One_Hub));
                            showErrorPage(errorMsg);
                            break;
                        default:
                            break;
                    }
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // The failing URL comes from the request, falling back to the WebView's current
                // URL when the request carries none.
                String existingUrl = null;
                Uri uri = request.getUrl();
                if (uri != null){
                    existingUrl = uri.toString();
                } else {
                    existingUrl = view.getUrl();
                }
                // Without a response the status stays 0 and nothing below reacts. Only statuses
                // 401 and 403 are handled, with the same retry-once rule as the auth error codes.
                int statusCode = 0;
                if (errorResponse != null){
                    statusCode = errorResponse.getStatusCode();
                }
                if (existingUrl!= null && existingUrl.equalsIgnoreCase(currentUrl)) {
                    if (statusCode == 401 || statusCode == 403){
                        if (authRetryCount.get() == 0) {
                            authRetryCount.incrementAndGet();
                            requestHubToken();
                        } else {
                            String errorMsg = String.format(IrisUtils.getContext().getString(R.string.hub_authentication_failed), IrisUtils.getContext().getString(R.string.UC_One_Hub));
                            showErrorPage(errorMsg);
                        }
                    }
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Newer error callback with the same rules as the legacy one above. A null error
                // gives code 0, which falls into the ignored default case.
                String existingUrl = request.getUrl() != null ? request.getUrl().toString() : view.getUrl();
                int errorCode = 0;
                if (error != null){
                    errorCode = error.getErrorCode();
                }
                if (existingUrl!= null && existingUrl.equalsIgnoreCase(currentUrl)) {
                    switch (errorCode){
                        case ERROR_PROXY_AUTHENTICATION:
                        case ERROR_AUTHENTICATION:
                            if (authRetryCount.get() == 0) {
                                authRetryCount.incrementAndGet();
                                requestHubToken();
                            } else {
                                String errorMsg = String.format(IrisUtils.getContext().getString(R.string.hub_authentication_failed), IrisUtils.getContext().getString(R.string.UC_One_Hub));
                                showErrorPage(errorMsg);
                            }
                            break;
                        case ERROR_TIMEOUT:
                        case ERROR_HOST_LOOKUP:
                        case ERROR_CONNECT:
                            String errorMsg = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), IrisUtils.getContext().getString(R.string.UC_One_Hub));
                            showErrorPage(errorMsg);
                            break;
                        default:
                            break;
                    }
                } else {
                    super.onReceivedError(view, request, error);
                }
            }

        });    
    }
    
	private String stripQuery(String url) {
		if (url != null) {
			int index = url.indexOf('?');
			if (index != -1){
				url = url.substring(0, index);
			}
		}
		return url;
	}

	private void setProgressVisibility(int visibility) {
		progressBar.setVisibility(visibility);
	}

    public void onLoadData() {
		
	}

	public void onBindViews() {
		
	}

	public void onSetupListeners() {
		
	}

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener listener) {

    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // No menu item is consumed here.
        return false;
    }

    @Override
    protected void setNavigation(boolean justHideDirect, int iconId, View.OnClickListener listener) {

    }

    /**
     * Returns true when a token request was started, which tells the caller to stop loading. The
     * subscriber then reloads with pageReload true, which skips this check, so a reload cannot
     * start another request.
     */
    public boolean refreshTokenIfNeeded(boolean pageReload){
        //Unless reloading, request a new hub token when it is missing or expired.
        if (!pageReload && (HubManager.getInstance().getHubToken(true) == null
                || HubManager.getInstance().isTokenExpired())) {
            AppLogger.logDebug(TAG, "Hub::log Getting the new hub token either existing token might have expired or empty token");
            requestHubToken();
            // The progress bar stays visible while the token request runs; onPageFinished or the
            // subscriber's error path hides it.
            setProgressVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    public void loadSettingsPage(boolean pageReload) {
        // Without hub configuration the call does nothing.
        if(HubManager.getInstance().getHubConfigDetail() != null) {
            String settingsUrl = HubManager.getInstance().getHubConfigDetail().getHubButtonUrl();
            //Loading waits for a new hub token when it is missing or expired.
            if (TextUtils.isEmpty(settingsUrl) || refreshTokenIfNeeded(pageReload)){
                AppLogger.logDebug(TAG, "Not loading setting since URL is Null or Token is expired : " + settingsUrl);
                return;
            }

            Analytics.getInstance().trackScreen("Hub Settings");
            String additionalInformation = HubManager.getInstance().buildQueryParams(15);
            currentUrl = settingsUrl + "?" + additionalInformation;

            if (!pageReload){
                // A reload after a token refresh keeps the count at 1, so a second authentication
                // failure shows the error page rather than requesting another token.
                authRetryCount.set(0);
            }

            AppLogger.logDebug(TAG, "Hub::log loadSettingView : " + settingsUrl + additionalInformation);
            webView.loadUrl(currentUrl);
        }
    }

    public void loadContextualPage(String data, boolean pageReload)
    {
        // Stored first so that a reload after a token refresh, and the post after the page
        // finishes, both use this data.
        this.hubData = data;
        String hubGadgetUrl = HubManager.getInstance().getHubConfigDetail().getContextualGadgetUrl();
        //Loading waits for a new hub token when it is missing or expired.
        if (TextUtils.isEmpty(hubGadgetUrl) || refreshTokenIfNeeded(pageReload)){
            AppLogger.logDebug(TAG, "Not loading Contextual page since URL is Null or Token is expired : " + hubGadgetUrl);
            return;
        }

        // If the page is not loaded, the full URL is loaded and onPageFinished posts the data. If
        // it is loaded, the data is sent into the existing page with no reload.
        if(!contextualLoaded) {
            AppLogger.logDebug(TAG, "Hub contextual page not loaded, loading now.");
            Analytics.getInstance().trackScreen("Hub Contextual Gadget");
            String additionalInformation = HubManager.getInstance().buildQueryParams(31);
            currentUrl = hubGadgetUrl + "?" + additionalInformation;

            if (!pageReload){
                authRetryCount.set(0);
            }

            AppLogger.logDebug(TAG, "Hub::log loadContextualView :  " + hubGadgetUrl + additionalInformation);
            webView.loadUrl(currentUrl);
        }
        else {
            AppLogger.logDebug(TAG, "Hub::log contextual page loaded");
            setProgressVisibility(View.GONE);
            String additionalInformation = HubManager.getInstance().buildQueryParams(31);
            // currentUrl is rebuilt so the postMessage target origin and the error handlers' URL
            // match use the current query parameters.
            currentUrl = hubGadgetUrl + "?" + additionalInformation;
            String javascript = "javascript:window.postMessage(" + data + ",'" + currentUrl + "')";
            webView.loadUrl(javascript);
            AppLogger.logDebug(TAG, "Hub::log Post Message data to the loaded webPage");
        }
    }

    /**
     * Replaces the WebView content with a small HTML page showing the message. A null message is
     * concatenated as the text null. The page is loaded with no base or history URL and the
     * default MIME type.
     */
    public void showErrorPage(String errorMsg){
        AppLogger.logDebug(TAG, "Hub::log Loading error view with errorMessage (" + errorMsg + " )");
        //The message is HTML-escaped before it goes into the page.
        String safeErrorMsg = errorMsg != null ? TextUtils.htmlEncode(errorMsg) : null;
    	String error_html_head = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n\n<head>\n"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>" + "\n"
                + "<style>\n    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}\n" + "</style>\n" + "</head>\n";
    
    	String error_html_body =  "<body><div style=\"text-align:center;margin-top:2px;text-align:left;\">" + "<div>" 
        		+ "<p>" + safeErrorMsg + "</p></div>";
    	
     	String html = error_html_head + error_html_body;
     	webView.loadDataWithBaseURL(null, html, null, "utf-8", null);
    }

    /**
     * Asks HubManager to authenticate, and view work in the callbacks is wrapped in runOnUi.
     * onCompleted does nothing, and the token value is not used here: its arrival only triggers a
     * reload.
     */
    private void requestHubToken(){
        AppLogger.logDebug(TAG, "Hub::request for hub service");
        HubManager.getInstance().authenticateHubUser(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

                // The exception's message becomes the error page text, escaped by showErrorPage; a
                // null message shows as null.
                final String errorMsg = e.getMessage();
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        setProgressVisibility(View.GONE);
                        showErrorPage(errorMsg);
                    }
                });

                AppLogger.logDebug(TAG, "Hub::log Hub token error: " + errorMsg);
            }

            @Override
            public void onNext(Object hubLoginToken) {
                onTokenReceived((HubLoginToken) hubLoginToken);
            }

            public void onTokenReceived(HubLoginToken hubToken) {
                AppLogger.logDebug(TAG, "Hub::log hub token received");
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // Settings mode reloads with pageReload true, which skips the token check
                        // and keeps authRetryCount. Contextual mode clears contextualLoaded first,
                        // so the full URL is loaded with the saved hubData rather than only
                        // posting it.
                        if (hubMode == 15) {
                            loadSettingsPage(true);
                        } else if (hubMode == 31) {
                            contextualLoaded = false;
                            loadContextualPage(hubData, true);
                        }
                    }
                });
            }
        });
    }
}
