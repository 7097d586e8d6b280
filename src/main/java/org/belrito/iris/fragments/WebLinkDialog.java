package org.belrito.iris.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.LinkBean;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callback.VoidCallback;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.util.IrisUtils;

/**
 * Web link dialog fragment
 */
public class WebLinkDialog extends BaseDialogFragment implements
        DialogInterface.OnDismissListener, View.OnClickListener, VoidCallback {

    /**
     * Tag for this fragment
     */
    public static final String TAG = WebLinkDialog.class.getSimpleName();

    /**
     * Root view of the dialog
     */
    private View rootView;

    /**
     * Toolbar title view
     */
    private TextView toolbarTitle;

    /**
     * Action button on Toolbar.
     */
    private ImageView actionButton2;

    /**
     * Title of the link
     */
    private String title;

    /**
     * Embedded webView for display context
     */
    private WebView webView;

    /**
     * Progress bar
     */
    private ProgressBar progressBar3;

    /**
     * Error flag
     */
    private boolean loadError;

    /**
     * Whether a retry after an auth failure has been attempted.
     */
    private boolean authRetried;

    /**
     * Url of the last page started
     */
    private String lastPageUrl;

    /**
     * Url last requested to load.
     */
    private String currentUrl;

    /**
     * Link for hub url
     */
    private LinkBean.Link link;

    /**
     * Fallback link with error scenario
     */
    private LinkBean.Link fallbackLink;

    /**
     * This listener will be called when dialog dismissed.
     */
    private VoidCallback dismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (link == null) {
            dismiss();
        } else {
            title = link.getTitle();
            setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
            Analytics.getInstance().trackScreen("Web Link");
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_web_link_veiw, null, false);

        //set dismiss listener
        getDialog().setOnDismissListener(this);
        Toolbar toolbar = rootView.findViewById(R.id.content_tool_bar);
        setToolbar(toolbar);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recreated by the system without its link: dismissed in onCreate, nothing to show.
        if (link == null) {
            return;
        }
        initViews(view);
        setupUi();
        setupData();
        setupActions();
    }

    /**
     * Initialize root {@link View}.
     *
     * @param root {@link View}
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    @SuppressWarnings({"deprecation"})
    public void initViews(View root) {
        toolbarTitle = root.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);

        actionButton2 = root.findViewById(R.id.toolbar_action_btn);
        IrisUtils.tintImageView(actionButton2, R.color.ContentBackground);
        actionButton2.setOnClickListener(this);

        ImageView close = root.findViewById(R.id.toolbar_close);
        IrisUtils.tintImageView(close, R.color.ContentBackground);

        close.setOnClickListener(this);
        progressBar3 = root.findViewById(R.id.progressBar);
        webView = root.findViewById(R.id.webview);

        if (link.isKeepLoaded()) {
            actionButton2.setVisibility(View.VISIBLE);
            WebView cache = IrisUtils.getCachedWebView(link.getUrl());
            if (cache != null) {
                AppLogger.logDebug(TAG, "Load view from cache");
                ViewGroup parent = (ViewGroup) webView.getParent();
                ViewGroup cacheParent = (ViewGroup) cache.getParent();
                cacheParent.removeView(cache);
                parent.addView(cache);
                webView = cache;
                setupWebViewClients();
                if (link.isUsePageTitle() && !TextUtils.isEmpty(webView.getTitle())) {
                    toolbarTitle.setText(webView.getTitle());
                }
                return;
            }
        } else {
            actionButton2.setVisibility(View.GONE);
        }

        loadWebView();

    }

    /**
     * Setup WebView
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @SuppressWarnings({"deprecation"})
    private void loadWebView() {
        AppLogger.logDebug(TAG, "initialize WebView");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setupWebViewClients();

        if (!NetworkStatus.getInstance().isNetworkAvailable(IrisUtils.getContext())) {
            AppLogger.logDebug(TAG, "no internet connection");
            String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), title);
            showErrorPage(errorMessage);
        } else {
            ((HomeScreenActivity) getActivity()).openWebLink(link, false, true);

        }
    }

    /**
     * Setup web chrome and webview client.
     */
    private void setupWebViewClients() {
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                AppLogger.logDebug(TAG, "Webview->Console sourceId:" + consoleMessage.sourceId() + "\n" +
                        "msg:" + consoleMessage.message() + "\n line:" + consoleMessage.lineNumber());
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {

                WebView newWebView = new WebView(getActivity());
                // The new window is never shown: the first url it loads opens in the browser, as
                // the hub's pop-up windows do.
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });
        // Bind WebView client for the web link.
        webView.setWebViewClient(new WebViewClient() {

            /**
             * Callback to override url loading
             *
             * @param view {@link WebView} object
             * @param url  {@link String} url to load
             * @return {@link Boolean}  value
             */
            @SuppressWarnings({"deprecation"})
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLogger.logDebug(TAG, "OverrideUrlLoading, URL : " + url);
                return (handleUrlOverride(url, webView) ? true : super.shouldOverrideUrlLoading(view, url));
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {

                if (request != null && request.getUrl() != null) {
                    String url = request.getUrl().toString();
                    AppLogger.logDebug(TAG, "LP OverrideUrlLoading, URL : " + url);

                    if (handleUrlOverride(url, WebLinkDialog.this.webView)) {
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(webView, request);
            }


            /**
             * Page has been loaded successfully
             * @param view {@link WebView} object
             * @param url {@link String} url of the page loaded.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                AppLogger.logDebug(TAG, "onPageFinished, URL : " + url);
                if (!loadError) {
                    if (link.isUsePageTitle() && !TextUtils.isEmpty(view.getTitle())) {
                        toolbarTitle.setText(view.getTitle());
                    }
                    if (link.isKeepLoaded()) {

                        AppLogger.logDebug(TAG, "Persistent view is enabled and updated the cache with webview");
                        IrisUtils.cacheWebView(webView, link.getUrl());
                    }
                } else {
                    if (link.isKeepLoaded()) {
                        AppLogger.logDebug(TAG, "Persistent view removed form cache");
                        IrisUtils.cacheWebView(null, link.getUrl());
                    }
                }
                setProgressVisibility(View.GONE);

            }

            /**
             * Started loading the new page.
             * @param view {@link WebView} object
             * @param url {@link String} url loaded.
             * @param favicon {@link Bitmap} favIcon.
             */
            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                AppLogger.logDebug(TAG, "onPageStarted : " + url);
                authRetried = false;
                lastPageUrl = url;

                if (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase("about:blank")) {
                    loadError = false;
                }
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                loadError = true;
                AppLogger.logDebug(TAG, "onReceivedSslError");
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                AppLogger.logDebug(TAG, "onReceivedHttpAuthRequest");
                //Let app does not handle.
                loadError = true;
                String url = view.getUrl();
                boolean handled = handleAuthFailure(url);
                if (!handled) {
                    String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_authentication_failed), title);
                    showErrorPage(errorMessage);
                }

            }

            /**
             * Legacy error callback.
             *
             * @param view      {@link WebView} object
             * @param errorCode {@link Integer} code describing the error.
             * @param description description of the error.
             * @param failingUrl url that failed to load.
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AppLogger.logDebug(TAG, "onReceivedError");
                AppLogger.logDebug(TAG, "Error Code: " + errorCode + " Description: " + description);
                loadError = true;

                String url = view.getUrl();
                if (url != null && url.equalsIgnoreCase(lastPageUrl)) {

                    if (errorCode == WebViewClient.ERROR_AUTHENTICATION ||
                            errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                        //Auth failed
                        String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_authentication_failed), title);
                        showErrorPage(errorMessage);
                    } else if (errorCode == WebViewClient.ERROR_CONNECT ||
                            errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                            errorCode == WebViewClient.ERROR_TIMEOUT) {
                        //host not reachable.
                        String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), title);
                        showErrorPage(errorMessage);
                    }


                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

            }

            /**
             * SDK version 23 and above
             *
             * @param view          {@link WebView} object
             * @param request       {@link WebResourceRequest} request object which has all info
             * @param errorResponse {@link WebResourceResponse} response with the HTTP error status.
             */
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                AppLogger.logDebug(TAG, "onReceivedHttpError");

                if (errorResponse != null) {
                    AppLogger.logDebug(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                }
                loadError = true;
                String url = null;
                int errorStatusCode = 0;

                Uri uri = request.getUrl();
                if (uri != null) {
                    url = uri.toString();
                } else {
                    url = view.getUrl();
                }

                if (errorResponse != null) {
                    errorStatusCode = errorResponse.getStatusCode();
                }

                if (errorStatusCode == 401) {
                    //auth error.
                    boolean handled = handleAuthFailure(url);
                    if (!handled) {
                        String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_authentication_failed), title);
                        showErrorPage(errorMessage);
                    }
                } else {
                    //check url.
                    if (url != null && url.equalsIgnoreCase(lastPageUrl)) {
                        //main page failed to load.
                        String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), title);
                        showErrorPage(errorMessage);
                    } else {
                        loadError = false;
                        super.onReceivedHttpError(view, request, errorResponse);
                    }
                }

            }

            /**
             * SDK version 23 and above
             *
             * @param view    {@link WebView} object
             * @param request {@link WebResourceRequest} request object which has all info
             * @param error   {@link WebResourceError} error object which has the error code and description
             *                of the error occurred.
             */
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request, WebResourceError error) {

                AppLogger.logDebug(TAG, "onReceivedError M");
                if (error != null) {
                    AppLogger.logDebug(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                }
                loadError = true;
                // As in onReceivedHttpError, the failed request's own url tells the page from a
                // subresource such as an image or a script.
                String url = request.getUrl() != null ? request.getUrl().toString() : view.getUrl();
                int errorCode = 0;
                if (error != null) {
                    errorCode = error.getErrorCode();
                }

                if (url != null && url.equalsIgnoreCase(lastPageUrl)) {
                    if (errorCode == WebViewClient.ERROR_AUTHENTICATION ||
                            errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                        //Auth failed
                        String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_authentication_failed), title);
                        showErrorPage(errorMessage);
                    } else if (errorCode == WebViewClient.ERROR_CONNECT ||
                            errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                            errorCode == WebViewClient.ERROR_TIMEOUT) {
                        //host not reachable.
                        String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), title);
                        showErrorPage(errorMessage);
                    }
                } else {
                    loadError = false;
                    super.onReceivedError(view, request, error);
                }

            }

            /**
             * Handle app to be recovered
             * @param url url user want to load.
             * @return true app can recovered from auth failure
             */
            private boolean handleAuthFailure(String url) {
                AppLogger.logDebug(TAG, "handelAuthFailure");
                boolean retry = false;
                if (!authRetried) {
                    String refUrl = link.getUrl();
                    //change URL
                    if ((fallbackLink == null || (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase(lastPageUrl)))
                            && refUrl != null && refUrl.contains("OptionalBWToken")) {
                        //Try for web link with alternative params. However, if alternative param WebLink already processed once, ignore.
                        try {
                            authRetried = true;
                            if (refUrl.contains("OptionalBWToken")) {
                                refUrl = refUrl.replaceAll("OptionalBWToken", "BWToken");
                            }
                            String regex = "(?i)(\\s*BWToken\\s*)(\\s*=\\s*)(.*?)(.&)";
                            String tokenReplacedUrl = refUrl.replaceAll(regex, "******&");

                            AppLogger.logDebug(TAG, "optionalBWToken replaced on error " + tokenReplacedUrl);

                            //Create fallback link.
                            fallbackLink = (LinkBean.Link) link.clone();
                            fallbackLink.setUrl(refUrl);

                            ((HomeScreenActivity) getActivity()).openWebLink(fallbackLink, false, true);
                            retry = true;
                        } catch (CloneNotSupportedException e) {
                            AppLogger.logException(TAG, "Error while clone link object", e);
                        }
                    }

                } else {
                    retry = true;
                }
                return retry;
            }
        });
    }

    /**
     * Handle url override
     *
     * @param url url to go for
     * @param webView current {@link WebView} object
     * @return boolean url handled or not.
     */
    private boolean handleUrlOverride(String url, WebView webView) {
        boolean isHandled = false;
        if (!TextUtils.isEmpty(url) && !URLUtil.isNetworkUrl(url)) {
            boolean handled= false;
            Uri deepLinkUri = Uri.parse(url);
            String deepLinkScheme = deepLinkUri.getScheme();

            // If WebLinks primary scheme matches the one
            // used in the deep links within the hub, just open the link in
            // the webView to support smooth navigation on the WebLinks
            if (IrisUtils.getContext().getString(R.string.PrimaryWebURLSchemes).equalsIgnoreCase(deepLinkScheme)) {

                if(getActivity() != null && getActivity() instanceof HomeScreenActivity) {
                    handled = ((HomeScreenActivity) getActivity()).handleDeepLink(deepLinkUri,webView);
                }
            }

            // If the URL is still unhandled and it is not a valid web address
           // (most likely means it is a deep link onto other apps)
            // then send an intent to launch the deep link.
            if(!handled) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    if (getActivity() != null)
                        getActivity().startActivity(intent);
                    else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        IrisUtils.getContext().startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    // no installed app handles this link
                }
            }

            isHandled = true;


        }

        return isHandled;
    }

    /**
     * Set current hub Link object.
     *
     * @param link {@link LinkBean.Link} object.
     */
    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    /**
     * Load Hub url to web view
     *
     * @param urlToLoad url to be loaded
     */
    public void loadUrl(String urlToLoad) {
        currentUrl = urlToLoad;
        webView.loadUrl(currentUrl);
    }

    /**
     * Loads an error page showing the given message.
     *
     * @param errorMessage message to show on the error page
     */
    public void showErrorPage(String errorMessage) {
        AppLogger.logDebug(TAG, "Hub::log Loading error view with errorMessage (" + errorMessage + " )");
        String foreword = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n\n<head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n" +
                "<style>\n" +
                "    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body><div style=\"text-align:center;margin-top:2px;text-align:left;\">" +
                "<div><p>" + errorMessage + "</p></div>";
        webView.loadDataWithBaseURL(null, foreword, null, "utf-8", null);
    }

    /**
     * Set progress bar visibility.
     *
     * @param visibilityState view visible state.
     */
    private void setProgressVisibility(int visibilityState) {
        progressBar3.setVisibility(visibilityState);
    }


    public void setupUi() {

    }

    public void setupData() {

    }

    public void setupActions() {

    }

    /**
     * Set dismiss listener for this dialog.
     *
     * @param dismissListener this listener will be called when dialog dismissed.
     */
    public void setDismissListener(VoidCallback dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null)
            dismissListener.onDismissed();

        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_close:
                ((HomeScreenActivity) getActivity()).dismissWebLinkView();
                break;
            case R.id.toolbar_action_btn:
                fallbackLink = null;
                loadWebView();
                break;
        }
    }

    @Override
    public void onDismissed() {
        AppLogger.logDebug(TAG, "on dialog dismiss");

    }
}
