/*
 * The contract for a PDF backend: it supplies page items and a page count, renders numbered tiles
 * into given bitmaps, and doubles as a search provider.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchProvider;

import java.io.File;

public interface PdfSource extends SearchProvider {

    PdfPageItem getPage(int pageIdx);
    void setCurrentPage(int pageIdx);
    int getPageCount();

    void setEnabled(final boolean enabled);
    String getName();
    File getCacheDir();

    boolean drawTile(int tileNo, Bitmap bitmap, int tileWidth, int tileHeight, int tileSection, int tileRow, int tileColumn, int tileZoom);

    PdfPageItem[] getPages();

}
