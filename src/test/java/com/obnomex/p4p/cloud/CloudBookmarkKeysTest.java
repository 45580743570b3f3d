/*
 * Checks that each bookmark kind CloudBookmarkManager stores in the offline cloud store reads back
 * with its pdf id, article id, page, group and release date. It starts the app, refreshes
 * CloudManager, and polls for up to 60 seconds until both the catalog and the cloud store are
 * ready. The test then sets an article bookmark, a page bookmark, a last-read page and a cut-out,
 * and removes the article bookmark. It checks the totals against the count of bookmarks on other
 * issues. only picks out the single bookmark of a given type from a list.
 */
package com.obnomex.p4p.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.PdfDocument;

import java.time.Duration;
import java.util.List;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bookmark keys CloudBookmarkManager writes into the (offline) cloud store and BookmarkFactory
 * reads back into bookmarks, on the catalog the app loads from the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBookmarkKeysTest {

    @BeforeClass
    public static void startServer() {
        System.setProperty("pnp.server.url", LocalServer.start(0));
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void bookmarksReadBackAsTheyWereSet() throws InterruptedException {
        App app = App.getInstance();
        app.initBackground();
        app.startLogin(true);
        CloudManager.refresh(); // as AppSession does for the offline cloud
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && (app.getAppState() == null
                || app.getAppState().getRemoteConfig() == null || !CloudManager.isInitialized())) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("the offline cloud store did not start", CloudManager.isInitialized());
        PdfDocument issue = app.getAppState().getRemoteConfig().getDocument(1002);
        assertNotNull(issue);
        CloudBookmarkManager bookmarks = CloudBookmarkManager.get();
        // the store is process-wide: start from no bookmarks on the two issues
        bookmarks.removeAllForPdf(1002);
        bookmarks.removeAllForPdf(1003);
        int others = bookmarks.getAllBookmarks(false).size();

        // article bookmark: av_<pdfId>_<rawPage>_<articleId>; an article id may hold '_'
        bookmarks.setAvBookmark(1002, 4, "art_100201");
        assertTrue(bookmarks.hasAvBookmark(1002, 4, "art_100201"));
        BookmarkItem article = only("av_bookmark", bookmarks.getBookmarksForPdf(1002));
        assertNotNull("the article bookmark did not read back", article);
        assertEquals(1002, article.getPdfId());
        assertEquals("art_100201", article.getArticleId());
        // Group id and release date are never passed to setAvBookmark; they come from the catalog
        // by way of the pdf id.
        assertEquals(101, article.getGroupId());
        assertEquals(issue.getReleaseDateFull(), article.getReleaseDate());
        assertNull("in another issue's list", only("av_bookmark", bookmarks.getBookmarksForPdf(1003)));

        // page bookmark (stored 1-based) and last-read page
        bookmarks.setBookmark(1003, 101, issue.getReleaseDateFull(), 2);
        assertTrue(bookmarks.hasBookmark(1003, 2));
        assertEquals(2, only("bookmark", bookmarks.getBookmarksForPdf(1003)).getPageIndex());
        bookmarks.setLastReadPage(1003, 5);
        // The last-read page is not added to the total: others + 3 below counts the article
        // bookmark, the page bookmark and the cut-out.
        assertEquals(5, bookmarks.getLastReadRawPageIdx(1003));

        // page cut-out: a cloud file whose image is kept in the file's local copy
        BookmarkItem cut = CloudBookmarkManager.getFactory().createCutOut(
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 1003, 101, issue.getReleaseDateFull(), 1);
        assertTrue(bookmarks.addBookmark(cut));
        assertTrue("the cut-out's image was not saved", cut.getThumbFile().length() > 0);
        assertEquals(others + 3, bookmarks.getAllBookmarks(false).size());

        bookmarks.unsetAvBookmark(1002, 4, "art_100201");
        assertFalse(bookmarks.hasAvBookmark(1002, 4, "art_100201"));
        assertNull(only("av_bookmark", bookmarks.getBookmarksForPdf(1002)));
        // Removing the article bookmark lowers the total by exactly one, from others + 3 to others
        // + 2.
        assertEquals(others + 2, bookmarks.getAllBookmarks(false).size());
    }

    /** The one bookmark of the type in the list, or null. */
    private static BookmarkItem only(String type, List<BookmarkItem> items) {
        BookmarkItem found = null;
        for (BookmarkItem item : items) {
            if (!type.equals(item.getType())) continue;
            assertNull("two bookmarks of type " + type, found);
            found = item;
        }
        return found;
    }
}
