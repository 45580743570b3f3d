package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.cloud.CloudIssue;

public abstract class SearchBookmarkBase extends AbstractSearchBase {

    @Override
    public boolean onBookmarkClicked(P4PFragment activity, TMGSBookmark b) {
        // Type 3 bookmarks with an item open the article. Every other case treats the payload as a
        // CloudIssue, so a different payload type throws ClassCastException.
        if (b.bookmarkType == 3) {
            if (b.item != null) {
                return articleClicked(activity, b.item);
            }
        }

        return activity.getP4PActivity().openCloudIssue((CloudIssue) b.payload);
    }

    public SearchBookmarkBase() {
        mBookmarksIO = new BookmarkManager(this);
    }
}
