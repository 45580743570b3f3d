/*
 * Opens a tapped bookmark either as an article or as a cloud issue, and gives every instance a
 * BookmarkManager that is built with this object.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.cloud.BookmarkItem;

public abstract class TMGSCallbacksBookmarkSupport extends AbstractSearchBase {

    @Override
    public boolean onBookmarkClicked(P4PFragment activity, TMGSBookmark b) {
        // Type 3 bookmarks with an item open the article. Every other case treats the payload as a
        // BookmarkItem, so a different payload type throws ClassCastException.
        if (b.bookmarkType == 3) {
            if (b.item != null) {
                return articleClicked(activity, b.item);
            }
        }

        return activity.getP4PActivity().openCloudIssue((BookmarkItem) b.payload);
    }

    public TMGSCallbacksBookmarkSupport() {
        // Every instance gets its own manager, created as soon as the instance is built.
        mBookmarksIO = new BookmarkManager(this);
    }
}
