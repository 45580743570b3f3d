/*
 * Routes in-page navigation: offline mode swallows every URL, a matching registered deeplink
 * handler takes its URL, and everything else loads normally.
 */
package com.obnomex.p4p;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.deeplink.DeeplinkHandler;
import app.deeplink.DeeplinkRegistry;

/**
 * WebViewClient intercepts URLs loaded inside a {@link WebView} and
 * matches them against registered {@link DeeplinkHandler}s.
 */
public class AppWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (App.getInstance().allowsOffline()) {
            // Returning true cancels the load.
            return true;
        }

        DeeplinkHandler handler = DeeplinkRegistry.findHandler(url);

        if (handler != null) {
            handler.handleUrl(url);
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }
}
