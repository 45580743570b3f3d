/*
 * Customises the PDF reader: it reads publisher and feedback values from the launching intent,
 * builds per-page section labels for the thumbnail strip, optionally opens one article named by an
 * intent extra, and supplies its own overlay, search adapter and share mail. After a successful
 * load with media, RessortLoaderThread fills mRessorts in the background, refreshes the overlay on
 * the UI thread and then calls autoOpenArticle. autoOpenArticle consumes the static
 * mOpenedArticleIdTag and may hide the loading view. Post-create shows the loading view only while
 * that tag is non-empty, so the tag ties the create, resume and loader paths together.
 */
package com.obnomex.swmh;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obnomex.p4p.html.PageMedia;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfOverlayAdapter;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfPageItem;
import com.obnomex.pdf.engine.PdfSource;
import com.obnomex.pdf.engine.search.SearchProvider;
import com.obnomex.pdf.engine.search.SearchRequest;
import com.obnomex.pdf.engine.search.SearchResult;
import com.obnomex.pdf.engine.search.SearchResultAdapter;
import com.obnomex.pdf.engine.search.WordIndexSearchProvider;
import com.obnomex.swmh.rating.FeedbackInfo;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class PdfActivity extends PdfReaderActivity {

    /**
     * Intent extra keys. The publisher name and article tag are also written back by
     * writePropertiesToIntent.
     */
    public static final String EXTRA_PDF_ARTICLE_ID_TAG = "extra_pdf_article_id_tag";
    public static final String EXTRA_PUBLISHER_NAME = "publisherName";
    public static final String EXTRA_FEEDBACK_HARDWARE_NAME = "extra_feedback_hardware_name";
    public static final String EXTRA_FEEDBACK_OS_VERSION = "extra_feedback_os_version";
    public static final String EXTRA_FEEDBACK_APP_ID = "extra_feedback_app_id";
    public static final String EXTRA_FEEDBACK_DEVICE_ID = "extra_feedback_device_id";
    public static final String EXTRA_FEEDBACK_APP_VERSION = "extra_feedback_app_version";
    public static final String EXTRA_FEEDBACK_APP_NAME = "extra_feedback_app_name";

    protected String mPublisherName;
    /**
     * Static, so every instance shares it. Null means not yet read from an intent, empty means
     * there is nothing to open or the article was already tried, and any other value is the id
     * string to search for.
     */
    protected static String mOpenedArticleIdTag;
    /**
     * One section label per raw page index, written by RessortLoaderThread. It stays null until
     * that thread finishes.
     */
    protected String[] mRessorts;
    protected View loadingView;

    @Override
    protected void readPropertiesFromIntent() {
        super.readPropertiesFromIntent();
        mPublisherName = getIntent().getStringExtra(EXTRA_PUBLISHER_NAME);

        // Copies the intent's feedback extras into the shared FeedbackInfo singleton, which the
        // resume and pause hooks then notify.
        FeedbackInfo feedbackInfo = FeedbackInfo.INSTANCE;
        feedbackInfo.setDeviceInfo(getIntent().getStringExtra(EXTRA_FEEDBACK_HARDWARE_NAME));
        feedbackInfo.setOsInfo(getIntent().getStringExtra(EXTRA_FEEDBACK_OS_VERSION));
        feedbackInfo.setAppInfo(getIntent().getStringExtra(EXTRA_FEEDBACK_APP_ID));
        feedbackInfo.setUserInfo(getIntent().getStringExtra(EXTRA_FEEDBACK_DEVICE_ID));
        feedbackInfo.setAppVersionInfo(getIntent().getStringExtra(EXTRA_FEEDBACK_APP_VERSION));
        getIntent().getStringExtra(EXTRA_FEEDBACK_APP_NAME);

        // mOpenedArticleIdTag is static, so it outlives this instance; a recreated activity keeps
        // a pending tag instead of re-reading the extra. It is only reset to "" once the article
        // has been tried, which stops a recreated activity from re-opening it.
        if (mOpenedArticleIdTag == null) {
            mOpenedArticleIdTag = getIntent().getStringExtra(EXTRA_PDF_ARTICLE_ID_TAG);
        }
    }

    @Override
    protected void onPdfReaderActivityPreCreate(Bundle savedInstanceState) {
        // A new launch takes the tag of its own intent.
        if (savedInstanceState == null)
            mOpenedArticleIdTag = getIntent().getStringExtra(EXTRA_PDF_ARTICLE_ID_TAG);
    }

    @Override
    protected void onPdfReaderActivityPostCreate(Bundle savedInstanceState) {
        loadingView = findViewById(R.id.pdfLoadingView);
        if (loadingView != null) {
            // The spinner shows only while an article is still waiting to be auto-opened;
            // otherwise the PDF is shown straight away.
            loadingView.setVisibility((mOpenedArticleIdTag != null && !mOpenedArticleIdTag.isEmpty() ? View.VISIBLE : View.GONE));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        FeedbackInfo.INSTANCE.onApplicationResume(this);

        // Hides the spinner when the tag has been consumed in the meantime. This covers the return
        // from the article view, because autoOpenArticle leaves the spinner up when showArticle
        // succeeds.
        if (loadingView != null && (mOpenedArticleIdTag == null || mOpenedArticleIdTag.isEmpty())) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void exit() {
        super.exit();
        // Replaces the exit transition with the pop_in/pop_out animations. It comes after
        // super.exit(), because overridePendingTransition only affects a transition that has
        // already been requested.
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    @Override
    protected void writePropertiesToIntent(Intent i) {
        super.writePropertiesToIntent(i);

        i.putExtra(EXTRA_PUBLISHER_NAME, mPublisherName);
        // Carries the current tag forward, which is "" once the article has been tried.
        i.putExtra(EXTRA_PDF_ARTICLE_ID_TAG, mOpenedArticleIdTag);
    }

    @Override
    protected void onPause() {
        // Feedback time counting stops before super.onPause() runs the platform pause handling.
        FeedbackInfo.INSTANCE.onApplicationPause();
        super.onPause();
    }

    @Override
    protected void onPdfLoadingFinished(boolean success) {
        // On a failed load nothing further runs: no labels are built and no article is
        // auto-opened.
        if (!success)
            return;

        // Without page media neither step is attempted. mRessorts then stays null and getRessort
        // returns "" for every page.
        if (getPdfHasMedia()) {
            // start the ressort-loader thread
            new RessortLoaderThread().start();
        }
    }

    public String getRessort(int pos) {
        // Returns an empty label until the loader has published the array. After that, pos must be
        // a valid raw page index.
        return mRessorts == null ? "" : mRessorts[pos];
    }

    class RessortLoaderThread extends Thread {
        @Override
        public void run() {
            try {
                int i;
                // One slot per raw page. A page with no media gets "". A page whose media holds no
                // ArticleMedia leaves its slot null. Otherwise the slot takes the category of the
                // first ArticleMedia on the page.
                int count = getAllPdfRawPages().length;
                String ressort, last = "";
                String[] ressorts = new String[count];

                outer:
                for (i = 0; i < count; i++) {
                    List<PageMedia.BaseMedia> l = getPdfMedia().getPageMedia(i);
                    if (l != null && !l.isEmpty()) {
                        for (PageMedia.BaseMedia m : l) {
                            if (m instanceof PageMedia.ArticleMedia) {
                                ressort = ((PageMedia.ArticleMedia) m)
                                        .getProperties().optString("category", "");
                                // Only the first page of a run of equal categories is labelled:
                                // categories A, A, B give "A", "", "B". last changes only when the
                                // category changes, so pages without media don't reset it: A,
                                // (none), A gives "A", "", "".
                                if (ressort.equals(last))
                                    ressort = "";
                                else
                                    last = ressort;

                                ressorts[i] = ressort;
                                // Moves on to the next page after the first article, so any later
                                // articles on the same page are ignored.
                                continue outer;
                            }
                        }
                    } else {
                        ressorts[i] = "";
                    }
                }

                // Publishes the whole array at once from the worker thread. The overlay is then
                // asked on the UI thread to rebind its thumbnails, so the labels appear.
                mRessorts = ressorts;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOverlayController != null) {
                            mOverlayController.notifyDataSetChanged();
                        }
                    }
                });

                // try to open an article referenced by the extra-string
                autoOpenArticle();
            } catch (Throwable t) {
                // Any failure, including one inside autoOpenArticle, is only logged. If it happens
                // before the array is published, mRessorts stays null.
                t.printStackTrace();
            }
        }
    }

    /**
     * Runs on the loader thread. It scans the pages in order for the first ArticleMedia whose id
     * string equals the tag and passes it to PdfArticleViewActivity.showArticle. The spinner is
     * hidden here only if that call returns false.
     */
    private void autoOpenArticle() {
        if (mOpenedArticleIdTag != null && !mOpenedArticleIdTag.isEmpty()) {
            for (int i = 0; i < getPdfMedia().getPageCount(); i++) {
                List<PageMedia.BaseMedia> l = getPdfMedia().getPageMedia(i);
                if (l != null) {
                    for (PageMedia.BaseMedia m : l) {
                        if (m instanceof PageMedia.ArticleMedia
                                && ((PageMedia.ArticleMedia) m).getIdString().equals(mOpenedArticleIdTag)) {
                            if (!PdfArticleViewActivity.showArticle(this, m, mPdfMedia))
                                hideLoadingView();
                            mOpenedArticleIdTag = "";
                            return;
                        }
                    }
                }
            }

            // No page held the id. The tag is still consumed and the spinner removed, so the
            // reader becomes usable.
            mOpenedArticleIdTag = "";

            hideLoadingView();
        }
    }

    /**
     * Posts to the UI thread because the callers run on the loader thread.
     */
    private void hideLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) loadingView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected PdfOverlayAdapter initOverlay() {
        return new PdfOverlay();
    }

    /**
     * Picks the search source. A server word index in the PDF directory wins; otherwise the PDF's
     * own word index is used, but only when local search is enabled. When neither applies, no
     * controller is created, and a null result makes the overlay hide its search button.
     */
    @Override
    protected SearchResultAdapter initTextSearch(PdfSource pdf) {
        // server-search enabled?
        if (isServerTextSearchEnabled()) {
            // server-index file exists in local storage?
            WordIndexSearchProvider server = new WordIndexSearchProvider(getPdfDir(), pdf);
            if (server.hasWordIndex()) {
                mTextSearchController = new TextSearchController(server);
            } else if (isLocalTextSearchEnabled() && pdf.hasWordIndex()){
                mTextSearchController = new TextSearchController(pdf);
            }
        } else if (isLocalTextSearchEnabled() && pdf.hasWordIndex()){
            mTextSearchController = new TextSearchController(pdf);
        } else {
            mTextSearchController = null;
        }

        return mTextSearchController;
    }

    class TextSearchController extends SearchResultAdapter {

        protected TextView hitCountText;

        public TextSearchController(SearchProvider searchProvider) {
            super(searchProvider);
            // Looks up the hit counter in the activity layout. PdfOverlay.initOverlay2 later
            // points this reference at the counter it finds.
            hitCountText = findViewById(R.id.pdfSearchHitCountText);
        }

        @Override
        public synchronized void onPageResults(final SearchRequest request, List<SearchResult> newItems, final List<SearchResult> items) {
            super.onPageResults(request, newItems, items);

            // Captures the size before posting, so the UI update shows the count at this callback,
            // not a later one.
            final int count = items.size();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hitCountText.setText(Html.fromHtml(getString(R.string.pdfSearchHeaderFormat, String.valueOf(count))), TextView.BufferType.SPANNABLE);
                }
            });
        }

        @Override
        public synchronized void onSearchFinished(final SearchRequest request, final List<SearchResult> items) {
            super.onSearchFinished(request, items);

            // Same header update as for page results, using the final list size.
            final int count = items.size();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hitCountText.setText(Html.fromHtml(getString(R.string.pdfSearchHeaderFormat, String.valueOf(count))), TextView.BufferType.SPANNABLE);
                }
            });
        }

        @Override
        public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            super.onItemClick(parent, view, position, id);
        }
    }

    /**
     * Overlay with up to three title views, a thumbnail toggle, and a search layout that doubles
     * as a dismiss area. onClick routes taps among these before falling back to the base adapter.
     */
    class PdfOverlay extends PdfOverlayAdapter {

        TextView titleView1;
        TextView titleView2;
        TextView titleView3;

        View thumbsToggleBtn;
        View searchOverlayLayout;
        protected TextView searchHitCountText;

        String dateText;

        @Override
        protected View initOverlay2() {
            View view = super.initOverlay2();

            titleView1 = view.findViewById(R.id.pdfTitle1);
            titleView2 = view.findViewById(R.id.pdfTitle2);
            // With only one title view, the app title and PDF title share it. When a second view
            // exists, it gets just the PDF title.
            if (titleView2 == null && titleView1 != null)
                titleView1.setText((getString(R.string.app_title) + " - " + getPdfTitle()));
            else if (titleView2 != null)
                titleView2.setText(getPdfTitle());

            titleView3 = view.findViewById(R.id.pdfTitle3);
            // Prefix of weekday, day.month.year and a trailing comma and space, to which the page
            // label is appended. It uses the default locale and the default time zone.
            dateText = new java.text.SimpleDateFormat("EEEE dd.MM.yyyy, ").format(getPdfReleaseDate());
            if (titleView3 != null)
                titleView3.setText(getCurrLogicalPageNo() == null ? "" : dateText + formatPageLabel(getCurrLogicalPageNo()));

            thumbsToggleBtn = view.findViewById(R.id.pdfThumbsToggleBtn);
            // The overlay is the click listener for both views, so their taps go through onClick
            // below.
            thumbsToggleBtn.setOnClickListener(this);

            searchOverlayLayout = view.findViewById(R.id.pdfOverlaySearchOuterLayout);
            searchOverlayLayout.setOnClickListener(this);

            // Remembers the raw page indexes shown now; the bookmark actions in onClick use them.
            currentRawPageIdxs = getCurrRawPageIdx();

            SearchResultAdapter search = getTextSearch();
            if (search == null)
                searchOptionButton.setVisibility(View.GONE);
            else {
                // re-inject textViews for search ...
                searchHitCountText = findViewById(R.id.pdfSearchHitCountText);
                // The overlay brings its own hit-count view, so the controller's reference is
                // redirected to it before the header is written.
                TextSearchController tsc_orig = ((TextSearchController) search);
                tsc_orig.hitCountText = searchHitCountText;

                // The header shows the adapter count minus one, never below zero: a count of 5
                // shows 4, and a count of 0 shows 0.
                int count = tsc_orig.getCount();
                if (count == 0)
                    count = 0;
                else
                    count--;
                tsc_orig.hitCountText.setText(Html.fromHtml(getString(R.string.pdfSearchHeaderFormat, String.valueOf(count))));
            }

            // Preview mode keeps the toolbar and thumbnail toggle visible but hides the bookmark,
            // cut and search buttons.
            if (getActivity().isPdfPreviewMode()) {
                // showing opt bar should work
                View optBar = findViewById(R.id.pdfOverlayToolbarLayout);
                if (optBar != null)
                    optBar.setVisibility(View.VISIBLE);

                bookmarkButton.setVisibility(View.INVISIBLE);
                cutOptionButton.setVisibility(View.INVISIBLE);
                searchOptionButton.setVisibility(View.INVISIBLE);
                thumbsToggleBtn.setVisibility(View.VISIBLE);
            }
            return view;
        }

        @Override
        protected PageThumbHolder createThumbHolder(View v) {
            return new ThumbViewHolder(v);
        }

        class ThumbViewHolder extends PageThumbHolder {

            TextView ressortText;

            public ThumbViewHolder(View v) {
                super(v);

                ressortText = v.findViewById(R.id.pdfOThumbRessortTextView);
            }

            /**
             * Binds thumbnail pos with the base data, then adds the section label from getRessort.
             * Before the loader finishes, every label is empty.
             */
            @Override
            public void bindPage(PdfPageItem pageItem, int pos) {
                super.bindPage(pageItem, pos);

                // set ressort label text
                ressortText.setText(getRessort(pos));
            }
        }

        @Override
        protected PageShareTask createShareTask(File[] files, int[] pdfPages) {
            return (new PageMailTemplate(files, pdfPages));
        }

        /**
         * physPages holds one or two page numbers. Page 1 first always gets firstPageLabel;
         * otherwise [5] uses singlePageFormat and [4, 5] uses doublePageFormat.
         */
        @Override
        public String formatPageLabel(int[] physPages) {
            if (physPages[0] == 1)
                return (firstPageLabel);
            else if (physPages.length == 1)
                return (String.format(singlePageFormat, physPages[0]));
            else
                return (String.format(doublePageFormat, physPages[0], physPages[1]));
        }

        @Override
        public void closeOverlay() {
            // Hides panels by simulating taps, so the same hide logic in onClick runs instead of
            // visibility being set directly.
            if (outerLayout != null && outerLayout.getVisibility() == View.VISIBLE)
                outerLayout.performClick(); // hide

            if (searchOverlayLayout != null && searchOverlayLayout.getVisibility() == View.VISIBLE)
                searchOverlayLayout.performClick(); // hide
        }

        @Override
        public void setCurrentPages(int[] rawPages) {
            // Rewrites the date-and-page title from getCurrLogicalPageNo before
            // super.setCurrentPages handles the new pages.
            if (titleView3 != null)
                titleView3.setText(dateText + formatPageLabel(getCurrLogicalPageNo()));

            super.setCurrentPages(rawPages);
        }

        @Override
        public void onClick(View v) {
            // First branch: the search layout is open or was itself tapped. It closes together
            // with the thumbnail strip. A bookmark tap is handled here; share and cut fall through
            // to super.onClick with their own view; any other view is replaced by outerLayout, so
            // the base handler treats it as a hide tap.
            if ((searchOverlayLayout != null && searchOverlayLayout.getVisibility() == View.VISIBLE)
                    || v == searchOverlayLayout) {
                // hide search and options as well, too
                searchOverlayLayout.setVisibility(View.GONE);
                if (thumbsToggleBtn.isActivated()) {
                    thumbsListView.setVisibility(View.INVISIBLE);
                    thumbsToggleBtn.setActivated(false);
                }

                // action not consumed? Just hide options, and decide, what to do
                if (v == bookmarkButton) {
                    if (isRawPageBookmarked(currentRawPageIdxs))
                        unsetBookmark(currentRawPageIdxs);
                    else
                        setBookmark(currentRawPageIdxs);

                    return;
                } else if ((v == shareButton) || (v == cutOptionButton)) {
                }
                else
                    v = outerLayout; // hide
            } else if (v == thumbsToggleBtn || thumbsListView.getVisibility() == View.VISIBLE) {
                // Second branch: the toggle, or a tap while the strip is visible, flips the
                // thumbnails and the search layout together. The button's activated state records
                // whether they are showing.
                if (thumbsToggleBtn.isActivated()) {
                    thumbsListView.setVisibility(View.INVISIBLE);// hide
                    if (searchOverlayLayout != null)
                        searchOverlayLayout.setVisibility(View.GONE);
                    thumbsToggleBtn.setActivated(false);
                } else {
                    thumbsListView.setVisibility(View.VISIBLE);// show
                    if (searchOverlayLayout != null)
                        searchOverlayLayout.setVisibility(View.VISIBLE); // show
                    thumbsToggleBtn.setActivated(true);
                }

                return;
            } else if (v == searchOptionButton) {
                // Opens the search layout and panel and focuses the field. The keyboard opens only
                // when the text is shorter than the provider's minimum or there are no hits yet.
                if (searchOverlayLayout != null)
                    searchOverlayLayout.setVisibility(View.VISIBLE); // show
                searchPanel.setVisibility(View.VISIBLE);// show
                searchEditText.requestFocus();
                if (searchEditText.getText().length() < getActivity().getTextSearch().getMinChars() || getActivity().getTextSearch().getCount() == 0)
                    inputMethodManager.showSoftInput(searchEditText, 0); // open keyboard
                return;
            } else if (v == bookmarkButton) {
                // A bookmark tap with the search layout closed toggles the bookmark for the
                // remembered pages and stops here.
                if (isRawPageBookmarked(currentRawPageIdxs))
                    unsetBookmark(currentRawPageIdxs);
                else
                    setBookmark(currentRawPageIdxs);

                return;
            }

            super.onClick(v);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // After the base adapter handles the chosen thumbnail, the strip and search layout
            // close and the toggle is reset.
            super.onItemClick(parent, view, position, id);
            thumbsListView.setVisibility(View.INVISIBLE);
            searchOverlayLayout.setVisibility(View.GONE);
            thumbsToggleBtn.setActivated(false);
        }

        private class PageMailTemplate extends PdfOverlayAdapter.PageShareTask {
            /**
             * Day.month.two-digit-year format, used for the subject date.
             */
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

            public PageMailTemplate(File[] theAttachments, int[] thePages) {
                super(theAttachments, thePages);
            }

            @Override
            protected String buildEmailBody(int[] thePages) {
                return (getString(R.string.sendPdfPageMailBody));
            }

            @Override
            protected String buildEmailSubject(int[] thePages) {
                // append pretty page number to subject as well
                String source = mPublisherName;
                // The subject starts with the publisher name and adds the PDF title only when it
                // differs. For example, publisher P, title T and pages [4, 5] give "P T vom
                // <date>, S. 4-5".
                if (!source.equals(getPdfTitle()))
                    source += " " + getPdfTitle();

                // page label infix
                String pageInfix = getCurrLogicalPageNo() == null ? "" : ", S. " + getCurrLogicalPageNo()[0];
                if (getCurrLogicalPageNo() != null && getCurrLogicalPageNo().length > 1)
                    pageInfix += "-" + getCurrLogicalPageNo()[1];

                return (source + " vom " + dateFormat.format(getPdfReleaseDate()) + pageInfix);
            }
        }
    }
}
