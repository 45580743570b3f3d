/*
 * Runs the app under Robolectric against a local server started once for the class, and checks
 * whole user flows end to end. Each test starts the launcher activity through startApp and waits
 * until fresh server state is applied. waitFor drives the main looper while it polls, so posted
 * work and task callbacks actually run. Static singletons that would survive between tests in one
 * JVM are reset before the first test and after each test.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.pay.PaymentLibrary;
import app.pay.Product;
import app.pay.store.StoreProvider;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.catalog.AboProduct;
import com.obnomex.p4p.catalog.PageInfo;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.push.PushManager;
import com.obnomex.swmh.BuyViewModel;
import com.obnomex.swmh.DeleteDocumentsTask;
import com.obnomex.swmh.MainActivity;
import com.obnomex.util.HttpRequests;
import com.obnomex.util.thumbs.ThumbsManager;

import com.bumptech.glide.request.target.ViewTarget;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The engine's jobs against the local server: purchase path, app id path, the device/coupon tasks, in-app messages. */
@RunWith(RobolectricTestRunner.class)
public class EngineCoreTest {

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the server pick a free port. The URL it returns is published as the
        // pnp.server.url system property before any app starts.
        System.setProperty("pnp.server.url", LocalServer.start(0));
        // Also reset before the first test, so no state left by other classes in the same JVM
        // carries over.
        freshProcessForNextApp();
    }

    @After
    public void freshProcessForNextAppAfter() {
        freshProcessForNextApp();
    }

    /**
     * A device creates the app once per process; here each test does, in one JVM. Resets what an earlier app left:
     * Glide's tag flag (ViewTarget.setTagId in App.onCreate throws), AppSession's static session (switchAccount would
     * keep it and its ConfigCache), ThumbsManager's instance (init throws, App.getStorage() stays null).
     */
    public static void freshProcessForNextApp() {
        try {
            // These are private static fields, so they are reached by reflection.
            for (Field f : new Field[] {ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce"),
                    AppSession.class.getDeclaredField("_instance"), ThumbsManager.class.getDeclaredField("instance")}) {
                f.setAccessible(true);
                // The boolean flag is set back to false and the two instance fields to null.
                f.set(null, f.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            // Fails at once if a field is renamed, rather than letting a test run on stale state.
            throw new IllegalStateException(e);
        }
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void purchaseIsGrantedOnlyWhenTheStoreReportsItAndTheServerConfirmsIt() {
        MainActivity activity = startApp();
        App app = App.getInstance();
        PdfDocument doc = app.getAppState().getRemoteConfig().getDocument(1001);
        // other is used only to show that access stays limited to doc.
        PdfDocument other = app.getAppState().getRemoteConfig().getDocument(1003);
        AboProduct offer = doc.getGroup().getProduct("stadt.einzel.mo_fr"); // the buy screen's single copy of a weekday issue
        String paymentsUrl = app.getAppState().getConfig().getPaymentsList();
        // Precondition: a freshly started app has no access before any purchase.
        assertFalse(app.getIssueStore().hasAccess(doc));

        // the store reports no purchase: nothing is recorded, granted or sent to the server
        buy(activity, offer, doc);
        // Waits 1.5 s of looper time with no condition, since a purchase that never happens has no
        // event to wait for.
        idle(1500);
        assertFalse(app.getIssueStore().hasAccess(doc));
        assertTrue(app.getIssueStore().getAllPurchases().isEmpty());
        assertTrue(ServerApi.loadPayments(paymentsUrl).value.isEmpty());

        // a buy without a store receipt is refused by the server: not ok, not active
        ServerApi.OrderResult refused = ServerApi.loadPurchaseOptions(offer.getProductId(), 1, doc.getGroupId(), doc.getId(),
                doc.getReleaseDateFull(), null, app.getAppState().getConfig().getPaymentsBuyV2(), null, null, null, null).value;
        assertFalse(refused.ok);
        assertFalse(refused.isActive());
        assertTrue(ServerApi.loadPayments(paymentsUrl).value.isEmpty());

        // the store reports the purchase: the app sends it to paymentsBuyV2 and access is granted for this issue only
        StoreProvider.reportPurchaseForTest(offer.getProductId(), "GPA.1234-5678", "store-token-1");
        buy(activity, offer, doc);
        // Granting happens asynchronously, so waitFor pumps the looper until it lands or 30 s
        // pass.
        waitFor(() -> app.getIssueStore().hasAccess(doc), 30000);
        assertFalse(app.getIssueStore().hasAccess(other));
        Vector<ServerApi.Subscription> paid = ServerApi.loadPayments(paymentsUrl).value;
        assertEquals(1, paid.size());
        assertEquals("stadt.einzel.mo_fr", paid.get(0).productId);
        assertEquals(1001, paid.get(0).issueId);
        // The single-copy offer is recorded as one day.
        assertEquals(1, paid.get(0).purchases.get(0).days);
        assertEquals("the store's order id is the payment's transaction id", "GPA.1234-5678", paid.get(0).purchases.get(0).transactionId);
        assertNotNull(paid.get(0).purchases.get(0).parsedDate);

        // deleting the issue from the library (as LibraryFragment2 runs it) forgets the download, keeps the purchase
        waitFor(() -> app.getDownloadStore().getIssueById(1001) != null, 10000);
        // The (Void) null cast makes this a varargs call with one null element, as the app calls
        // it, rather than a null array.
        new DeleteDocumentsTask(Collections.singletonList(doc), null).execute((Void) null);
        waitFor(() -> app.getDownloadStore().getIssueById(1001) == null, 30000);
        // The purchase outlives the deleted download.
        assertTrue(app.getIssueStore().hasAccess(doc));
    }

    @Test
    public void theServersAppIdIsKeptAndTheDeviceAndCouponTasksGoThroughTheServer() {
        startApp();
        App app = App.getInstance();
        // The id assigned during startApp is the baseline for every later check.
        String appId = AppSession.getInstance().getAppId();

        // asking again: the same id, valid, neither new nor changed
        ServerApi.AppInfo again = app.fetchAppConfig(false);
        assertTrue(again.success && again.isValid);
        assertFalse(again.isNew || again.appChanged);
        assertEquals(appId, again.appId);
        assertEquals(appId, AppSession.getInstance().getAppId());

        // a device code the server refuses leaves the app id as it is
        AtomicReference<Object> login = new AtomicReference<>();
        // The callback stores the string null for a null result so waitFor still ends; the cast
        // below then fails the test.
        new LoginTask("ABCDEFGHJK23", r -> login.set(r == null ? "null" : r)).execute((Void) null);
        waitFor(() -> login.get() != null, 30000);
        assertFalse(((ServerApi.SubscriptionStatus) login.get()).ok);
        assertEquals(appId, AppSession.getInstance().getAppId());

        // unregister this device (SettingsFragment runs it with execute((Void) null)): the server issues a new id, kept
        AtomicReference<Boolean> unregistered = new AtomicReference<>();
        // Null in the reference means the callback has not run yet.
        new FetchConfigTask(appId, unregistered::set).execute((Void) null);
        waitFor(() -> unregistered.get() != null, 30000);
        assertTrue(unregistered.get());
        String newId = AppSession.getInstance().getAppId();
        assertNotNull(newId);
        assertNotEquals(appId, newId);

        // unregister all devices
        AtomicReference<Boolean> reset = new AtomicReference<>();
        // Runs with the id issued by the previous step.
        new CheckStatusTask(newId, reset::set).execute((Void) null);
        waitFor(() -> reset.get() != null, 30000);
        assertTrue(reset.get());

        // a coupon code the server refuses: the call succeeds, no document is granted
        AtomicReference<ServerApi.Result<Vector<ServerApi.PdfDocument>>> coupon = new AtomicReference<>();
        // The coupon code is the execute argument. Success with an empty list means the server
        // answered but granted nothing.
        new PdfDocumentsTask(null, coupon::set).execute("GUTSCHEIN1");
        waitFor(() -> coupon.get() != null, 30000);
        assertTrue(coupon.get().success);
        assertTrue(coupon.get().value.isEmpty());

        // the probe-subscription place lookup (as PdfTestApp runs it)
        AtomicReference<ServerApi.Result<ServerApi.PdfPlaceInfo>> place = new AtomicReference<>();
        // The group of issue 1001 is the first constructor argument, and the product id to look up
        // is passed to execute.
        new PdfPlaceTask(app.getAppState().getRemoteConfig().getDocument(1001).getGroup(), null, place::set)
                .execute("stadt.abo.monat");
        waitFor(() -> place.get() != null, 30000);
        assertTrue(place.get().success);
        assertEquals("stadt.abo.monat", place.get().value.productId);
        assertNotNull(place.get().value.currentDate);
    }

    @Test
    public void theShownInappMessageIsConfirmedAtTheServer() {
        startApp();
        // the next start (InitTask, the messaging URL now known) fetches the server's messages 501 and 502
        // (stubs/data/library.json) and keeps the newest; the message dialog reports it shown
        String url = PushManager.get().getInAppMessagesUrl();
        // Initializes the manager with the URLs PushManager learned at start-up, as the next app
        // start would.
        InappMessageManager.initialize(url, PushManager.get().getInAppMessagesConfirmUrl(), AppConfig.minVersion);
        // getNewMessages is read right after sync, so sync must finish fetching before it returns.
        InappMessageManager.getInstance().sync();
        InappMessage shown = InappMessageManager.getInstance().getNewMessages().get(0);
        assertEquals(502, (int) shown.getId());
        // Displayed with null as the first argument; what is checked is that the server receives
        // the confirmation.
        InappMessageManager.getInstance().display(null, shown);
        // the server serves it no more, the other one still
        waitFor(() -> !HttpRequests.get(url).getBody().contains("\"id\":502"), 20000);
        assertTrue(HttpRequests.get(url).getBody().contains("\"id\":501"));
    }

    /**
     * Starts the launcher activity as a device does and waits until the app state from the server (not the one restored
     * from an earlier app's cache) is applied. Not made visible: no layout pass runs (the supplement covers crash it).
     */
    public static MainActivity startApp() {
        AtomicBoolean ready = new AtomicBoolean();
        // Records success only for status code 1 from a state not restored from cache.
        // compareAndSet keeps the flag true once it has been set.
        EventBus.register("evAppInitDone", (name, state) -> {
            ready.compareAndSet(false, ((AppState) state).getStatusCode() == 1 && !((AppState) state).isRestored());
            return false;
        });
        // create, start and resume run the lifecycle up to a running activity without making it
        // visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // Allows up to 90 s, since start-up fetches its state from the server.
        waitFor(ready::get, 90000);
        return activity;
    }

    /** The buy screen's path: store products for the offer, then App.sendPurchaseToPush with the app's BuyViewModel. */
    private static void buy(MainActivity activity, AboProduct offer, PdfDocument doc) {
        AtomicReference<List<Product>> products = new AtomicReference<>();
        // Asks the payment library for the store product of this single offer and waits for its
        // callback.
        PaymentLibrary.getInstance().requestProducts(products::set, AboProduct.toIdList(Collections.singletonList(offer)),
                AppSession.getInstance().getLocale());
        waitFor(() -> products.get() != null, 5000);
        // Only one id was requested, so the first product is the offer's.
        Product product = products.get().get(0);
        App.getInstance().sendPurchaseToPush(activity, new BuyViewModel(), offer, product, new PageInfo(offer, doc, product));
    }

    public static void idle(long ms) {
        // Reuses waitFor with a clock condition so the looper keeps running during the pause. The
        // extra 5 s keep the timeout from firing before the clock condition is met.
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() >= end, ms + 5000);
    }

    /** Runs the main looper until the condition holds; fails after maxMs. */
    public static void waitFor(BooleanSupplier condition, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean()) {
            // Checked only after the condition fails, so a condition that already holds returns at
            // once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper's clock by 50 ms and runs what is due, then sleeps so
            // background threads get real time too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an exception instead of continuing the loop.
                throw new IllegalStateException(e);
            }
        }
    }
}
