/*
 * Drives the PDF reader's overlay: a horizontal strip of page thumbnails plus a toolbar with
 * bookmark, index, share, cut and search buttons, each of which opens a popup panel over a shared
 * outer layout. The constructor takes the reader activity from PdfReaderActivity.get(), reads
 * resources and wires every view in initOverlay2. The activity pushes the visible page indices in
 * through setCurrentPages, which drives the thumbnail highlight and the bookmark icon. Sharing
 * renders each current page to a JPEG file through the tile manager. A PageShareTask counts the
 * finished files, then opens an email chooser on the UI thread.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;
import com.obnomex.pdf.engine.PdfPageItem;
import com.obnomex.pdf.engine.search.SearchResultAdapter;
import com.obnomex.pdf.engine.TileManager.TileResult;
import com.obnomex.uilib.HorizontalListView;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the thumbnail adapter, the item click listener for the strip and the one click
 * listener for all toolbar and panel buttons; onClick tells the sources apart by comparing view
 * references.
 */
public class PdfOverlayAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {
    protected HorizontalListView thumbsListView;
    protected ImageView bookmarkButton;
    protected ImageView thumbGridButton;
    protected ImageView shareButton;
    protected ImageView searchOptionButton;

    protected EditText searchEditText;
    protected ListView searchListView;
    protected InputMethodManager inputMethodManager;

    protected View cutOptionButton;
    protected View rectCutButton;
    protected View freeCutButton;
    protected View outerLayout;
    protected View searchPanel;
    protected View cutOptionsPanel;
    protected View sharePageByEmailButton;
    protected View shareOptionsPanel;
    protected View bookmarkSetPanel;
    protected View bookmarkUnsetPanel;
    protected View setBookmarkButton;
    protected View unsetBookmarkButton;
    protected TextView titleText;
    /**
     * Raw indices of the pages now on screen: one entry, or two when a spread is shown.
     * Bookmarking, sharing and the thumbnail highlight all read this array.
     */
    protected int[] currentRawPageIdxs;

    protected PdfPageItem[] rawPages;
    /**
     * Read from a boolean resource in the constructor; when false, hideOverlay and toggleOverlay
     * leave the overlay as it is.
     */
    protected boolean overlayToggleEnabled = true;
    protected View overlayView;
    private PdfReaderActivity activity;
    protected String singlePageFormat;
    protected String doublePageFormat;
    protected String firstPageLabel;
    /**
     * Target render widths for shared pages: the single width for portrait pages, the double width
     * otherwise. The height is the same for both.
     */
    protected int shareImgWidthPx;
    protected int shareImgDoubleWidthPx;
    protected int shareImgHeightPx;


    /**
     * Collects the files rendered for one share request; once all have arrived it builds the send
     * intent. It also acts as the cancel listener for the blocking progress dialog.
     */
    public class PageShareTask implements PageFileListener, Runnable, DialogInterface.OnCancelListener {
        File[] files;
        boolean cancelled = false;
        int pendingCount;
        int[] pageIdxs;

        public PageShareTask(File[] files, int[] pageIdxs) {
            this.files = files;
            // Starts at the number of files expected; each onPageFile call counts it down, and run
            // is posted when it reaches zero.
            pendingCount = files.length;
            this.pageIdxs = pageIdxs;
        }

        @Override
        public void onPageFile(File file, final int bitmapStateCode, int pageIdx) {
            // After a cancel, each late file is only marked for deletion. The count is not
            // lowered, so run is never posted for this task.
            if (cancelled) {
                file.deleteOnExit();
                return;
            }

            // The file callbacks may arrive off the UI thread; run shows dialogs and starts an
            // activity, so it is posted to the UI thread once the last file is in.
            if (--pendingCount == 0) {
                activity.runOnUiThread(this);
            }

        }

        /**
         * Joins the numbers with ", " and passes them as the second format argument after the app
         * name. For example {4, 5} gives "4, 5". Callers pass the activity's current logical page
         * numbers, not raw indices.
         */
        protected String buildEmailSubject(int[] pageIdxs) {
            String subject = activity.getString(R.string.pdf_share_page_email_subject);
            String pageParams = Integer.toString(pageIdxs[0]);
            for (int i = 1; i < pageIdxs.length; i++) {
                pageParams += ", " + pageIdxs[i];
            }
            return String.format(subject, activity.getString(R.string.app_name), pageParams);
        }

