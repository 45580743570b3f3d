/*
 * Connects the bookmark store to CloudBookmarkManager: adding and removing go to the cloud manager
 * and then post "evBookmarksUpdated", and reading rebuilds TMGSBookmark objects from the cloud
 * items on every call. The constructor registers this object for the same event, so its own posts
 * come back to uiEvent, which reloads the bookmarks query through TMGSManager2. getBookmarks also
 * replaces mBookmarkedArticlesById, so lookups by article ID follow the most recent list read.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import app.attrs.DateUtils2;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.cloud.BookmarkItem;
import com.obnomex.p4p.cloud.CloudBookmarkManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

class BookmarkManager extends BookmarkStore implements EventListener {
    protected TMGSManager mAppCallback;

    @Override
    public TMGSBookmark addBookmark(TMGSItem itemInDetailView) {
        TMGSBookmark bookmark = null;

        if(itemInDetailView == null) {
            return null;
        }

        // Only the document ID, PDF place ID and article ID reach the cloud as an av bookmark, and
        // no payload is set here; removeBookmark needs that payload, so removal works on bookmarks
        // obtained from getBookmarks.
        bookmark = new TMGSBookmark(itemInDetailView);

        CloudBookmarkManager.get().setAvBookmark(bookmark.getDocumentId(), bookmark.pdfPlaceId, bookmark.articleId);
        EventBus.post("evBookmarksUpdated", CloudBookmarkManager.get());

        return bookmark;
    }

    @Override
    public List<TMGSBookmark> getBookmarks() {
        ArrayList<TMGSBookmark> bookmarks = new ArrayList<>();
        TMGSBookmark bookmark;
        HashMap<String , TMGSBookmark> byArticleIds = new HashMap<>();

        List<BookmarkItem> items = CloudBookmarkManager.get().getAllBookmarks(false);

        // Cloud item types map to kinds: "bookmark" to 1, "cut_out" to 2 and "av_bookmark" to 3,
        // and any other type is skipped. Only av bookmarks are indexed by article ID, and for a
        // repeated article ID the later item wins.
        for(BookmarkItem item : items) {

            bookmark = null;

            if(item.getType().equals("bookmark")) {
                bookmark = new TMGSBookmark(1, item.getPage(), item.getRawPageNo(), item.getTimestamp(), Uri.fromFile(item.getThumbFile()).toString());
            } else if (item.getType().equals("cut_out")) {
                bookmark = new TMGSBookmark(2, item.getPage(), item.getRawPageNo(), item.getTimestamp(), Uri.fromFile(item.getThumbFile()).toString());
            } else if (item.getType().equals("av_bookmark")) {
                bookmark = new TMGSBookmark(3, item.getPdfId(), item.getArticleId(), item.getGroupId(), item.getTimestamp());
                byArticleIds.put(item.getArticleId(), bookmark);
            }

            if(bookmark != null) {
                // Keeping the cloud item as payload lets removeBookmark hand the exact item back
                // to the cloud manager.
                bookmark.payload = item;
                bookmarks.add(bookmark);
            }


        }

        // The map is replaced on each read, so an empty cloud list leaves it empty.
        mBookmarkedArticlesById = byArticleIds;

        return bookmarks;
    }

    @Override
    public boolean removeBookmark(TMGSBookmark bookmark) {
        // Returns false without touching the cloud when the bookmark is null or lacks the payload
        // that getBookmarks attaches.
        if(bookmark != null && bookmark.payload != null) {
            CloudBookmarkManager.get().removeBookmark((BookmarkItem)bookmark.payload);
            EventBus.post("evBookmarksUpdated", CloudBookmarkManager.get());
            return true;
        }
        return false;
    }

    @Override
    public boolean uiEvent(String type, Object obj) {

        // Returns true for every event type, and does nothing while the TMGSManager2 singleton is
        // not available.
        if(type.equals("evBookmarksUpdated") && TMGSManager2.get() != null) {

            if(TMGSManager2.get().getLastBookmarksQuery() == null) {
                // no bookmarks query yet: load the bookmarks initially
                TMGSManager2.get().loadBookmarksOnStart(false);
            } else {
                TMGSQuery bookmarksQuery = TMGSManager2.get().getLastBookmarksQuery();

                TMGSFilter filter = new TMGSFilter();

                DateUtils2.normalizeCalendar(Calendar.getInstance());
                filter = new TMGSFilter(); //only filter for correct filter initi on next stage

                // Reuses the filter of the previous bookmarks query when it has one, otherwise a
                // new default filter.
                TMGSQuery query = TMGSManager2.get()
                        .getBookmarks(bookmarksQuery != null && bookmarksQuery.getFilter() != null ? bookmarksQuery.getFilter() : filter);

                query.loadFromServerAndCache("BOOKMARKS_ORGANIZE");
            }
        }

        return true;
    }

    /**
     * Registering in the constructor means this instance also receives the updates it posts itself
     * from addBookmark and removeBookmark.
     */
    BookmarkManager(TMGSManager tmgsManager) {
        mAppCallback = tmgsManager;

        EventBus.addListener("evBookmarksUpdated", this);
    }

    @Override
    public void saveAndSync() {
        CloudBookmarkManager.get().synchronize();
    }
}
