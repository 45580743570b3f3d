/*
 * Sends a rich_media event when a URL or video media item in the reader is used. The event
 * includes the page's section, taken from the first article on that page that yields a non-empty
 * name. Subclasses decide how the issue id and section name are found. The reader is held weakly;
 * once it is gone, events are still sent, with an empty section.
 */
package com.obnomex.p4p.search;

import app.analytics.Tracker;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.p4p.html.PageMedia;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

abstract public class RichMediaTracker {

    /**
     * Does not keep the reader alive; every use checks get() for null first.
     */
    protected WeakReference<PdfReaderActivity> activityRef;

    public RichMediaTracker(PdfReaderActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public abstract int getIssueId(PageMedia.BaseMedia richMedia);

    public abstract String getResortName(PageMedia.ArticleMedia articleMedia);

    /**
     * Returns false and sends nothing when the media is not URL or video, when its type is null,
     * or when its file name is null or empty. Returns true once the event has been passed on.
     */
    public boolean trackRichMedia(PageMedia.BaseMedia richMedia, boolean isGpZip) {

        if ( !((richMedia instanceof PageMedia.UrlMedia) || (richMedia instanceof PageMedia.VideoMedia))) {
            return false;
        }

        String type = richMedia.getType();

        if (type == null) {
            return false;
        }

        String fileName = richMedia.getFileName();

        if (fileName == null || fileName.length() == 0) {
            return false;
        }

        int page = richMedia.getPageNumber();
        long timestamp = System.currentTimeMillis() / 1000;

        JSONObject data = richMedia.getData();

        int richMediaId = -1;

        if (data != null) {
            // The id comes from the rmId key of the media's data JSON, and is -1 when the data or
            // the key is missing.
            richMediaId = richMedia.getData().optInt("rmId", -1);
        }

        int issueId = getIssueId(richMedia);

        String pageRessort = null;

        if (activityRef.get()!=null) {

            // Articles are looked up by page index, while the event reports getPageNumber.
            List<PageMedia.BaseMedia> articles = activityRef.get().getPdfMediaForPage(richMedia.getPageIndex());

            if ( articles!=null ) {

                for (PageMedia.BaseMedia article : articles) {

                    if (article instanceof PageMedia.ArticleMedia) {

                        pageRessort = getResortName((PageMedia.ArticleMedia) article);

                        // Stops at the first non-empty name. If no article yields one, the last
                        // result, which may be null or empty, is kept.
                        if (pageRessort != null && pageRessort.length() > 0) break;
                    }

                }

            }

        }

        if (pageRessort == null) pageRessort = "";
        pageRessort = pageRessort.toUpperCase();

        // isGpZip is inverted: a main package sends 0 and anything else sends 1.
        Tracker.getInstance().trackEvent(
            "rich_media",
            type,
            issueId,
            pageRessort,
            page,
            timestamp,
            isGpZip ? 0 : 1,
            0,
            fileName,
            richMediaId
        );

        return true;
    }
}
