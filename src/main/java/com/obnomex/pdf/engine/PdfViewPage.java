/*
 * One pager slot, which is either a spread of two portrait items side by side or a single item. A
 * single landscape item counts as two logical pages. The constructors give the items their logical
 * indices and numbers. The fit methods size the items to a shared height or width and then combine
 * them. drawPage paints the left item, shifts the canvas by the left item's zoomed width and
 * paints the right item; hitTest uses the same shift to map a point onto the right item's media.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.html.PageMedia;
import com.obnomex.pdf.interactive2.InteractiveObjectManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pages can be either:
 * <p/>
 * <ol>
 * <li>Panoramas, i.e. pages with their width larger than their height. These pages will always appear by themselves as single page.</li>
 * <li>Standard portrait pages undergoing a special "on-the-fly two-up" transformation</li>
 * <li>Standard portrait pages appearing as singles</li>
 * </ol>
 */
public class PdfViewPage {

    /**
     * width and height cover the whole slot and are set by the most recent fit call.
     */
    protected int width;

    protected int height;

    protected PdfPageItem leftPage = null;
    protected PdfPageItem rightPage = null;
    protected Rect pageBounds = new Rect();
    protected RectF pageRectF = new RectF();

    protected float scale = 1f;

    protected Rect fitBounds = new Rect();
    protected RectF fitRectF = new RectF();

    /**
     * logicalPageIdxs are 0-based positions in reading order, logicalPageNos are those positions
     * plus 1, and rawPageIdxs are the source indices of the items.
     */
    private int[] logicalPageIdxs;
    private int[] logicalPageNos;
    private int[] rawPageIdxs;

    /**
     * A landscape page on either side is rejected with IllegalArgumentException. Example:
     * leftPageNo 4 gives indices [4,5] and numbers [5,6], and each item gets one-element arrays
     * holding its own entry.
     */
    public PdfViewPage(final PdfPageItem leftPage, final PdfPageItem rightPage, final int leftPageNo) {
        if (leftPage.isLandscape() || rightPage.isLandscape()) {
            throw new IllegalArgumentException();
        }

        this.leftPage = leftPage;
        this.rightPage = rightPage;

        this.logicalPageIdxs = new int[] { leftPageNo, leftPageNo + 1 };
        this.logicalPageNos = new int[] { leftPageNo + 1, leftPageNo + 2 };
        this.rawPageIdxs = new int[] { this.leftPage.pageIdx, this.rightPage.pageIdx };

        this.leftPage.pageNumbers = new int[] { this.logicalPageNos[0] };
        this.rightPage.pageNumbers = new int[] { this.logicalPageNos[1] };
        this.leftPage.pageIdxs = new int[] { this.logicalPageIdxs[0] };
        this.rightPage.pageIdxs = new int[] { this.logicalPageIdxs[1] };
    }

    /**
     * A portrait item gets one logical page, and a landscape item gets two that share one raw
     * index; for example, pageIdx 6 in landscape gives indices [6,7] and numbers [7,8]. The item
     * is given these same array objects.
     */
    public PdfViewPage(final PdfPageItem leftPageItem, final int pageIdx) {
        this.leftPage = leftPageItem;

        if (this.leftPage.isPortrait()) {
            this.logicalPageIdxs = new int[] { pageIdx };
            this.logicalPageNos = new int[] { pageIdx + 1 };
            this.rawPageIdxs = new int[] { this.leftPage.pageIdx };
        } else {
            this.logicalPageIdxs = new int[] { pageIdx, pageIdx + 1 };
            this.logicalPageNos = new int[] { pageIdx + 1, pageIdx + 2 };
            this.rawPageIdxs = new int[] { this.leftPage.pageIdx };
        }

        this.leftPage.pageNumbers = this.logicalPageNos;
        this.leftPage.pageIdxs = this.logicalPageIdxs;
    }

    /**
     * fit is also passed as clearBeforeFit. Each item's interactive objects are sized to that
     * item's zoomed rectangle and drawn right after it. For a spread, save and restore undo the
     * translation that places the right item after the left one.
     */
    public void drawPage(Canvas canvas, PdfView pdfView, boolean fit, boolean highQualityScaling) {
        if (this.rightPage == null) {
            this.leftPage.draw(canvas, pdfView, fit, fit, highQualityScaling);
            InteractiveObjectManager.PageObjects pageObjects = InteractiveObjectManager.getInstance().getPageObjects(this.leftPage.pageIdx);

            if (pageObjects != null) {
                pageObjects.offsetObjects(this.leftPage.drawRect.width(), this.leftPage.drawRect.height());
                pageObjects.drawObjects(canvas);
            }

        } else {
            canvas.save();
            this.leftPage.draw(canvas, pdfView, fit, fit, highQualityScaling);
            InteractiveObjectManager.PageObjects pageObjects = InteractiveObjectManager.getInstance().getPageObjects(this.leftPage.pageIdx);

            if (pageObjects != null) {
                pageObjects.offsetObjects(this.leftPage.drawRect.width(), this.leftPage.drawRect.height());
                pageObjects.drawObjects(canvas);
            }

            canvas.translate(this.leftPage.drawRect.width(), 0);
            this.rightPage.draw(canvas, pdfView, fit, fit, highQualityScaling);

            pageObjects = InteractiveObjectManager.getInstance().getPageObjects(this.rightPage.pageIdx);

            if (pageObjects != null) {
                pageObjects.offsetObjects(this.rightPage.drawRect.width(), this.rightPage.drawRect.height());
                pageObjects.drawObjects(canvas);
            }

            canvas.restore();
        }
    }

