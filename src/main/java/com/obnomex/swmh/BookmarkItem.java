/*
 * Wraps either a cloud page bookmark or an article bookmark behind one type, so the bookmark grid
 * can sort, group, show and delete both kinds together. Each constructor sets exactly one of the
 * two fields. Every accessor checks the page bookmark first, then the article, and falls back to
 * 0, null, "" or the epoch date when neither is set. Ordering uses getSortTime, highest first, and
 * the product group lookup is cached after the first non-null result.
 */
package com.obnomex.swmh;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.swmh.xmlfeatures.ArticleBookmark;
import com.obnomex.swmh.xmlfeatures.BookmarkManager;
import com.obnomex.util.sort.Ranked;

import java.util.Date;

public class BookmarkItem implements Comparable, Ranked {
    com.obnomex.p4p.cloud.BookmarkItem bookmark;
    ArticleBookmark article;

    /**
     * Only a non-null result is kept, so a lookup that failed or found nothing is retried on the
     * next call.
     */
    ProductGroup cachedDocument;

    public BookmarkItem(com.obnomex.p4p.cloud.BookmarkItem aBookmark) {
        super();
        bookmark = aBookmark;
    }

    public BookmarkItem(ArticleBookmark aBookmark) {
        super();
        article = aBookmark;
    }

    @Override
    public long getTime() {
        if (bookmark != null) return bookmark.getTime();
        else if (article != null) return article.getTime();
        return 0;
    }

    @Override
    public int getSequence() {
        if (bookmark != null) return bookmark.getSequence();
        else if (article != null) return article.getSequence();
        return 0;
    }

    @Override
    public int getPriority() {
        if (bookmark != null) return bookmark.getPriority();
        else if (article != null) return article.getPriority();
        return 0;
    }

    @Override
    public int getIndex() {
        if (bookmark != null) return bookmark.getIndex();
        else if (article != null) return article.getIndex();
        return 0;
    }

    /**
     * Prefers the PDF's name, then the product group's name, and returns "" when neither is known.
     */
    public String getName() {
        final PdfDocument pdf = getPdf();
        if (pdf != null)
            return pdf.getName();
        final ProductGroup grp = getDocument();
        if (grp != null)
            return grp.getGroupName();
        return "";
    }

    public PdfDocument getPdf() {
        if (bookmark != null) return bookmark.getPage();
        else if (article != null) return article.getPage();
        return null;
    }

    /**
     * Looks the group up in the remote config by the bookmark's group id or the article's book id.
     * Any exception is swallowed, leaving null.
     */
    public ProductGroup getDocument() {
        if (cachedDocument == null) {
            try {
                if (bookmark != null)
                    cachedDocument = App.getInstance().getAppState().getRemoteConfig().getGroup(bookmark.getGroupId());
                if (article != null)
                    cachedDocument = App.getInstance().getAppState().getRemoteConfig().getGroup(article.getBookId());
            } catch (Throwable t) {
            }
        }
        return cachedDocument;
    }

    public Date getDate() {
        if (bookmark != null)
            return bookmark.getReleaseDate();
        else if (article != null)
            return article.getDate();
        return new Date(0);
    }

    /**
     * Reversed order, so the larger sort time sorts first: this=500, other=300 gives diff -200 and
     * returns -1. Comparing the long difference avoids narrowing it to int. Passing a
     * non-BookmarkItem throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        final BookmarkItem aOth = (BookmarkItem) o;
        long diff = aOth.getSortTime() - getSortTime();

        if (diff < 0) return -1;
        else if (diff > 0) return 1;
        return 0;
    }

    /**
     * Page bookmarks use their timestamp and articles their modified time, not getTime. The grid
     * sort and the adapter's stable ids both rely on this value.
     */
    public long getSortTime() {
        if (bookmark != null)
            return bookmark.getTimestamp();
        if (article != null)
            return article.getModifiedTime();
        return 0;
    }

    /**
     * Removes the page bookmark itself or, for an article, its entry in BookmarkManager. The
     * bookmark grid calls this from a background thread.
     */
    public void delete() {
        if (bookmark != null)
            bookmark.remove();
        if (article != null)
            BookmarkManager.getInstance3().removeBookmarkForArticle(article.getArticle());
    }
}
