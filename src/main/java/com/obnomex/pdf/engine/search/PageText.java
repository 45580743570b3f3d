package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfTextRect;

public class PageText { //text of one page with the rectangles of its words
    /**
     * lowerText and text get the same words in the same order, so an offset found in lowerText is
     * used to cut the snippet out of text.
     */
    public StringBuilder lowerText = new StringBuilder();
    public StringBuilder text = new StringBuilder();
    public PdfTextRect[] rects = null;

}
