package com.obnomex.pdf.engine;

import android.graphics.RectF;

/**
 * One word of a page's text with its rectangle in page units (top-down), the page size in the same
 * units, and its start offset in the page text.
 */
public class PdfTextRect extends RectF {

    public String text;
    public int start;
    public float pageWidth;
    public float pageHeight;

    public PdfTextRect(String text, int start, float pageWidth, float pageHeight, float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
        this.text = text;
        this.start = start;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }
}
