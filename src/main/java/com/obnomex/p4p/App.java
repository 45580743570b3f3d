/*
 * Runs as the process-wide Application singleton. It holds the current AppState, the per-account
 * purchase store (DataCache) and the DownloadStore, and turns store and server purchase reports
 * into entries in those stores. onCreate sets the static instance, config and tracker,
 * initBackground prepares the managers once, and initStores must run before any purchase or
 * download method, because those methods use issueStore and downloadStore without null checks.
 * startLogin launches an InitTask, and initializeAppState reacts to the state's status code with
 * dialogs and events. A purchase flows through handleAppPurchase or processPendingPurchase into
 * addPendingPurchase, then flushPendingPurchases, processPurchasedIssues and processPurchaseItem,
 * which confirms each item with ServerApi. Most methods that change the stores are synchronized on
 * this instance, so they run one at a time.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import app.analytics.AnalyticsListener;
import app.analytics.Tracker;
import app.analytics.TrackingManager;
import app.attrs.DateUtils2;
import app.pay.PaymentLibrary;
import app.pay.Product;
import app.pay.store.StoreProvider;
import base.types.ItemTypeUtils;
import common.strings.StringHelper;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.catalog.AboFilter;
import com.obnomex.p4p.catalog.AboProduct;
import com.obnomex.p4p.catalog.CachedAbo;
import com.obnomex.p4p.catalog.DataCache;
import com.obnomex.p4p.catalog.DatePeriod;
import com.obnomex.p4p.catalog.DownloadStore;
import com.obnomex.p4p.catalog.PageInfo;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductCatalog;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.catalog.Publication;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.search.AnalyticsTracker;
import com.obnomex.p4p.sso.SsoConfig;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.ChannelManager;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.Constants;
import com.obnomex.util.DeviceId;
import com.obnomex.util.HttpRequests;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.UpdateableTextStore;
import com.obnomex.util.download.CompletionListener;
import com.obnomex.util.download.DownloadManager;
import com.obnomex.util.download.Downloader;
import com.obnomex.util.download.ZipDir;
import com.obnomex.util.gui.ActivityTask;
import com.obnomex.util.gui.UiRunnable;
import com.obnomex.util.image.ImageCache;
import com.obnomex.util.thumbs.ThumbsManager;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/** Application base class: loads the app state from the server and manages the stores,
 *  downloads and purchases of PdfDocument objects.
 */
public abstract class App extends Application implements IssueUpdateNotifier.OnIssuesUpdatedListener, CompletionListener, PaymentLibrary.PaymentRequest, AnalyticsListener {

    /**
     * Single-thread executor handed out by getScheduler, so tasks submitted to it run one after
     * another in submission order.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * A second single-thread executor, returned by getBackgroundScheduler, so tasks queued here
     * never wait behind tasks on the other scheduler.
     */
    private static ScheduledExecutorService backgroundScheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Set in onCreate; static helpers such as getAppPreferences dereference it, so they fail with
     * a NullPointerException if called before onCreate.
     */
    private static App instance = null;

    /** Returns the app's user settings
     *
     * @return the user's settings
     */
    public static SharedPreferences getAppPreferences(){
        // Private preferences file that also holds the auto-delete settings read and written
        // further below.
        return instance.getSharedPreferences("appPreferences", Activity.MODE_PRIVATE);
    }

    /**
     * Replaced by updateSsoSession, dropped by startLogin when the country code changes, and set
     * to a placeholder AppState(-1000) by initializeAppState when still null.
     */
    private AppState appState;
    /**
     * Created by initStores; most purchase methods dereference it directly, so initStores has to
     * run first.
     */
    private DataCache issueStore;
    private DownloadStore downloadStore;

    /**
     * Host for dialogs and UI tasks, set through setActivity; it may be null, and several paths
     * check for that before showing anything.
     */
    private P4PActivity activity;

    /**
     * Created only once initBackground runs; getStorage returns null before that.
     */
    private UpdateableTextStore storage;
    private SsoConfig ssoSession;

    /**
     * A non-null value means a load was started; startLogin starts a new InitTask only while this
     * is null, and initializeAppState clears it unless the state is restored.
     */
    private P4PAsyncTask2<Boolean, Void, AppState> loadTask = null;

    /**
     * Set only after every step of initBackground has succeeded, so a throw part way leaves it
     * false and the next call retries everything.
     */
    private boolean initialized = false;

    /**
     * Non-null while a background flush thread runs; flushPendingPurchases refuses to start
     * another, and processPurchasedIssues clears it at its end.
     */
    private Thread syncThread = null;

    private Class<?> activityClass = null;

    /**
     * At most one pending init-timeout dialog; created by startInitTimeout and dismissed and
     * cleared by initializeAppState.
     */
    private TimeoutDialog timeoutDialog = null;

    /**
     * Lazily filled by containsProductId and reset to null by initializeAppState, so the product
     * id list is parsed again from the next config.
     */
    private HashSet<String> cachedIds = null;

    /**
     * Created at the end of onCreate; the purchase and download methods call it without a null
     * check.
     */
    private AnalyticsTracker tracker = null;

    /**
     * Default kept when no day count is stored; setAutoDeleteDays clamps any value into the range
     * from autoDeleteMinDays (3) to autoDeleteMaxDays (90).
     */
    protected static int autoDeleteDefaultDays = 7;
    public static int autoDeleteMinDays = 3;
    public static int autoDeleteMaxDays = 90;

    /**
     * Creates the download of the preview data of an issue.
     *
     * @param issue document to create the download for
     * @return zip dir of the preview
     */
    public ZipDir createDownload(PdfDocument issue) {
        String previewZipUrl = issue.getZipUrl();
        if (previewZipUrl != null) {
            // getZipUrl() is the page-part template "<name>.%s.zip"; the preview is "<name>.zip.preview.zip"
            previewZipUrl = StringHelper.concat(previewZipUrl.replace(".%s.zip", ".zip"), ".preview.zip");
        }
        // The preview directory is named by getPreviewFileName, so it is kept apart from the full
        // issue download, which is named by the issue id string.
        DownloadManager dm = DownloadManager.getInstance();
        String dirName = issue.getPreviewFileName();
        if (previewZipUrl == null) {
            // With no remote URL, the dir is built from the local preview zip name only; the
            // expected size is 0 in both branches.
            return dm.getZipDir(dirName, issue.getPreviewZipName(), issue.getPdfUpdateTimestamp(), 0);
        }
        // The array pairs the remote preview URL with the local zip name it is stored under.
        return dm.getZipDirWithFiles(dirName, new String[] { previewZipUrl, issue.getPreviewZipName() }, issue.getPdfUpdateTimestamp(), 0);
    }

    public String[] getFileUrls(PdfDocument doc) {
        return instance.issueStore.getFileUrls(doc);
    }

    /**
     * Create or obtain a ZipDir for the passed in issue.
     *
     * @param issue issue to load zip dir for
     * @return zip dir instance
     */
    public ZipDir createIssueDownload(PdfDocument issue) {
        // Read once, so both branches pin the result in the same way.
        boolean secure = isSecureDownload();

        ZipDir zipDir;

        // Only the first page part is fetched here, and only when the issue is page-by-page, its
        // group enables page-by-page download and AppConfig.logEnabled is set.
        if (issue.isPageByPage() && issue.getGroup().getProperties().isPageByPageDownload() && AppConfig.logEnabled) {
            String logFileUrl = issue.getZipUrl();
            // The URL is a template with one %s for the part number, so "x.%s.zip" becomes
            // "x.1.zip".
            if (logFileUrl != null) logFileUrl = String.format(logFileUrl, Integer.toString(1));
            if (logFileUrl != null) {
                zipDir = DownloadManager.getInstance().getZipDirWithFiles(issue.getIdString(),
                        new String[] { logFileUrl, issue.getPageZipName(1) }, issue.getPdfUpdateTimestamp(), 0);
            } else {
                // The expected size is 0 here, whereas the whole-issue branch below passes
                // getPdfSize.
                zipDir = DownloadManager.getInstance().getZipDir(issue.getIdString(), issue.getPageZipName(1),
                        issue.getPdfUpdateTimestamp(), 0);
            }
        } else {

            String zipUrl = issue.getZipUrl();
            // Without a remote URL, only the local zip path is known; otherwise the URL and the
            // path are passed as a pair, as in the preview download.
            zipDir = zipUrl == null ? DownloadManager.getInstance().getZipDir(issue.getIdString(),
                    issue.getZipPath(), issue.getPdfUpdateTimestamp(), issue.getPdfSize()) :
                    DownloadManager.getInstance().getZipDirWithFiles(issue.getIdString(),
                            new String[] { zipUrl, issue.getZipPath() }, issue.getPdfUpdateTimestamp(), issue.getPdfSize());
        }
        // The value passed is always true here, because this line only runs when secure is set.
        if (zipDir != null && secure) zipDir.setPinned(secure);
        return zipDir;
    }

    public boolean containsProductId(String productId) {
        try {
            // The set is created before parsing, so a null JSON leaves it empty and every later
            // call returns false until initializeAppState resets it.
            if (cachedIds == null) {
                cachedIds = new HashSet<String>();
                String json = appState.getConfig().getProductIdsJson();
                if (json == null) return false;
                // The config holds a JSON array of product id strings, for example ["a","b"];
                // containsProductId("b") is then true.
                JSONArray ar = new JSONArray(json);
                for (int i = 0; i < ar.length(); ++i) {
                    cachedIds.add(ar.getString(i));
                }
            }

            return cachedIds.contains(productId);
        }
        catch(Throwable e) {
            return false;
        }
    }

