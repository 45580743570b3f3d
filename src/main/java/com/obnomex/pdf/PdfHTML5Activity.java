/*
 * Displays a local HTML5 package in a WebView with a progress bar. The static launch passes the
 * package index file as a file URI string in the EXTRA_URI extra. onCreate takes the directory
 * part of that URI as baseUrl, and the WebView client keeps links under it inside the view and
 * sends all others to an external viewer. Settings and the page load are applied on every start,
 * and the view and in-memory cache are cleared on stop, so the page reloads each time the activity
 * returns.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.tortador.pnpdigital.R;

public class PdfHTML5Activity  extends PdfReaderBaseActivity
{

    public static final String TAG = PdfHTML5Activity.class.getSimpleName();

    private ProgressBar progressBar;

    private WebView webView;

    private String articleUrl = null;
    private String baseUrl = "";

    public static boolean launch( Activity activity, com.obnomex.p4p.html.PageMedia.Html5Media media )
    {
        try
        {
            // Any failure, including a missing config instance, is logged and makes the method
            // return false.
            if( PdfConfig.INSTANCE.html5ActivityClass == null ) return false;
            //these are always local files..
            Uri uri = Uri.fromFile(media.getIndexFile());
            if( uri != null )
            {
                Intent i = new Intent( activity, PdfConfig.INSTANCE.html5ActivityClass );
                i.putExtra( "EXTRA_URI", uri.toString() );
                activity.startActivity(i);
                // Only an enter animation is set; closeActivity supplies the matching exit
                // animation.
                if( ((PdfReaderBaseActivity)activity).supportsCustomAnimations()) activity.overridePendingTransition(R.anim.slide_in, 0);
                return true;
            }
        } catch ( Throwable t )
        {
            Log.e( TAG, "Error launching article", t );
        }
        return false;
    }

    WebChromeClient chromeClient = new WebChromeClient()
    {
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID)
        {
            Log.i( PdfHTML5Activity.TAG, sourceID+"/line:"+ lineNumber + "/msg: "  + message );
        }
    };

    private WebViewClient webViewClient  = new WebViewClient()
    {


        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Hides the progress bar when a load finishes and shows it again when a new one
            // starts.
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Any load error shows a modal dialog. Both OK and cancel close the whole activity,
            // and touching outside is disabled.
            AlertDialog.Builder b = new AlertDialog.Builder(PdfHTML5Activity.this);
            if( description == null )
            {
                description = getString( R.string.unknown_browser_error );
            }
            b.setMessage(getString(   R.string.browser_error, description ));
            b.setNeutralButton(getString( R.string.ok ), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    closeActivity(null);
                }
            });
            b.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    closeActivity(null);
                }
            });
            AlertDialog dlg = b.create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            //only load local URLs, external links are opened in a browser!
            if (url.startsWith(baseUrl)) {
                return false;
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                try
                {
                    startActivity( browserIntent );
                } catch ( ActivityNotFoundException e )
                {
                    Log.w( PdfHTML5Activity.TAG, "No activity to open link", e );
                }
                // Returns true even when no app can open the link, so the WebView never loads
                // external URLs itself.
                return true;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            articleUrl = getIntent().getStringExtra("EXTRA_URI");
        } catch ( Throwable t )  {}

        try
        {
            Uri uri = Uri.parse(articleUrl);
            baseUrl = articleUrl.substring(0, articleUrl.lastIndexOf( uri.getLastPathSegment() ) );
        } catch ( Throwable t )  {}

        // Without a URI there is nothing to show, so the activity finishes before the layout is
        // set.
        if( articleUrl == null )
        {
            finish();
            return;
        }

        this.setContentView( R.layout.pdf_html5_activity );

        webView = (WebView)findViewById( R.id.webView );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true); //for local file url
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        // This later call overrides the earlier false one, enabling pinch zoom while the on-screen
        // zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
        // Loads on every start. Because onStop clears the view, returning to the activity shows
        // the page reloaded from the beginning.
        webView.loadUrl(articleUrl);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        webView.clearView();
        // false clears only the in-memory cache and keeps the cache files on disk.
        webView.clearCache( false );
    }

    public void closeActivity(View view)
    {
        this.finish();
        if( supportsCustomAnimations()) this.overridePendingTransition( 0, R.anim.slide_out);
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through closeActivity so the slide-out animation is used.
        closeActivity( null );
    }
}
