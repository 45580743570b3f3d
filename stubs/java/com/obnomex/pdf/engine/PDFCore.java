/*
 * STAND-IN for the native PDF renderer core (not rebuilt here). It hands every call on to
 * Apache PDFBox 2.0 (org.apache.pdfbox): open, page count and page sizes in points, render a page
 * or a patch of it into an android.graphics.Bitmap (PDFRenderer -> java.awt BufferedImage ->
 * Bitmap.setPixels), and the page text with word positions for the local text search.
 * Only the members the app's callers use are here.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.PageText;
import com.obnomex.pdf.engine.search.SearchListener;
import com.obnomex.pdf.engine.search.SearchRequest;
import com.obnomex.pdf.engine.search.SearchResult;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PDFCore implements PdfSource {

    private final String path;
    private PDDocument document;
    private PDFRenderer renderer;
    private PdfPageItem[] pages = new PdfPageItem[0];
    private PageText[] pageTexts = new PageText[0];
    private Boolean textLayer;
    private SearchThread currentSearch;

    /** cacheSize: the native core's page cache size; PDFBox keeps its own, so it is not used. */
    public PDFCore(String path, int cacheSize) {
        this.path = path;
        try {
            document = PDDocument.load(new File(path));
            renderer = new PDFRenderer(document);
            int n = document.getNumberOfPages();
            pages = new PdfPageItem[n];
            pageTexts = new PageText[n];
            for (int i = 0; i < n; i++) {
                PDPage page = document.getPage(i);
                PDRectangle box = page.getCropBox();
                int w = Math.round(box.getWidth());
                int h = Math.round(box.getHeight());
                if (page.getRotation() % 180 != 0) {
                    int t = w; w = h; h = t;
                }
                pages[i] = new PdfPageItem(this, i, w, h);
            }
        } catch (Throwable t) {
            document = null;
            renderer = null;
            pages = new PdfPageItem[0];
        }
    }

    public boolean isOpened() {
        return document != null;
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
        return new File(path).getAbsolutePath();
    }

    @Override
    public File getCacheDir() {
        return new File(path).getAbsoluteFile().getParentFile();
    }

    /**
     * Renders page pageIdx scaled to pageW x pageH pixels and copies the patch at (patchX, patchY)
     * of size patchW x patchH into the top left of bitmap.
     */
    @Override
    public boolean drawTile(int pageIdx, Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        if (document == null || bitmap == null || pageIdx < 0 || pageIdx >= pages.length || patchW <= 0 || patchH <= 0) {
            return false;
        }
        try {
            BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setBackground(Color.WHITE);
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, patchW, patchH);
                g.translate(-patchX, -patchY);
                float scaleX = pageW / (float) pages[pageIdx].pdfWidth;
                float scaleY = pageH / (float) pages[pageIdx].pdfHeight;
                synchronized (this) {
                    renderer.renderPageToGraphics(pageIdx, g, scaleX, scaleY);
                }
            } finally {
                g.dispose();
            }
            int w = Math.min(patchW, bitmap.getWidth());
            int h = Math.min(patchH, bitmap.getHeight());
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** true when the document has a text layer to search in. */
    @Override
    public synchronized boolean hasWordIndex() {
        if (textLayer == null) {
            textLayer = false;
            for (int i = 0; i < pages.length; i++) {
                if (getPageText(i).rects.length > 0) {
                    textLayer = true;
                    break;
                }
            }
        }
        return textLayer;
    }

    @Override
    public synchronized SearchRequest startSearch(String query, SearchListener listener) {
        if (currentSearch != null) currentSearch.cancelled = true;
        currentSearch = new SearchThread(query, listener);
        currentSearch.start();
        return currentSearch;
    }

    @Override
    public synchronized void cancel() {
        if (currentSearch != null) currentSearch.cancelled = true;
        currentSearch = null;
    }

    /** The words of a page with their rectangles in points, top-down; one space after each word. */
    private synchronized PageText getPageText(int pageIdx) {
        if (pageTexts[pageIdx] != null) return pageTexts[pageIdx];
        final PageText text = new PageText();
        final List<PdfTextRect> rects = new ArrayList<>();
        final float pageW = pages[pageIdx].pdfWidth, pageH = pages[pageIdx].pdfHeight;
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String s, List<TextPosition> positions) throws IOException {
                    StringBuilder word = new StringBuilder();
                    float l = 0, t = 0, r = 0, b = 0;
                    for (TextPosition p : positions) {
                        String u = p.getUnicode();
                        if (u == null || u.trim().isEmpty()) {
                            addWord(word, l, t, r, b);
                            word.setLength(0);
                            continue;
                        }
                        float pl = p.getXDirAdj(), pr = pl + p.getWidthDirAdj();
                        float pb = p.getYDirAdj(), pt = pb - p.getHeightDir();
                        // a space the PDF leaves out (a gap between glyphs) also ends the word
                        if (word.length() > 0 && p.getWidthOfSpace() > 0 && pl - r > 0.5f * p.getWidthOfSpace()) {
                            addWord(word, l, t, r, b);
                            word.setLength(0);
                        }
                        if (word.length() == 0) {
                            l = pl; t = pt; r = pr; b = pb;
                        } else {
                            l = Math.min(l, pl); t = Math.min(t, pt); r = Math.max(r, pr); b = Math.max(b, pb);
                        }
                        word.append(u);
                    }
                    addWord(word, l, t, r, b);
                }

                private void addWord(StringBuilder word, float l, float t, float r, float b) {
                    if (word.length() == 0) return;
                    String wt = word.toString();
                    int start = text.lowerText.length();
                    text.lowerText.append(wt.toLowerCase());
                    text.lowerText.append(' ');
                    text.text.append(wt);
                    text.text.append(' ');
                    rects.add(new PdfTextRect(wt, start, pageW, pageH, l, t, r, b));
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(pageIdx + 1);
            stripper.setEndPage(pageIdx + 1);
            stripper.getText(document);
        } catch (Throwable t) {
            rects.clear();
            text.lowerText.setLength(0);
            text.text.setLength(0);
        }
        text.rects = rects.toArray(new PdfTextRect[0]);
        pageTexts[pageIdx] = text;
        return text;
    }

    private List<SearchResult> searchPage(int pageIdx, String q) {
        List<SearchResult> out = new ArrayList<>();
        PageText text = getPageText(pageIdx);
        if (text.rects.length == 0) return out;
        String lowerQ = q.toLowerCase();
        int idx = text.lowerText.indexOf(lowerQ);
        while (idx >= 0) {
            List<PdfTextRect> result = new ArrayList<>();
            int i = text.rects.length - 1;
            while (i > 0 && text.rects[i].start > idx) i--;
            int idxEnd = idx + q.length();
            for (; i < text.rects.length && text.rects[i].start < idxEnd; i++) {
                result.add(text.rects[i]);
            }
            out.add(new SearchResult(q, idx, text.text.substring(idx, Math.min(idx + 80, text.text.length())),
                    pages[pageIdx], result.toArray(new PdfTextRect[0])));
            idx = text.lowerText.indexOf(lowerQ, idx + 1);
        }
        return out;
    }

    private class SearchThread extends Thread implements SearchRequest {
        private final String query;
        private final SearchListener listener;
        private volatile boolean cancelled = false;

        SearchThread(String query, SearchListener listener) {
            this.query = query;
            this.listener = listener;
        }

        @Override
        public void run() {
            List<SearchResult> results = new ArrayList<>();
            for (int i = 0; i < pages.length; i++) {
                if (cancelled) return;
                List<SearchResult> pageResults = searchPage(i, query);
                results.addAll(pageResults);
                if (listener != null && !cancelled) listener.onPageResults(this, pageResults, results);
            }
            if (listener != null && !cancelled) listener.onSearchFinished(this, results);
        }
    }
}
