/*
 * A WebViewClient that serves raw-resource URLs from the app's res/raw folder and sends every link
 * the user follows to another app. For a request under the raw-resource prefix, the prefix and the
 * extension are removed and the matching raw resource is streamed back; all other requests get the
 * default handling. Both intercept overloads share that logic, and both override-loading overloads
 * share openUrlExternally.
 */
package org.belrito.iris.util;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

public class RawResourceWebViewClient extends WebViewClient {
    /**
     * Used to look up and open raw resources by name.
     */
    private Context context;

    public RawResourceWebViewClient(Context ctx) {
        context = ctx;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = null;

        String url = request.getUrl().toString();
        if(url.startsWith("file:///android_res/raw/")) {
            url = url.substring("file:///android_res/raw/".length());
            // MIME type and encoding are left null. A name with no matching resource gives a null
            // stream instead of falling back to default loading.
            response = new WebResourceResponse(null, null, openRawResourceByName(url));
        }
        else // use the normal behaviors
            response = super.shouldInterceptRequest(view, request);

        return response;
    }


    /**
     * Only the part before the last dot is used, so "page.html" and "page.htm" both look up the
     * raw resource page. A name that includes a folder path finds nothing and returns null.
     */
    public InputStream openRawResourceByName(String name) {
        InputStream is = null;
        int nameEnd = name.lastIndexOf('.');
        if(nameEnd != -1) {
            name = name.substring(0, nameEnd);
        }

        int resID = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if(resID != 0) {
            is = context.getResources().openRawResource(resID);
        }

        return is;
    }

    @Override
    @SuppressWarnings("deprecation")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;

        if(url.startsWith("file:///android_res/raw/")) {
            url = url.substring("file:///android_res/raw/".length());
            response = new WebResourceResponse(null, null, openRawResourceByName(url));
        }
        else // use the normal behaviors
            response = super.shouldInterceptRequest(view, url);

        return response;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        return openUrlExternally(uri, view);
    }

    @Override
    @TargetApi(24)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri uri = req.getUrl();
        return openUrlExternally(uri, view);
    }

    /**
     * Returning true stops the WebView from loading the link itself; every clicked URL opens in
     * another app. A link whose scheme no app handles is ignored.
     */
    private boolean openUrlExternally(Uri uri, WebView view) {
        try {
            // The action string equals Intent.ACTION_VIEW.
            view.getContext().startActivity(new Intent("android.intent.action.VIEW", uri));
        } catch (ActivityNotFoundException e) {
            // no installed app handles this link
        }
        return true;
    }
}