    public boolean isSecureDownload() {
        AppState state = appState;
        // True only when the "secureDownload" parameter is exactly "1"; a missing state, config or
        // parameter, or any other value, gives false.
        return state != null && state.getConfig() != null && state.getConfig().getParameter("secureDownload") != null && state.getConfig().getParameter("secureDownload").equals("1");
    }

    private HttpClient preferenceHelper = null;

    public HttpClient getPreferenceHelper(){
        if (preferenceHelper == null){
            // Created on first request and reused afterwards.
            preferenceHelper = new HttpClient();
        }
        return preferenceHelper;
    }

    private RequestParams bundleHelper = null;

    public RequestParams getBundleHelper(){
        if (bundleHelper == null){
            // Created on first request and reused afterwards.
            bundleHelper = new RequestParams();
        }
        return bundleHelper;
    }

    /**
     * Registers a purchase reported by the payment library.
     */
    public void handleAppPurchase(String sku, String productId, Object extra, String consumableToken, String original, String amount) {
        // With no state loaded yet, the report is dropped without being stored.
        AppState state = appState;
        if (state == null) return;
        // PageInfo.parse turns the report into purchase info; a null result skips both special
        // paths and goes straight to processPendingPurchase at the end.
        PageInfo info = PageInfo.parse(consumableToken, original, amount, productId);
        if (info != null) {

            // app-pack single payments
            if (info.getKind() == 2) {
                // A report whose token is already stored is ignored, so repeated store callbacks
                // do not register the same payment twice.
                if (issueStore.findPurchase(consumableToken) != null) return;

                // The publication is found by info.getScore(); if it is unknown, nothing is
                // stored.
                Publication pub = state.getSubConfig().findById(info.getScore());
                if (pub == null) return;

                // In this kind of report the PageInfo fields carry order data: label is the order
                // id, name the token, subtitle the original product, and url the currency.
                String orderId = info.getLabel();
                String gpToken = info.getName();
                String originalProduct = info.getSubtitle();
                double amountF = info.getAmount();
                String currency = info.getUrl();

                String lastSku = appState.getConfig().getPaymentsBuyV2();

                SimpleDateFormat dateFormat = ServerApi.dateFormat;
                // Asks the server to register the order for this publication, with period 0 and no
                // start date.
                ServerApi.Result result = ServerApi.loadPurchaseOptions(pub.getProductId(), 0, pub.getGroup().getGroupId(), pub.getPdfDocument().getId(), null, orderId, lastSku, gpToken, originalProduct, Double.toString(amountF), currency);

                ProductCatalog catalog = (appState == null) ? null : appState.getRemoteConfig();
                DataCache store = issueStore;

                // Entries are created only when the server call succeeded, the order is ok and it
                // carries payments; each subscription's purchases are stored one by one.
                if (catalog != null && result.success && ((ServerApi.OrderResult) result.value).ok && ((ServerApi.OrderResult) result.value).payments != null) {
                    for (int k = 0; k < ((ServerApi.OrderResult) result.value).payments.size(); ++k) {
                        final ServerApi.Subscription s = ((ServerApi.OrderResult) result.value).payments.get(k);
                        ProductGroup group = catalog.getGroup(s.groupId);

                        Calendar cal = Calendar.getInstance();
                        for (final ServerApi.Purchase p : s.purchases) {
                            cal.setTime(p.parsedDate);
                            // The end date is the purchase date plus p.days, so a purchase with
                            // days = 30 runs 30 days from its parsed date.
                            cal.add(Calendar.DAY_OF_YEAR, p.days);

                            AnalyticsTracker.PurchaseInfo pi = new AnalyticsTracker.PurchaseInfo(orderId);
                            pi.setAmount(Double.toString(amountF));
                            pi.setCurrency(currency);
                            pi.setOriginalStoreProduct(originalProduct);
                            pi.setGpToken(gpToken);
                            tracker.trackPurchase(s.productId, AnalyticsTracker.PurchaseType.BUNDLE, s.issueId, s.groupId, p.parsedDate, cal.getTime(), pi);
                            // A subscription period other than 1 is stored as a bundle in every
                            // group offering the product; a period of 1 is stored as a single
                            // issue.
                            if (s.subscriptionPeriod != 1) {
                                // register the bundle for each group containing the product
                                for (ProductGroup g : catalog.getGroups()) {
                                    if (g.hasProduct(s.productId)) {
                                        store.addBundleEntry(g, s.productId, s.subscriptionPeriod, p.parsedDate, cal.getTime(), orderId, gpToken, originalProduct);
                                    }
                                }
                            } else {
                                // The issue is looked up first in its group by id, then in the
                                // download store, and last by purchase date within the group.
                                PdfDocument issue = group != null ? group.getDocumentById(s.issueId) : null;
                                if (issue == null) issue = downloadStore.getIssueById(s.issueId);
                                if (issue == null && group != null) {
                                    PdfDocument doc = group.getDocumentByDate(p.parsedDate);
                                    if (doc != null) {
                                        AboProduct check = doc.findProduct();
                                        // A date match is accepted only if that document's own
                                        // product has the same id, ignoring case, so a
                                        // neighbouring issue of another product is not granted.
                                        if (check != null && check.getProductId().equalsIgnoreCase(s.productId)) {
                                            issue = doc;
                                        }
                                    }
                                }
                                if (issue != null) {
                                    issueStore.addIssueEntry(issue, s.productId, orderId, gpToken, originalProduct);
                                }
                            }
                        }
                    }
                } else if (!result.success) {
                    store.addIssuePurchase(pub, orderId, gpToken, originalProduct, Double.toString(amountF), currency);
                }
                // Returns so these reports never reach processPendingPurchase below.
                return;
            }

            if (info.getIssue() != null) {
                // The pending entry is matched by token first, then by sku and date; with no match
                // the report becomes a new pending purchase, and an incomplete match is confirmed
                // at once.
                DataCache.PendingPurchase pending = issueStore.findPurchase(consumableToken);
                if (pending == null) {
                    pending = issueStore.findPurchaseFor(sku, info.getDate());
                }
                if (pending == null) {
                    addPendingPurchase(info, consumableToken, false);
                    return;
                }
                if (!pending.isComplete()) processPurchaseItem(pending);
                return;
            }
            // Without an issue, the sku must be a product in the remote catalog, or the report is
            // dropped.
            if (state.getRemoteConfig().getProduct(sku) == null) return;
        }

        // The arguments land in processPendingPurchase as (productId, orderId, gpToken,
        // storeProduct), in that order.
        processPendingPurchase(sku, consumableToken, original, amount);
    }

    /** Removes downloads which are no longer allowed after the store was modified
     *
     * @param modified whether modified
     * @param local whether local
     */
    public void onIssuesUpdated(boolean modified, int local) {
        // The local count is not used; issueStore is passed as the filter, and refreshDownloads
        // uses it through DataCache.
        if (modified) refreshDownloads(issueStore);
    }

    /** Registers and tracks restored subscriptions, split into their renewal periods
     *
     * @param productId product
     * @param productIdEx purchase id
     * @param extra extra
     * @param orderId order
     * @param start start
     * @param end end
     * @param original gp token
     * @param sub original store product
     */
    public void trackSubscriptionRenewals(String productId, String productIdEx, Object extra, String orderId, Date start, Date end, String original, String sub) {
        // from starts at start and may be pulled back to the latest document's release date below.
        Date from = start;
        // Holds the instance lock shared with the other synchronized store methods, so restores do
        // not interleave with a purchase sync.
        synchronized(this) {
            if (start == null) return;
            try {
                AboProduct product = appState.getRemoteConfig().getProduct(productId);
                if (product == null) return;
                int type = ItemTypeUtils.getItemType(product.getType());
                // Products of item types 0, 1, 2 and 9 are not handled by this method.
                if (type == 0 || type == 1 || type == 2 || type == 9) return;

                PdfDocument last = product.getUser().getLatestDocument();
                // When the subscription starts after the latest document's release, the stored
                // entry starts at that release instead, so it covers the latest issue.
                if (last != null && start.after(last.getReleaseDateFull())) from = last.getReleaseDateFull();
                if (end != null) {
                    // A finished subscription that ended before from stores nothing.
                    if (end.before(from)) return;

                    // Tracking uses the original start date, while the stored subscription starts
                    // at from; a tracking failure, such as no closest document, does not stop the
                    // store update.
                    try {
                        AnalyticsTracker.PurchaseInfo pi = new AnalyticsTracker.PurchaseInfo(orderId);
                        pi.setRestored(true);
                        pi.setOriginalStoreProduct(sub);
                        pi.setGpToken(original);
                        PdfDocument doc = product.getUser().findClosestDocument(start);
                        tracker.trackPurchase(product.getProductId(), null, doc.getId(), product.getUser().getGroupId(), start, end, pi);
                    }
                    catch(Throwable t) { /* */ }

                    issueStore.createSubscription(product.getUser(), product, from, end, orderId, original, sub).commit();
                    issueStore.save();
                } else {
                    // An open-ended subscription is split from start up to now into the product's
                    // periods; the code reads periods.get(0), so an empty list throws and the
                    // outer catch ends the method without saving.
                    List<DatePeriod> periods = DatePeriod.splitPeriods(start, new Date(), product.getSubscriptionPeriod());
                    // Each period is checked with isSubscribed first, so repeated restores of the
                    // same subscription do not add duplicate entries.
                    if (!issueStore.isSubscribed(product.getUser(), product, from, periods.get(0).end)) {
                        try {
                            AnalyticsTracker.PurchaseInfo pi = new AnalyticsTracker.PurchaseInfo(orderId);
                            pi.setRestored(true);
                            pi.setOriginalStoreProduct(sub);
                            pi.setGpToken(original);
                            PdfDocument doc = product.getUser().findClosestDocument(from);
                            tracker.trackPurchase(product.getProductId(), null, doc.getId(), product.getUser().getGroupId(), from, periods.get(0).end, pi);
                        }
                        catch(Throwable t) { /* */ }

                        issueStore.createSubscription(product.getUser(), product, from, periods.get(0).end, orderId, original, sub).commit();
                    }
                    for (int k = 1; k < periods.size(); ++k) {
                        final DatePeriod p = periods.get(k);
                        if (!issueStore.isSubscribed(product.getUser(), product, p.start, p.end)) {
                            try {
                                AnalyticsTracker.PurchaseInfo pi = new AnalyticsTracker.PurchaseInfo(orderId);
                                pi.setRestored(true);
                                // Only the later periods are flagged "is_renewal" and tracked as
                                // AUTORENEWAL; the first is tracked with no purchase type.
                                try { pi.put("is_renewal", "1"); } catch(Throwable t) {/**/}
                                pi.setOriginalStoreProduct(sub);
                                pi.setGpToken(original);
                                PdfDocument doc = product.getUser().findClosestDocument(p.start);
                                tracker.trackPurchase(product.getProductId(), AnalyticsTracker.PurchaseType.AUTORENEWAL, doc.getId(), product.getUser().getGroupId(), p.start, p.end, pi);
                            }
                            catch(Throwable t) { /* */ }

                            issueStore.createSubscription(product.getUser(), product, p.start, p.end, orderId, original, sub).commit();
                        }
                    }
                    // One save after all periods are committed.
                    issueStore.save();
                }
            }
            catch(Throwable t) {
                /* */
            }
        }
    }