        protected String buildEmailBody(int[] pageIdxs) {
            // Returning null means run adds no EXTRA_TEXT; a subclass can return HTML, which run
            // converts with Html.fromHtml.
            return null;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancelled = true;
        }

        @Override
        public void run() {
            // The progress dialog is hidden first, so it disappears even when the share was
            // cancelled or the code below throws.
            activity.hideBlockingProgress();
            try {
                if (!cancelled) {

                    final Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    send.setType("text/html");
                    send.putExtra(Intent.EXTRA_SUBJECT, buildEmailSubject(pageIdxs));
                    String body = buildEmailBody(pageIdxs);
                    if (body != null) {
                        send.putExtra(Intent.EXTRA_TEXT,
                                Html.fromHtml(body));
                    }
                    ArrayList<Uri> imageUris = new ArrayList<Uri>();
                    for (int i = 0; i < files.length; i++) {
                        // Below API 24 plain file URIs are shared; from 24 on, URIs come from the
                        // FileProvider whose authority is the package name plus ".fileprovider",
                        // which must match the manifest entry.
                        if(Build.VERSION.SDK_INT < 24) {
                            imageUris.add(Uri.fromFile(files[i]));
                        } else {
                            imageUris.add(FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getPackageName() + ".fileprovider", files[i]));
                        }
                    }
                    send.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                            imageUris);
                    try {
                        activity.startActivity(Intent
                                .createChooser(
                                        send,
                                        activity.getString(R.string.share_mail_choose_app)));
                    } catch (android.content.ActivityNotFoundException ex) {
                        // No app can take the send intent, so a message dialog is shown instead,
                        // but only while the activity is not finishing.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.NoEmail);
                        builder.setPositiveButton(R.string.OK, null);
                        final AlertDialog dialog = builder.create();
                        if (!activity.isFinishing())
                            dialog.show();
                    }
                }

