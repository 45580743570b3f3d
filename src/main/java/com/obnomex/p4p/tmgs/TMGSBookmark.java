/*
 * Holds one bookmark that points at an article, an issue page or a place. It is built from a
 * search result item, from raw ids, or from a document and a page index. Each constructor copies
 * its ids into the shared fields and then stores the absolute value of hashCode() in hashValue, so
 * every field hashCode() reads must be set before that last step. Equality and hashing both use
 * page index, issue id, place id, timestamp, article id and type; title, issue name and the
 * referenced objects are not compared.
 */
package com.obnomex.p4p.tmgs;

import support.types.util.ItemTypeUtils;
import com.obnomex.p4p.catalog.PdfDocument;

import java.util.Objects;

public class TMGSBookmark {
    protected int issueId = -1;
    protected String articleId;
    protected int pdfPlaceId = -1;
    protected int hashValue;
    protected long timestampSeconds;
    protected int bookmarkType;
    protected TMGSItem item;
    protected Object payload;
    protected String title;

    protected String issueName;
    protected int pageIndex;
    protected PdfDocument issue;

    public TMGSBookmark(TMGSItem item) {
        this.item = item;
        this.articleId = item.articleId;
        this.issueId = item.documentId;
        this.pdfPlaceId = item.pdfPlaceId;
        // Item-based bookmarks always get type 3 and leave pageIndex at its default of 0.
        this.bookmarkType = 3;
        // The manager clock is in milliseconds, and integer division keeps whole seconds, e.g.
        // 12345 ms becomes 12.
        this.timestampSeconds = TMGSManager2.get().getTimestampMillis() / 1000;

        this.hashValue = Math.abs(hashCode());

    }

    public TMGSBookmark(int bookmarkType, int issueId, String articleId, int pagePlaceId, long timestampSeconds) {
        this.issueId = issueId;
        this.articleId = articleId;
        this.pdfPlaceId = pagePlaceId;
        this.bookmarkType = bookmarkType;
        this.timestampSeconds = timestampSeconds;
        this.hashValue = Math.abs(hashCode());
    }

    public TMGSBookmark(int bookmarkType, PdfDocument issue, int pageIndex, long timestampSeconds, String title) {
        this.issue = issue;
        this.issueId = issue.getId();
        this.pdfPlaceId = issue.getGroupId();
        this.pageIndex = pageIndex;
        this.bookmarkType = bookmarkType;
        this.timestampSeconds = timestampSeconds;
        this.title = title;
        // issueName is taken from the document's PDF update timestamp, not from a name getter.
        issueName = issue.getPdfUpdateTimestamp();
        this.hashValue = Math.abs(hashCode());
    }

    public String getPageName(){
        if(issue == null) return null;
        return issue.getPagePreviewName(pageIndex);
    }

    /**
     * Prefers the live item's id, then the document's id, and only falls back to the stored
     * issueId for bookmarks built from raw ids.
     */
    public int getDocumentId() {
        if(item != null) return item.documentId;
        if(issue != null) return issue.getId();
        return issueId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TMGSBookmark bookmark = (TMGSBookmark) o;
        return pageIndex == bookmark.pageIndex &&
                issueId == bookmark.issueId &&
                pdfPlaceId == bookmark.pdfPlaceId &&
                timestampSeconds == bookmark.timestampSeconds &&
                Objects.equals(articleId, bookmark.articleId) &&
                bookmarkType == bookmark.bookmarkType;
    }

    @Override
    public int hashCode() {
        long[] hashValues = new long[]{
                pageIndex,
                issueId,
                pdfPlaceId,
                timestampSeconds,
                articleId != null ? articleId.hashCode() : 0,
                ItemTypeUtils.ordinalOf(bookmarkType)
        };

        // Folds the six values into a long with the multiplier 31 and then truncates the result to
        // int. For pageIndex 0, issueId 5 and pdfPlaceId 2, the first three steps give 31, 966 and
        // then 29948, before the timestamp is folded in.
        long hash = 1;
        for(long v  : hashValues){
            hash = hash * 31 + v;
        }
        return (int) hash;
    }
}