    /** Tracks the purchases created by redeemed coupons
     *
     * @param codes list of redeemed coupons
     */
    public void trackCouponPurchases(Vector<ServerApi.PdfDocument> codes) {
        AnalyticsTracker.PurchaseType couponType = AnalyticsTracker.PurchaseType.COUPON;
        synchronized(this) {

            // The payments are reloaded from the server, resetting downloads and product status,
            // before codes are checked, so this happens even when codes is null.
            boolean loaded = refreshSsoAndInit(appState, issueStore, getDownloadStore(), true, true);
            if (codes == null) return;
            try {
                if (codes.size() > 0 && loaded) {
                    ProductCatalog catalog = appState.getRemoteConfig();

                    // All pending purchases of this redemption share the key "COUPON-" plus the
                    // first code's order id in upper case, matched below ignoring case.
                    String id = "COUPON-" + codes.get(0).orderId.toUpperCase();

                    Calendar cal = Calendar.getInstance();

                    for (final DataCache.PendingPurchase p : issueStore.getPendingPurchases()) {
                        if (!p.getPurchaseKey().equalsIgnoreCase(id)) continue;
                        AnalyticsTracker.PurchaseInfo pi = new AnalyticsTracker.PurchaseInfo(p.getPurchaseId());
                        if (p instanceof DataCache.PendingCoupon) {
                            final DataCache.PendingCoupon pc = (DataCache.PendingCoupon) p;
                            cal.setTime(pc.getStartDate());
                            // A coupon is tracked as a one-day period starting at its start date.
                            cal.add(Calendar.DAY_OF_YEAR, 1);
                            tracker.trackPurchase(id, couponType, pc.getPlaceId(), pc.getGroupId(), pc.getStartDate(), cal.getTime(), pi);
                            continue;
                        }
                        if (p instanceof DataCache.PendingSubscription) {
                            final DataCache.PendingSubscription ps = (DataCache.PendingSubscription) p;
                            // A subscription is tracked over its own dates, using the document
                            // closest to its start; an unknown group throws and the outer catch
                            // ends the loop.
                            PdfDocument doc = catalog.getGroup(ps.getGroupId()).findClosestDocument(ps.getStartDate());
                            tracker.trackPurchase(id, couponType, doc.getId(), ps.getGroupId(), ps.getStartDate(), ps.getEndDate(), pi);
                        }
                    }
                }
            }
            catch(Throwable t) { /* */ }
        }
    }

    /** Clears the download cache from items which are unknown or no longer allowed
     *
     * @param abo filter of allowed issues
     */
    public synchronized void refreshDownloads(final AboFilter abo) {
        // Checks every zip dir held by the DownloadManager against the catalog and the filter.
        for (final ZipDir dir : DownloadManager.getInstance().listZips()) {
            try {
                // Issue downloads are named by their numeric id, so the name is read back as the
                // id.
                int id = Integer.parseInt(dir.getDirName());
                PdfDocument doc = appState.getRemoteConfig().getDocument(id);
                if (doc == null) doc = getDownloadStore().getIssueById(id);
                // A dir whose issue is neither in the remote catalog nor in the download store is
                // deleted.
                if (doc == null) {
                    dir.delete();
                } else if (!((DataCache) abo).isAllowed(doc)) {
                    instance.getDownloadStore().removeIssue(doc);
                    dir.delete();
                    if (PageCache.getInstance() != null) PageCache.getInstance().removeGroup(doc.getId());
                }
            }
            catch(Throwable t) {
                // ignore directories not named by an issue id
            }
        }
    }

    public ServerApi.AppInfo fetchAppConfig(boolean refreshDownloads) {
        // The app URL gets query parameters appended: push_enabled as 1 or 0, and old_udid only
        // when a non-empty Wi-Fi MAC hash exists.
        String url = appState.getConfig().getAppUrl();

        String androidId = AppSession.getInstance().getHashedAndroidId();
        SimpleDateFormat dateFormat = ServerApi.dateFormat;
        ServerApi.AppInfo app;
        boolean success;
        try {
            url += "?push_enabled=" + (PushManager.getInstance().getPushEnabled() ? "1" : "0");
            try {
                String mac = AppSession.getInstance().getWifiMacHash();
                if (mac != null && mac.length() > 0) url += "&old_udid=" + mac;
            }
            catch(Throwable t) {
                // ignore
            }
            // Three outcomes: a parsed body, an empty AppInfo on an HTTP error, or null on an
            // exception; only a successful parse with app.success continues, and all others return
            // null.
            HttpRequests.HttpResponse<String> httpResult = HttpRequests.get(url);
            if (httpResult.isSuccessful()) {
                app = new ServerApi.AppInfo(httpResult.getBody());
                success = true;
            } else {
                app = new ServerApi.AppInfo();
                success = false;
            }
        } catch (Throwable e) {
            app = null;
            success = false;
        }
        if (success && app.success) {
            // On a reset, the new app and SSO ids are stored and the payments are reloaded before
            // the set-reset-flag URL is requested; errors in that request are swallowed.
            if (app.isReset) {
                AppSession.getInstance().setAppId(app.appId);
                if (hasSsoSession()) ssoSession.setSsoId(app.ssoId);

                refreshSsoAndInit(appState, issueStore, downloadStore, refreshDownloads, true);

                String url2 = appState.getConfig().getSetResetFlagUrl();
                AppSession.getInstance().getHashedAndroidId();

                try {
                    HttpRequests.HttpResponse<String> res2 = HttpRequests.get(url2);
                    if (res2.isSuccessful()) {
                        JSONArray jarr = new JSONArray(res2.getBody());
                        JSONObject jobj = jarr.getJSONObject(0);
                        if (!jobj.getString("status").equalsIgnoreCase("ok")) {
                            jobj.optString("error", "error");
                        }
                    }
                }
                catch (Throwable t) {/* */}
            } else if (app.isNew) {

                // A new app id means a fresh install, so the ids are stored, the payments reloaded
                // and the push registration renewed before the device check.
                AppSession.getInstance().setAppId(app.appId);
                if (hasSsoSession()) ssoSession.setSsoId(app.ssoId);

                refreshSsoAndInit(appState, issueStore, downloadStore, refreshDownloads, true);

                App.instance.notifyPushRegistration();

                // check whether the app already ran on this device
                SharedPreferences prefs = getSharedPreferences("backup_appPreferences", Activity.MODE_PRIVATE);
                // Copied because the set returned by getStringSet must not be modified in place.
                Set<String> appRunnedOnDevicesSet = new HashSet<String>(prefs.getStringSet("prefAppRunnedOnDevicesSet", new HashSet<String>()));
                DeviceId di = new DeviceId(this);
                // Stored device ids are split on "-" and must have at least five parts; a match on
                // parts 0, 2, 3 and 4 (part 1 is ignored) means the app already ran on this
                // device, so it returns without the first-start event.
                for (String id : appRunnedOnDevicesSet) {
                    String current = di.getDeviceId();
                    if (id == null || current == null) continue;
                    String[] storedParts = id.split("-");
                    String[] currentParts = current.split("-");
                    boolean equ0 = storedParts[0].equals(currentParts[0]);
                    boolean equ1 = storedParts[1].equals(currentParts[1]);
                    boolean equ2 = storedParts[2].equals(currentParts[2]);
                    boolean equ3 = storedParts[3].equals(currentParts[3]);
                    boolean equ4 = storedParts[4].equals(currentParts[4]);
                    if (equ0 && equ2 && equ3 && equ4) return app;
                }
                appRunnedOnDevicesSet.add(di.getDeviceId());
                // commit writes synchronously, so the backup request below sees the new set.
                prefs.edit().putStringSet("prefAppRunnedOnDevicesSet", appRunnedOnDevicesSet).commit();

                // trigger auto backup to persist changes immediately
                BackupManager.dataChanged(getPackageName());

                // firstStart and the event are set only on the first run on a device, as judged by
                // the check above.
                firstStart = true;
                EventBus.post("evAppFirstStartOnThisDevice", null);
                return app;
            } else {
                // A valid known app returns at once with no reload; otherwise the SSO id is
                // updated and the payments are reloaded.
                if (app.isValid) return app;
                if (hasSsoSession()) ssoSession.setSsoId(app.ssoId);

                refreshSsoAndInit(appState, issueStore, downloadStore, refreshDownloads, true);
            }
            // Reached after the reset and invalid-app paths; the new-app path has already notified
            // and returned.
            App.instance.notifyPushRegistration();
            return app;
        }
        return null;
    }