                // Runs whether or not the share went ahead, marking every rendered file for
                // deletion when the VM exits.
                for (int i = 0; i < files.length; i++) {
                    files[i].deleteOnExit();
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    protected boolean isPageBookmarked(PdfPageItem page) {
        return activity.hasBookmark(page);
    }
    protected boolean isRawPageBookmarked(int[] pageIdxs) {
        return activity.hasBookmark(pageIdxs);
    }

    /**
     * Holds one thumbnail cell's views. It is also the listener passed to the tile manager, so a
     * late bitmap can be drawn into the cell.
     */
    public class PageThumbHolder implements PageStateListener {
        protected PdfPageItem page;
        protected TextView pageNoText;
        protected ImageView singlePageImage;
        protected ImageView doublePageImage;
        protected View bookmarkIcon;
        protected View currMarkLayout;

        public PageThumbHolder(View view) {
            pageNoText = (TextView) view.findViewById(R.id.pdfOThumbPageNoTextView);
            singlePageImage = (ImageView) view.findViewById(R.id.pdfOThumbSinglePageImage);
            doublePageImage = (ImageView) view.findViewById(R.id.pdfOThumbDoublePageImage);
            bookmarkIcon = view.findViewById(R.id.pdfOThumbBookmark);
            currMarkLayout = view.findViewById(R.id.pdfOThumbCurrMarkLayout);
        }


        /**
         * The bookmark icon uses INVISIBLE rather than GONE, so the layout keeps its space. The
         * cell is highlighted when the page index matches either entry of currentRawPageIdxs.
         * Portrait pages use the single image view, all others the double one.
         */
        public void bindPage(final PdfPageItem page, int position) {
            this.page = page;
            if (isPageBookmarked(page)) {
                bookmarkIcon.setVisibility(View.VISIBLE);
            } else {
                bookmarkIcon.setVisibility(View.INVISIBLE);
            }
            boolean isCurrPage = (currentRawPageIdxs != null && (currentRawPageIdxs[0] == page.getPageIdx() || currentRawPageIdxs.length > 1 && currentRawPageIdxs[1] == page.getPageIdx()));
            if (isCurrPage) {
                currMarkLayout.setBackgroundColor(PdfOverlayAdapter.this.getActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
            } else {
                currMarkLayout.setBackgroundColor(0);
            }
            pageNoText.setText(formatPageLabel(page.getLogicalPageNos()));
            if (page.isPortrait()) {
                doublePageImage.setVisibility(View.GONE);
                singlePageImage.setVisibility(View.VISIBLE);

                // The tile is requested by list position with this holder as listener. When no
                // bitmap is ready yet the image is cleared, so a recycled cell does not keep
                // showing the previous page.
                TileResult tile = PdfOverlayAdapter.this.getActivity().getTileManager().getTile(position, this);
                if (tile != null && tile.getBitmap() != null) {
                    singlePageImage.setImageBitmap(tile.getBitmap());

                } else {
                    singlePageImage.setImageBitmap(null);
                }
            } else {
                doublePageImage.setVisibility(View.VISIBLE);

                TileResult tile = PdfOverlayAdapter.this.getActivity().getTileManager().getTile(position, this);
                if (tile != null && tile.getBitmap() != null) {
                    doublePageImage.setImageBitmap(tile.getBitmap());
                } else {
                    doublePageImage.setImageBitmap(null);
                }
                singlePageImage.setVisibility(View.INVISIBLE);

            }
        }

        @Override
        public void onPageStateChanged(TileResult tile, boolean isProgressivePreviewRequested) {
            // Recycled holders may have been rebound to another page since the request, so a tile
            // is drawn only when its page index matches the page bound now.
            if (page.getPageIdx() == tile.pageIdx && tile.getBitmap() != null) {

                if (page.isPortrait()) {
                    // The image is set through a main-looper Handler, so this callback may be
                    // invoked from a worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            singlePageImage.setImageBitmap(tile.getBitmap());
                            singlePageImage.postInvalidate();
                        }
                    });

                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            doublePageImage.setImageBitmap(tile.getBitmap());
                            doublePageImage.postInvalidate();

                        }
                    });

                }
            }
        }

    }


    /**
     * Standard view recycling: a new cell gets its holder stored as the tag, and every call
     * rebinds the holder to rawPages[position].
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            LayoutInflater li = LayoutInflater.from(activity);
            convertView = li.inflate(R.layout.pdf_page_thumb_item, parent, false);

            convertView.setTag(createThumbHolder(convertView));
        }
        ((PageThumbHolder) convertView.getTag()).bindPage(rawPages[position], position);
        return convertView;
    }

    /**
     * Factory hook so a subclass can supply its own holder type; createShareTask below does the
     * same for share tasks.
     */
    protected PageThumbHolder createThumbHolder(View convertView) {
        return new PageThumbHolder(convertView);
    }

    protected PageShareTask createShareTask(File[] files, int[] pageIdxs) {
        return new PageShareTask(files, pageIdxs);
    }

    /**
     * A single-entry array uses the single-page format. Any other length uses the double format
     * with the first two entries, so {3} and {4, 5} give the two label styles. An empty array
     * would throw.
     */
    public String formatPageLabel(int[] logicalPageNos) {
        if (logicalPageNos.length == 1) {
            return String.format(singlePageFormat, logicalPageNos[0]);
        } else {
            return String.format(doublePageFormat, logicalPageNos[0], logicalPageNos[1]);
        }

    }

    public PdfReaderActivity getActivity() {
        return activity;
    }


    /**
     * Every view lookup is checked for null, so layouts can leave out any control. Each optional
     * button is hidden when the activity lacks the feature: no bookmark prefix, no index activity
     * class, no email sharing or no text search. outerLayout is assigned before the search block,
     * because the performClick there runs onClick, which uses it.
     */
    protected View initOverlay2() {
        View overlay = activity.findViewById(R.id.pdfReaderOverlayViewContainer);
        inputMethodManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (activity.isPdfPreviewMode()) {
            View toolbarLayout = activity.findViewById(R.id.pdfOverlayToolbarLayout);
            if (toolbarLayout != null) toolbarLayout.setVisibility(View.INVISIBLE);
        }

        // The adapter is attached here while overlayView is still null, so getCount returns 0 if
        // the list asks for its count during setAdapter.
        thumbsListView = (HorizontalListView) activity.findViewById(R.id.pdfOverlayThumbsListView);
        if (thumbsListView != null) {
            thumbsListView.setAdapter(this);
            thumbsListView.setOnItemClickListener(this);
        }

        bookmarkButton = (ImageView) activity.findViewById(R.id.pdfOverlayBookmarkBtn);
        if (bookmarkButton != null) {
            if (activity.getPdfBookmarksPreffix() == null) {
                bookmarkButton.setVisibility(View.GONE);
            } else {
                bookmarkButton.setOnClickListener(this);
            }
        }

        thumbGridButton = (ImageView) activity.findViewById(R.id.pdfOverlayThumbGridBtn);
        if (thumbGridButton != null) {
            if (PdfConfig.INSTANCE.indexActivityClass == null) {
                thumbGridButton.setVisibility(View.GONE);
            } else {
                thumbGridButton.setOnClickListener(this);
            }
        }

        shareButton = (ImageView) activity.findViewById(R.id.pdfOverlayShareBtn);
        if (shareButton != null) {
            if (activity.getPdfSendPageByEmail()) {
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(this);
            } else {
                shareButton.setVisibility(View.INVISIBLE);
            }
        }
        shareOptionsPanel = activity.findViewById(R.id.pdfShareOptionsCloud);
        sharePageByEmailButton = activity.findViewById(R.id.pdfSharePageByEmailBtn);
        if (sharePageByEmailButton != null) {
            sharePageByEmailButton.setOnClickListener(this);
        }


        // When the cut option button exists, the rectangle and free-cut buttons are assumed to
        // exist as well and are not null-checked.
        cutOptionButton = activity.findViewById(R.id.pdfOverlayCutOptionBtn);
        if (cutOptionButton != null) {
            cutOptionButton.setOnClickListener(this);
            cutOptionsPanel = activity.findViewById(R.id.pdfCutOptionsCloud);
            rectCutButton = activity.findViewById(R.id.pdfRectCutBtn);
            rectCutButton.setOnClickListener(this);
            freeCutButton = activity.findViewById(R.id.pdfFreeCutBtn);
            freeCutButton.setOnClickListener(this);
        }


        outerLayout = activity.findViewById(R.id.pdfOverlayOuterLayout);
        if (outerLayout != null) {
            outerLayout.setOnClickListener(this);
        }

        bookmarkSetPanel = activity.findViewById(R.id.pdfBookmarkSetCloud);
        bookmarkUnsetPanel = activity.findViewById(R.id.pdfBookmarkUnsetCloud);
        setBookmarkButton = activity.findViewById(R.id.pdfSetBookmarkBtn);
        if (setBookmarkButton != null) {
            setBookmarkButton.setOnClickListener(this);
        }
        unsetBookmarkButton = activity.findViewById(R.id.pdfUnsetBookmarkBtn);
        if (unsetBookmarkButton != null) {
            unsetBookmarkButton.setOnClickListener(this);
        }

        titleText = (TextView) activity.findViewById(R.id.pdfOverlayTopBarTitleTextView);
        if (titleText != null && activity.getPdfTitle() != null) {
            titleText.setText(activity.getPdfTitle());
        }

        searchOptionButton = (ImageView) activity.findViewById(R.id.pdfOverlaySearchOptionBtn);
        if (searchOptionButton != null) {

            SearchResultAdapter srUiLogic = activity.getTextSearch();
            if (srUiLogic == null) {
                searchOptionButton.setVisibility(View.GONE);
            } else {
                searchOptionButton.setOnClickListener(this);
                searchPanel = activity.findViewById(R.id.pdfSearchCloud);

                searchEditText = (EditText) searchPanel.findViewById(R.id.pdfSearchEditText);

                searchListView = (ListView) searchPanel.findViewById(R.id.pdfSearchListView);

                // Touching the result list hides the keyboard. Returning false lets the list still
                // handle the touch for scrolling and item clicks.
                searchListView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        inputMethodManager.hideSoftInputFromWindow(
                                searchEditText.getApplicationWindowToken(), 0);
                        return false;
                    }
                });

                srUiLogic.setSearchBox(searchEditText);
                srUiLogic.setListView(searchListView);
                // If the search box already holds text, the search panel is reopened at once
                // through the normal onClick path.
                if(searchEditText.getText().length()>0) {
                    searchOptionButton.performClick();
                }
            }
        }

        // Each of the three blocks runs when its button has visibility GONE. They reduce the right
        // margins of panels anchored to its right by that button's width. The cut, bookmark and
        // search panels are reduced unconditionally, while the title and search panel only when
        // the margin is at least the width, so those two never go negative.
        if(shareButton!=null && shareButton.getVisibility() == View.GONE) {
            if( cutOptionsPanel != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)cutOptionsPanel.getLayoutParams();
                lp.rightMargin-=shareButton.getWidth();
                cutOptionsPanel.setLayoutParams(lp);
            }
            if( bookmarkSetPanel != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)bookmarkSetPanel.getLayoutParams();
                lp.rightMargin-=shareButton.getWidth();
                bookmarkSetPanel.setLayoutParams(lp);
            }
            if( bookmarkUnsetPanel != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)bookmarkUnsetPanel.getLayoutParams();
                lp.rightMargin-=shareButton.getWidth();
                bookmarkUnsetPanel.setLayoutParams(lp);
            }
            if( titleText != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)titleText.getLayoutParams();
                if(lp.rightMargin>=shareButton.getWidth()) {
                    lp.rightMargin-=shareButton.getWidth();
                }
                titleText.setLayoutParams(lp);
            }
            if( searchPanel != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)searchPanel.getLayoutParams();
                if(lp.rightMargin>=shareButton.getWidth()) {
                    lp.rightMargin-=shareButton.getWidth();
                }
                searchPanel.setLayoutParams(lp);
            }
        }
        if(bookmarkButton!=null && bookmarkButton.getVisibility() == View.GONE) {
            if(  cutOptionsPanel!= null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)cutOptionsPanel.getLayoutParams();
                lp.rightMargin-=bookmarkButton.getWidth();
                cutOptionsPanel.setLayoutParams(lp);
            }
            if( titleText != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)titleText.getLayoutParams();
                if(lp.rightMargin>=bookmarkButton.getWidth()) {
                    lp.rightMargin-=bookmarkButton.getWidth();
                }
                titleText.setLayoutParams(lp);
            }
            if( searchPanel != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)searchPanel.getLayoutParams();
                if(lp.rightMargin>=bookmarkButton.getWidth()) {
                    lp.rightMargin-=bookmarkButton.getWidth();
                }
                searchPanel.setLayoutParams(lp);
            }
        }
        if(searchOptionButton!=null && searchOptionButton.getVisibility() == View.GONE) {
            if( cutOptionsPanel != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)cutOptionsPanel.getLayoutParams();
                lp.rightMargin-=searchOptionButton.getWidth();
                cutOptionsPanel.setLayoutParams(lp);
            }
            if( titleText != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)titleText.getLayoutParams();
                if(lp.rightMargin>=searchOptionButton.getWidth()) {
                    lp.rightMargin-=searchOptionButton.getWidth();
                }
                titleText.setLayoutParams(lp);
            }
        }
        return overlay;
    }

    /**
     * Has an effect only while the overlay is visible. It stores the indices, then refreshes the
     * thumbnails so the highlight moves, scrolls the strip to the first index and swaps the
     * bookmark icon between checked and unchecked. Any exception is swallowed.
     */
    public void setCurrentPages(int[] pageIdxs) {
        try {
            if (isOverlayVisible()) {
                currentRawPageIdxs = pageIdxs;
                notifyDataSetChanged();
                if (thumbsListView != null) thumbsListView.scrollToPosition(currentRawPageIdxs[0]);
                if (bookmarkButton != null) {
                    if(activity.hasBookmark(pageIdxs)) {
                        bookmarkButton.setImageResource(R.drawable.btn_pdf_bookmark_checked);
                    } else {
                        bookmarkButton.setImageResource(R.drawable.btn_pdf_bookmark_unchecked);
                    }
                }

            }
        } catch (Throwable e) {

        }
    }

    /**
     * The activity's array is compared by reference, so any new array it returns replaces the
     * stored one even if the contents are equal. The result is then applied through
     * setCurrentPages.
     */
    public void refreshCurrentPages() {
        if (currentRawPageIdxs == null && activity != null) {
            currentRawPageIdxs = activity.getCurrRawPageIdx();
        } else if (currentRawPageIdxs != null && activity != null && currentRawPageIdxs != activity.getCurrRawPageIdx()) {
            currentRawPageIdxs = activity.getCurrRawPageIdx();
        }
        if (currentRawPageIdxs != null) {
            setCurrentPages(currentRawPageIdxs);
        }
    }


    /**
     * The order matters here. The activity and resources come first, and rawPages is read before
     * initOverlay2, because wiring the list and reopening search can reach getView and onClick.
     */
    public PdfOverlayAdapter() {
        this.activity = PdfReaderActivity.get();
        overlayToggleEnabled = activity.getResources().getBoolean(
                R.bool.pdfOverlayToggleEnabled);
        singlePageFormat = activity.getString(R.string.pdf_singlePageFormat);
        doublePageFormat = activity.getString(R.string.pdf_doublePageFormat);
        firstPageLabel =  activity.getString(R.string.pdf_firstPage);
        shareImgWidthPx =   activity.getResources().getInteger(R.integer.pdfSharePageImgWidthPx);
        shareImgDoubleWidthPx =   activity.getResources().getInteger(R.integer.pdfSharePageImgDoubleWidthPx);
        shareImgHeightPx =   activity.getResources().getInteger(R.integer.pdfSharePageImgHeightPx);
        this.rawPages = activity.getAllPdfRawPages();
        this.overlayView = initOverlay2();

    }

    /**
     * Returns zero while the overlay is hidden, so the strip builds no thumbnails then; the count
     * is the raw page count.
     */
    @Override
    public int getCount() {
        if (!isOverlayVisible()) return 0;
        else return rawPages.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Only hides; no method in this adapter makes overlayView visible again.
     */
    public void hideOverlay() {
        if (overlayToggleEnabled) {
            overlayView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs the outer layout's click handler, which closes every open panel and the search
     * keyboard, but only when the outer layout is showing.
     */
    public void closeOverlay() {
        if (outerLayout != null && outerLayout.getVisibility() == View.VISIBLE) {
            outerLayout.performClick();
        }
    }


    public boolean isOverlayVisible() {
        if (overlayView == null) return false;
        return (overlayView.getVisibility() == View.VISIBLE);
    }

    /**
     * The if without braces covers the whole if/else. When toggling is enabled, an open panel is
     * closed first; otherwise the overlay is hidden. It never shows the overlay.
     */
    public void toggleOverlay() {
        if (overlayToggleEnabled)
            if (outerLayout != null && outerLayout.getVisibility() == View.VISIBLE) {
                outerLayout.performClick();
            } else {
                hideOverlay();
            }
    }

    /**
     * Positions outside rawPages return false without calling the activity. Valid ones are turned
     * into the page's logical indices for the activity to select.
     */
    protected boolean selectPage(int pos, boolean activateViewIfHidden) {
        if (pos >= 0 && pos < rawPages.length) {
            return PdfReaderActivity.get().selectLogicalPageIdx(rawPages[pos].getLogicalIdxs(), activateViewIfHidden);
        } else {
            return false;
        }
    }

    protected void setBookmark(int[] rawPageIdxs){
        activity.setBookmark(rawPageIdxs);
    }

    protected void unsetBookmark(int[] rawPageIdxs){
        activity.unsetBookmark(rawPageIdxs);
    }
    /**
     * Toolbar buttons show the outer layout with their panel. Panel buttons hide both, then act on
     * currentRawPageIdxs. The bookmark button picks the unset or set panel depending on whether
     * the current pages are already bookmarked.
     */
    @Override
    public void onClick(View v) {
        if(v == bookmarkButton) {
            outerLayout.setVisibility(View.VISIBLE);
            if(isRawPageBookmarked(currentRawPageIdxs)) {
                bookmarkUnsetPanel.setVisibility(View.VISIBLE);
            } else {
                bookmarkSetPanel.setVisibility(View.VISIBLE);
            }
        } else if(v == setBookmarkButton) {
            outerLayout.setVisibility(View.GONE);
            bookmarkSetPanel.setVisibility(View.GONE);
            int[] rawPageIdxs = currentRawPageIdxs;
            activity.setBookmark(rawPageIdxs);
        } else if(v == unsetBookmarkButton) {
            outerLayout.setVisibility(View.GONE);
            bookmarkUnsetPanel.setVisibility(View.GONE);
            int[] rawPageIdxs = currentRawPageIdxs;
            activity.unsetBookmark(rawPageIdxs);
        } else if(v==thumbGridButton) {
            Intent i = new Intent(activity, PdfConfig.INSTANCE.indexActivityClass);
            activity.startActivityForResult(i, 8922);
            activity.overridePendingTransition(R.anim.slide_in,  0);
        } else if(v==shareButton) {
            outerLayout.setVisibility(View.VISIBLE);
            shareOptionsPanel.setVisibility(View.VISIBLE);
        } else if(v ==  sharePageByEmailButton) {
            outerLayout.setVisibility(View.GONE);
            shareOptionsPanel.setVisibility(View.GONE);
            final File downloadDir = App.getInstance().getExternalCacheDir();
            // One file per current raw page, named by formatting the raw index into the share
            // document name inside the app's external cache directory.
            final File[] fileList = new File[currentRawPageIdxs.length];
            for (int i = 0; i < fileList.length; i++) {
                fileList[i] = new File(downloadDir,
                        String.format(activity.getString(R.string.pdf_share_document_name),
                        currentRawPageIdxs[i]));
            }


            // The task receives the logical page numbers for the subject, while files are rendered
            // by raw index. Progress is shown before any render starts, so the task's closing
            // hideBlockingProgress always follows it.
            PageShareTask shareTask = createShareTask(fileList, activity.getCurrLogicalPageNo());
            activity.showBlockingProgress(R.string.pdf_generating_page_to_share, shareTask);
            for (int i = 0; i < fileList.length; i++) {
                PdfPageItem pi = PdfReaderActivity.get().getPdfLib().getPage(currentRawPageIdxs[i]);
                // Portrait pages render at the single width and others at the double width, all as
                // JPEG at quality 85, with the task as file listener.
                activity.getTileManager().renderPageToFile(currentRawPageIdxs[i], pi.isPortrait()? shareImgWidthPx : shareImgDoubleWidthPx, shareImgHeightPx, fileList[i], Bitmap.CompressFormat.JPEG, 85, shareTask);
            }
        } else if(v == cutOptionButton) {
            outerLayout.setVisibility(View.VISIBLE);
            cutOptionsPanel.setVisibility(View.VISIBLE);
        } else if(v == rectCutButton) {
            outerLayout.setVisibility(View.GONE);
            cutOptionsPanel.setVisibility(View.GONE);
                // The overlay is hidden only when the activity reports that the cut mode started;
                // freeCutButton below follows the same rule.
                if (activity.initCutRectMode()) {
                    if (overlayToggleEnabled) {
                        hideOverlay();
                    }
                }
        } else if(v == freeCutButton) {
            outerLayout.setVisibility(View.GONE);
            cutOptionsPanel.setVisibility(View.GONE);
            if (activity.initCutFreeShapeMode()) {
                if (overlayToggleEnabled) {
                    hideOverlay();
                }
            }
        } else if(v == searchOptionButton) {
            if(outerLayout!=null) {
                outerLayout.setVisibility(View.VISIBLE);
            }
            searchPanel.setVisibility(View.VISIBLE);
            searchEditText.requestFocus();
            // The keyboard is shown only when the query is shorter than the minimum or there are
            // no results, so existing results are not covered.
            if (searchEditText.getText().length() < activity.getTextSearch().getMinChars()
                    || activity.getTextSearch().getCount() == 0) {
                inputMethodManager.showSoftInput(searchEditText, 0);
            }
        } else if(v==outerLayout) {
            outerLayout.setVisibility(View.GONE);
            if(bookmarkSetPanel!=null) {  bookmarkSetPanel.setVisibility(View.GONE); }
            if(bookmarkUnsetPanel!=null) {  bookmarkUnsetPanel.setVisibility(View.GONE); }
            if(shareOptionsPanel!=null) {  shareOptionsPanel.setVisibility(View.GONE);}
            if(cutOptionsPanel!=null) {  cutOptionsPanel.setVisibility(View.GONE); }
            if(searchPanel!=null) {   searchPanel.setVisibility(View.GONE);}
            // searchEditText is set only when a text search exists, so getTextSearch is non-null
            // here. Closing the panels also hides the keyboard and cancels any running search.
            if(searchEditText!=null) {

                inputMethodManager.hideSoftInputFromWindow(
                        searchEditText.getApplicationWindowToken(), 0);
                activity.getTextSearch().cancelSearch();
            }
        }
    }

    /**
     * The strip only changes the page. Passing false means a hidden page view is not activated.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectPage(position, false);
    }

}
