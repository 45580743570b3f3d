/*
 * Holds the geometry of one PDF page and draws it. fitToHeight or fitToWidth turns the PDF size
 * into a view size, and that size must be set before setZoom, because setZoom scales the current
 * viewRect into drawRect. draw then reads those rectangles to choose among the fit tile, a zoomed
 * cutout tile and a fallback tile from the PdfView's TileManager. It queues missing tiles for
 * later frames, then paints media overlays and any selected search highlight on top. PdfViewPage
 * fills in the logical page arrays and calls these methods for each item it shows.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.obnomex.p4p.html.IconOverlay;
import com.obnomex.p4p.html.MediaRepository;
import com.obnomex.p4p.html.PageMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.TileManager.TileResult;
import com.obnomex.pdf.engine.search.SearchResultAdapter;

import de.tortador.pnpdigital.R;

import java.util.List;

public class PdfPageItem {

    /**
     * A single gray fill shared by all instances and used to paint BlackBoxMedia rectangles.
     */
    protected static Paint placeholderPaint;
    static {
        placeholderPaint = new Paint();
        placeholderPaint.setColor(Color.GRAY);
        placeholderPaint.setStyle(Style.FILL);
    }

    /**
     * An item gets either a fixed source or a provider; getSource prefers the fixed source and
     * otherwise asks the provider on every call.
     */
    protected PdfSourceProvider sourceProvider;
    protected PdfSource source = null;

    /**
     * pageIdx is the raw index in the source; pageIdxs and pageNumbers are assigned by PdfViewPage
     * and stay null until it does so.
     */
    protected int pageIdx;
    protected int[] pageIdxs, pageNumbers;
    /**
     * The PDF size is used only as an aspect ratio. viewWidth and viewHeight are truncated
     * integers, while pageWidth and pageHeight keep the fraction.
     */
    protected int pdfWidth, pdfHeight;
    protected int viewWidth, viewHeight;
    protected float pageWidth, pageHeight;
    protected Rect viewRect = new Rect();
    protected RectF viewRectF = new RectF();

    /**
     * drawRect and drawRectF are the view rectangles scaled by zoom; setZoom keeps them in step.
     */
    protected float zoom = 1;
    protected boolean zoomed = false;
    protected Rect drawRect = new Rect();
    protected RectF drawRectF = new RectF();

    protected Paint bitmapPaint = new Paint();
    protected Paint paint = new Paint();

    protected Paint overlayPaint = new Paint();

    protected Rect clipRect = new Rect();

    public PdfPageItem(final PdfSource source, final int pageIdx, final int pdfWidth, final int pdfHeight) {
        super();

        this.source = source;

        this.pageIdx = pageIdx;

        this.pdfWidth = pdfWidth;
        this.pdfHeight = pdfHeight;

        this.paint.setAntiAlias(false);

        this.bitmapPaint.setAntiAlias(false);
        this.bitmapPaint.setFilterBitmap(true);
    }

    public PdfPageItem(final PdfSourceProvider sourceProvider, final int pageIdx, final int pdfWidth, final int pdfHeight) {
        super();

        this.source = null;
        this.sourceProvider = sourceProvider;
        this.pageIdx = pageIdx;

        this.pdfWidth = pdfWidth;
        this.pdfHeight = pdfHeight;

        this.paint.setAntiAlias(false);

        this.bitmapPaint.setAntiAlias(false);
        this.bitmapPaint.setFilterBitmap(true);
    }

    /**
     * Both rectangles are anchored at the origin, and viewRect uses the integer view size while
     * viewRectF uses the float page size.
     */
    private void updateRects() {
        this.viewRectF.left = 0;
        this.viewRectF.top = 0;
        this.viewRectF.right = this.pageWidth;
        this.viewRectF.bottom = this.pageHeight;

        this.viewRect.left = 0;
        this.viewRect.top = 0;
        this.viewRect.right = this.viewWidth;
        this.viewRect.bottom = this.viewHeight;
    }

    /**
     * Example: a 595x842 PDF fitted to height 1000 gives viewWidth 595000/842 = 706 (integer
     * division) and pageWidth 706.65. Both branches use the same formula.
     */
    public int fitToHeight(final int height) {
        this.viewHeight = height;
        if (isLandscape()) {
            this.viewWidth = (this.pdfWidth * height) / this.pdfHeight;
        } else {
            this.viewWidth = (this.pdfWidth * height) / this.pdfHeight;
        }

        this.pageHeight = height;

        if (isLandscape()) {
            this.pageWidth = (this.pdfWidth * this.pageHeight) / this.pdfHeight;
        } else {
            this.pageWidth = (this.pdfWidth * this.pageHeight) / this.pdfHeight;
        }
        updateRects();
        return this.viewWidth;
    }

    /**
     * Example: a 595x842 PDF fitted to width 500 gives viewHeight 421000/595 = 707 and pageHeight
     * 707.56. A pdfWidth of zero throws ArithmeticException in the integer division.
     */
    public int fitToWidth(final int width) {
        this.viewWidth = width;
        if (isLandscape()) {
            this.viewHeight = (this.pdfHeight * width) / this.pdfWidth;
        } else {
            this.viewHeight = (this.pdfHeight * width) / this.pdfWidth;
        }

        this.pageWidth = width;

        if (isLandscape()) {
            this.pageHeight = (this.pdfHeight * this.pageWidth) / this.pdfWidth;
        } else {
            this.pageHeight = (this.pdfHeight * this.pageWidth) / this.pdfWidth;
        }
        updateRects();
        return this.viewHeight;
    }

    public int getViewHeight() {
        return this.viewHeight;
    }

    public int getViewWidth() {
        return this.viewWidth;
    }

    /**
     * A zoom at or below 1 is stored as 1, and drawRect then equals viewRect. Otherwise every edge
     * is scaled from the origin and floored; for example, zoom 2.5 on a right edge of 706.65 gives
     * 1766.625, and drawRect.right becomes 1766. The force flag is stored as zoomed, which draw
     * reads to decide whether to use cutout tiles.
     */
    public void setZoom(final float zoom, final boolean force) {
        this.zoomed = force;
        this.zoom = zoom;

        if (this.zoom <= 1) {
            this.zoom = 1;
            this.drawRect.set(this.viewRect);
            this.drawRectF.set(this.viewRectF);
        } else {
            this.drawRectF.left = this.viewRectF.left * this.zoom;
            this.drawRectF.top = this.viewRectF.top * this.zoom;
            this.drawRectF.right = this.viewRectF.right * this.zoom;
            this.drawRectF.bottom = this.viewRectF.bottom * this.zoom;

            this.drawRect.left = (int) Math.floor(this.drawRectF.left);
            this.drawRect.top = (int) Math.floor(this.drawRectF.top);
            this.drawRect.right = (int) Math.floor(this.drawRectF.right);
            this.drawRect.bottom = (int) Math.floor(this.drawRectF.bottom);
        }
    }

    public int getPageIdx() {
        return this.pageIdx;
    }

    public int[] getLogicalIdxs() {
        return this.pageIdxs;
    }

    public int[] getLogicalPageNos() {
        return this.pageNumbers;
    }

    public PdfSource getSource() {
        return source != null ? source : sourceProvider.getSourceForPage(this.pageIdx);
    }

    /**
     * A square page counts as landscape, because isPortrait needs the width to be strictly less
     * than the height.
     */
    public boolean isPortrait() {
        return this.pdfWidth < this.pdfHeight;
    }

    public boolean isLandscape() {
        return !isPortrait();
    }

    /**
     * Draws the best tile bitmap available for the current zoom, then the media overlays, then the
     * search highlight. fit selects a different tile type value (5 or 1) for the full-page tile
     * key. Any exception ends drawing for this page without reaching the caller.
     */
    public void draw(Canvas canvas, PdfView pdfView,  boolean fit, boolean clearBeforeFit, boolean highQualityScaling) {
        try {
            TileManager tileManager = pdfView.getTileManager();
            // requestedTile is the fallback used whenever no bitmap exists yet for the full-page
            // fit tile.
            TileResult requestedTile = tileManager.getTile(pageIdx, pdfView);

            // Look up the fit-page tile in the cache, queue its rendering if missing
            final int fitWidth = viewRect.width();
            final int fitHeight = viewRect.height();
            TileResult fitPageTile;
            try {
                // On a cache miss, the page's tiles are cleared first when clearBeforeFit is set,
                // and a render is queued. This frame uses the fallback, and the fit tile shows up
                // in a later draw.
                fitPageTile = tileManager.tileCache.get(tileManager.getTileKey(pageIdx, fit ? 5L : 1L, fitWidth, fitHeight));
                if (fitPageTile == null) {
                    if (clearBeforeFit) {
                        tileManager.clearTiles(pageIdx);
                    }
                    tileManager.enqueue(tileManager.new TileResult(fit ? 5 : 1, pageIdx, fitWidth, fitHeight, null, false, pdfView));
                    fitPageTile = null;
                }
            } catch (Throwable t) {
                Log.e(TileManager.TAG, "requestFitPageTile", t);
                fitPageTile = null;
            }

            canvas.getClipBounds(clipRect);

            // paint has only anti-aliasing turned off, while bitmapPaint also has bitmap filtering
            // turned on; highQualityScaling picks paint.
            final Paint p = highQualityScaling ? paint : bitmapPaint;

            // intersect narrows clipRect to the visible part of the page. With no overlap the
            // method returns early and skips the media and highlight.
            if (!clipRect.intersect(drawRect)) {
                return;
            }

            // Forced zoom above 1: a cutout tile is looked up for the visible region at the zoomed
            // size. If its bounds contain the clip, a full-page bitmap is drawn underneath only
            // when the cutout does not cover the whole clip, and the cutout is drawn on top.
            if (fit && zoom > 1 && zoomed) {
                TileResult cutout = tileManager.findTile(pageIdx, clearBeforeFit, drawRect.width(), drawRect.height(), clipRect, pdfView);
                if (cutout != null && cutout.getBounds().contains(clipRect)) {
                    if (!cutout.coversRect(clipRect)) {
                        // Cutout-Tile doesn't cover the full requested rect
                        if (fitPageTile != null && fitPageTile.getBitmap() != null) {
                            fitPageTile.draw(canvas, drawRect, p);
                        } else {
                            if (requestedTile != null && requestedTile.getBitmap() != null) {
                                requestedTile.draw(canvas, drawRect, p);
                            }
                        }
                    }
                    cutout.draw(canvas, cutout.getBounds(), p);
                } else {
                    // The cutout is re-requested for the current clip only while the view is
                    // neither scrolling nor flinging, so nothing is queued during motion. In the
                    // meantime the full-page bitmap is stretched over drawRect.
                    if (cutout != null && !pdfView.isScrolling() && !pdfView.isFlinging()) {
                        cutout.setRequestedRect(clipRect);
                        cutout.ready.set(false);
                        tileManager.enqueue(cutout);
                        tileManager.worker.wakeUp();
                    }
                    if (fitPageTile != null && fitPageTile.getBitmap() != null) {
                        fitPageTile.draw(canvas, drawRect, p);
                    } else {
                        if (requestedTile != null && requestedTile.getBitmap() != null) {
                            requestedTile.draw(canvas, drawRect, p);
                        }
                    }
                }
            } else if (zoom > 1){
                if (fit && fitPageTile != null && fitPageTile.getBitmap() != null) {
                    fitPageTile.draw(canvas, drawRect, p);
                } else {
                    if (requestedTile != null && requestedTile.getBitmap() != null) {
                        requestedTile.draw(canvas, drawRect, p);
                    }
                }
            } else if (zoom == 1) {
                if (fitPageTile != null && fitPageTile.getBitmap() != null) {
                    if (fitPageTile.getBounds().width() == viewRect.width() && fitPageTile.getBounds().height() == viewRect.height()) {
                        fitPageTile.draw(canvas, viewRect, p);
                    } else {
                        // Fittiles-size !== requested view-size
                        TileResult cutout = tileManager.findTile(pageIdx, clearBeforeFit, viewRect.width(), viewRect.height(), clipRect, pdfView);
                        if (cutout != null && cutout.ready.get() && cutout.getBounds().contains(clipRect)) {
                            cutout.draw(canvas, cutout.getBounds(), p);
                        } else {
                            // A cutout that already has a bitmap is re-queued when the view is
                            // still, and the stretched fit tile fills the page for this frame
                            // either way.
                            if (cutout != null && cutout.getBitmap() != null) {
                                if (!pdfView.isScrolling() && !pdfView.isFlinging()) {
                                    cutout.setRequestedRect(clipRect);
                                    cutout.ready.set(false);
                                    tileManager.enqueue(cutout);
                                    tileManager.worker.wakeUp();
                                }
                            }
                            fitPageTile.draw(canvas, viewRect, p);
                        }
                    }
                } else {
                    if (requestedTile != null && requestedTile.getBitmap() != null) {
                        requestedTile.draw(canvas, viewRect, p);
                    }
                }
            }

            /* Draw media */
            List<PageMedia.BaseMedia> items = pdfView.getMediaForPage(pageIdx);
            if (items != null) {
                overlayPaint.setStyle(Style.FILL_AND_STROKE);
                overlayPaint.setAntiAlias(true);
                overlayPaint.setStrokeWidth(0);
                overlayPaint.setColor(Color.GREEN);
                overlayPaint.setAlpha(150);

                for (PageMedia.BaseMedia item : items) {
                    RectF itemRect = item.scale(drawRectF.width(), drawRectF.height());
                    itemRect.offset(drawRectF.left, drawRectF.top);
                    item.applyOffset(itemRect, clipRect);

                    IconOverlay overlay = MediaRepository.getInstance().getOverlay(item.getMediaType(), true);
                    if (item instanceof PageMedia.BlackBoxMedia) {
                        canvas.drawRect(itemRect, placeholderPaint);
                    } else if (overlay == null || !overlay.draw(canvas, itemRect, zoom)) {
                        if (item instanceof PageMedia.HtmlArticleMedia || item instanceof PageMedia.ArticleMedia) {

                        } else {
                            final Bitmap bm = MediaRepository.getInstance().loadBitmap(R.drawable.pdf_media_img_default);
                            if (bm != null) {
                                canvas.drawBitmap(bm, itemRect.left, itemRect.top, null);
                            }
                        }
                    }

                    // The identity check registers each EmbeddedGalleryMedia in galleryRects only
                    // once, even though draw runs on every frame.
                    if (item instanceof PageMedia.EmbeddedGalleryMedia) {
                        boolean insert = true;
                        for (int i = 0; i < pdfView.galleryRects.size(); i++) {
                            if (pdfView.galleryRects.get(i).getMedia() == item) {
                                insert = false;
                                break;
                            }
                        }
                        if (insert) {
                            GalleryRect gr = new GalleryRect(false, item);
                            pdfView.addGalleryRect(gr);
                        }
                    }

                    PdfReaderActivity.get().drawRichMediaRectDecoration(canvas, item, itemRect, zoom);
                }
            }

            // The highlight is drawn only when the selected search result's provider is this very
            // item, placed at the zoomed page origin and size.
            SearchResultAdapter adapter = PdfReaderActivity.get().getTextSearch();
            if (adapter != null && adapter.getSelectedResult() != null && adapter.getSelectedResult().getProvider() == this) {
                adapter.getSelectedResult().drawHighlight(canvas, drawRectF.width(), drawRectF.height(), drawRectF.left, drawRectF.top);
            }
        } catch (Exception e) {
        }
    }

}