    public synchronized boolean applyRemoteProducts(List<ServerApi.Subscription> subscriptions, AppState currentState, DataCache issueStore, DownloadStore downloadStore, boolean refreshDownloads, boolean refreshProducts) {

        // All derived entries are cleared and rebuilt from the server list; the purchase list is
        // copied first so earlier print abo entries can be reused below.
        issueStore.clearAbo();
        issueStore.clearProducts();
        issueStore.clearIssues();
        issueStore.clearGroups();
        issueStore.clearPages();
        ArrayList<DataCache.PendingPurchase> existingPurchases = new ArrayList<DataCache.PendingPurchase>(issueStore.getAllPurchases());
        if (refreshProducts) {
            // Product status is cleared only when products are refreshed, and downloads are reset
            // only when asked.
            issueStore.clearStatus();
        }
        if (refreshDownloads) downloadStore.resetAll(true);

        // fill caches
        for (final ServerApi.Subscription s : subscriptions) {
            final ProductGroup group = currentState.getRemoteConfig().getGroup(s.groupId);
            // Subscriptions for groups missing from the current catalog are skipped.
            if (group == null) continue;

            AboProduct product = group.getProduct(s.productId);
            if (product == null) {
                if (s.purchases != null && !s.purchases.isEmpty()) {
                    boolean useCache = AboProduct.useCache;
                    // Products unknown to the group are still accepted if their id starts with
                    // "COUPON-" or is exactly eight letters or digits, for example "AB12cd34";
                    // only the first purchase is used.
                    if (s.productId.startsWith("COUPON-") || s.productId.matches("([[A-Z][a-z][0-9]]){8}")) {
                        final ServerApi.Purchase p = s.purchases.firstElement();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(p.parsedDate);
                        cal.add(Calendar.DAY_OF_YEAR, p.days);
                        product = new AboProduct(group, s.productId, s.subscriptionPeriod);
                        // A non-negative issue id makes it a bundle issue for that document,
                        // stored only if the document is found; otherwise a subscription over the
                        // first purchase's dates is created.
                        if (s.issueId >= 0) {
                            PdfDocument doc = group.getDocumentById(s.issueId);
                            if (doc == null) doc = this.downloadStore.getIssueById(s.issueId);
                            if (doc != null) {
                                // Without a transaction id, the restored prefix plus the product
                                // id serves as the purchase id.
                                issueStore.addBundleIssue(doc, product, p.transactionId != null ? p.transactionId : AppConfig.current.restoredPrefix + product.getProductId(), p.gpToken, p.originalStoreProductId);
                            }
                            continue;
                        }
                        issueStore.createSubscription(group, product, p.parsedDate, cal.getTime(), p.transactionId != null ? p.transactionId : AppConfig.current.restoredPrefix + product.getProductId(), p.gpToken, p.originalStoreProductId);
                        continue;
                    }
                }
                // Print abos are rebuilt only when products are refreshed; unparsable ids and ids
                // with a pending order are skipped.
                if (s.productId.startsWith("PrintAbo.") && refreshProducts) {
                    String[] productSplit = ServerApi.parseAboId(s.productId);
                    if (productSplit == null || issueStore.findPendingOrder(s.productId) != null) continue;
                    DataCache.PendingPurchase printAbo = issueStore.findPrintAbo(s.productId, existingPurchases);
                    // An earlier entry for the same group is put back into the purchase list
                    // instead of creating a new one.
                    if (printAbo != null && printAbo.getGroupId() == s.groupId) {
                        ((List) issueStore.getAllPurchases()).add(printAbo);
                        continue;
                    }
                    issueStore.addPrintAboEntry(group, productSplit[0], productSplit[1], s.purchases.firstElement().parsedDate);
                }
                // Any other product unknown to the group is ignored.
                continue;
            }
            Calendar cal = Calendar.getInstance();
            for (final ServerApi.Purchase p : s.purchases) {
                cal.setTime(p.parsedDate);
                cal.add(Calendar.DAY_OF_YEAR, p.days);

                // Products of any item type other than 1 become a subscription in every group
                // offering them; type 1 grants a single issue, found the same way as in
                // handleAppPurchase.
                if (ItemTypeUtils.getItemType(product.getType()) != 1) {
                    // subscription for every group containing the product
                    for (ProductGroup g : currentState.getRemoteConfig().getGroups()) {
                        if (g.hasProduct(product.getProductId())) {
                            issueStore.createSubscription(g, product, p.parsedDate, cal.getTime(), p.transactionId != null ? p.transactionId : AppConfig.current.restoredPrefix + product.getProductId(), p.gpToken, p.originalStoreProductId);
                        }
                    }

                } else {
                    PdfDocument issue = group.getDocumentById(s.issueId);
                    if (issue == null) issue = this.downloadStore.getIssueById(s.issueId);
                    if (issue == null) {
                        PdfDocument doc = group.getDocumentByDate(p.parsedDate);
                        if (doc != null) {
                            AboProduct check = doc.findProduct();
                            if (check != null && check.getProductId().equalsIgnoreCase(s.productId)) {
                                issue = doc;
                            }
                        }
                    }
                    if (issue != null) {
                        // Here the fallback purchase id uses the issue id rather than the product
                        // id.
                        issueStore.addBundleIssue(issue, product, p.transactionId != null ? p.transactionId : AppConfig.current.restoredPrefix + s.issueId, p.gpToken, p.originalStoreProductId);
                    }
                }
            }
        }

        // populate cache
        ArrayList<CachedAbo> caches = (ArrayList<CachedAbo>) CachedAbo.getAllValid();
        if (!caches.isEmpty()) {
            for (CachedAbo entry : caches) {
                issueStore.cacheAbo(entry);
            }
        }

        // Uses the appState field, not currentState, when announcing readiness.
        if (refreshProducts) {
            issueStore.notifyReady(appState);
        }
        // The result of save is what callers such as refreshSsoAndInit report as loaded.
        return issueStore.save();
    }

    /**
     * Registers a single purchase of the last matching issue of the product.
     *
     * @param productId product id
     * @param orderId purchase id
     * @param gpToken purchase token
     * @param storeProduct original store product
     * @return whether the purchase is owned or was registered
     */
    public synchronized boolean processPendingPurchase(String productId, String orderId, String gpToken, String storeProduct) {
        try {
            // Returns true at once, without tracking, when the product is already owned.
            if (issueStore.isAlreadyOwned(productId)) return true;

            AboProduct product = appState.getRemoteConfig().getProduct(productId);
            if (product == null) return false;
            // Only products of type 2 without a label set are registered here; all others give
            // false.
            if (product.getType() != 2) return false;
            if (product.isLabelSet()) return false;

            PdfDocument d = product.getUser().findLastMatchingDocument(product);
            if (d != null) {
                AnalyticsTracker.PurchaseInfo pi = new AnalyticsTracker.PurchaseInfo(orderId);
                pi.setRestored(true);
                pi.setOriginalStoreProduct(storeProduct);
                pi.setGpToken(gpToken);
                // Tracked as a restored one-day period starting at the document's release date.
                Calendar cal = Calendar.getInstance();
                cal.setTime(d.getReleaseDateFull());
                cal.add(Calendar.DAY_OF_YEAR, 1);
                tracker.trackPurchase(product.getProductId(), null, d.getId(), d.getGroupId(), d.getReleaseDateFull(), cal.getTime(), pi);

                // The order id becomes the extra of the pending purchase; addPendingPurchase then
                // flushes and restores it without starting a download.
                addPendingPurchase(new PageInfo(product, d, gpToken, storeProduct), orderId, false);

                return true;
            }
            return false;
        }
        catch(Throwable t) {
            return false;
        }
    }

