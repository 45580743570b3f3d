/*
 * Exercises the search manager's topic monitor, the star on a search hit and the date filter
 * dialog against a local server that is started once for the class, with the app booted without UI
 * before every test. Search and polling helpers come from TMGSSearchRoundTripTest, so each check
 * sends real asynchronous requests and then polls, up to 15 seconds per condition, until the
 * manager's state changes. One test toggles the star through a real list row and reads the cloud
 * bookmark store. One walks a topic folder through adding, counting new hits, deactivating and
 * deleting. One checks how the dialog's range limit pulls the other date along.
 */
package com.obnomex.p4p.tmgs;

import static com.obnomex.p4p.tmgs.TMGSSearchRoundTripTest.search;
import static com.obnomex.p4p.tmgs.TMGSSearchRoundTripTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.BookmarkItem;
import com.obnomex.p4p.cloud.CloudBookmarkManager;

import de.tortador.pnpdigital.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Topic folders (/tm/add, /tm/newarticlesnum, /tm/get, /tm/delete) and the star on a hit against the local
 * server, and the date filter popup's range limit (GSRangeLimit).
 */
@RunWith(RobolectricTestRunner.class)
public class TMGSTopicAndBookmarkTest {

    @BeforeClass
    public static void startServer() {
        // Port 0 is passed and the returned base URL goes into pnp.server.url; @BeforeClass runs
        // ahead of every @Before, so each app start below already sees it.
        System.setProperty("pnp.server.url", LocalServer.start(0));
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Before
    public void startApp() {
        // Runs before every test, so each test works on an app started against the server URL set
        // above.
        TMGSSearchRoundTripTest.startAppWithoutUi();
    }

    @Test
    public void starOnHitSetsAndClearsCloudArticleBookmark() {
        // The second loaded hit is taken; the assertions below depend on it being article 100101
        // of issue 1001.
        TmgsListItem hit = search("Brücke", new TMGSFilter()).loadedItems.get(1); // article 100101 in issue 1001
        // The row is inflated from the real item layout and given only the hit, so the star's
        // click handler reads everything it needs from row.item.
        TmgsItemViewHolder row = new TmgsItemViewHolder(null,
                LayoutInflater.from(App.getInstance()).inflate(R.layout.p4p_tmgs_item, null), R.layout.p4p_tmgs_item);
        row.item = hit;
        // The first click sets the star, which shows in three places: the button is activated, an
        // av_bookmark exists in the cloud store, and the manager holds a bookmark for the hit's
        // issue.
        row.bookmarkButton.performClick();
        assertTrue(row.bookmarkButton.isActivated());
        assertTrue(hasArticleBookmark(1001, "100101"));
        assertNotNull(TMGSManager2.get().getBookmark(hit.issue));
        row.bookmarkButton.performClick();
        assertFalse(row.bookmarkButton.isActivated());
        assertFalse(hasArticleBookmark(1001, "100101"));
        // A third click shows that the toggle still works after a clear, not just on the first
        // use.
        row.bookmarkButton.performClick(); // and once more: the star is set again
        assertTrue(row.bookmarkButton.isActivated());
    }

    /**
     * Only av_bookmark entries count, and only when both the pdf id and the article id match, so a
     * bookmark on another article of the same issue gives false, as does an empty store.
     */
    static boolean hasArticleBookmark(int documentId, String articleId) {
        for (BookmarkItem b : CloudBookmarkManager.get().getAllBookmarks(false))
            if (b.getType().equals("av_bookmark") && b.getPdfId() == documentId && articleId.equals(b.getArticleId())) return true;
        return false;
    }

    @Test
    public void topicFolderIsAddedCountedDeactivatedAndDeleted() {
        TMGSManager2 m = TMGSManager2.get();
        m.setTopicForPhrase("Fluss");
        // The lookup is done with "FLUSS" here and with "fluss" on the next line, so phrase lookup
        // has to ignore case, while cleanPhrase keeps the spelling that was passed in.
        waitFor("topic folder", 15, () -> m.getTopicFolderByPhrase("FLUSS") != null);
        SavedSearch folder = m.getTopicFolderByPhrase("fluss");
        assertEquals("Fluss", folder.cleanPhrase);
        assertTrue(folder.active);
        assertSame(folder, m.getTopicFolderByGsId(folder.id));
        // the search answer lists the same folders
        assertEquals(m.getTopicFolders(), search("Brücke", new TMGSFilter()).themeFolders);

        // "Fluss" is in 2 articles: the new-hits count and the topic monitor list them
        m.refreshTopicMonitorNewHitsIndicator();
        // Counting is asynchronous after the refresh; 2 is the number of articles on the server
        // that contain the phrase.
        waitFor("new hits count", 15, () -> m.getTmNewHitsCount() == 2);
        waitFor("topic monitor", 15, () -> m.getLastTmQuery() != null && m.getLastTmQuery().getReponse().numFound == 2);

        // a deactivated folder is sent in deactivateFolders and its hits drop out
        folder.active = false;
        // Only the local flag is cleared; building the query must still put the folder's id into
        // the deactivate-folders post parameter, which with a single folder equals that id alone.
        TMGSQuery q = m.getTopicMonitor(null, m.getTopicFolders());
        assertEquals(folder.id, q.mReqPostParams.get(TMGSQuery.PARAM_DEACTIVATE_FOLDERS));
        q.loadFromServerAndCache(TMGSManager2.CACHE_TM_GET);
        waitFor("topic monitor without the folder", 15, q::isSuccess);
        // With the only folder deactivated, the server reports no hits at all.
        assertEquals(0, q.getReponse().numFound);
        // The flag is set back before deleting, so the folder is as it was before the deactivation
        // check.
        folder.active = true;

        m.unsetTopicForPhrase("Fluss");
        // Deletion is asynchronous, so the test waits until the folder list is empty before
        // checking the phrase lookup.
        waitFor("folder deleted", 15, () -> m.getTopicFolders().isEmpty());
        assertNull(m.getTopicFolderByPhrase("fluss"));
    }

    @Test
    public void dateRangeLimitKeepsTheOtherDateWithinReach() throws Exception {
        // The same format, in the default time zone, both parses and prints, so the checks compare
        // whole days only.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Date jan1 = day.parse("2026-01-01"), dec31 = day.parse("2026-12-31");
        TMGSFilter filter = new TMGSFilter.Builder().setMinDate(jan1).setMaxDate(dec31).build();
        Bundle args = new Bundle();
        args.putParcelable("FILTER_OBJ", filter);
        args.putString("PREDEF_OPTIONS_STR", "0,1w");
        args.putLong("MIN_SEARCH_DATE_LONG", jan1.getTime());
        args.putLong("MAX_SEARCH_DATE_LONG", dec31.getTime());
        // A limit of "3w" keeps from and to at most 21 days apart; the filter starts a whole year
        // apart.
        args.putString("SELECTED_DATES_RANGE_LIMIT", "3w");
        // The dialog posts its filter under this event name when it closes; the listener
        // registered next stores it in the one-element array, which the lambda can write to.
        args.putString("FILTER_POPUP_CLOSE_EVENT", "EV_FILTER_POPUP_CLOSED-1");
        TMGSFilter[] returned = new TMGSFilter[1];
        EventBus.register("EV_FILTER_POPUP_CLOSED-1", (ev, f) -> { returned[0] = (TMGSFilter) f; return false; });
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TmgsDateFilterDialog dialog = TMGSManager2.get().getAppCallback().getFragmentFactory().createTMGSDateDialogFragment();
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), "dates");
        // Idling the main looper runs the fragment transaction, so the dialog's views exist before
        // its buttons are clicked.
        shadowOf(Looper.getMainLooper()).idle();

