/*
 * Shows the articles of one PDF page in a swipeable pager with a page indicator and font size
 * buttons. The static showArticle puts the page's media JSON, the selected index, the media dir
 * and the raw page index into an intent. onCreate rebuilds the article list from those extras: the
 * clicked media comes first, followed by the page's other article media. Each pager fragment
 * renders its article in a WebView, either from a size-specific HTML URL or through a shared
 * JSON-to-HTML template loader. The font size index mSize is stored in shared preferences on stop,
 * and fragments reload when it differs from the size they last rendered.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.html.PageMedia.ArticleMedia;
import com.obnomex.p4p.html.PageMedia.HtmlArticleMedia;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfArticleViewActivity  extends PdfReaderBaseActivity implements com.obnomex.util.gui.PageControl.Listener, ViewPager.OnPageChangeListener
{

    //media
    public static final String EXTRA_PAGE_MEDIA_JSON = "pdfMediaJson";
    public static final String EXTRA_SELECTED_MEDIA_IDX = "pdfSelectedMediaIdx";
    public static final String EXTRA_MEDIA_DIR_PATH = "pdfMediaDirPath";
    public static final String EXTRA_CUSTOM_ARTICLE_JSON_LIST = "CustomSetOfArticles";
    public static final String EXTRA_RAW_PAGE_IDX = "pdfRawPageIdx";
    public static final String EXTRA_CUSTOM_ARTICLE_LIST_FILE = "CustomSetOfArticlesFilePath";

    // if set, the whole process is killed when the activity is destroyed after leaving it via back
    public static final String EXTRA_KILL_PROCESS_ON_EXIT = "killProcessOnExit";
    protected boolean mShouldKillProcessOnExit = false;

    protected boolean mKillProcessOnDestroy = false;

    public static boolean USE_HTML_TEMPLATE_DIR_AS_BASE_URL = false;

    /**
     * Starts the configured article activity for the given media.
     *
     * @return true iff the activity was started
     */
    public static boolean showArticle(Activity activity, com.obnomex.p4p.html.PageMedia.BaseMedia selectedMedia,
                                      com.obnomex.p4p.html.PageMedia pdfMedia  )
    {
        // Returns false when no config or no article activity class is set, so the caller can fall
        // back to other handling.
        if( PdfConfig.INSTANCE == null ) return false;
        if( PdfConfig.INSTANCE.articleActivityClass == null ) return false;
        Intent i = new Intent(activity, PdfConfig.INSTANCE.articleActivityClass );

        try
        {
            // Sends the whole media array of the selected media's page, not just the one item, so
            // the receiving activity can page through that page's other articles.
            i.putExtra( EXTRA_PAGE_MEDIA_JSON , pdfMedia.getMediaArray(selectedMedia.getPageIndex()).toString() );

            i.putExtra( EXTRA_SELECTED_MEDIA_IDX, selectedMedia.getIndex() );
            i.putExtra(EXTRA_MEDIA_DIR_PATH, pdfMedia.getDir().getAbsolutePath() );
            i.putExtra(EXTRA_RAW_PAGE_IDX, selectedMedia.getPageIndex() );
            activity.startActivity(i);
            // Callers that are not reader activities always get the custom transition; reader
            // activities get it only if they report support for it.
            if( !(activity instanceof PdfReaderBaseActivity) || ((PdfReaderBaseActivity)activity).supportsCustomAnimations() )
                activity.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
            return true;
        }
        catch ( Throwable t )
        {
            // On a runtime failure, the same intent is retried with whatever extras it already
            // holds. Other throwables make the method return false.
            if( t instanceof  RuntimeException )
            {
                return showArticleWithoutPageJson(activity, i);
            }
        }
        return false;
    }


    private static boolean showArticleWithoutPageJson(Activity activity, Intent i )
    {
        try
        {
            // Tells the receiver to read the page array from the media dir itself, using the raw
            // page index, instead of from the intent.
            i.putExtra(EXTRA_READ_PAGE_DATA_FROM_MEDIA, true );
            i.removeExtra( EXTRA_PAGE_MEDIA_JSON );
            activity.startActivity(i);
            if( !(activity instanceof PdfReaderBaseActivity) || ((PdfReaderBaseActivity)activity).supportsCustomAnimations()  )
                activity.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
            return true;
        } catch (Throwable t )
        {
            return false;
        }
    }
    /**
     * Static, so one loader built with an instance's template dir, media dir and font sizes is
     * reused by later instances that show the same media dir.
     */
    protected static com.obnomex.p4p.html.HtmlTemplate mArticleJsonHtmlLoader = null;
    private static File sArticleJsonLoaderMediaDir = null;

    /**
     * Override to create a custom html json article loader.
     *
     * @return
     */
    protected com.obnomex.p4p.html.HtmlTemplate createPdfArticleJsonHtmlLoader()
    {
        return new com.obnomex.p4p.html.HtmlTemplate( getArticleViewHtmlTemplateDir() , mMediaDir ,
                mArticleJsonHtmlTemplateFontSizes , mSize );
    }

    /**
     * Reuses the static loader while the media dir is unchanged and rebuilds it when the dir
     * differs or is null. A cached loader keeps the template dir, font size strings and size it
     * was built with. If creation throws, the stack trace is printed and exit() is called, and the
     * previous or null loader is returned.
     */
    protected com.obnomex.p4p.html.HtmlTemplate getArticleJsonLoader()
    {
        if( mArticleJsonHtmlLoader == null || mMediaDir == null || !mMediaDir.equals( sArticleJsonLoaderMediaDir ) )
        {
            try
            {
                mArticleJsonHtmlLoader = createPdfArticleJsonHtmlLoader();
                sArticleJsonLoaderMediaDir = mMediaDir;
            } catch (Throwable throwable)
            {
                throwable.printStackTrace();
                exit();
            }
        }
        return mArticleJsonHtmlLoader;
    }

    public ArticlePagerAdapter createArticlePagerAdapter()
    {
        return new ArticlePagerAdapter( getSupportFragmentManager() );
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static class ArticleFragment extends Fragment
    {

        protected WebView webView;
        /**
         * Starts at -1 so it differs from every valid size index 0..2, which makes the first
         * reloadIfFontSizeChanged call load the article.
         */
        protected int loadedFontSize = -1;
        /**
         * Position of this fragment's article in the activity's mArticles list, read from the
         * arguments or the saved state.
         */
        protected int fragmentIdx = 0;


        public WebView getWebView()
        {
            return webView;
        }


        /**
         * Does nothing once the view is destroyed or the fragment is detached. It records mSize as
         * the loaded size before rendering, so later reload checks compare against it. HTML
         * articles load the URL for the current size, JSON articles are rendered by the template
         * loader, and other media types are skipped. Errors are only printed.
         */
        protected void loadArticle( int idx )
        {

            try
            {
                PdfArticleViewActivity a = (PdfArticleViewActivity)getActivity();
                if( webView == null || a == null ) return;
                com.obnomex.p4p.html.PageMedia.BaseMedia media = a.mArticles.get(idx);
                loadedFontSize = a.mSize;

                if( media instanceof HtmlArticleMedia )
                {
                    String fileUrl = a.getArticleFileUri(idx);
                    webView.loadUrl( fileUrl  );
                }
                else if( media instanceof ArticleMedia )
                {
                    a.getArticleJsonLoader().loadToWebView(
                            (ArticleMedia)media ,
                            webView, loadedFontSize );
                }
            } catch (Throwable t )
            {
                t.printStackTrace();
            }

        }


        protected void reloadIfFontSizeChanged()
        {
            PdfArticleViewActivity a = (PdfArticleViewActivity)getActivity();
            if( a == null ) return;
            // Reloads only on a size mismatch, so the current fragment re-renders after a font
            // change but not on each primary-item switch.
            if( loadedFontSize != a.mSize ) loadArticle( fragmentIdx);
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            if( savedInstanceState != null  )
            {
                // Restores the index here as well as in onCreateView; onCreateView reads the
                // arguments instead when there is no saved state.
                fragmentIdx = savedInstanceState.getInt( "fragmentIdxARG" );
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            if( savedInstanceState != null  )
            {
                fragmentIdx = savedInstanceState.getInt( "fragmentIdxARG" );
            }
            else
                fragmentIdx = getArguments().getInt("fragmentIdxARG");
            webView = new WebView( getActivity() );
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            // JavaScript and file access are on for local article files, but file pages may not
            // read other file or universal URLs.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            // Performs the first load, because loadedFontSize is still -1 at this point.
            reloadIfFontSizeChanged();


            return  webView ;
        }


        @Override
        public void onDestroyView()
        {
            super.onDestroyView();
            webView.stopLoading();
            webView.destroy();
            // Nulling the field makes any later loadArticle call return early instead of using a
            // destroyed WebView.
            webView = null;
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);
            // The index is saved so a recreated fragment renders the same article even without its
            // original arguments.
            outState.putInt( "fragmentIdxARG", fragmentIdx );
        }
    }


    public ArticleFragment createArticleFragment()
    {
        return new ArticleFragment();
    }

    public ArticleFragment createArticleFragment( int idx )
    {
        ArticleFragment res = createArticleFragment();
        Bundle args = new Bundle( );
        args.putInt( ARG_FRAGMENT_IDX, idx );
        res.setArguments(args);
        return res;
    }

    /**
     * The state adapter drops the fragments of distant pages and recreates them through getItem,
     * so each recreated fragment reloads from scratch.
     */
    public class ArticlePagerAdapter extends FragmentStatePagerAdapter
    {

        public ArticlePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int i)
        {
            return createArticleFragment(i);
        }

        @Override
        public int getCount()
        {
            return mArticles.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);
            if( object != null )
            {
                // Tracks the primary fragment for the font buttons. The reload check makes
                // fragments rendered at an old size catch up once they become current.
                mCurrArticleFragment = (ArticleFragment)object;
                mCurrArticleFragment.reloadIfFontSizeChanged();
            }
        }
    }

    protected ViewGroup mPageCtrlContainer;
    protected com.obnomex.util.gui.PageControl mPageCtrl;

    protected ViewPager mPager;
    protected ArticlePagerAdapter mAdapter;

    //html loading related stuff
    protected int mSize = 1;
    public static final int SIZE_SMALL = 0;
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_BIG = 2;

    protected JSONArray mPageMedia;
    protected File mMediaDir;
    protected com.obnomex.p4p.html.PageMedia mPdfMedia;
    protected List<com.obnomex.p4p.html.PageMedia.BaseMedia> mArticles;
    // fragment currently set as primary item by the pager
    protected ArticleFragment mCurrArticleFragment;


    protected SparseArray<String> mModifiedArticles = new SparseArray<>();


    private static final String ARG_FRAGMENT_IDX = "fragmentIdxARG";

    protected boolean mTablet = true;

    /**
     * One CSS size per size index. The array length sets the upper bound for incFontSize and
     * setFontSize.
     */
    protected String[] mArticleJsonHtmlTemplateFontSizes =  {
            "100%",
            "130%",
            "160%"
    };

    protected int mJsonArticleSize = 0;

    public static final String EXTRA_READ_PAGE_DATA_FROM_MEDIA = "readPageDataFromMedia";

    protected TextView mPageNoText;
    protected String mPageTextTemplate;
    protected int mPageNo;
    protected int mSelectedArticleIdx = 0;

    /**
     * Page index used to read the page's media array, both for the intent and for the fallback
     * lookup.
     */
    protected int mRawPageIdx;


    protected void onCreateSpec(Bundle savedInstanceState)
    {
        // Bails out when onCreate has already finished the activity, for example after a failed
        // custom list decode.
        if( isFinishing() )
        {
            return;
        }


        setContentView(R.layout.pdf_article_activity);
        mTablet = App.getInstance().isTablet();
        final ViewGroup container = mPageCtrlContainer =  (ViewGroup)findViewById(R.id.pdfArticlePageCtrlContainer);
        // The indicator is sized from the article list, so onCreate must fill mArticles before
        // calling this.
        mPageCtrl = new com.obnomex.util.gui.PageControl(container, this, getArticleCount(), false );
        if( savedInstanceState != null )
        {
            // Restores the indicator selection; the pager itself is positioned later in onResume.
            mPageCtrl.setSelectedPage(  savedInstanceState.getInt( "artIdx", 0 ), false  );
        }

        mPageNoText = (TextView) findViewById(R.id.pdfArticlePageNoTextView );
        mPageTextTemplate = getString(R.string.pdf_singlePageFormat);
        if( mPageNoText != null ) mPageNoText.setText(String.format( mPageTextTemplate , getPageNo() ));


        mAdapter = createArticlePagerAdapter();
        mPager = (ViewPager) findViewById( R.id.pdfArticleViewPager );
        mPager.setSaveEnabled(false); //the current item is set manually in onResume

        mPager.setAdapter( mAdapter );
        mPager.addOnPageChangeListener( this );

    }

    protected int getPageNo()
    {
        return mPageNo;
    }

    /**
     * Returns null for non-HTML media. Medium maps to getOtherUri, and any size outside 0..2 falls
     * back to the big URI.
     */
    protected String getArticleFileUri( int idx )
    {
        if( ! (mArticles.get(idx) instanceof HtmlArticleMedia) )
        {
            return null;
        }
        else
        {
            switch ( mSize )
            {
                case SIZE_BIG: return ((HtmlArticleMedia)mArticles.get(idx)).getBigUri();
                case SIZE_MEDIUM: return ((HtmlArticleMedia)mArticles.get(idx)).getOtherUri();
                case SIZE_SMALL: return ((HtmlArticleMedia)mArticles.get(idx)).getSmallUri();
                default: return ((HtmlArticleMedia)mArticles.get(idx)).getBigUri();
            }
        }

    }


    /**
     * Final so subclasses customise layout setup through onCreateSpec, which runs only after the
     * article list is built. Any throwable here, including a missing media dir extra passed to new
     * File, is logged and closes the activity.
     */
    @Override
    protected final void onCreate( Bundle savedInstanceState )
    {


        super.onCreate(savedInstanceState);

        mShouldKillProcessOnExit = getIntent().getBooleanExtra( EXTRA_KILL_PROCESS_ON_EXIT, false );

        try
        {
            // A saved instance size has priority over the stored preference.
            mSize = savedInstanceState != null ? savedInstanceState.getInt( "mSize", 1 ) : loadFontSize();

            mArticles = new ArrayList<>();
            mPdfMedia = com.obnomex.p4p.html.MediaRepository.loadPageMedia(mMediaDir = new File(getIntent().getStringExtra(EXTRA_MEDIA_DIR_PATH)));


            String mediaJson = getIntent().getStringExtra( EXTRA_PAGE_MEDIA_JSON );
            mRawPageIdx = getIntent().getIntExtra( EXTRA_RAW_PAGE_IDX, 0 );


            boolean readPageDataFromMedia = getIntent().getBooleanExtra( EXTRA_READ_PAGE_DATA_FROM_MEDIA, false );

            // Without the JSON extra the array stays empty unless the fallback flag asks to read
            // the page's array from the loaded media.
            mPageMedia = mediaJson == null ? new JSONArray() : new JSONArray(mediaJson);
            if( mediaJson == null && readPageDataFromMedia )
            {
                mPageMedia = mPdfMedia.getMediaArray(mRawPageIdx);
            }

            List<com.obnomex.p4p.html.PageMedia.BaseMedia> pageMedia = mPdfMedia.parseMedia(mPageMedia, mRawPageIdx );


            if( getIntent().hasExtra( EXTRA_CUSTOM_ARTICLE_JSON_LIST ) || getIntent().hasExtra( EXTRA_CUSTOM_ARTICLE_LIST_FILE ) )
            {
                // The base decode always returns false. In that case the back handler finishes the
                // activity, and onCreateSpec then returns early.
                boolean success = decodeCustomArticleJsonList( mArticles, getIntent() );
                if( success ) mSelectedArticleIdx = getIntent().getIntExtra( EXTRA_SELECTED_MEDIA_IDX, 0 );
                else
                {
                    layoutOnBackBtn( null );
                }
            }
            else
            {

                int selectedIdx = getIntent().getIntExtra( EXTRA_SELECTED_MEDIA_IDX, 0  );


                // Removes the clicked media from the page list so it is not added twice. It
                // becomes article 0 even if it is not article media. For example, page media [A
                // article, B image, C article] with selected index 2 gives mArticles [C, A].
                com.obnomex.p4p.html.PageMedia.BaseMedia clickedMedia = pageMedia.remove(selectedIdx);

                mPageNo = clickedMedia.getPage();
                mArticles.add( clickedMedia);

                for( int i = 0; i < pageMedia.size(); i++ )
                {
                    //only article media of the page are shown
                    com.obnomex.p4p.html.PageMedia.BaseMedia media = pageMedia.get(i);
                    if( media instanceof HtmlArticleMedia || media instanceof ArticleMedia )
                    {
                        mArticles.add( media );
                    }
                }

            }


            // A saved position overrides the launch selection; onResume applies it to the pager.
            if( savedInstanceState != null )
            {
                mSelectedArticleIdx =   savedInstanceState.getInt( "artIdx", 0 );

            }
            onCreateSpec( savedInstanceState );

        }
        catch ( Throwable t )
        {
            Log.e( "PDF", "Error launching article act", t );
            finish();
              return;
        }
    }



    /**
     * @return true iff success
     */
    protected boolean decodeCustomArticleJsonList( List<com.obnomex.p4p.html.PageMedia.BaseMedia> res, Intent launchingIntent )
    {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt( "mSize", mSize );
        // Saves the pager position under the same key that onCreate and onCreateSpec read back.
        outState.putInt("artIdx", mPager.getCurrentItem());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Remembers the position so onResume can restore it, because the pager's own state saving
        // is disabled.
        mSelectedArticleIdx = mPager.getCurrentItem();
        getTimeTracker().trackOpenArticle();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Index 0 is skipped because it is already the pager's default item.
        if( mSelectedArticleIdx > 0 ) mPager.setCurrentItem( mSelectedArticleIdx, false );
        getTimeTracker().openArticle( mSelectedArticleIdx );
    }

    /**
     * @return
     */
    public com.obnomex.p4p.search.ArticleTracker getTimeTracker()
    {
        // Returns a fresh no-op tracker on each call, so nothing is tracked unless a subclass
        // overrides this.
        return new com.obnomex.p4p.search.NoopArticleTracker();
    }


    //font sizes
    public void layoutOnIncFontSize(View view)
    {
        try
        {
            // Only the current fragment reloads right away; other fragments reload when they
            // become primary. Exceptions, such as no primary fragment yet, are ignored.
            if( incFontSize() )  mCurrArticleFragment.loadArticle(mPager.getCurrentItem());
        }catch ( Throwable t ) {}
    }

    public void layoutOnDecFontSize(View view)
    {
        try
        {
            if( decFontSize() )  mCurrArticleFragment.loadArticle(mPager.getCurrentItem());
        }catch ( Throwable t ) {}
    }

    public void layoutOnBackBtn( View v )
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        if(supportsCustomAnimations()) overridePendingTransition( R.anim.pdf_av_hide_in, R.anim.pdf_av_hide_out);
        // The kill flag is armed only on this path, so the process exits only when the activity is
        // left via back and the extra was set.
        mKillProcessOnDestroy = mShouldKillProcessOnExit;

    }


    protected int getArticleCount()
    {
        return mArticles.size();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // Stores the size on every stop so the next launch starts with it through loadFontSize.
        saveFontSize(mSize);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Runs after super.onDestroy so the normal teardown completes before the process exits.
        if( mKillProcessOnDestroy ) System.exit(0);

    }

    protected boolean incFontSize()
    {
        // Stays within the template sizes: with 3 entries, mSize 2 returns false and leaves the
        // size unchanged.
        if( mSize < mArticleJsonHtmlTemplateFontSizes.length-1 )
        {
            mSize++;
            return true;
        }
        return false;
    }

    protected boolean decFontSize()
    {
        if( mSize > 0 )
        {
            mSize--;
            return true;
        }
        return false;
    }

    protected int loadFontSize()
    {
        int mDefaultFontSize = 1; //MEDIUM
        try
        {
            SharedPreferences prefs = ( getSharedPreferences("pdfAV" , MODE_PRIVATE) );
            // The stored value is not range-checked here. getArticleFileUri maps unknown sizes to
            // the big URI.
            return prefs.getInt("pdfAvFontSize", mDefaultFontSize);
        } catch ( Throwable t ){}
        return mDefaultFontSize;
    }

    protected void setFontSize( int size )
    {
        try
        {
            // Out-of-range sizes are ignored without any change or reload.
            if( size >= 0 && size < mArticleJsonHtmlTemplateFontSizes.length  )
            {
                mSize = size;

                mCurrArticleFragment.loadArticle(mPager.getCurrentItem());
            }
        }catch ( Throwable t ) {}
    }

    protected void saveFontSize( int size  )
    {
        try
        {

            SharedPreferences prefs = ( getSharedPreferences("pdfAV" , MODE_PRIVATE) );
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("pdfAvFontSize", size);
            // commit writes synchronously, so the value is on disk before onStop returns.
            edit.commit();
        } catch ( Throwable t ){}
    }

    @Override
    public View onPageControlRequestItemView(int idx)
    {
        return LayoutInflater.from( this ).inflate( R.layout.pdf_article_page_ctrl_item, mPageCtrlContainer, false );
    }

    @Override
    public void onPageControlPageSelect(int idx)
    {
        // Switching pages here triggers onPageSelected, which updates the indicator and the
        // tracker.
        mPager.setCurrentItem(  idx);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // Keeps the stored index in step with swipes and indicator taps so pause and resume
        // restore the same article.
        mSelectedArticleIdx = position;
        mPageCtrl.setSelectedPage(  position, false );
        getTimeTracker().openArticle(  position );
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    public List<com.obnomex.p4p.html.PageMedia.BaseMedia> getArticles()
    {
        return mArticles;
    }

    protected File getMediaDir()
    {
        return mMediaDir;
    }

    public com.obnomex.p4p.html.PageMedia getPdfMedia()
    {
        return mPdfMedia;
    }

    public JSONArray getPageMedia()
    {
        return mPageMedia;
    }

}
