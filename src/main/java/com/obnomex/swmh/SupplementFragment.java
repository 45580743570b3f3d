/*
 * Shows the supplements of one issue in a GridLayout: a header and cells for the beilagen list,
 * then a header and cells for the prospekte list. setSupplements chooses how many beilage cells
 * share a row, derives the grid's column count and then calls populateGrid, which places every
 * cell with explicit row and column specs. Each cell is a SupplementItemHolder. It loads its cover
 * with Glide, listens on the EventBus for its document's download event and redraws a progress
 * overlay from the ZipDir state. Tapping a cover opens, updates, downloads or shows details of the
 * document. onCreateView must run before setSupplements, because it binds the grid and headers and
 * reads the column counts from resources.
 */
package com.obnomex.swmh;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.MergedPdfDocument;
import com.obnomex.util.FileSizeFormat;
import com.obnomex.util.download.Downloader;
import com.obnomex.util.download.ZipDir;
import com.obnomex.util.thumbs.ThumbsManager;

import de.tortador.pnpdigital.R;

public class SupplementFragment extends BaseDocFragment {

    protected TextView beilagenHeader;
    protected TextView prospekteHeader;

    protected GridLayout grid;
    protected ScrollView scroll;

    protected SupplementList supplements;
    /**
     * Set by setSupplements; each beilage cell spans prospekteColumnCount grid columns.
     */
    protected int beilagenPerRow;
    protected int prospekteColumnCount;
    /**
     * Always beilagenPerRow * prospekteColumnCount, so a full row of beilagen and a full row of
     * prospekte are the same width.
     */
    protected int gridColumnCount;

    protected int areaWidth;
    protected int areaWidth2;
    protected int beilageColumnCount;

    public void populateGrid() {

        // Each beilage cell spans prospekteCols columns. For example, with 2 beilagen per row and
        // prospekteColumnCount 2 the grid has 4 columns, and beilage x starts at column x*2 and
        // spans 2.
        int prospekteCols = prospekteColumnCount;

        // A running row index shared by both sections, so the prospekte header lands on the row
        // after the last beilage row.
        int rowCnt = 0;
        // populateGrid only adds views; setSupplements clears the grid before calling it.
        grid.setColumnCount(gridColumnCount);

        if(supplements.beilagenCount() > 0) {
            // The header takes row 0 and spans every column.
            GridLayout.LayoutParams p = new GridLayout.LayoutParams(
                    GridLayout.spec(0, 1),
                    GridLayout.spec(0, grid.getColumnCount()));
            grid.addView(beilagenHeader, p);
            rowCnt++;

            int x = 0;


            // The outer loop has no increment. The inner loop advances i and stops after
            // beilagenPerRow cells or at the end of the list, and then the row advances. With 5
            // beilagen and 2 per row the rows hold 2, 2 and 1 cells.
            for (int i = 0; i < supplements.beilagenCount() ; ) {
                x = 0;
                for (int k = 0; k < beilagenPerRow && i < supplements.beilagenCount(); k++, i++) {
                    p = new GridLayout.LayoutParams(
                            GridLayout.spec(rowCnt, 1),
                            GridLayout.spec(x*prospekteCols, prospekteCols));
                    MergedPdfDocument d = supplements.beilagen.get(i);
                    BeilageItemHolder bh = new BeilageItemHolder(d);

                    grid.addView(bh.mRoot, p);
                    x++;
                }
                rowCnt++;
            }
        }

        if(supplements.prospekteCount() > 0) {
            // The prospekte header row comes after the beilage rows, or at row 0 when there are no
            // beilagen.
            GridLayout.LayoutParams p = new GridLayout.LayoutParams(
                    GridLayout.spec(rowCnt, 1),
                    GridLayout.spec(0, grid.getColumnCount()));
            grid.addView(prospekteHeader, p);
            rowCnt++;

            int x = 0;

            for (int i = 0; i < supplements.prospekteCount(); ) {
                x = 0;
                // Prospekte cells are one column wide, so gridColumnCount of them fill a row. With
                // 4 columns, 6 prospekte make rows of 4 and 2.
                for (int k = 0; k < gridColumnCount && i < supplements.prospekteCount(); k++, i++) {
                    p = new GridLayout.LayoutParams(
                            GridLayout.spec(rowCnt, 1),
                            GridLayout.spec(x, 1));
                    MergedPdfDocument d = supplements.prospekte.get(i);
                    ProspektItemHolder ph = new ProspektItemHolder(d);
                    grid.addView(ph.mRoot, p);
                    x++;
                }
                rowCnt++;
            }
        }
    }

