/*
 * Holds one text match on a page and paints its highlight. The matched word rectangles are scaled
 * into the view and trimmed to the matched characters, so a match that starts or ends mid-word
 * shades only its part of that word.
 */
package com.obnomex.pdf.engine.search;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfPageItem;
import com.obnomex.pdf.engine.PdfTextRect;

import de.tortador.pnpdigital.R;

public class SearchResult {
    private String query;
    /**
     * Offset of the match in the page's joined word text; it uses the same offsets as each rect's
     * start.
     */
    private int start;
    private String snippet;
    private PdfTextRect[] rects;

    private PdfPageItem provider;

    //STATIC
    private static Paint highlightPaint;

    //FUNCS

    public void drawHighlight(Canvas canvas, float width, float height, float offsetX, float offsetY) {
        // The paint is shared by all results and is created the first time any result is drawn.
        if (highlightPaint == null) {
            highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            highlightPaint.setColor(PdfReaderActivity.get().getResources().getColor(R.color.pdf_text_search_result_marked_text));
        }
        float scalex, scaley;
        int start=this.start;
        int end = start + this.query.length();

        for (int i = 0; i < rects.length; i++) {
            PdfTextRect r = rects[i];
            // markstart and markend are character offsets inside this word. E.g. a word "hello"
            // starting at 10, with a match at 12 and a query of length 2, gives end 14, markstart
            // 2 and markend 4.
            int markstart = 0;
            int markend = r.text.length();
            if (r.start < this.start) markstart = this.start - r.start;
            if (r.start + r.text.length() > end) markend = end - r.start;

            // The page is fitted into width x height keeping its aspect, so the tighter axis
            // decides one shared scale; e.g. a 600x800 page in 300x300 gives ratio max(2.67, 2) =
            // 2.67 and scale 0.375.
            float ratio = Math.max(r.pageHeight / height, r.pageWidth / width);
            scalex = scaley = 1F / ratio;

            float l = (r.left * scalex) + offsetX;
            float t = (r.top * scaley) + offsetY;
            float ri = (r.width() * scalex) + l;
            float b = (r.top * scaley) + offsetY + (r.height() * scaley);

            // Width per character assumes glyphs of equal width. In the example above a 50 px word
            // gives 10 px each, so the box shrinks to 20..40 px.
            float wpc = (ri - l) / r.text.length();

            if (markstart > 0 && markstart < r.text.length()) l += wpc * markstart;
            if (markend < r.text.length() && markend > markstart) {
                ri += wpc * (markend - r.text.length());
            }
            canvas.drawRect(l, t, ri, b, highlightPaint);
        }
    }

    //CONSTR
    public SearchResult(String q, int start, String snippet, PdfPageItem provider, PdfTextRect[] rects) {
        this.query = q;
        this.start = start;
        this.snippet = snippet;
        this.provider = provider;
        this.rects = rects;
    }


    //GETTER/SETTER

    public PdfPageItem getProvider() {
        return provider;
    }

    public String getSnippet() {
        return snippet;
    }


}