    /**
     * Start the download of the given issue document.
     *
     * The downloading is done in a background thread and is handled by {@link DownloadManager}.
     *
     * A reference to the downloaded file will be added to the {@link DownloadStore} associated with
     * the app and the store will be saved to disk.
     *
     * @param issue the issue to download.
     * @return Indicate if the download was started. If true the callback may not be called yet.
     */
    public boolean startDownload(PdfDocument issue) {
        try {
            StorageManager.StorageVolume sv = StorageManager.getInstance().getPrimaryStorage(true);
            boolean lowMemory = false;
            if (sv != null && sv.isMounted()) {
                // The size is compared against 2.5 times itself by shifts: 100 MB needs 200 + 50 =
                // 250 MB free.
                long size = issue.getPdfSize();
                // require two and a half times the file size
                lowMemory = sv.getAvailableBytes() < (size << 1) + (size >> 1);
            }
            if (lowMemory) {
                // The warning uses the current activity as host; any failure in the check or the
                // dialog falls through to the download below.
                P4PActivity host = activity;
                String msg = getString(R.string.lowMemoryWarning);
                String btn = getString(R.string.ok);
                AlertDialog.Builder builder = new AlertDialog.Builder(host);
                if (msg != null) builder.setMessage(msg);
                if (btn == null) {
                    builder.setPositiveButton(android.R.string.ok, null);
                } else {
                    builder.setPositiveButton(btn, null);
                }
                builder.create().show();
                return false;
            }

        }
        catch(Throwable t) {
            // do not abort on error and ignore
        }

        DownloadStore downloadStore = instance.getDownloadStore();
        // The store entry is added and saved before the download starts, so the issue is listed
        // even while bytes are still arriving.
        ZipDir zipDir = createIssueDownload(issue);
        // Get a handle to the download (will not reset the Downloader).
        Downloader d = zipDir.obtainDownload(true);
        // The app itself is registered as completion listener through onCompleted.
        d.addDownloadCompletedListener(this);
        downloadStore.addDownload(issue, true);
        downloadStore.save();

        // Issues judged stale, or from a new account type for the group, are marked for removal.
        if (issueStore.isStale(issue) || issueStore.isNewAccount(issue.getGroup(), AppSession.getInstance().getAccountType())) {
            issueStore.markForRemoval(issue);
        }

        // A zip dir in state 3 is not started again, and the method returns false.
        if (zipDir.getState() != 3) {

            // When the current file is the first part zip, an extra PdfPPDService listener is
            // added with the URL, the name pattern and the secure flag.
            if (PdfDocument.isFirstPartZip(zipDir.getCurrentFile())) {
                d.addDownloadCompletedListener(new PdfPPDService.ZipDirListener(zipDir.getDir(), issue.getZipUrl(), issue.getZipNamePattern(), isSecureDownload(), false));
            }

            if (d.startDownload()) {
                // Records the issue id, whether the app was in the background, and the start time
                // in seconds.
                tracker.setDownloadProperties(issue.getId(), !GlobalAppMonitor.isInForeground(), instance.getCurrentTimeSeconds());
                return true;
            }
        }
        return false;
    }

    /** Sends the pending purchases to the server and restores the pending accounts
     *
     * @param purchases list of pending purchases
     */
    public synchronized void processPurchasedIssues(Vector<DataCache.PendingPurchase> purchases) {

        try {
            // An empty list never counts as complete, and any item returning false clears the
            // flag.
            boolean complete = purchases.size() > 0;

            for (int k = 0; k < purchases.size(); ++k) {
                if (!processPurchaseItem(purchases.get(k))) {
                    complete = false;
                }
            }

            if (complete) {
                // Once all items are done, pending accounts with a non-empty name that are free
                // are restored, each only once as judged by equals; if none qualify, the pending
                // list is cleared.
                if (issueStore.getPendingAccounts() != null && issueStore.getPendingAccounts().size() > 0) {
                    ArrayList<PageInfo> pending = new ArrayList<PageInfo>();
                    for (final PageInfo p : issueStore.getPendingAccounts()) {
                        String name = p.getName();
                        if (name != null && name.length() > 0 && p.isFree() && !pending.contains(p)) pending.add(p);
                    }

                    if (pending.size() > 0) PaymentLibrary.getInstance().restorePurchases(pending);
                    else issueStore.clearPending();
                }
            }
        }
        catch(Throwable t) {
            // err, ignore
        }
        // Saved even when processing threw.
        issueStore.save();

        // Cleared for both the threaded and the direct call, so the next flush can start.
        syncThread = null;
    }

    public synchronized boolean processPurchaseItem(DataCache.PendingPurchase p) {
        boolean ok = false;
        if (p instanceof DataCache.PendingSubscription) {
            final DataCache.PendingSubscription ps = (DataCache.PendingSubscription) p;
            // The period count, with the first document's id (0 if none), goes to the server as
            // the order's extent.
            int periods = DataCache.countPeriods(ps.getStartDate(), ps.getEndDate());
            ProductGroup group = appState.getRemoteConfig().getGroup(ps.getGroupId());
            if (group == null) {
                // An unknown group counts as done, so it does not block completion.
                return true;
            }

            PdfDocument first = group.findClosestDocument(ps.getStartDate());
            int firstId = first != null ? first.getId() : 0;
            ServerApi.Result res = ServerApi.loadPurchaseOptions(ps.getPurchaseKey(), periods, ps.getGroupId(), firstId, ps.getStartDate(), ps.getPurchaseId(),
                    appState.getConfig().getPaymentsBuyV2(), ps.getGpToken(), ps.getOriginalStoreProduct(), ps.getAmount(), ps.getCurrency());

            boolean tracked;
            if (res.success && ((ServerApi.OrderResult) res.value).ok) {
                AnalyticsTracker.PurchaseInfo pi = new AnalyticsTracker.PurchaseInfo(p.getPurchaseId());
                pi.setAmount(p.getAmount());
                pi.setCurrency(p.getCurrency());
                pi.setOriginalStoreProduct(p.getOriginalStoreProduct());
                pi.setGpToken(p.getGpToken());
                ServerApi.OrderResult order = (ServerApi.OrderResult) res.value;
                // sandbox purchases over several periods are tracked with the local dates
                if (periods > 1) {
                    try { pi.put("is_sandbox", "1"); }
                    catch(Throwable t) {/**/}

                    tracker.trackPurchase(ps.getPurchaseKey(), null, order.pdfDocumentId, order.pdfPlaceId, ps.getStartDate(), ps.getEndDate(), pi);
                } else {
                    tracker.trackPurchase(ps.getPurchaseKey(), null, order.pdfDocumentId, order.pdfPlaceId, order.startDate, order.endDate, pi);
                }
                ps.applyResult(order);
                // Only active orders count as tracked.
                tracked = order.isActive();
            } else {
                tracked = false;
            }
            // In every branch, ok ends true only when the request succeeded and the order is ok
            // and active; tracked is already false in the other branches.
            if (res.success) {
                ServerApi.OrderResult order = (ServerApi.OrderResult) res.value;
                if (order.ok) {
                    ps.applyResult(order);
                    ok = order.isActive();
                } else if (!order.isActive()) {
                    // A failed order is applied unless the server asks to try again, which leaves
                    // the item open for a later flush.
                    if (!order.tryAgain) ps.applyResult(order);
                } else {
                    ok = tracked;
                }
            } else {
                ok = tracked;
            }
            onPurchaseProcessed();
            return ok;
        } else if (p instanceof DataCache.PendingCoupon) {
            final DataCache.PendingCoupon pc = (DataCache.PendingCoupon) p;

            // Coupons are sent as one period, with their place id standing in for the document id.
            ServerApi.Result res = ServerApi.loadPurchaseOptions(pc.getPurchaseKey(), 1, pc.getGroupId(), pc.getPlaceId(), pc.getStartDate(), pc.getPurchaseId(),
                    appState.getConfig().getPaymentsBuyV2(), pc.getGpToken(), pc.getOriginalStoreProduct(), pc.getAmount(), pc.getCurrency());

            if (res.success) {
                ServerApi.OrderResult order = (ServerApi.OrderResult) res.value;
                if (order.ok) {
                    AnalyticsTracker.PurchaseInfo pi = new AnalyticsTracker.PurchaseInfo(p.getPurchaseId());
                    pi.setAmount(p.getAmount());
                    pi.setCurrency(p.getCurrency());
                    pi.setOriginalStoreProduct(p.getOriginalStoreProduct());
                    pi.setGpToken(p.getGpToken());

                    tracker.trackPurchase(pc.getPurchaseKey(), null, order.pdfDocumentId, order.pdfPlaceId, order.startDate, order.endDate, pi);

                    pc.applyResult(order);

                    // Only an active order completes the coupon.
                    ok = order.isActive();
                } else if (!order.isActive()) {
                    if (!order.tryAgain) pc.applyResult(order);
                }
            }

            onPurchaseProcessed();
            return ok;
        }
        else if (p instanceof DataCache.PendingPrintAbo) {
            final DataCache.PendingPrintAbo pa = (DataCache.PendingPrintAbo) p;

            // Print abos carry no token, amount or currency.
            ServerApi.Result res = ServerApi.loadPurchaseOptions(pa.getPurchaseKey(), 0, pa.getGroupId(), pa.getPlaceId(), pa.getStartDate(), pa.getPurchaseId(),
                    appState.getConfig().getPaymentsBuyV2(), null, null, null, null);

            if (res.success && ((ServerApi.OrderResult) res.value).ok) {
                AnalyticsTracker.PurchaseInfo pi = new AnalyticsTracker.PurchaseInfo(p.getPurchaseId());
                ServerApi.OrderResult order = (ServerApi.OrderResult) res.value;
                tracker.trackPurchase(pa.getPurchaseKey(), AnalyticsTracker.PurchaseType.PRINTABO, order.pdfDocumentId, order.pdfPlaceId, order.startDate, order.endDate, pi);
                pa.markDone();
            }

            onPurchaseProcessed();
            // Always true, so a print abo never holds back the account restore in
            // processPurchasedIssues.
            return true;
        }
        // Any other kind of purchase counts as not done.
        return false;
    }

