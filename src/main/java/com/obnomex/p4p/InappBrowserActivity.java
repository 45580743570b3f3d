/*
 * Sets up web views so that app deeplinks go to their handler and http(s) links open in an
 * activity. It is also that activity: a single full-screen WebView that loads the url extra, where
 * back moves through the web history first. The static context from prepare lets open start the
 * browser when the caller passes no context.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.deeplink.DeeplinkHandler;
import app.deeplink.DeeplinkRegistry;

/**
 * The in-app browser: shows the web page given by the extra "url". Its configureWebView sets up
 * the app's other web views (hello and in-app messages), whose links open here.
 */
public class InappBrowserActivity extends Activity {

    public static final String EXTRA_URL = "url";

    private static Context appContext;

    protected WebView webView;

    /** Keeps the app's context to open the browser from web views without an activity. */
    public static void prepare(Context context) {
        // Must run before open is called with a null context, or there is no context to start
        // from.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Sets up a web view of the app: JavaScript and DOM storage on, and the given client, or one
     * that hands the app's deeplinks to their handlers and opens other http(s) links in the
     * in-app browser (inApp) or the system's browser.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebView(WebView webView, WebViewClient client, final boolean inApp) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A given client replaces the default routing entirely; the settings above still apply.
        if (client != null) {
            webView.setWebViewClient(client);
            return;
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Deeplinks are checked first, so a registered prefix wins even for http(s) urls.
                // Returning true keeps the web view from loading the url itself.
                DeeplinkHandler handler = DeeplinkRegistry.findHandler(url);
                if (handler != null) {
                    handler.handleUrl(url);
                    return true;
                }
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    open(view.getContext(), url, inApp);
                    return true;
                }
                // Other schemes are left to the web view.
                return false;
            }
        });
    }

    /** Opens the url in the in-app browser (inApp) or the system's browser. */
    public static void open(Context context, String url, boolean inApp) {
        Context ctx = context != null ? context : appContext;
        Intent intent;
        if (inApp) {
            intent = new Intent(ctx, InappBrowserActivity.class);
            intent.putExtra(EXTRA_URL, url);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // deeplinks go to their handlers, other pages load here
        webView.setWebViewClient(new AppWebViewClient());
        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without the extra, the browser stays blank.
        if (url != null) webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Goes back in the page history first; the activity closes only when there is no history
        // left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
