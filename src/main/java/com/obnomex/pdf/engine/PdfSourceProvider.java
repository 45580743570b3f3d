package com.obnomex.pdf.engine;

/**
 * Hands out the source that renders a given page (one file per page in page-by-page issues).
 */
public interface PdfSourceProvider {

    PdfSource getSourceForPage(int pageIdx);
}