    /** Starts a probe subscription for the given issue
     *
     * @param doc issue
     * @param info product and kind of the probe subscription
     * @param download whether to start the download
     */
    public void startProbeAbo(PdfDocument doc, ServerApi.PdfPlaceInfo info, boolean download) {
        AboProduct product = doc.getGroup().getProduct(info.productId);
        // The product id is built from the group id and the release date in ISO form, as
        // "android.probeAbo.12." followed by the date for group 12.
        String productId = StringHelper.newBuilder("android.probeAbo.").append(doc.getGroupId()).append(".")
                .append(AppConfig.isoDateFormat.format(doc.getReleaseDateFull())).toString();
        DataCache.ProbeParams pp = DataCache.buildProbeParams(product, info.kind, doc);
        // Stored with no token, name, amount or URL; the flush on the next line then sends it on a
        // background thread.
        instance.issueStore.addProbeAbo(doc.getGroup(), product, pp.kind, pp.extra, productId, null, null, null, null);
        instance.flushPendingPurchases(true);
        if (download) startDownload(doc);
    }

    public boolean addPendingPurchase(PageInfo info, String extra, boolean download) {
        if (info == null) return false;

        // Item type 1 becomes a single purchase, types 3 to 8 a probe abo for the current account
        // type, and other types store nothing but are still flushed and restored.
        switch(ItemTypeUtils.getItemType(info.getBundle().getType())) {
            case 1:
                issueStore.addSinglePurchase(info.getIssue(), info.getBundle(), extra, info.getName(), info.getSubtitle(), info.getAmountText(), info.getContentUrl());
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            {
                DataCache.ProbeParams pp = DataCache.buildProbeParams(info.getBundle(), AppSession.getInstance().getAccountType(), info.getIssue());
                issueStore.addProbeAbo(info.getCatalog(), info.getBundle(), pp.kind, pp.extra, extra, info.getName(), info.getSubtitle(), info.getAmountText(), info.getContentUrl());
            }
            break;

            default:
                break;
        }
        // Starts the sync on a background thread; if one is already running, this call returns
        // without processing.
        instance.flushPendingPurchases(true);

        if (download) startDownload(info.getIssue());

        ArrayList<PageInfo> pi = new ArrayList<PageInfo>();
        pi.add(info);
        // Asks the payment library to restore just this purchase.
        PaymentLibrary.getInstance().restorePurchases(pi);

        issueStore.removeFromPending(info);
        // True whenever info is non-null, whatever the item type.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // A locale change invalidates the state, and the product labels are rebuilt from
            // resources in the new locale.
            if (appState != null && !newConfig.locale.toString().equals(appState.getLocaleCode())) {
                appState.invalidate();
            }
            AppConfig.pdfOptions = getProductNames();
        }
        catch(Throwable t) { /* */ }
    }

    /**
     * Set only on the first run on a device, in fetchAppConfig.
     */
    protected boolean firstStart = false;

    public boolean isTablet() {
        int width = getResources().getConfiguration().smallestScreenWidthDp;
        // An undefined width counts as a tablet; otherwise the limit is 530dp, so 600 gives true
        // and 360 gives false.
        return width == Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED || width >= 530;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ActivityManager.RunningAppProcessInfo appInfo = DateUtils2.getProcessInfo(getApplicationContext());
        Log.e("AppLifeCycle", StringHelper.newBuilder("App.onCreate: ").append(appInfo.processName).toString());
        // The main process is the one whose name equals getProcessPrefix().
        boolean mainProc = appInfo.processName.equals(getProcessPrefix());

        // WebViews in secondary processes need their own data directory suffix
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !mainProc) {
            final String suffix;
            String processPrefix = getProcessPrefix();
            // The suffix is the part after the prefix, so prefix "x" and process "x:pdf" give
            // ":pdf"; the platform needs it set before any WebView is created in that process.
            if (appInfo.processName.startsWith(processPrefix)) {
                suffix = appInfo.processName.substring(processPrefix.length());
            }
            else {
                suffix = appInfo.processName;
            }
            Log.i("AppLifeCycle", "WebView.setDataDirectorySuffix(" + suffix + ")");
            WebView.setDataDirectorySuffix(suffix);
        }
        if (SharedState.instance == null) {
            SharedState.init();
        }
        long now = System.currentTimeMillis();
        // Set before anything below that may call getInstance.
        App.instance = this;

        NetworkMonitor.init(this);

        // The config has to exist before its version is checked and before the labels are built.
        AppConfig.current = createConfig();
        AppConfig.pdfOptions = getProductNames();

        int a = Constants.zero;

        String s;
        try {
            s = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable thr) {
            Log.e("getAppVersion", "Error", thr);
            s = "0.0.0";
        }
        String appVersion = AppConfig.current.getAppVersion();

        // The installed version name must start with the config version, so "3.2" passes with
        // "3.2.1"; a mismatch aborts startup, and a failed lookup counts as "0.0.0".
        if (!s.startsWith(appVersion)) {
            throw new IllegalArgumentException("app version IS: " + appVersion + " SHOULD BE: " + s);
        }

        InappBrowserActivity.prepare(this);

        // Glide needs this tag id set before any ViewTarget request, so it is set during startup.
        ViewTarget.setTagId(R.id.glide_tag);

        TrackingManager.init(this);

        // The app itself is passed as listener, so addTrackingProperties supplies the shared
        // tracking fields.
        Tracker.TrackerBuilder b = Tracker.create(this, this, true);
        String appId = AppConfig.current.getEffectiveName();
        b.setApplicationId(appId == null ? appId : AppConfig.current.getEffectiveName());
        b.setDebug(AppConfig.debug);
        // Tracking is turned off in any process whose name differs from the package name.
        if (!getPackageName().equals(appInfo.processName)) {
            Log.e(Tracker.TAG, StringHelper.newBuilder("setNotInMainProcess(), now is: ").append(appInfo.processName).toString());
            b.disableTracking();
        }
        b.build();

        // Created last, after the tracking library is built.
        tracker = new AnalyticsTracker(this, false);
    }

    /**
     * Returns the main process name, compared in onCreate and stripped from secondary process
     * names to form the WebView suffix.
     */
    protected abstract String getProcessPrefix();

    /**
     * Called once in onCreate; its app version must match the installed version name, or startup
     * throws.
     */
    protected abstract AppConfig createConfig();

    /**
     * Invalidates the current app state.
     */
    protected void invalidateAppState() {
        // Requires a state; with appState null this throws a NullPointerException.
        instance.appState.invalidate();
        Log.i("AppLifeCycle", "state invalidated");
        onInitComplete();
    }

    protected void onInitComplete() {

    }

    /**
     * Initializes the monitors, caches and the download manager once.
     */
    public void initBackground() {
        try {

            // Returns at once after a complete earlier run.
            if (initialized) return;

            GlobalAppMonitor.start(this);

            // The primary storage volume is handed to the DownloadManager.
            StorageManager.StorageVolume sv = StorageManager.getInstance().getPrimaryStorage(true);
            long start = System.currentTimeMillis();
            ThumbsManager.init(getApplicationContext(), getExternalCacheDir());
            ImageCache.init(getApplicationContext(), getExternalCacheDir());
            long now1 = System.currentTimeMillis();
            DownloadManager.initForConfig(getApplicationContext(), sv);
            long now2 = System.currentTimeMillis();
            this.storage = new UpdateableTextStore(getApplicationContext());
            long now3 = System.currentTimeMillis();

            // The base version only starts the payment library fallback.
            initPushLibrary();

            initialized = true;
        }
        catch(Throwable t) {
            // ignore
        }
    }

    /**
     * Called by initStores once the download store has loaded.
     */
    protected void onDownloadStoreReady(DownloadStore downloadStore) {
    }

    /**
     * Registered on every download started by startDownload; it does nothing in this class.
     */
    @Override
    public void onCompleted(Downloader download) {

    }

    /**
     * Called if the app has been updated to a newer version.
     * Can be overridden in sub class to run code required after an update.
     */
    public void onUpdate() {
    }

    protected void onLoginFinished(String errorCode, String errorMsg) {

    }

    protected void onRefresh() {
    }

    public synchronized boolean startLogin(boolean forceRefresh) {

        Boolean noRefresh = Boolean.FALSE;
        // A change of country code drops the state, so a full load follows.
        if (appState != null && !AppSession.getInstance().getCountryCode().equals(appState.getInitCountryCode())) appState = null;

        AppState state = appState;
        // Status codes 1, 2 and 3 mean a usable state exists that can be applied right away.
        boolean update = state != null && (state.getStatusCode() == 1 || appState.getStatusCode() == 2 || appState.getStatusCode() == 3);
        if (loadTask == null) {
            // Without a payment library nothing starts, and the method returns false.
            if (PaymentLibrary.getInstance() == null) return false;

            String acc = PaymentLibrary.getInstance().getAccountUid();
            // With no account the task is run for no account, with a null argument.
            if (acc == null) {
                loadTask = new InitTask(null, false);
                loadTask.executeOnP4PExecutor((Boolean) null);
                return true;
            }
            // On an account switch the old state is invalidated, and the task runs with TRUE.
            if (AppSession.switchAccount(getApplicationContext(), acc)) {

                Boolean refresh = Boolean.TRUE;
                if (appState != null) appState.invalidate();

                loadTask = new InitTask(acc, false);
                loadTask.executeOnP4PExecutor(refresh);
                return true;
            }
            // An existing usable state is applied at once, unless a refresh is forced.
            if (update && !forceRefresh) {
                initializeAppState();
            }
            // A new load starts when there is no state, the state is invalid, or a refresh is
            // forced.
            if (appState == null || !appState.isValid() || forceRefresh) {
                loadTask = new InitTask(acc, update);
                loadTask.executeOnP4PExecutor(noRefresh);
            }
            // False tells the caller that an existing state was applied.
            return !update;
        }
        // While a task is running, only an unforced update applies the state, returning false; in
        // every other case it returns true.
        if (update && !forceRefresh) {
            initializeAppState();
            return false;
        }
        return true;
    }

    public void onResult2(boolean success) {
        // The NoSuchMethodException cause marks the call as not overridden.
        throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet", new NoSuchMethodException());
    }

    protected void initPushLibrary() {
        // The default only starts the payment library fallback; subclasses may add more.
        PaymentLibrary.initFallback(this);
    }

    public AppState adjustState(AppState adjusted) {
        return adjusted;
    }

    public void initAppId(String productId) {
        // initializeAppState rethrows exactly this exception for status 3, so a subclass whose
        // server returns status 3 has to override this method.
        throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet", new NoSuchMethodException());
    }

    public void notifyPushRegistration() {
        // Called by fetchAppConfig after a new, reset or invalid app answer.
        PaymentLibrary.getInstance().consumePurchase(this, null);
    }

    /**
     * Runs on the UI thread via DelayedUiRunnable after 60 s; the first run shows the wait-or-exit
     * dialog unless it was already dismissed, and a run after dismissTimeout cancels a dialog that
     * is still showing.
     */
    class TimeoutDialog extends ActivityTask {
        AlertDialog dialog;
        boolean dismissed = false;

        @Override
        protected void execute() {
            try {
                if (!dismissed) {
                    AlertDialog.Builder dialogConfig = new AlertDialog.Builder(activity);
                    dialogConfig.setMessage(R.string.appInitTimeoutPopupMsg);
                    dialogConfig.setPositiveButton(R.string.appInitTimeoutPopupWaitOpt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                P4PActivity aActivity = App.this.getActivity();
                                TimeoutDialog dlg = App.this.timeoutDialog;
                                Objects.requireNonNull(aActivity);
                                // Waiting re-arms the same task for another 60 s.
                                dlg.attach(aActivity);
                                new Thread(new DelayedUiRunnable(aActivity, 60000, dlg)).start();
                            }
                            catch(Throwable t) {/**/}
                        }
                    });
                    dialogConfig.setNegativeButton(R.string.appInitTimeoutPopupExitOpt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Exit ends the process only while a load task exists, holding
                                // that task's lock.
                                P4PAsyncTask2 loadTask = App.this.loadTask;
                                if (loadTask != null) {
                                    synchronized (loadTask) {
                                        System.exit(0);
                                    }
                                }
                            }
                            catch(Throwable t) { /**/ }
                        }
                    });

                    dialog = dialogConfig.create();
                    dialog.setCanceledOnTouchOutside(false);
                    // Back cancels the dialog, but touching outside it does not.
                    dialog.setCancelable(true);
                    dialog.show();
                    return;
                }
            }
            catch(Throwable t) { return; }

            // dismissed: close a dialog that is still showing
            try {
                // With no dialog shown, dialog is null and the throw is ignored.
                dialog.cancel();
                dialog = null;
            }
            catch(Throwable t) {/**/}
        }

        public void dismissTimeout() {
            // Uses the outer activity field, so a null activity makes this throw; the caller
            // ignores that.
            dismissed = true;
            activity.runOnUiThread(this);
        }
    }

    void setActivity(P4PActivity activity) {
        this.activity = activity;
    }

    /** Called when the app comes to the foreground (GlobalAppMonitor). */
    protected void onAppReady() {
    }

    /** Called when the app leaves the foreground (GlobalAppMonitor). */
    protected void onAppClosed() {
    }

    /** Hook for a subclass after a subscription restore (PNPApp); the engine itself calls none. */
    public void onRestoreFinished(boolean restored) {
    }

    protected void startInitTimeout() {
        // Only one timeout runs at a time, and only when an activity can host it.
        if (timeoutDialog == null) {
            P4PActivity aActivity = activity;
            if (aActivity != null) {
                TimeoutDialog dlg = new TimeoutDialog();
                timeoutDialog = dlg;
                dlg.attach(aActivity);
                // 60000 ms, so the dialog appears after one minute if the state has not been
                // applied by then.
                new Thread(new DelayedUiRunnable(aActivity, 60000, dlg)).start();
            }
        }
    }

    /** Applies the loaded app state and shows the matching messages in the current activity.
     */
    public synchronized void initializeAppState() {

        // A missing timeout dialog throws here, and that is ignored.
        try { timeoutDialog.dismissTimeout(); } catch(Throwable t) {/**/}
        timeoutDialog = null;
        cachedIds = null;

        AppState state = appState;
        if (state != null) {
            try {
                // The SKU mapping is applied only for status 1 or 2, and only when the payment
                // library is a StoreProvider.
                if (PaymentLibrary.getInstance() != null && (state.getStatusCode() == 1 || state.getStatusCode() == 2)) {
                    String skuMap = state.getConfig().getSkuMappingJson();
                    if (skuMap != null && PaymentLibrary.getInstance() instanceof StoreProvider) {
                        PaymentLibrary.setSkuMapping(skuMap);
                    }
                }
            }
            catch(Throwable t) {
                // do not abort
            }
        }

        // Clearing the task lets startLogin start a new load; a restored state keeps it.
        if (appState != null && !appState.isRestored()) {
            loadTask = null;
        }

        if (appState == null) {
            // The placeholder skips the status checks below, so no error dialog is shown in this
            // call and the init event is posted with status -1000.
            appState = new AppState(-1000);
        } else {
            // Status 3 hands over to initAppId and returns without posting the init event; only
            // the base method's exception is rethrown.
            if (appState.getStatusCode() == 3) {
                try {
                    initAppId(appState.initState.appId);
                }
                catch (IllegalStateException t) {
                    if (t.getCause() instanceof NoSuchMethodException) {
                        throw t;
                    }
                }
                catch(Throwable t) {
                    // ignore
                }
                return;
            }
            // Status 100 shows the update text with the store link and stops there.
            if (appState.getStatusCode() == 100 && activity != null) {
                com.obnomex.p4p.catalog.AppConfig cfg2 = appState.getConfig();
                String url = cfg2.getAndroidStoreLink();
                activity.showLinkDialog(null, cfg2.getUpdateText(), url);
                return;
            }
            // Status -1 only hides the progress dialog; without an activity it falls through to
            // the event.
            if (appState.getStatusCode() == -1) {
                P4PActivity host = activity;
                if (host != null) {
                    host.hideBlockingProgressDialog();
                    return;
                }
            }
            // Status -1000 shows a loading error whose OK button or cancel dismisses the activity;
            // -1001 below does the same but finishes it.
            if (appState.getStatusCode() == -1000) {
                P4PActivity host = activity;
                if (host != null) {
                    try {
                        AlertDialog.Builder dialogConfig = new AlertDialog.Builder(host);
                        dialogConfig.setMessage(R.string.appLoadingError);
                        dialogConfig.setNegativeButton(R.string.ok, new DismissActivityClickListener(host));
                        dialogConfig.setOnCancelListener(new DismissActivityCancelListener(host));
                        dialogConfig.create().show();
                    }
                    catch(Throwable t) { /**/ }
                    return;
                }
            }
            if (appState.getStatusCode() == -1001) {
                P4PActivity host = activity;
                if (host != null) {
                    try {
                        AlertDialog.Builder dialogConfig = new AlertDialog.Builder(host);
                        dialogConfig.setMessage(R.string.appLoadingErrorNoAmazonEnv);
                        dialogConfig.setNegativeButton(R.string.ok, new FinishActivityClickListener(host));
                        dialogConfig.setOnCancelListener(new FinishActivityCancelListener(host));
                        dialogConfig.create().show();
                    }
                    catch(Throwable t) { /**/ }
                    return;
                }
            }
            P4PActivity host;
            if (appState.getStatusCode() == 2 && (host = activity) != null) {
                try {
                    // The loaded-from-cache message is shown once, until a status 1 start enables
                    // it again.
                    if (P4PActivity.enabled) {
                        host.showMsgOkDialog(0, R.string.appLoadedFromCache, R.string.OK, null);
                        P4PActivity.enabled = false;
                    }
                } catch(Throwable t) { /**/ }
                // When offline use is enabled and the cloud manager is not yet initialized, it is
                // refreshed.
                if (AppConfig.offlineEnabled && !CloudManager.isInitialized()) CloudManager.refresh();

            } else if (appState.getStatusCode() == 1) {
                // show the cache message again after the next offline start
                P4PActivity.enabled = true;
                if (AppConfig.offlineEnabled && !CloudManager.isInitialized()) CloudManager.refresh();
            }
        }

        // Listeners receive the state whatever its status, once the early returns above are
        // passed.
        EventBus.post("evAppInitDone", appState);
        P4PActivity current = activity;
        if (current != null) {
            // The activity update is posted to the decor view, so it runs on the UI thread after
            // pending layout work.
            UiRunnable task = new ActivityUpdateTask(current, appState);
            task.attach(current);
            current.getWindow().getDecorView().post(task);
            current.getWindow().getDecorView().postInvalidate();
        }

        // in-app messages on the main screen
        if (AppConfig.dialogLayout != 0) {
            P4PActivity host = activity;
            if (host != null && host.isResumedAux()) {
                AppState shown = appState;
                if (shown != null && shown.isNotRestored()) {
                    List<InappMessage> messages = InappMessageManager.getInstance().getNewMessages();
                    for (int k = 0; k < messages.size(); ++k) {
                        InappMessage msg = messages.get(k);
                        if (msg.getType().equals("COUPON")) {
                            activity.runOnUiThread(new InappMessageRunner(this, msg));
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) getActivity().layoutShowNewInappMessages(null);
                        }
                    });
                }
            }
        }

        // push messages on the main screen
        if (AppConfig.notifyLayout != 0) {
            P4PActivity host = activity;
            if (host != null && host.isResumedAux()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) getActivity().layoutShowNewHelloMessages(null);
                    }
                });
            }
        }
    }

    /**
     * Sets the app state and creates the SSO session for it.
     *
     * @param state state
     */
    synchronized void updateSsoSession(AppState state) {
        // The state is set even when building the SSO config fails.
        appState = state;
        try {
            SsoConfig config;
            if (ssoSession == null) {
                config = new SsoConfig(state);
            } else {
                config = new SsoConfig(state);
                // An equal config keeps the existing session object.
                if (config.equals(ssoSession)) return; // nothing to apply
            }
            ssoSession = config;
        }
        catch(Throwable t) {
            // Any failure leaves the app with no SSO session.
            ssoSession = null;
        }
    }

    /** Adds the app's properties to the tracking data.
     *
     * @param map properties to fill
     */
    public void addTrackingProperties(Map<String, Object> map) {
        // Throws when the session, the app id or the push manager is missing.
        if (AppSession.getInstance() == null) {
            throw new IllegalStateException();
        }
        String appId = AppSession.getInstance().getAppId();
        if (appId == null) {
            throw new IllegalStateException();
        }
        if (PushManager.getInstance() == null) {
            throw new IllegalStateException();
        }
        String ssoId = AppSession.getInstance().getSsoId();
        String pushEnabled = PushManager.getInstance().getPushEnabled() ? "1" : "0";
        // The build type is always "0".
        String buildType = Integer.toString(0);
        String anonymous = !tracker.isTrackingAnonymized() ? "0" : "1";
        map.put("app_type", "p4p");
        map.put("app_build_type", buildType);
        map.put("push_enabled", pushEnabled);
        map.put("app_id", appId);
        map.put("sso_id", ssoId);
        map.put("anonymous", anonymous);
        ChannelManager channels = ChannelManager.get();
        // Without a channel manager, the channel field is left out.
        if (channels == null) {
            return;
        }
        List<ChannelManager.Channel> currChannelList = channels.getCurrChannelList();
        if (currChannelList != null && !currChannelList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            // Subscribed channel names are joined with commas, so "news" and "sport" give
            // "news,sport"; a non-empty list with none subscribed yields an empty string.
            for (ChannelManager.Channel channel : currChannelList) {
                if (channel.isSubscribed()) {
                    builder.append(channel.getName());
                    builder.append(",");
                }
            }
            // drop the trailing comma
            if (builder.length() > 0) {
                builder.setLength(builder.length() - 1);
            }
            map.put("active_push_channels", builder.toString());
        }
    }

    /** To be called whenever user data has changed, e.g. by SSO.
     *
     */
    public void refreshSso() {
        // Does nothing without a session.
        if (!hasSsoSession()) return;
        ssoSession.refreshSsoState();
    }

    public SsoConfig getSsoSession() {
        return ssoSession;
    }

    public boolean hasSsoSession() {
        return ssoSession != null;
    }

    protected void onStoreReady(DataCache store) {
    }

    public synchronized void initStores(String productId) {

        // File names are hashes of the product id with the tags "am", "arch" and "push"; the keys
        // come from the product id plus the device's Android id.
        String suffix = AppSession.getDeviceAndroidId();
        String cn = AppSession.hashWithAndroidId(productId, "am");
        String cn2 = AppSession.hashWithAndroidId(productId, "arch");
        final File amCacheFile = new File(getExternalStorageDir(), cn);
        final File docCacheFile = new File(getExternalStorageDir(), cn2);

        issueStore = new DataCache(amCacheFile.getAbsolutePath(), AppConfig.current.encodeWithKeyD(productId + suffix));
        issueStore.startLoading();
        // Called right after loading starts, before downloadStore exists, so this hook must not
        // use the download store.
        onStoreReady(issueStore);

        downloadStore = new DownloadStore(docCacheFile.getAbsolutePath(), AppConfig.current.encodeWithKeyE(productId + suffix));
        downloadStore.load();

        String cn3 = AppSession.hashWithAndroidId(productId, "push");
        final File pushCacheFile = new File(getExternalStorageDir(), cn3);
        PushManager.initialize(pushCacheFile.getAbsolutePath(), AppConfig.current.encodeWithKeyE(productId + suffix));

        onDownloadStoreReady(downloadStore);
        // The monitor is told last, after both stores and the push manager are set up.
        GlobalAppMonitor.storesReady();
    }

    /** Located on external storage
     *
     * @return data location
     */
    public File getExternalStorageDir() {
        // The platform returns null when shared storage is unavailable, which makes the files
        // above relative paths.
        return getApplicationContext().getExternalFilesDir(null);
    }

    /**
     * Return the class of the launcher activity for this app.
     *
     * @return the launcher activity class.
     */
    public Class<?> getActivityClass() {
        return activityClass;
    }
    public AppState getAppState() {
        return appState;
    }
    public synchronized DownloadStore getDownloadStore() {
        return downloadStore;
    }
    public UpdateableTextStore getStorage() {
        return storage;
    }

    /**
     * @return current system time in seconds
     */
    public long getCurrentTimeSeconds() {
        // Whole seconds, truncated: 1500 ms gives 1.
        return System.currentTimeMillis() / 1000L;
    }

    public static SharedPreferences.Editor getPreferencesEditor(){
        return getAppPreferences().edit();
    }

    public static App getInstance(){
        return instance;
    }

    public static ScheduledExecutorService getBackgroundScheduler() {
        return backgroundScheduler;
    }

    public static ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    public P4PActivity getActivity() {
        return activity;
    }

    public synchronized boolean flushPendingPurchases(boolean start) {
        // With nothing to send, it returns false.
        final Vector<DataCache.PendingPurchase> pending = issueStore.takePendingPurchases();
        if (pending.size() == 0) return false;

        // a sync is already running
        if (syncThread != null) return false;
        // start runs the sync on a new thread; otherwise it runs on the caller's thread, holding
        // the instance lock.
        if (start) {
            syncThread = new Thread() {
                @Override
                public void run() {
                    App.this.processPurchasedIssues(pending);
                }
            };
            syncThread.start();
        } else {
            processPurchasedIssues(pending);
        }
        return true;
    }

    protected void onPurchaseProcessed() {
    }

    protected boolean allowsOffline() {
        return false;
    }

    public String sendPurchaseToPush(Activity host, PaymentLibrary.PurchaseCallback callback, AboProduct p, Product product, Object extra) {
        String sku = null;
        // The purchase starts only when the store product's SKU alias equals the product id,
        // ignoring case; otherwise the method returns null.
        if (product.getSkuAlias().equalsIgnoreCase(p.getProductId())) {
            product.updateState(p.isLabelSet());
            product.setDescription(null);
            sku = PaymentLibrary.getInstance().startPurchase(host, callback, product, extra);
        }
        return sku;
    }

    public boolean refreshSsoAndInit(AppState appState, DataCache issueStore, DownloadStore downloadStore, boolean refreshDownloads, boolean refreshProducts) {
        // Loads the payment list from the config URL; on failure the stores are left untouched and
        // it returns false.
        ServerApi.Result result = ServerApi.loadPayments(appState.getConfig().getPaymentsList());
        if (result.success) {
            return applyRemoteProducts((List<ServerApi.Subscription>) result.value, appState, issueStore, downloadStore, refreshDownloads, refreshProducts);
        } else {
            return false;
        }
    }

    public boolean isAutoDeleteEnabled(){
        // Off unless the user has enabled it.
        return getAppPreferences().getBoolean("autoDeleteOldIssuesEnabled", false);
    }

    /** Returns the number of days to keep an issue before it is auto deleted
     *
     * @return number of days
     */
    public int getAutoDeleteDays(){
        return getAppPreferences().getInt("autoDeleteOldIssuesDays", autoDeleteDefaultDays);
    }

    /** Stores the number of days, limited to the minimum and maximum number of days
     *
     * @param days to set
     * @return the adjusted number
     */
    public int setAutoDeleteDays(int days){
        // Values are clamped, so 1 becomes 3 and 120 becomes 90; commit writes synchronously.
        if (days < autoDeleteMinDays) days = autoDeleteMinDays;
        if (days > autoDeleteMaxDays) days = autoDeleteMaxDays;
        getPreferencesEditor().putInt("autoDeleteOldIssuesDays", days).commit();
        return days;
    }

    public void setActivityClass(Class<?> viewerClass) {
        activityClass = viewerClass;
    }

    public void notifyDocAccessUpdated() {
        EventBus.post("evDocAccessUpdated", null);
    }

    public AboProduct.Labels getProductNames() {
        // Seven labels in a fixed order, rebuilt whenever the locale changes.
        return new AboProduct.Labels(getText(R.string.product_singlepurchase), getText(R.string.product_probeabo_day), getText(R.string.product_probeabo_days),
                getText(R.string.product_abo_xdays), getText(R.string.product_abo_month), getText(R.string.product_abo_xmonths), getText(R.string.product_abo_year));
    }

    public AnalyticsTracker getTracker() {
        return tracker;
    }

    public AppState adjustStateForStore(AppState state) {
        // Default returns the state unchanged; subclasses may adjust it.
        return state;
    }

    public DataCache getIssueStore() {
        return issueStore;
    }
}
