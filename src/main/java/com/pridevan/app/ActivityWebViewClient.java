/*
 * Keeps the WebView on its bundled page by handing every link except "#" to the system as an
 * ACTION_VIEW intent, so the URL opens in another app. Two overrides apply the same rule: one to
 * the request-based callback of newer platforms and one to the string-based callback of older
 * ones.
 */
package com.pridevan.app;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class ActivityWebViewClient extends WebViewClient {

    final MainActivity activity;

    ActivityWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final String url = request.getUrl().toString();
        if (!url.equals("#")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
            activity.startActivity(i);
            // Returning true tells the WebView the load is handled, so it does not navigate;
            // returning false for "#" lets the WebView deal with it.
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.equals("#")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
            return true;
        }
        return false;
    }
}