    /**
     * Example: two 595x842 items at height 1000 are each 706 wide, so the slot is 1412 wide, while
     * pageRectF sums the float widths to about 1413.3.
     */
    public int fitToHeight(final int height) {
        this.height = height;
        
        if (this.rightPage == null) {
            this.width = this.leftPage.fitToHeight(height);
            this.pageBounds.set(this.leftPage.viewRect);
            this.pageRectF.set(this.leftPage.viewRectF);
        } else {
            final int hf = this.leftPage.fitToHeight(height);
            final int wf = this.rightPage.fitToHeight(height);
            this.width = hf + wf;

            this.pageBounds.set(0, 0, this.width, this.height);
            this.pageRectF.set(0, 0, this.leftPage.viewRectF.width() + this.rightPage.viewRectF.width(), Math.max(this.leftPage.viewRectF.height(), this.rightPage.viewRectF.height()));
        }

        this.pageRectF.width();
        this.pageRectF.height();

        return this.width;
    }

    /**
     * With multi set, a landscape item is fitted to double the width. A spread gives each item
     * half the width (width >> 1) and takes the taller height. For example, width 1001 gives each
     * item 500, but pageBounds stays 1001 wide.
     */
    public int fitToWidth(int width, final boolean multi) {
        if (this.leftPage.isLandscape() && multi) {
            width = width + width;
        }

        this.width = width;

        if (this.rightPage == null) {
            this.height = this.leftPage.fitToWidth(width);
            this.pageRectF.set(this.leftPage.viewRectF);
            this.pageBounds.set(this.leftPage.viewRect);
        } else {
            final int w = width >> 1;
            final int h1 = this.leftPage.fitToWidth(w);
            final int h2 = this.rightPage.fitToWidth(w);
            this.height = Math.max(h1, h2);

            this.pageBounds.set(0, 0, width, this.height);
            this.pageRectF.set(0, 0, this.leftPage.viewRectF.width() + this.rightPage.viewRectF.width(), Math.max(this.leftPage.viewRectF.height(), this.rightPage.viewRectF.height()));
        }

        this.pageRectF.width();
        this.pageRectF.height();

        return this.height;
    }

    public boolean isCustom() {
        return false;
    }

    /**
     * Returns one past the last logical index, so [4,5] gives 6.
     */
    public int getLastLogicalIdx() {
        return this.logicalPageIdxs[this.logicalPageIdxs.length - 1] + 1;
    }

    /**
     * Turns a length in view pixels into a fraction of the left item's page width, doubled for
     * landscape. With pageWidth 1000 and v 250, that is 0.25 for portrait and 0.5 for landscape.
     */
    public float toPageUnits(final float v) {
        if (this.leftPage.isLandscape()) {
            return (v * 2) / this.leftPage.pageWidth;
        } else {
            return v / this.leftPage.pageWidth;
        }
    }

    public PdfPageItem getLeftPage() {
        return this.leftPage;
    }

    public PdfPageItem getRightPage() {
        return this.rightPage;
    }

    public int[] getLogicalIdxs() {
        return this.logicalPageIdxs;
    }

    public int[] getLogicalNos() {
        return this.logicalPageNos;
    }

    public int[] getRawIdxs() {
        return this.rawPageIdxs;
    }

    /**
     * True only when this slot ends strictly before the other starts: [2,3] is before [4], but not
     * before [3].
     */
    public boolean isBefore(final PdfViewPage maybe) {
        return this.logicalPageIdxs[this.logicalPageIdxs.length - 1] < maybe.logicalPageIdxs[0];
    }

    /**
     * The host must be a PdfReaderPageFragment, or the cast throws. The right item's media is
     * tested with x moved left by the left item's zoomed width, and hits are sorted by
     * areaComparator.
     */
    public List<PageMedia.BaseMedia> hitTest(final PageHost host, final float x, final float y) {
        final int[] rawIdxs = getRawIdxs();
        final List<PageMedia.BaseMedia> result = new ArrayList<>();

        List<PageMedia.BaseMedia> tmp = null;
        tmp = ((PdfReaderPageFragment) host).getMediaItems(rawIdxs[0]);
        if (tmp != null) {
            for (int i = 0; i < tmp.size(); i++) {
                if (tmp.get(i).getScaledRect().contains(x, y)) {
                    result.add(tmp.get(i));
                }
            }
        }

        tmp = null;
        if (rawIdxs.length > 1) {
            tmp = ((PdfReaderPageFragment) host).getMediaItems(rawIdxs[1]);
        }
        if (tmp != null) {
            for (int i = 0; i < tmp.size(); i++) {
                if (tmp.get(i).getScaledRect().contains(x - this.leftPage.drawRectF.width(), y)) {
                    result.add(tmp.get(i));
                }
            }
        }

        if (result.isEmpty()) {
            return result;
        } else {
            Collections.sort(result, PageMedia.areaComparator);
            return result;
        }
    }

    @Override
    public String toString() {
        return "PdfViewPage [mIsCustomPage=" + isCustom() + ", mLogicalPageIdx=" + Arrays.toString(this.logicalPageIdxs) + ", mLogicalPageNo=" + Arrays.toString(this.logicalPageNos) + ", mRawPageIdx=" + Arrays.toString(this.rawPageIdxs) + "]";
    }

}
