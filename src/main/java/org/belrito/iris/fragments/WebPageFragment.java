/*
 * Hosts a WebView that shows a configured link inside the home screen, with pull-to-refresh, a
 * title bar in the activity's toolbar and an error panel with a retry button. The link must be
 * given through setLink before the view is created, because initViews reads it without a null
 * check. On view creation the fragment either takes over a WebView cached for the link's URL or
 * configures its own and starts a load. A load is started either directly from a stored landing
 * URL that already has a cookie, or by handing the link to HomeScreenActivity.openWebLink. The
 * WebView callbacks share loadingUrl, pageError, authRetried and authAttempts to decide whether a
 * failure belongs to the main page, whether to retry authentication once with the landing URL, and
 * whether a finished page may update the title and the cache.
 */
package org.belrito.iris.fragments;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.ikusicloud.SmartParrot.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Fragment for hosting webview.
 */
public class WebPageFragment extends ToolbarFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

  /**
   * Log tag for every message written by this fragment.
   */
  public static final String TAG = WebPageFragment.class.getSimpleName();

  private View rootView;
  /**
   * Clone of the link passed to setLink; onPageFinished overwrites its URL with each finished
   * page's URL, so it tracks where the WebView actually is.
   */
  private LinkBean.Link link;
  /**
   * Copy of the link whose URL is replaced by the landing URL, built by handleAuthFailure for the
   * single authentication retry; once set it stays non-null.
   */
  private LinkBean.Link authLink;
  private TextView titleView, subtitleView;
  /**
   * landingUrl is the link's URL as first given to setLink, returned by getLandingUrl; pageTitle
   * comes from the link's title and is also formatted into every error message.
   */
  private String landingUrl, pageTitle;

  /**
   * URL of the most recent onPageStarted; the error callbacks compare the failing URL with it to
   * tell main-page failures from failures of images, scripts and other sub-resources.
   */
  private String loadingUrl;

  private WebView webView;
  private Toolbar toolbar;
  private SwipeRefreshLayout swipeRefresh;
  private ProgressBar progressBar;
  private View splashView;
  private RelativeLayout errorContainer;
  private TextView tryAgainButton;

  /**
   * pageError is set by every error callback and cleared in onPageStarted, and while true
   * onPageFinished skips the title update and caching; authRetried makes handleAuthFailure retry
   * at most once until initWebView clears it.
   */
  private boolean pageError, authRetried;
  /**
   * True only while initViews runs initWebView on a cached WebView, so that call rewires listeners
   * and clients but keeps the splash hidden and starts no load.
   */
  private boolean reuseCachedView;

  /**
   * Set by the refresh entry points and cleared by refreshPage; while true, initWebView only shows
   * progress and leaves loading to refreshPage.
   */
  private boolean showLoading;

  /**
   * Last URL passed to loadDecodedUrl that differed from the link's URL; refreshPage uses it to
   * send a refresh back to the landing URL.
   */
  private String decodedUrl;
  /**
   * Counts authentication retries; handleAuthFailure only acts while it is 0, and initWebView and
   * refreshPage reset it.
   */
  private AtomicInteger authAttempts = new AtomicInteger();



  /**
   * pageTitle and screen tracking are only set up here if setLink already ran before the fragment
   * was created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppLogger.logDebug(TAG, "on create");
    if(link != null){
      pageTitle = link.getTitle();
      Analytics.getInstance().trackScreen("Web Landing Page");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflated without a parent and not attached, so the fragment manager adds the returned view
    // to the container itself.
    rootView = inflater.inflate(R.layout.fragment_primary_web_veiw, null, false);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // initViews must run first, since it assigns the view fields every later call uses; the three
    // setup methods are empty hooks.
    initViews(view);
    setupData();
    setupListeners();
    setupExtras();
  }

  //region init methods

  public void initViews(View root) {
    // The toolbar belongs to the activity, not this fragment's layout, so its menu is cleared and
    // any expanded action view collapsed before reuse.
    toolbar = (Toolbar) getActivity().findViewById(R.id.menu_tool_bar);
    if (toolbar.getMenu() != null) {
      toolbar.getMenu().clear();
    }
    toolbar.collapseActionView();
    titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
    subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);

    // hide title if set to hide or if no title was set in config (in case webpage title fails)
    if (!link.isUsePageTitle()) {
      // Only links that don't use the page title show the configured title here; otherwise the
      // title view is left for onPageFinished to fill from the page.
      if (!TextUtils.isEmpty(pageTitle)) {
        titleView.setText(pageTitle);
        titleView.setVisibility(View.VISIBLE);
      } else {
        titleView.setVisibility(View.GONE);
      }
    }
    subtitleView.setVisibility(View.GONE);

    progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
    splashView = root.findViewById(R.id.splashView);
    webView = (WebView) root.findViewById(R.id.webview);
    swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipeContainer);
    swipeRefresh.setOnRefreshListener(this);
    errorContainer = (RelativeLayout) root.findViewById(R.id.errorViewContainer);
    tryAgainButton = (TextView) root.findViewById(R.id.errorTryAgain);
    tryAgainButton.setTextColor(Branding.resolveColor(getContext(), R.color.AccentText));
    // 101: refresh on page focus, no cached view
    if (getRefreshPolicyMode() != 101) {
      // The cache is keyed by the link's URL. A view can have only one parent, so the cached
      // WebView is first removed from its old parent and then placed at the same index, with the
      // same layout params, as the inflated WebView it replaces.
      WebView cachedWebView = IrisUtils.getCachedSingleWebView(link.getUrl());
      if (cachedWebView != null) {
        AppLogger.logDebug(TAG, "Load view from cache");
        ViewGroup viewGroup = (ViewGroup) webView.getParent();
        ViewGroup cachedViewGroup = (ViewGroup) cachedWebView.getParent();
        cachedViewGroup.removeView(cachedWebView);
        int index = viewGroup.indexOfChild(webView);
        viewGroup.removeView(webView);
        viewGroup.addView(cachedWebView, index, webView.getLayoutParams());
        webView = cachedWebView;
        // The flag is raised only around this call, so the cached view gets fresh listeners and
        // clients but keeps its loaded page; the early return also skips configureHomeButton.
        reuseCachedView = true;
        initWebView();
        reuseCachedView = false;
        return;
      }
    }
    ((HomeScreenActivity) getActivity()).configureHomeButton(false, null, -1);
    AppLogger.logDebug(TAG, "Show Loading State: " + showLoading);
    initWebView();
  }

  /**
   * Applies settings and installs the scroll listener and both clients, then, unless a cached view
   * is being reused, decides how to start loading.
   */
  private void initWebView() {
    AppLogger.logDebug(TAG, "initialize WebView");
    // A reused view already shows content, so the splash only covers fresh loads until
    // onPageFinished or showError hides it.
    splashView.setVisibility(reuseCachedView ? View.GONE : View.VISIBLE);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setLoadsImagesAutomatically(true);
    webView.getSettings().setSupportMultipleWindows(true);
    webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    webView.getSettings().setAppCacheEnabled(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

    // Hardware layers from KitKat (API 19) on, software layers below it.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
      webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    } else {
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
      @Override
      public void onScrollChanged() {
        // Pull-to-refresh is only enabled with the page scrolled to its top, so dragging down
        // inside a scrolled page scrolls it instead of triggering a refresh.
        if (webView.getScrollY() == 0) {
          swipeRefresh.setEnabled(true);
        }else {
          swipeRefresh.setEnabled(false);
        }
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        AppLogger.logDebug(TAG, "Webview->Console sourceId:" + consoleMessage.sourceId() + "\nmsg:" + consoleMessage.message() + "\n line:" + consoleMessage.lineNumber());
        // Returning true marks the console message as handled after it is logged.
        return true;
      }

      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Built on the application context and never added to a layout.
        final WebView newWebView = new WebView(IrisUtils.getContext());
        // The new window is never shown: the first url it loads opens in the browser, as the
        // hub's pop-up windows do.
        newWebView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
          }
        });
        // The transport in resultMsg hands the new WebView back to the requesting WebView; sending
        // the message completes the hand-off and returning true reports that a window was created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // update swipe refresh to show completion
        if (newProgress == 100) {
          // Only the swipe spinner stops at 100; the progress bar and splash are hidden in
          // onPageFinished.
          swipeRefresh.setRefreshing(false);
        }
      }
    });

    webView.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageFinished(WebView view, String url) {
        // Masks token values before logging: "a?token=abc&b=1" matches "token=abc&" (lazy value,
        // then one character, then &) and logs as "a?******&b=1".
        String pattern = "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)";
        AppLogger.logDebug(TAG, "onPageFinished : " + url.replaceAll(pattern, "******&"));
        // landing page content was loaded, update the title if flag is false and we have a title tag
        if (!pageError) {
          // The page's own title is shown when the link asks for it or when no configured title
          // was displayed; an empty page title changes nothing.
          if (titleView != null && (link.isUsePageTitle() || TextUtils.isEmpty(titleView.getText().toString()))) {
            if (!TextUtils.isEmpty(view.getTitle())) {
              titleView.setText(view.getTitle());
              titleView.setVisibility(View.VISIBLE);
            }
          }

          if (getRefreshPolicyMode() != 101) {
            AppLogger.logDebug(TAG, "Persistent view is enabled and updated the cache with webview");
            IrisUtils.cacheSingleWebView(webView, link.getUrl());
          }
        }
        setProgressVisibility(View.GONE);
        splashView.setVisibility(View.GONE);
        // Keeps link's URL on the last finished page; setLinkKeepUrl and refreshPage read it.
        link.setUrl(url);
        if(TextUtils.isEmpty(CookieManager.getInstance().getCookie(url))){
          AppLogger.logDebug(TAG, "Cookie Received");
        }
        // Writes the session's cookies to persistent storage so a later run can load the stored
        // landing URL directly.
        CookieSyncManager.getInstance().sync();
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if(TextUtils.isEmpty(CookieManager.getInstance().getCookie(url))){
          AppLogger.logDebug(TAG, "onPageStarted Cookie");
        }
        // createInstance must precede any CookieSyncManager.getInstance call, which onPageFinished
        // makes; accepting cookies here keeps login cookies from the page.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(IrisUtils.getContext());
        CookieManager.getInstance().setAcceptCookie(true);
        cookieSyncManager.sync();
        String pattern = "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)";
        AppLogger.logDebug(TAG, "onPageStarted : " + url.replaceAll(pattern, "******&"));
        // Each new main load clears the previous error state: the failing URL becomes the one to
        // watch, the error panel is hidden and the WebView shown again.
        loadingUrl = url;
        pageError = false;
        webView.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
        setProgressVisibility(View.VISIBLE);

      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // http and https URLs return false so the WebView loads them itself; any other scheme is
        // handled by the app and returns true so the WebView never tries to load it.
        boolean isOverridden = false;
        if (!TextUtils.isEmpty(url) && !URLUtil.isNetworkUrl(url)) {
          Uri uri = Uri.parse(url);
          String urlScheme = uri.getScheme();
          // The scheme is compared with the whole resource string, ignoring case; a match goes to
          // the activity's deep-link handler, anything else to an ACTION_VIEW intent.
          if (getString(R.string.PrimaryWebURLSchemes).equalsIgnoreCase(urlScheme)) {
            if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
              ((HomeScreenActivity) getActivity()).handleDeepLink(uri, view);
            }
          } else {
            // pass along to main intent handling
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
              if (getActivity() != null) {
                getActivity().startActivity(intent);
              } else {
                // if the web fragment cannot get parent activity (HomeScreenActivity)
                // set the flag FLAG_ACTIVITY_NEW_TASK tag that the link should be opened in a new task window
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                IrisUtils.getContext().startActivity(intent);
              }
            } catch (ActivityNotFoundException e) {
              // no installed app handles this link
            }
          }
          // Returned as handled even when no activity or app could take the URL, so such links are
          // dropped silently.
          isOverridden = true;

        }
        return isOverridden;
      }

      // Called from API 24 on with the request instead of a string; the logic matches the string
      // variant, which older devices use.
      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        boolean isOverridden = false;
        if (request != null && request.getUrl() != null) {
          String url = request.getUrl().toString();
          if (!TextUtils.isEmpty(url) && !URLUtil.isNetworkUrl(url)) {
            Uri uri = Uri.parse(url);
            String urlScheme = uri.getScheme();
            if (getString(R.string.PrimaryWebURLSchemes).equalsIgnoreCase(urlScheme)) {
              if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
                ((HomeScreenActivity) getActivity()).handleDeepLink(uri, view);
              }
            } else {
              // pass along to main intent handling
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              try {
                if (getActivity() != null) {
                  getActivity().startActivity(intent);
                } else {
                  // if the web fragment cannot get parent activity (HomeScreenActivity)
                  // set the flag FLAG_ACTIVITY_NEW_TASK tag that the link should be opened in a new task window
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  IrisUtils.getContext().startActivity(intent);
                }
              } catch (ActivityNotFoundException e) {
                // no installed app handles this link
              }
            }
            isOverridden = true;
          }
        }
        return isOverridden;
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The super call cancels the load by default, so pages with certificate errors never load;
        // pageError keeps onPageFinished from caching or titling them.
        pageError = true;
        AppLogger.logDebug(TAG, "onReceivedSslError");
        super.onReceivedSslError(view, handler, error);
      }

      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        AppLogger.logDebug(TAG, "onReceivedHttpAuthRequest");
        pageError = true;
        String url = view.getUrl();
        // The view's current URL is passed on; a false result means no retry was made or is
        // pending, so the authentication error is shown.
        boolean authAttempted = handleAuthFailure(url);
        if (!authAttempted) {
          String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_authentication_failed), pageTitle);
          showError(errorMessage);
        }

      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AppLogger.logDebug(TAG, "onReceivedError");
        AppLogger.logDebug(TAG, "Error Code: " + errorCode + " Description: " + description);

        // Only failures of the page in loadingUrl show the error panel; failures of other URLs
        // fall through to the default handling.
        pageError = true;
        // ignore errors for resource requests
        String url = view.getUrl();
        if (url != null && url.equalsIgnoreCase(loadingUrl)) {
          String errorMessage = null;
          // For example ERROR_HOST_LOOKUP or ERROR_TIMEOUT on the main page shows the
          // not-reachable message with pageTitle, while an unlisted code such as ERROR_BAD_URL
          // shows nothing.
          switch (errorCode) {
            case WebViewClient.ERROR_AUTHENTICATION:
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
              errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_authentication_failed), pageTitle);
              showError(errorMessage);
              break;
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_TIMEOUT:
              errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), pageTitle);
              showError(errorMessage);
              break;
            default:
              break;
          }
        } else {
          super.onReceivedError(view, errorCode, description, failingUrl);
        }
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        AppLogger.logDebug(TAG, "onReceivedHttpError");
        if (errorResponse != null) {
          AppLogger.logDebug(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
        }
        pageError = true;
        // A missing response counts as code 0, which on the main page falls into the not-reachable
        // branch.
        int errorCode = (errorResponse != null) ? errorResponse.getStatusCode() : 0;
        String url;
        Uri uri = request.getUrl();
        if (uri != null) {
          url = uri.toString();
        } else {
          url = view.getUrl();
        }
        // For a 401 the page's URL replaces the request URL, so a 401 on any request while the
        // view sits on loadingUrl is handled as a main-page authentication failure.
        if (errorCode == 401) {
          url = view.getUrl();
        }
        // Example: a 500 for loadingUrl shows the not-reachable message, while a 404 for an image
        // on that page takes the else branch.
        if (url != null && url.equalsIgnoreCase(loadingUrl)) {
          if (errorCode == 401) {
            boolean authAttempted = handleAuthFailure(url);
            if (!authAttempted) {
              String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_authentication_failed), pageTitle);
              showError(errorMessage);
            }
          } else {
            String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), pageTitle);
            showError(errorMessage);
          }
        } else {
          // Cleared again so a failed sub-resource doesn't stop onPageFinished from updating the
          // title and cache.
          pageError = false;
          super.onReceivedHttpError(view, request, errorResponse);
        }
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        AppLogger.logDebug(TAG, "onReceivedError M");
        if (error != null) {
          AppLogger.logDebug(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
        }
        pageError = true;
        // Falls back to the view's URL when the request or its URL is missing; a missing error
        // becomes code 0, which shows nothing.
        String url = (request != null && request.getUrl() != null) ? request.getUrl().toString() : view.getUrl();
        int errorCode = (error != null) ? error.getErrorCode() : 0;
        if (url != null && url.equalsIgnoreCase(loadingUrl)) {
          String errorMessage = null;
          switch (errorCode) {
            case WebViewClient.ERROR_AUTHENTICATION:
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
              errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_authentication_failed), pageTitle);
              showError(errorMessage);
              break;
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_TIMEOUT:
              errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), pageTitle);
              showError(errorMessage);
              break;
            default:
              break;
          }
        } else {
          pageError = false;
          super.onReceivedError(view, request, error);
        }
      }


      // Returns true when an authentication retry is already running or was started now, which
      // tells the callers not to show the error. After the first retry every later call returns
      // true until initWebView clears authRetried.
      private boolean handleAuthFailure(String url) {
        AppLogger.logDebug(TAG, "handelAuthFailure");
        boolean success = false;
        if (authRetried) {
          return true;
        }
        String optionalBWToken = resolveLandingUrl();
        // Proceeds only with a landing URL, no prior attempt, and either no authLink yet or a
        // non-empty URL differing from loadingUrl.
        if ((authLink == null || !TextUtils.isEmpty(url) && !url.equalsIgnoreCase(loadingUrl))
                && optionalBWToken != null && authAttempts.get() == 0) {
          try {
            authRetried = true;
            if (optionalBWToken.contains("OptionalBWToken")) {
              optionalBWToken = optionalBWToken.replaceAll("OptionalBWToken", "BWToken");
            }
            String pattern = "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)";
            AppLogger.logDebug(TAG, "optionalBWToken replaced on error " + optionalBWToken.replaceAll(pattern, "******&"));
            // The clone carries the retry URL so link keeps its own URL; authLink is then passed
            // to the activity to open.
            authLink = (LinkBean.Link) link.clone();
            authLink.setUrl(optionalBWToken);
            authAttempts.incrementAndGet();
            if (getActivity() != null && !getActivity().isFinishing()) {
              ((HomeScreenActivity) getActivity()).openWebLink(authLink, false, false);
            }
            // Counts as attempted even when the activity is finishing and nothing was opened.
            success = true;
          } catch (CloneNotSupportedException ex) {
            AppLogger.logException(TAG, "Error while clone link object", ex);
          }
        }
        return success;
      }
    });

    // A reused view already has its page, so the load decision below is skipped.
    if (reuseCachedView) {
      return;
    }
    // check connectivity
    if (!NetworkStatus.getInstance().isNetworkAvailable(IrisUtils.getContext()) || link == null || TextUtils.isEmpty(link.getUrl())) {
      AppLogger.logDebug(TAG, "no internet connection");
      String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), pageTitle);
      showError(errorMessage);
    } else {
      AppLogger.logDebug(TAG, "Loading Sate in IntializeWebview : " + showLoading);
      // With showLoading set only progress is shown, since refreshPage starts that load itself.
      if (isShowingLoading()) {
        setProgressVisibility(View.VISIBLE);
      } else {
        setProgressVisibility(View.VISIBLE);
        AppLogger.logDebug(TAG, "decodeWebButtonLink Called in IntializeWebview with mLink" + link);
        // reset attempts and retry flag
        authAttempts.set(0);
        // A fresh load gets a fresh authentication retry.
        authRetried = false;
        // Stored landing parameters are loaded directly when the cookie store already holds a
        // cookie for them, skipping the activity round trip.
        String webTokenParams = PreferenceUtil.getUserString("landing_page_url_params", null);
        if (!TextUtils.isEmpty(webTokenParams)) {
          if (webTokenParams.contains("BWToken")) {
            webTokenParams = webTokenParams.replaceFirst("BWToken=", "token=");
          }
          String cookie = CookieManager.getInstance().getCookie(webTokenParams);
          if (!TextUtils.isEmpty(cookie)) {
            AppLogger.logDebug(TAG, "Load from stored cookie");
            loadDecodedUrl(webTokenParams);
            syncTitle();
            return;
          }
        }
        // Without a usable stored URL, the activity is asked to open the link.
        if (getActivity() != null && !getActivity().isFinishing()) {
          ((HomeScreenActivity) getActivity()).openWebLink(link, true, false);
        }
      }
    }
  }

  /**
   * Replaces the link but keeps the URL the current one had reached, unless that URL is empty;
   * requires an earlier setLink and an initialized titleView.
   */
  public void setLinkKeepUrl(LinkBean.Link mLink) {
    String url = link.getUrl();
    this.setLink(mLink);
    if (!TextUtils.isEmpty(url)) {
      link.setUrl(url);
    }
    syncTitle();
  }

  /**
   * Stores the URL under "landing_page_url" unless it is empty or "about:blank", then keeps a
   * clone instead of the caller's object; if cloning fails, link and landingUrl keep their
   * previous values.
   */
  public void setLink(LinkBean.Link mLink) {
    try {
      if (!TextUtils.isEmpty(mLink.getUrl()) && !mLink.getUrl().equals("about:blank")) {
        PreferenceUtil.putUserString("landing_page_url", mLink.getUrl());
      }
      link = (LinkBean.Link) mLink.clone();
      landingUrl = link.getUrl();
    } catch (CloneNotSupportedException ex) {
      AppLogger.logException(TAG, "Error while clone landing page link object", ex);
    }
  }

  /**
   * Loads the given URL and remembers it in decodedUrl only when it differs, ignoring case, from
   * the link's URL, so refreshPage can later recognize it.
   */
  public void loadDecodedUrl(String decodedUrl) {
    String pattern = "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)";
    AppLogger.logDebug(TAG, "Decoded Url : " + decodedUrl.replaceAll(pattern, "******&"));
    if (!link.getUrl().equalsIgnoreCase(decodedUrl)) {
      this.decodedUrl = decodedUrl;
    }
    webView.loadUrl(decodedUrl);
  }

  /**
   * Hides the WebView, progress bar and splash and stops the spinner, then sets up the retry
   * button; each call replaces the button's previous listener.
   */
  public void showError(final String errorMessage) {
    // hide the webview and show the error container
    webView.setVisibility(View.GONE);
    errorContainer.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
    splashView.setVisibility(View.GONE);
    swipeRefresh.setRefreshing(false);
    // set the try again button click action
    tryAgainButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Retry reloads the WebView's current page, not the link's URL, and only while the link
        // has a URL.
        if (link != null && !TextUtils.isEmpty(link.getUrl())) {
          webView.setVisibility(View.VISIBLE);
          errorContainer.setVisibility(View.GONE);
          webView.reload();
        }
      }
    });
  }

  private void setProgressVisibility(int visibilityStatus) {
    progressBar.setVisibility(visibilityStatus);
  }

  //endregion

  //region ToolbarFragment implementation

  @Override
  protected void setupToolbar(Toolbar toolbar, BaseDialogFragment customDialog,
                              Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
  }

  @Override
  protected boolean handleMenuItem(MenuItem menuItem) {
    // No menu items are handled here.
    return false;
  }

  @Override
  protected void setNavigation(boolean alertTitle, int stringRes, View.OnClickListener clickListener) {
  }

  //endregion

  //region Click handlers

  @Override
  public void onClick(View view) {
    // Close dismisses the web view through the activity; the action button reruns initWebView,
    // which reapplies settings and starts a new load unless showLoading is set.
    switch (view.getId()) {
      case R.id.toolbar_close:
        ((HomeScreenActivity) getActivity()).dismissWebLinkView();
        break;
      case R.id.toolbar_action_btn:
        initWebView();
        break;
    }
  }

  //endregion

  //region Setup methods

  public void setupData() {
  }

  /**
   * Empty hook called from onViewCreated after initViews.
   */
  public void setupListeners() {
  }

  /**
   * Empty hook, called last in onViewCreated.
   */
  public void setupExtras() {
  }

  //endregion

  public boolean isShowingLoading() {
    return showLoading;
  }

  /**
   * True marks a refresh pending; refreshPage only loads while it is true and clears it before
   * loading.
   */
  public void setLoadingState(boolean attemptingConnect) {
    this.showLoading = attemptingConnect;
  }

  /**
   * Takes the given link as is, without cloning, and resets the retry count but not authRetried. A
   * null link shows the not-reachable panel, and a link given without showLoading set only updates
   * the title.
   */
  public void refreshPage(LinkBean.Link link) {
    // allow the page to continue attempting auth
    authAttempts.set(0);
    this.link = link;
    if (this.link != null && this.link.getUrl().equalsIgnoreCase(decodedUrl)) {
      this.link.setUrl(resolveLandingUrl());
    }
    if (this.link != null) {
      syncTitle();
      if (isShowingLoading()) {
        setLoadingState(false);
        // check connectivity
        if (!NetworkStatus.getInstance().isNetworkAvailable(IrisUtils.getContext())) {
          AppLogger.logDebug(TAG, "no internet connection");
          String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), pageTitle);
          showError(errorMessage);
        } else {
          AppLogger.logDebug(TAG, "Refresh page");
          if (getActivity() != null && !getActivity().isFinishing()) {
            ((HomeScreenActivity) getActivity()).openWebLink(this.link, false, false);
          }
        }
      }
    } else {
      String errorMessage = String.format(IrisUtils.getContext().getString(R.string.hub_not_reachable_error), pageTitle);
      showError(errorMessage);
    }

  }

  /**
   * Needs titleView from initViews; does nothing without a link.
   */
  private void syncTitle() {
    if (link == null) return;

    this.pageTitle = link.getTitle();
    // display the title for pages that don't show the actual title
    if (!link.isUsePageTitle()) {
      if (!TextUtils.isEmpty(pageTitle)) {
        titleView.setText(pageTitle);
        titleView.setVisibility(View.VISIBLE);
      } else {
        titleView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Maps the link's refresh policy, ignoring case, to 100 for "appForeground", 101 for "pageFocus"
   * and 0 for anything else, empty included.
   */
  private int getRefreshPolicyMode() {
    if (!TextUtils.isEmpty(link.getLandingPageRefreshPolicy())) {
      if (link.getLandingPageRefreshPolicy().equalsIgnoreCase("appForeground")) {
        // refresh when the app comes to foreground
        return 100;
      } else if (link.getLandingPageRefreshPolicy().equalsIgnoreCase("pageFocus")) {
        // refresh when the page gets focus
        return 101;
      }
    }
    return 0;
  }

  /**
   * Refreshes only when refreshType matches the link's policy mode (100 or 101) and no load is in
   * progress, judged by the visible progress bar.
   */
  public void refreshOnFocusOrForeground(int refreshType) {
    if (getRefreshPolicyMode() == refreshType) {
      if (progressBar.getVisibility() != View.VISIBLE) {
        AppLogger.logDebug(TAG, "Refresh on page focus or app comes to foreground " + refreshType);
        setLoadingState(true);
        refreshPage(link);
      }
    }
  }

  /**
   * Same as refreshOnFocusOrForeground with the page-focus mode fixed.
   */
  public void refreshOnPageFocus() {
    if (getRefreshPolicyMode() == 101) {
      if (progressBar.getVisibility() != View.VISIBLE) {
        AppLogger.logDebug(TAG, "Refresh on page focus");
        setLoadingState(true);
        refreshPage(link);
      }
    }
  }

  @Override
  public void onRefresh() {
    // Skipped while a load shows the progress bar; the spinner then stops when that load reaches
    // 100.
    if (progressBar.getVisibility() != View.VISIBLE) {
      setLoadingState(true);
      refreshPage(link);
    }
  }

  /**
   * Same checks and effect as refreshOnPageFocus, without the log line.
   */
  public void refreshIfPageFocus() {
    if (getRefreshPolicyMode() == 101) {
      if (progressBar.getVisibility() != View.VISIBLE) {
        setLoadingState(true);
        refreshPage(link);
      }
    }
  }

  /**
   * Refreshes regardless of policy or a load in progress.
   */
  public void forceRefresh() {
    setLoadingState(true);
    refreshPage(link);
  }

  /**
   * Prefers the deployment model's landing page URL from the config, falls back to the current
   * link's URL, and returns null when neither exists.
   */
  private String resolveLandingUrl() {
    String optionalBWToken = null;
    ConfigDetailsBean configDetailsBean = IrisUtils.getConfigDetails();
    if (configDetailsBean != null && configDetailsBean.getDeploymentModel() != null) {
      if (configDetailsBean.getDeploymentModel().getLandingPageLink() != null) {
        optionalBWToken = configDetailsBean.getDeploymentModel().getLandingPageLink().getUrl();
      }
    }
    if (TextUtils.isEmpty(optionalBWToken)) {
      if (link != null) {
        optionalBWToken = link.getUrl();
      }
    }
    return optionalBWToken;
  }

  /**
   * URL of the link as first given to setLink, unaffected by later navigation.
   */
  public String getLandingUrl() {
    return landingUrl;
  }
}
