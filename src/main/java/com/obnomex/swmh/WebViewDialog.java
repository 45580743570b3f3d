/*
 * A full-screen dialog with a WebView that loads a plain URL or one of three page keys resolved
 * through the app config. onCreateView sets up the WebView and loads the url field, using the
 * value saved in the instance bundle when there is one. The close button steps back through the
 * WebView history and dismisses the dialog only when there is none. onDestroyView destroys the
 * WebView and clears the field.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;

import de.tortador.pnpdigital.R;

public class WebViewDialog extends PositionDialog implements View.OnClickListener {

    protected View closeButton;
    protected WebView webView;

    protected String url;

    final void loadPage(String pageWanted) {
        try {
            AppState as = App.getInstance().getAppState();

            // These keys are looked up in the config. When the config or its value is missing, the
            // first two fall back to bundled asset pages.
            if(pageWanted.equals("impressum")) {
                String url = as.getConfig()!=null ? as.getConfig().getValue("Imprint URL") : null;
                if(url == null ) {
                    webView.loadUrl("file:///android_asset/impressum.html");
                    return;
                }
                pageWanted = url;
            } else if(pageWanted.equals("datenschutz")) {
                String url = as.getConfig()!=null ? as.getConfig().getValue("p. policy URL") : null;
                if(url == null) {
                    webView.loadUrl("file:///android_asset/privacy.html");
                    return;
                }
                pageWanted = url;
            } else if(pageWanted.equals("agb")) {
                String url = as.getConfig()!=null ? as.getConfig().getValue("TermsOfUseUrl") : null;
                if(url == null) {
                    // The terms key has no bundled page, so without a configured URL nothing is
                    // loaded.
                    return;
                }
                pageWanted = url;

            }
            // Any string that is not one of the keys, or a key resolved above, is loaded as a URL.
            webView.loadUrl(pageWanted);
        } catch(Throwable e) {

        }
    }

    @Override
    public void onClick(View v) {
        if(v==closeButton) {
            if(webView.canGoBack())
                webView.goBack();
            else
                dismiss();
        }
    }

    @Override
    public void onCreate(Bundle inBundle) {
        super.onCreate(inBundle);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle state) {
        View root = inf.inflate(R.layout.webview_dialog, parent, false);
        webView = (WebView)root.findViewById(R.id.webViewDialogWebView);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps link navigation inside this WebView instead of handing it
                // to another app.
                return false;
            }
        });

       closeButton = root.findViewById(R.id.webViewDialogCloseBtn);
        closeButton.setOnClickListener(this);

        // A value saved before recreation replaces the preset url, which keeps its value when the
        // bundle has none.
        if(state != null)
            url = state.getString("loadedUrl", url);
        loadPage(url);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView.stopLoading();
        webView.destroy();
        // The field is cleared after destroy so the destroyed WebView is not reused.
        webView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("loadedUrl", url);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is sized in onStart, when the dialog and its window exist.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