    public void setSupplements(SupplementList supplements) {
        this.supplements = supplements;


        // A null or empty list leaves the grid as it was.
        if(this.supplements != null && this.supplements.hasSupplements()) {
            // The header views are reused on every call. Removing all views first detaches them,
            // since addView throws for a view that still has a parent.
            grid.removeAllViews();
            beilagenHeader.setText(this.supplements.beilagenCount() > 1 ? R.string.suppBeilagenHeaderPlural : R.string.suppBeilagenHeaderSingle);

            // On non-tablets the scroll resets to the top and the layout may drop to one beilage
            // per row.
            if(!(PNPApp.getInstance2().isTablet2())) {
                scroll.scrollTo(0,0);

                //check if we use mobile layout
                if(this.supplements.beilagenCount() == 1 || beilageColumnCount == 1 ||
                        ((this.supplements.beilagenCount() <= 1) && (prospekteColumnCount==1 ? this.supplements.prospekteCount()==1 : this.supplements.prospekteCount() <= 2)  )) {
                    // Reached when there is exactly one beilage, when the resource column count is
                    // 1, or when there are no beilagen and few prospekte (exactly 1 if
                    // prospekteColumnCount is 1, otherwise at most 2). Example: 0 beilagen, 2
                    // prospekte and prospekteColumnCount 2 give 1 per row and a 2-column grid.
                    beilagenPerRow = 1;
                    gridColumnCount = beilagenPerRow * prospekteColumnCount;
                } else {
                    beilagenPerRow = beilageColumnCount;
                    gridColumnCount = beilagenPerRow * prospekteColumnCount;
                }
            } else {
                // Tablets always use the resource column count.
                beilagenPerRow = beilageColumnCount;
                gridColumnCount = beilagenPerRow * prospekteColumnCount;
            }
            populateGrid();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle state) {
        View root = inf.inflate(R.layout.supplement_fragment, parent, false);
        scroll = root.findViewById(R.id.suppGridScroll);
        grid = root.findViewById(R.id.suppGridLayout);

        // These sizes and counts come from resources, so they can differ by screen configuration.
        areaWidth = getResources().getDimensionPixelSize(R.dimen.homeSuplAreaWidth);
        areaWidth2 = getResources().getDimensionPixelSize(R.dimen.homeSuplAreaWidth2);
        beilageColumnCount = getResources().getInteger(R.integer.homeSuplBeilageColumnCount);
        prospekteColumnCount = getResources().getInteger(R.integer.homeSuplProspekteColumnCountPerBeilage);

        // The headers are inflated without a parent; populateGrid adds them with its own layout
        // params.
        beilagenHeader = (TextView)inf.inflate(R.layout.supplement_header, null);

        prospekteHeader = (TextView)inf.inflate(R.layout.supplement_header, null);
        prospekteHeader.setText(R.string.suppProspekteHeader);

        return root;
    }

    /**
     * One grid cell bound to one document. Subclasses inflate the views and then call loadThumb
     * and setupZipState. Later download updates come through uiEvent.
     */
    class SupplementItemHolder implements View.OnClickListener, EventListener {
        MergedPdfDocument mDoc;
        View mRoot;
        ImageView mCover;
        TextView mTitle1;
        TextView mTitle2;
        View mOverlay;
        TextView mProgressText;
        ProgressBar mProgress;
        ZipDir mZip;

        String mZipDirEventName;

        public SupplementItemHolder(MergedPdfDocument d) {
            mDoc = d;
            mZipDirEventName = d.getPdfZipEventName();
            // The listener is registered under the document's zip event name, and uiEvent acts
            // only on that name.
            EventBus.addListener(mZipDirEventName, this);
        }

        protected void loadThumb() {
            // The tag lets the holder be found from its root view.
            mRoot.setTag(this);
            mCover.setOnClickListener(this);

            ThumbsManager.getInstance();
            FragmentActivity activity = getActivity();
            String coverUrl = mDoc.getCoverUrl(PNPApp.getInstance2().isPhone());
            // The signature is the PDF update time, so a newer document gets a new cache key
            // instead of the cached cover.
            String signature = Long.toString(mDoc.getPdfUpdate().getTime());
            ImageView cover = mCover;
            com.bumptech.glide.request.RequestListener<Drawable> listener = new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    Drawable drb = (Drawable)resource;
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // Replaces the cover's layout params with wrap-content FrameLayout params once
                    // the image is ready. Returning false lets Glide still set the drawable on the
                    // target.
                    mCover.setLayoutParams(lp);
                    return false;
                }

                @Override
                public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                    // Returning false leaves failure handling to Glide.
                    return false;
                }
            };
            com.bumptech.glide.RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(activity).load(coverUrl);
            request.listener(listener);
            request.signature(new com.bumptech.glide.signature.ObjectKey(signature))
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(cover);
        }

        @Override
        public void onClick(View v) {
            if(v == mCover ) {
                MergedPdfDocument d = supplements.issue;
                // Without access the detail fragment is shown instead of opening or downloading.
                if(App.getInstance().getIssueStore().hasAccess(mDoc)) {
                    ZipDir z = App.getInstance().createIssueDownload(mDoc);
                    // state 3: issue is downloaded
                    if(z.getState() == 3) {
                        if(d.isModified()) {
                            // The update popup is shown when the issue reports modifications.
                            issueUpdatePopupShow(mDoc, z);
                        }
                        else {
                            getMainActivity().openIssue(mDoc, 0, false);
                        }

                    } else {
                        if(getMainActivity().checkInternet()) {
                            return;
                        }
                        // Once started, download progress reaches this cell through uiEvent and
                        // setupZipState.
                        App.getInstance().startDownload(mDoc);
                    }
                } else {
                    getMainActivity().showDetailFragment(supplements, mDoc);
                }
            }
        }

        protected void setupZipState(ZipDir z) {
            mZip = z;
            switch (mZip.getState()) {
                case 0:
                case 3:
                    // Idle and downloaded states hide the progress overlay.
                    mOverlay.setVisibility(View.INVISIBLE);
                    break;
                // download in progress
                case 1:
                case 2:
                    Downloader dl = mZip.getDownload();
                    // Before a Downloader exists the bar shows 0 of 1000.
                    if(dl == null) {
                        mProgressText.setText(FileSizeFormat.formatProgress(0,1000));
                        mProgress.setMax(1000);
                        mProgress.setProgress(0);
                    } else {
                        mProgressText.setText(FileSizeFormat.formatProgress(dl.getProgress(), dl.getProgressMax()));
                        mProgress.setMax(dl.getProgressMax());
                        mProgress.setProgress(dl.getProgress());
                    }
                    mProgressText.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.VISIBLE);
                    mProgress.invalidate();
                    mOverlay.setVisibility(View.VISIBLE);
                    break;
                // Any other state leaves the overlay as it was.
                default:
                    break;
            }
        }

        @Override
        public boolean uiEvent(String event, Object data) {
            // Holders whose cell was removed from the grid, or whose fragment is no longer added,
            // ignore events and return false without touching views.
            if(mRoot == null ||mRoot.getParent() == null ||
                    !isAdded() ) {
                return false;
            }

            if(event.equals(mZipDirEventName)) {
                setupZipState((ZipDir)data);
            }
            return true;
        }
    }

    class ProspektItemHolder extends SupplementItemHolder {
        public ProspektItemHolder(MergedPdfDocument d) {
            super(d);
            // Inflated without a parent; populateGrid supplies the grid layout params.
            mRoot = getLayoutInflater().inflate(R.layout.supp_prospekte_item, null);
            mCover = mRoot.findViewById(R.id.suppProspekteCoverImage);

            mTitle1 = mRoot.findViewById(R.id.suppProspekteTitle);
            mTitle1.setText(d.getName());

            mProgressText = mRoot.findViewById(R.id.suppProspekteDownloadProgressText);
            mOverlay = mRoot.findViewById(R.id.suppProspekteDownloadLayer);
            mProgress = mRoot.findViewById(R.id.suppProspekteDownloadProgressBar);

            // The views above must be bound first. Passing the current ZipDir draws the starting
            // state before any event arrives.
            loadThumb();
            setupZipState(App.getInstance().createIssueDownload(mDoc));
        }
    }



    class BeilageItemHolder extends SupplementItemHolder {
        public BeilageItemHolder(MergedPdfDocument d) {
            super(d);
            mRoot = getLayoutInflater().inflate(R.layout.supp_beilage_item, null);
            mCover = mRoot.findViewById(R.id.suppBeilageCoverImage);

            mTitle1 = mRoot.findViewById(R.id.suppBeilageTitle1);
            mTitle1.setText(d.getName());

            mProgressText = mRoot.findViewById(R.id.suppBeilageDownloadProgressText);
            mOverlay = mRoot.findViewById(R.id.suppBeilageDownloadLayer);
            mProgress = mRoot.findViewById(R.id.suppBeilageDownloadProgressBar);
            // The same order as the prospekt cell: views are bound first, then the cover loads and
            // the current download state is drawn.
            loadThumb();
            setupZipState(App.getInstance().createIssueDownload(mDoc));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
