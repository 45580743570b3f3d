package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchListener;
import com.obnomex.pdf.engine.search.SearchRequest;

import java.io.File;

/**
 * A page-by-page ("PPD") issue: a folder with PagesMap.json and one PDF file per page, which
 * PdfPPDService downloads while the reader is open. Page i is entry i of the map, sized by its Box;
 * a page draws once its PDF is there (until then the tile manager shows its thumbnail).
 */
public class PpdPdfSource implements PdfSource, PdfSourceProvider {

    protected final File dir;
    protected PdfPageMap pageMap;
    protected PdfPageItem[] pages = new PdfPageItem[0];
    protected PDFCore[] cores = new PDFCore[0];
    protected boolean[] ready = new boolean[0];

    public PpdPdfSource(File dir) {
        this.dir = dir;
    }

    /** Reads the page map; false when the folder holds no readable PagesMap.json. */
    public boolean open() {
        try {
            pageMap = new PdfPageMap(dir);
        } catch (Throwable t) {
            return false;
        }
        int n = pageMap.getPageCount();
        pages = new PdfPageItem[n];
        cores = new PDFCore[n];
        ready = new boolean[n];
        for (int i = 0; i < n; i++) {
            PdfPageMap.PageInfo info = pageMap.getPage(i);
            pages[i] = new PdfPageItem((PdfSourceProvider) this, i, info.box.width(), info.box.height());
            ready[i] = info.pdfFile.exists();
        }
        return n > 0;
    }

    /** The page number to ask PdfPPDService for, for a raw page; -1 when there is no such page. */
    public int getPpdPageIdx(int rawIdx) {
        if (pageMap == null || rawIdx < 0 || rawIdx >= pageMap.getPageCount()) {
            return -1;
        }
        return pageMap.getPage(rawIdx).getPageNumber();
    }

    /** true when the PDF of the page with that page number is there. */
    public synchronized boolean isPpdPageLoaded(int ppdPageNo) {
        if (pageMap == null) {
            return false;
        }
        PdfPageMap.PageInfo info = pageMap.findPage(ppdPageNo);
        return info != null && ready[info.index];
    }

    /** The service's flags, one per map entry. */
    public synchronized void setPagesReady(boolean[] flags) {
        if (flags == null) {
            return;
        }
        for (int i = 0; i < flags.length && i < ready.length; i++) {
            ready[i] = flags[i];
        }
    }

    @Override
    public PdfSource getSourceForPage(int pageIdx) {
        return this;
    }

    @Override
    public PdfPageItem getPage(int pageIdx) {
        return pages[pageIdx];
    }

    @Override
    public PdfPageItem[] getPages() {
        return pages;
    }

    @Override
    public void setCurrentPage(int pageIdx) {
    }

    @Override
    public int getPageCount() {
        return pages.length;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public String getName() {
        return dir.getAbsolutePath();
    }

    @Override
    public File getCacheDir() {
        return dir;
    }

    /** Draws the page from its own one-page PDF; false while that file is missing. */
    @Override
    public boolean drawTile(int pageIdx, Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        PDFCore core = coreFor(pageIdx);
        return core != null && core.drawTile(0, bitmap, pageW, pageH, patchX, patchY, patchW, patchH);
    }

    protected synchronized PDFCore coreFor(int pageIdx) {
        if (pageIdx < 0 || pageIdx >= cores.length) {
            return null;
        }
        if (cores[pageIdx] == null) {
            File pdf = pageMap.getPage(pageIdx).pdfFile;
            if (!ready[pageIdx] && !pdf.exists()) {
                return null;
            }
            PDFCore core = new PDFCore(pdf.getAbsolutePath(), 1);
            if (!core.isOpened() || core.getPageCount() < 1) {
                return null;
            }
            cores[pageIdx] = core;
        }
        return cores[pageIdx];
    }

    /** The pages' text is searched through the server's word index only. */
    @Override
    public boolean hasWordIndex() {
        return false;
    }

    @Override
    public SearchRequest startSearch(String query, SearchListener listener) {
        return null;
    }

    @Override
    public void cancel() {
    }
}
