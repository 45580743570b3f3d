/*
 * Orders bookmark items newest first by comparing timestamps in reverse and clamping the long
 * difference to -1, 0 or 1.
 */
package com.obnomex.p4p.cloud;

import java.util.Comparator;

class BookmarkDateComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        BookmarkItem b1 = (BookmarkItem)lhs;
        BookmarkItem b2 = (BookmarkItem)rhs;
        long cmp = b2.timestamp - b1.timestamp;
        return cmp > 0 ? 1 : cmp < 0 ? -1 : 0;
    }

}
