/*
 * Tests of who may open or download an issue, run against the DataCache the app builds when it
 * starts up against the local server. Before each test, startApp initializes the app and polls
 * until the catalog and the issue store exist, then checks that no listed issue is accessible yet.
 * Each test then grants access one way: a single purchase that the server refuses, a
 * print-subscriber login, a subscription period, or one bought issue. It checks hasAccess and
 * canDownload across main issues, supplements and the other group.
 */
package com.obnomex.p4p.catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.p4p.App;
import com.obnomex.swmh.abo.AboAccessChecker;

import java.time.Duration;
import java.util.Date;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Who may open or download an issue: the issue store (DataCache) of the app as it starts against
 * the local server, with the real catalog (groups 101 "Stadt" with supplement group 102, and 201
 * "Land"; issues 1001/1002/1003 of 11., 12., 14.12., supplements 1101 of 11.12. and 1102 of 14.12.).
 */
@RunWith(RobolectricTestRunner.class)
public class IssueAccessTest {

    private App app;
    private ProductCatalog catalog;
    private DataCache store;

    @BeforeClass
    public static void startServer() {
        // The server starts and the property is set before any startApp, so the app's init talks
        // to this server.
        System.setProperty("pnp.server.url", LocalServer.start(0));
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /** Starts the app's init against the server and waits (bounded) for its catalog and issue store. */
    @Before
    public void startApp() throws InterruptedException {
        app = App.getInstance();
        app.initBackground();
        app.startLogin(true);
        // Polling stops after 60 seconds whether or not init finished; the assertion below then
        // reports the failure.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && (app.getAppState() == null
                || app.getAppState().getRemoteConfig() == null || app.getIssueStore() == null)) {
            // Idling the main looper runs work posted to it, and the sleep gives background
            // threads time to make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("the app's init did not load the catalog", app.getAppState() != null && app.getAppState().getRemoteConfig() != null);
        catalog = app.getAppState().getRemoteConfig();
        store = app.getIssueStore();
        // A baseline with nothing granted, checked before every test, so each later access can
        // only come from that test's own step.
        for (int id : new int[] {1001, 1002, 1003, 1101, 1102, 2002})
            assertFalse("nothing bought yet, yet access to " + id, store.hasAccess(doc(id)));
    }

    /**
     * Fails with the missing id at the point of lookup instead of a later null dereference.
     */
    private PdfDocument doc(int id) {
        PdfDocument d = catalog.getDocument(id);
        assertNotNull("issue " + id + " missing from the catalog", d);
        return d;
    }

    @Test
    public void purchaseGivesNoAccessWhilePendingOrWhenTheServerRefusesIt() {
        PdfDocument issue = doc(1002);
        AboProduct single = issue.findProduct();
        assertNotNull(single);
        // bought in the store but without a receipt the server accepts (no order id, no token)
        store.addSinglePurchase(issue, single, single.getProductId(), null, null, "1.99", "EUR");
        assertFalse(store.hasAccess(issue));
        assertFalse(store.canDownload(issue));
        // The second takePendingPurchases call below still finds the purchase, so taking does not
        // clear the list; only processing does, as the last assertion shows.
        assertEquals(1, store.takePendingPurchases().size());

        DataCache.PendingPurchase pending = store.takePendingPurchases().get(0);
        // processPurchaseItem returns false when the server rejects the purchase, and access stays
        // closed afterwards.
        assertFalse("the server refused the purchase", app.processPurchaseItem(pending));
        assertFalse(store.hasAccess(issue));
        assertFalse(store.canDownload(issue));
        assertTrue("a refused purchase is not sent again", store.takePendingPurchases().isEmpty());
    }

    @Test
    public void printSubscribersLoginOpensItsEditionsIssues() {
        // Login acceptance is on only around verify and turned off before the access checks, so
        // access must come from the stored login result, not a live server reply.
        LocalServer.setLoginAccepted(true); // the sign-in stand-in lists the editions 101 and 201
        AboAccessChecker login = new AboAccessChecker("leser", "geheim");
        assertEquals(CachedAbo.AboStatus.VALID, login.verify());
        LocalServer.setLoginAccepted(false);
        // The result is kept in a variable so that removeFromStore runs before the assertion can
        // end the test.
        boolean opens = store.hasAccess(doc(1003)) && store.hasAccess(doc(1102)) && store.hasAccess(doc(2002));
        login.removeFromStore();
        assertTrue("the subscriber's editions open", opens);
    }

    @Test
    public void subscriptionCoversItsGroupsIssuesWithinItsPeriod() {
        ProductGroup stadt = catalog.getGroup(101);
        AboProduct month = stadt.getProduct("stadt.abo.monat");
        Date from = doc(1002).getReleaseDateFull();
        // A 19-day period: 19 * 24 * 3600 * 1000 = 1,641,600,000 ms, computed in long arithmetic
        // because of 19L.
        Date to = new Date(from.getTime() + 19L * 24 * 3600 * 1000);
        store.createSubscription(stadt, month, from, to, "GPA.1", "token-1", month.getProductId());

        assertTrue(store.hasAccess(doc(1002)));
        assertTrue(store.canDownload(doc(1003)));
        assertTrue("the supplement group lies under the subscribed group", store.hasAccess(doc(1102)));
        // The period begins at issue 1002's release date, so the earlier issue and its supplement
        // stay closed.
        assertFalse("released before the period", store.hasAccess(doc(1001)));
        assertFalse("released before the period", store.hasAccess(doc(1101)));
        assertFalse("another group", store.hasAccess(doc(2002)));
        assertArrayEquals(new String[] {"stadt.abo.monat"}, store.getAboIds(doc(1003)));
    }

    @Test
    public void supplementRidesWithItsMainIssue() {
        PdfDocument main = doc(1003);
        // One issue is bought, with its own product id; what the rest of the group may open
        // follows from this single entry.
        store.addIssueEntry(main, main.findProduct().getProductId(), "GPA.2", "token-2", main.findProduct().getProductId());

        assertTrue(store.hasAccess(main));
        assertTrue("the supplement of the bought issue's day", store.hasAccess(doc(1102)));
        assertFalse("a supplement of another day", store.hasAccess(doc(1101)));
        assertFalse("another issue of the group", store.hasAccess(doc(1002)));
    }
}
