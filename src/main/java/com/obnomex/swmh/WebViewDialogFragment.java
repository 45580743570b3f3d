/*
 * Shows a web page in a dialog-hosted WebView with a close button. The requested value kept in url
 * is either the key "impressum" or "datenschutz" or a plain URL. loadPage maps the keys to a
 * configured URL, falling back to a bundled asset page. The value survives recreation through the
 * saved instance state and is loaded when the view is created; showUrl can switch pages later
 * while the view exists.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Registration;

import de.tortador.pnpdigital.R;

public class WebViewDialogFragment extends PNPDialogFragment implements View.OnClickListener {

    protected String url;
    protected View closeButton;
    protected WebView webView;

    // "impressum" and "datenschutz" load the configured URL or the bundled page, anything else is loaded as URL
    private void loadPage(String pageKey) {
        try {
            // Values are looked up by name in the registration's config; with no config or no
            // value, the bundled asset page is loaded instead.
            Registration registration = App.get().getRegistration();
            String newUrl = null;
            if (pageKey.equals("impressum")) {
                if (registration.getConfig() != null)
                    newUrl = registration.getConfig().getValue("Imprint URL");
                if (newUrl == null) {
                    webView.loadUrl("file:///android_asset/impressum.html");
                    return;
                }
            } else if (pageKey.equals("datenschutz")) {
                if (registration.getConfig() != null)
                    newUrl = registration.getConfig().getValue("p. policy URL");
                if (newUrl == null) {
                    webView.loadUrl("file:///android_asset/privacy.html");
                    return;
                }
            } else {
                // Any other key is passed to the WebView unchanged as the URL.
                webView.loadUrl(pageKey);
                return;
            }
            webView.loadUrl(newUrl);
        } catch (Throwable e) {
        }
    }

    public final void showUrl(String url) {
        this.url = url;
        // Posted to the WebView's queue rather than loaded directly; before onCreateView or after
        // onDestroyView only the field is set, and the next onCreateView loads it.
        if (webView != null)
            webView.post(new LoadUrlRunnable(this, url));
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton)
            dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.webview_dialog, container, false);
        webView = (WebView) v.findViewById(R.id.webViewDialogWebView);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        closeButton = v.findViewById(R.id.webViewDialogCloseBtn);
        closeButton.setOnClickListener(this);
        // A saved value replaces the one set before recreation, keeping the last requested page.
        if (savedInstanceState != null)
            url = savedInstanceState.getString("loadedUrl", url);
        loadPage(url);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView is stopped, destroyed and nulled, so showUrl no longer posts to it.
        webView.stopLoading();
        webView.destroy();
        webView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the key or URL last requested, not the address the WebView ended up on.
        outState.putString("loadedUrl", url);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog window to fill the screen in both directions, applied on every
        // start.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
