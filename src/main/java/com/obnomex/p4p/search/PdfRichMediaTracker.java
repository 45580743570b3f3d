/*
 * Supplies the issue id and section name that RichMediaTracker attaches to rich media events in
 * the PDF reader. The issue id is the reader activity's own id when that is positive, else a
 * positive id on an article media object, else -1. The section name is the first non-empty value
 * from a fixed sequence of article attributes and fields.
 */
package com.obnomex.p4p.search;

import com.obnomex.p4p.html.PageMedia;
import com.obnomex.pdf.PdfReaderActivity;

public class PdfRichMediaTracker extends RichMediaTracker {

    public PdfRichMediaTracker(PdfReaderActivity activity) {
        super(activity);
    }

    @Override
    public int getIssueId(PageMedia.BaseMedia richMedia) {

        // A positive issue id from a reader that is still alive takes precedence over the media's
        // own id.
        if (activityRef.get()!=null && activityRef.get().getPdfIssueId() > 0 ) {
            return activityRef.get().getPdfIssueId();
        }

        if (richMedia instanceof PageMedia.ArticleMedia) {

            int issueId = ((PageMedia.ArticleMedia)richMedia).getIssueId();

            if (issueId>0) {
                return issueId;
            }
        }

        return -1;
    }

    /**
     * Tries the sources in order: resortTracking attribute, resort field, resort attribute,
     * subheadline, ressort attribute, section, topic. The last fallback, the category attribute,
     * is returned unchecked, so the result may be null or empty, and RichMediaTracker then moves
     * on to the next article.
     */
    @Override
    public String getResortName(PageMedia.ArticleMedia articleMedia) {

        String resortName = articleMedia.getAttribute("resortTracking");

        if (resortName != null && resortName.length() > 0) {
            return resortName;
        }

        resortName = articleMedia.getResort();

        if (resortName != null && resortName.length() > 0) {
            return resortName;
        }

        resortName = articleMedia.getAttribute("resort");

        if (resortName != null && resortName.length() > 0) {
            return resortName;
        }

        resortName = articleMedia.getAttribute("subheadline");

        if (resortName != null && resortName.length() > 0) {
            return resortName;
        }

        resortName = articleMedia.getAttribute("ressort");

        if (resortName != null && resortName.length() > 0) {
            return resortName;
        }

        resortName = articleMedia.getSection();

        if (resortName != null && resortName.length() > 0) {
            return resortName;
        }

        resortName = articleMedia.getTopic();

        if (resortName != null && resortName.length() > 0) {
            return resortName;
        }

        resortName = articleMedia.getAttribute("category");

        return resortName;
    }
}