        dialog.fromButton.performClick();
        // Months are zero-based, so 11 is December. The 1st lies 30 days before the current "to"
        // on the 31st, which exceeds the 21-day limit, so "to" is pulled to the 1st plus 21 days,
        // the 22nd.
        dialog.fromPicker.updateDate(2026, 11, 1); // from 1.12.: "to" comes down to 1.12. + 3 weeks
        assertEquals("2026-12-01", day.format(dialog.filterState.filter.minDate));
        assertEquals("2026-12-22", day.format(dialog.filterState.filter.maxDate));
        dialog.toButton.performClick();
        // Now "from" on the 1st is 30 days before the new "to" on the 31st, so "from" moves up to
        // the 31st minus 21 days, the 10th.
        dialog.toPicker.updateDate(2026, 11, 31); // to 31.12.: "from" goes up to 31.12. - 3 weeks
        assertEquals("2026-12-10", day.format(dialog.filterState.filter.minDate));
        assertEquals("2026-12-31", day.format(dialog.filterState.filter.maxDate));

        dialog.dismiss();
        // Idling after dismiss lets the close event go out; the returned filter carries the last
        // clamped range.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2026-12-10", day.format(returned[0].minDate));
        assertEquals("2026-12-31", day.format(returned[0].maxDate));
    }
}
