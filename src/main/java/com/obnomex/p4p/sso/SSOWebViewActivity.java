/*
 * Shows the SSO login page in a WebView and turns the server's redirect into an app login.
 * onCreate clears the WebView, enables JavaScript and, for the login entry point, loads the base
 * URL plus the login path. After each page finishes loading, the client calls the page's setParams
 * script with URL-encoded device and app details. When navigation targets the SSO server's scheme
 * and host with webview/ in the path, the app and SSO ids are cut from the path, SsoLoginTask runs
 * on the scheduler, and the activity closes.
 */
package com.obnomex.p4p.sso;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.util.PropertyStore;

import de.tortador.pnpdigital.R;

import java.net.URLEncoder;
import java.util.Objects;

public class SSOWebViewActivity extends P4PActivity {

    private String entryPoint;
    private WebView webView;
    private TextView titleView;
    /**
     * A static flag shared by all instances; when it is true, closing the activity clears it and
     * triggers an SSO refresh.
     */
    private static boolean ssoLoginPending;
    private String title;

    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);

            SsoConfig ssoSession = App.getInstance().getSsoSession();
            // Throws when no SSO session exists. The check sits outside the try, so the exception
            // is not caught here.
            Objects.requireNonNull(ssoSession);

            try {
                // Each value is UTF-8 URL-encoded before it is placed between single quotes in the
                // script call. A null value makes encoding throw, and the catch then skips the
                // call entirely.
                String uid = URLEncoder.encode(App.getInstance().getBundleHelper().getHashedAndroidId(), "utf-8");

                String appName = URLEncoder.encode(AppConfig.current.getEffectiveName(), "utf-8");
                String osType = URLEncoder.encode("android", "utf-8");
                String osLanguage = URLEncoder.encode(App.getInstance().getBundleHelper().getLanguage(), "utf-8");
                String userAgent = URLEncoder.encode(App.getInstance().getBundleHelper().getUserAgent(), "utf-8");

                String appVersion;
                String mobileVersion;

                Objects.requireNonNull(App.getInstance().getBundleHelper());
                mobileVersion = URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
                appVersion = URLEncoder.encode(AppConfig.current.getAppVersion(), "utf-8");

                Objects.requireNonNull(App.getInstance().getBundleHelper());
                // configVersion reads the appVersion field directly, while appVersion calls
                // getAppVersion(); both values are sent.
                String configVersion = URLEncoder.encode(AppConfig.current.appVersion, "utf-8");

                // The argument order is uid, config version, app name, OS version, app version,
                // language and user agent, and the page's setParams must accept them in that
                // order.
                view.loadUrl("javascript:setParams('" + uid + "','" + configVersion + "','" + appName + "','" + mobileVersion + "','" + appVersion + "','" + osLanguage + "','" + userAgent + "')");

            } catch (Throwable fff){
                return;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String webContent){

            SsoConfig ssoSession = App.getInstance().getSsoSession();
            Objects.requireNonNull(ssoSession);

            boolean handled = false;

            try {

                String servlet = "webview/";
                // Requires webview/ after position 0 in a URL on the SSO server. The rest of the
                // path is appId/ssoId with an optional third segment: a path ending in
                // webview/12/abc/news gives appId 12, ssoId abc and src news.
                int ix = webContent.indexOf(servlet);

                if (ix > 0 && isSsoServerUrl(ssoSession, webContent)) {

                    ix = ix + servlet.length();
                    String data = webContent.substring(ix);

                    String[] parts = data.split("/");
                    String appId = parts[0];
                    // A path with a single segment throws here; the exception is caught below and
                    // the navigation is left to the WebView.
                    String ssoId = parts[1];

                    if (parts.length > 2) {
                        String srcParam = parts[2];
                        PropertyStore session = AppSession.getInstance();
                        // The optional third segment is stored in the app session and saved at
                        // once.
                        session.putString(16, srcParam);
                        session.save();
                    }

                    // The login runs asynchronously, so the activity closes right after
                    // scheduling, before the task finishes.
                    App.getScheduler().execute(new SsoLoginTask(ssoSession, appId, ssoId));
                    handled = true;

                }
            } catch (Throwable ignored) {
            }

            if (handled) {

                closeActivity(view);
                return true;

            } else {
                // URLs that do not match get the default handling, which lets the WebView load
                // them itself.
                return super.shouldOverrideUrlLoading(view, webContent);
            }

        }

        // The error callbacks only delegate to the default WebViewClient behavior.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_sso_inapp_browser);

        webView = findViewById(R.id.webView);
        // Clears the cache, form data and history so each login starts with no earlier page state.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.setScrollContainer(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(1);
        webView.getSettings().setDisplayZoomControls(false);

        titleView = findViewById(R.id.webViewTitleTextView);
        title = getIntent().hasExtra("EXTRA_TITLE") ? getIntent().getStringExtra("EXTRA_TITLE") : null;

        titleView.setText(title);

        webView.setWebViewClient( webViewClient );

        entryPoint = getIntent().getStringExtra("EXTRA_ENTRY_POINT");

        // The entry point extra must be present, because a missing extra gives null and equals
        // then throws. Any value other than "login" leaves the WebView empty.
        if (entryPoint.equals("login")) {
            SsoConfig ssoSession = App.getInstance().getSsoSession();
            webView.loadUrl(ssoSession.baseUrl + ssoSession.loginUrl );
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Compares only scheme and host, ignoring case. Port and path are not checked, so any path on
     * the same host qualifies.
     */
    private static boolean isSsoServerUrl(SsoConfig config, String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(config.baseUrl);
        return target.getHost() != null
                && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getScheme() != null
                && target.getScheme().equalsIgnoreCase(base.getScheme());
    }

    /**
     * Ignores the view and accepts null; the signature matches a layout onClick handler. The
     * activity slides out with no enter animation.
     */
    public void closeActivity(View view) {
        if (ssoLoginPending) {

            ssoLoginPending = false;
            App.getInstance().refreshSso();
        }

        finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    @Override
    public void onBackPressed() {
        closeActivity(null);
    }
}
