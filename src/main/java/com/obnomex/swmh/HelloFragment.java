/*
 * Shows the HTML string held in `html` inside a transparent, software-rendered WebView with file
 * access turned on. Three views from the layout are passed to `addDismissBtn`, and the fragment is
 * shown as an embedded view rather than as a dialog.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obnomex.p4p.InappBrowserActivity;

import de.tortador.pnpdigital.R;

public class HelloFragment extends PositionDialog {
    protected WebView webView;
    protected String html;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.hello_fragment, container, false);

        webView = ((WebView)v.findViewById(R.id.helloWebView));
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        InappBrowserActivity.configureWebView(webView, null, true);
        addDismissBtn(v, R.id.helloBackBtn);
        addDismissBtn(v, R.id.helloPopupCloseBtn);
        addDismissBtn(v, R.id.closeLayer);

        try{
            // `html` must be set before the view is created. If it is null, the exception is
            // swallowed and the WebView stays empty. Base64 encoding keeps characters such as '#'
            // and '%' from being read as URL syntax by `loadData`.
            String data = Base64.encodeToString(html.getBytes("UTF-8"), Base64.DEFAULT);
            webView.loadData(data, "text/html; charset=utf-8", "base64");
        } catch (Exception ex) {}

        return v;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turning off dialog mode here, before any view exists, makes the fragment attach its view
        // to a container instead of opening a dialog window.
        setShowsDialog(false);

    }



}
