/*
 * Tests the archive search end to end: the phrase and filter the app sends to the local server,
 * how the answer is parsed into rows, and paging. startAppWithoutUi starts init without UI and
 * waits until TMGSManager2, the app state, the search URL and the cloud store all exist. waitFor
 * polls any condition while pumping the main looper, and loadPage sends a query's next page and
 * waits for it. search builds a query and loads its first page, and rows turns a response into a
 * list of strings that is easy to compare. These static helpers are package-visible so another
 * test class can reuse them.
 */
package com.obnomex.p4p.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.stream.JsonReader;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.cloud.CloudManager;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The archive search against the local server (data set stubs/data/library.json): the query and filter the app
 * sends to {GSBaseURL}/search, the parsed answer and paging. Helpers here are shared with TMGSTopicAndBookmarkTest.
 */
@RunWith(RobolectricTestRunner.class)
public class TMGSSearchRoundTripTest {

    @BeforeClass
    public static void startServer() {
        System.setProperty("pnp.server.url", LocalServer.start(0));
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /** The app's own start without UI (as AutoDownloadService): config from the server, stores, TMGSManager2, cloud store. */
    @Before
    public void startApp() {
        startAppWithoutUi();
    }

    static void startAppWithoutUi() {
        App.getInstance().initBackground();
        App.getInstance().startLogin(false);
        // Waits up to 90 seconds; a search query cannot be built until the manager has its search
        // API URL.
        waitFor("app start", 90, () -> TMGSManager2.get() != null && App.getInstance().getAppState() != null
                && TMGSManager2.get().getApiUrl(TMGSQuery.QueryType.SEARCH) != null && CloudManager.isInitialized());
    }

    /**
     * The condition is checked before the deadline, so one that already holds returns at once. The
     * final idle runs callbacks posted during the last poll.
     */
    static void waitFor(String what, int seconds, BooleanSupplier done) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The interrupt is rethrown as AssertionError because waitFor declares no checked
            // exception.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the next page of q (as the search screen does) and waits until it was answered successfully. */
    static TMGSQuery.TMGSResponse loadPage(TMGSQuery q) {
        // The page index is read before sending. The wait ends when the index has advanced by one
        // and the request object is cleared.
        int page = q.mNextResultsPageIdx;
        q.loadNextSubset();
        waitFor("page " + page + " of " + q.getPhrase(), 15, () -> q.mNextResultsPageIdx == page + 1 && q.mHttpReq == null);
        return q.getReponse();
    }

    static TMGSQuery.TMGSResponse search(String phrase, TMGSFilter filter) {
        TMGSQuery q = TMGSManager2.get().search(phrase, filter);
        assertEquals(TMGSQuery.QueryType.SEARCH, q.getType());
        return loadPage(q);
    }

    /** Row types in order, hits as their article id. */
    static List<String> rows(TMGSQuery.TMGSResponse r) {
        List<String> out = new ArrayList<>();
        // Type 1 rows are hits and are shown by article id; every other row appears as its type,
        // for example "type5".
        for (TmgsListItem i : r.items) out.add(i.type == 1 ? i.issue.articleId : "type" + i.type);
        return out;
    }

    @Test
    public void searchSendsPhraseAndFilterAndParsesHits() {
        TMGSFilter all = new TMGSFilter();
        TMGSQuery.TMGSResponse r = search("Brücke", all);
        // two articles hold "Brücke": 14.12. (Hochwasser, issue 1003) first, then 11.12. (Neue Brücke)
        assertEquals(2, r.numFound);
        // Each hit is preceded by a type 5 row, so two hits from two issues give four rows, newest
        // issue first.
        assertEquals(List.of("type5", "100301", "type5", "100101"), rows(r));
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        TMGSItem first = r.loadedItems.get(0).issue, second = r.loadedItems.get(1).issue;
        assertEquals("2026-12-14 06:00", time.format(first.releaseDate));
        assertEquals(1003, first.documentId);
        assertEquals("2026-12-11 06:00", time.format(second.releaseDate));
        assertEquals(101, second.pdfPlaceId);
        assertTrue(r.loadedItems.get(1).subtitle.contains("<em>Brücke</em>"));
        assertTrue(r.isFirstSubset);
        // the server echoes the filter it got: it must read back as the filter that was sent
        assertEquals(all, r.filter);

        // Setting the minimum and maximum date to the same day narrows the result to one of the
        // two hits.
        TMGSFilter oneDay = new TMGSFilter.Builder(all).setMinDate(2026, 11, 11).setMaxDate(2026, 11, 11).build();
        r = search("Brücke", oneDay);
        assertEquals(List.of("type5", "100101"), rows(r));
        assertEquals(oneDay, r.filter);

        // content type 3 = HTML issues (the data set has PDF issues only), 2 = PDF
        TMGSFilter.Builder b = new TMGSFilter.Builder(all);
        // The content type is set directly on the builder's filter, then frozen by build.
        b.filter.selectedContentType = 3;
        TMGSFilter html = b.build();
        r = search("Brücke", html);
        assertEquals(0, r.numFound);
        assertEquals(html, r.filter);
        b = new TMGSFilter.Builder(all);
        b.filter.selectedContentType = 2;
        assertEquals(2, search("Brücke", b.build()).numFound);

        // editions: of the 7 hits for "neue", 3 are in the Landausgabe (group 201)
        assertEquals(7, search("neue", all).numFound);
        ProductGroup land = App.getInstance().getAppState().getRemoteConfig().getGroup(201);
        TMGSFilter landOnly = new TMGSFilter.Builder(all).setContentTypeSelected(land, true).build();
        r = search("neue", landOnly);
        // The two hits from one issue share a single type 5 row, and the hit from the other issue
        // gets its own.
        assertEquals(List.of("type5", "200201", "200202", "type5", "200101"), rows(r));
        assertEquals(landOnly, r.filter);

        // option 2 = bought issues only: nothing was bought
        b = new TMGSFilter.Builder(all);
        b.filter.selectedOption = 2;
        TMGSFilter bought = b.build();
        r = search("Brücke", bought);
        assertEquals(0, r.numFound);
        assertEquals(bought, r.filter);
    }

    @Test
    public void answerIsParsedAndLaterPagesAreAppended() throws Exception {
        TMGSQuery q = TMGSManager2.get().search("Eis", new TMGSFilter());
        // TMGSResponse is an inner class, so it needs a query instance; parsing does not go
        // through the server here.
        TMGSQuery.TMGSResponse r = q.new TMGSResponse();
        r.parseResponse(new JsonReader(new StringReader("{\"responseHeader\":{\"status\":0},\"response\":{\"numFound\":41,"
                + "\"start\":0,\"docs\":[{\"id\":\"a\",\"document_id\":1102,\"pdf_place_id\":102,\"release_date\":\"2026-12-14T06:00:00Z\","
                + "\"hermesId\":\"H-7\",\"score\":1.5},{\"id\":\"b\",\"document_id\":1001,\"article_id\":\"100101\"}]},"
                + "\"highlighting\":{\"a\":{\"title_highlight\":[\"<em>Eis</em>\"],\"body_highlight\":[],\"image_src\":[\"i/1.jpg\"]}},"
                + "\"folders\":[{\"id\":\"9\",\"phrase\":\"\\\"Eis\\\"\",\"cleanPhrase\":\"Eis\",\"active\":null,\"created\":null,\"x\":{}}],"
                + "\"secondSearch\":true,\"more\":[1]}")));
        assertEquals(41, r.numFound);
        // doc "b" has no highlighting and is left out; "a" takes hermesId as its article id
        assertEquals(List.of("type7", "type5", "H-7"), rows(r));
        assertEquals("<em>Eis</em>", r.loadedItems.get(0).subtitle);
        assertEquals("", r.loadedItems.get(0).url);
        SavedSearch folder = r.themeFolders.get(0);
        // The folder's active field is null in the JSON yet reads back as true.
        assertTrue(folder.active);
        // The name key is the lowercased cleanPhrase, so "Eis" is found under "eis"; the id map
        // uses "9".
        assertSame(folder, r.themeFoldersByName.get("eis"));
        assertSame(folder, r.themeFoldersById.get("9"));

        // paging against the server: 7 hits for "neue", 3 per page, newest issue first
        q = TMGSManager2.get().search("neue", new TMGSFilter());
        // The page size is set both on the query and in the POST parameters, so what the client
        // expects per page matches what the server returns.
        q.mMaxItemsPerPage = 3;
        q.mReqPostParams.put(TMGSQuery.PARAM_NUM_ITEMS_PER_PAGE, "3");
        r = loadPage(q);
        // Three hits under two issue headers, followed by a type 6 row for loading more, since 7
        // hits exceed one page.
        assertEquals(List.of("type5", "100303", "type5", "100201", "200201", "type6"), rows(r));
        assertTrue(r.isFirstSubset);
        r = loadPage(q);
        // The second page is appended: the first page's rows stay, new hits merge under existing
        // or new headers, and the type 6 row moves to the end.
        assertEquals(List.of("type5", "100303", "type5", "100201", "200201", "200202", "type5", "100101", "100103", "type6"), rows(r));
        assertFalse(r.isFirstSubset);
        r = loadPage(q);
        // The third page brings the seventh and last hit, so all 7 loaded items are present.
        assertEquals("200101", r.loadedItems.get(6).issue.articleId);
        assertEquals(7, r.loadedItems.size());
        assertEquals("no load-more row after the last page", "type1", "type" + r.items.get(r.items.size() - 1).type);
    }
}
