/*
 * Keeps numbered byte slots in an EncryptedStore, with string and stream helpers, and on top of
 * them a purchase list that is read lazily from slot 9001 and written back into it on every save.
 * Purchases enter through the add and create methods, are found by token, sku or product id, are
 * dropped by the clear methods, and are reported while incomplete. hasAccess and getAccessStrings
 * combine granted purchases, a separately locked list of cached abos and an optional
 * DocumentAccessFilter, in that order. Purchase state is guarded by the instance lock; the cached
 * abos by their own list's monitor.
 */
package com.obnomex.p4p.catalog;

import android.content.Context;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.catalog.entries.CatalogEntry;
import com.obnomex.p4p.catalog.entries.DocumentEntry;
import com.obnomex.p4p.catalog.entries.GroupEntry;
import com.obnomex.util.EncryptedStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;


/**
 * Encrypted store of numbered slots (strings or byte blocks), and on top of it the
 * issue store: the purchases of this device and account, which decide access to documents.
 * A document is accessible only through a granted purchase that covers it, a valid cached
 * (external) abo, or the app's document access filter.
 */
public class DataCache extends EncryptedStore implements AboFilter {

    /** A purchase held by the store; implemented by {@link CatalogEntry}. */
    public interface PendingPurchase {
        String getPurchaseKey();

        String getPurchaseId();

        String getGpToken();

        String getOriginalStoreProduct();

        String getAmount();

        String getCurrency();

        int getGroupId();

        Date getStartDate();

        boolean isGranted();

        /**
         * False marks a purchase that takePendingPurchases and findPendingOrder return; the clear
         * methods only drop entries where it is true.
         */
        boolean isComplete();
    }

    /** A subscription of a group; also the probe abo and the coupon or bundle period. */
    public static class PendingSubscription extends GroupEntry {
        /**
         * Set only by addBundleEntry; it is not part of GroupEntry's serialized fields, so
         * writePurchases and readPurchases append it as a boolean after the entry.
         */
        protected boolean bundle;

        public PendingSubscription(String tag, int groupId, Date start, Date end) {
            super(tag, groupId, start, end);
        }

        /** Queues the subscription to be reported to the server. */
        public void commit() {
            // Clearing complete makes takePendingPurchases and findPendingOrder return the entry
            // again.
            complete = false;
        }

        public void applyResult(ServerApi.OrderResult order) {
            DataCache.applyOrder(this, order);
            // applyOrder has already set granted from the order; the period is replaced only when
            // the order is ok and has both dates, otherwise the old dates stay.
            if (order != null && order.ok && order.startDate != null && order.endDate != null) {
                startDate = order.startDate;
                endDate = order.endDate;
            }
        }
    }

    /** A purchase of one document (single issue, coupon issue or bundle issue). */
    public static class PendingCoupon extends DocumentEntry {
        public PendingCoupon(String tag, int groupId, int documentId, Date start) {
            super(tag, groupId, documentId, start);
        }

        public int getPlaceId() {
            return documentId;
        }

        public void applyResult(ServerApi.OrderResult order) {
            DataCache.applyOrder(this, order);
        }
    }

    /** A print abo the server reported; access comes from its cached abo, not from this entry. */
    public static class PendingPrintAbo extends GroupEntry {
        protected int placeId;

        public PendingPrintAbo(String tag, int groupId, int placeId, Date start) {
            super(tag, groupId, start, null);
            this.placeId = placeId;
        }

        public int getPlaceId() {
            return placeId;
        }

        public void markDone() {
            // Once complete, takePendingPurchases no longer returns it, and clearStatus is the
            // only clear method that drops it.
            complete = true;
        }

        @Override
        public boolean covers(PdfDocument doc) {
            // Never covers a document, so even a granted print abo adds nothing to hasAccess or
            // getAccessStrings.
            return false;
        }

        @Override
        public void write(java.io.DataOutput out) throws IOException {
            super.write(out);
            // placeId follows the GroupEntry fields; read takes them back in the same order.
            out.writeInt(placeId);
        }

        @Override
        public void read(java.io.DataInput in) throws IOException {
            super.read(in);
            placeId = in.readInt();
        }
    }

    /** Kind and start date of a probe abo. */
    public static class ProbeParams {
        public final int kind;
        public final Date extra;

        public ProbeParams(int kind, Date extra) {
            this.kind = kind;
            this.extra = extra;
        }
    }

    /**
     * Holds the serialized purchase list; it shares one number space with putString, putData and
     * the per-document slots cleared by removeIssues.
     */
    private static final int SLOT_PURCHASES = 9001;

    /**
     * Tags written before each entry; readPurchases treats any tag other than 1 or 2 as a print
     * abo.
     */
    private static final int TYPE_SUBSCRIPTION = 1;
    private static final int TYPE_DOCUMENT = 2;
    private static final int TYPE_PRINTABO = 3;

    // issue store part; null until first used, so plain slot stores never write it
    private ArrayList<PendingPurchase> purchases;
    private final ArrayList<PageInfo> pendingAccounts = new ArrayList<>();
    /**
     * Guarded by its own monitor, not the store lock, so cached abos can be added or copied while
     * a purchase method holds the store.
     */
    private final ArrayList<CachedAbo> cachedAbos = new ArrayList<>();
    /**
     * Document ids set by markForRemoval and dropped again by removeIssues or clearPages.
     */
    private final Set<Integer> removalMarks = new HashSet<>();
    private DocumentAccessFilter accessFilter;

    public DataCache(Context context, String name, byte[] key) {
        super(context, name, key);
    }

    public DataCache(String path, byte[] key) {
        super(path, key);
    }

    // ---------------------------------------------------------------- slots

    public void putString(int slot, String value) {
        // A null value empties the slot, just like removeString.
        setBlock(slot, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    public String getString(int slot) {
        byte[] b = getBlock(slot);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    public void removeString(int slot) {
        setBlock(slot, null);
    }

    public void putData(int slot, byte[] data) {
        setBlock(slot, data);
    }

    public DataInputStream getDataStream(int slot) {
        byte[] b = getBlock(slot);
        // Null when the slot is empty, so callers must check before reading.
        return b == null ? null : new DataInputStream(new ByteArrayInputStream(b));
    }

    public void removeData(int slot) {
        setBlock(slot, null);
    }

    public byte[] load(int slot) {
        return getBlock(slot);
    }

    public void store(int slot, byte[] data) {
        setBlock(slot, data);
    }

    public void remove(int slot) {
        setBlock(slot, null);
    }

    /** Writes all slots (and the purchases) to the file. */
    @Override
    public synchronized boolean save() {
        try {
            // The purchase slot is rewritten only once the list exists; if serializing fails,
            // false is returned and the file is not written.
            if (purchases != null) putData(SLOT_PURCHASES, writePurchases());
        } catch (IOException e) {
            return false;
        }
        return super.save();
    }

    public boolean commit() {
        return save();
    }

    /** Reads the file; false when it is missing or cannot be read with the key. */
    @Override
    public synchronized boolean load() {
        boolean ok = super.load();
        // Re-reads purchases from the freshly loaded slot only if the list already exists;
        // otherwise purchases() reads it on first use.
        if (purchases != null) readPurchases();
        return ok;
    }

    /** Empties the store and deletes its file. */
    public synchronized void reset() {
        clear();
        // The list object stays non-null, so purchases() will not re-read data from the deleted
        // file.
        if (purchases != null) purchases.clear();
        file.delete();
    }

    // ---------------------------------------------------------------- issue store: loading

    /** Loads the store with its purchases. */
    public synchronized void startLoading() {
        load();
        // On the first call load skips the purchases because the list is still null, and
        // purchases() then creates the list and reads it.
        purchases();
    }

    /**
     * Creates and fills the list on first use; every caller shown holds the instance lock around
     * it.
     */
    private ArrayList<PendingPurchase> purchases() {
        if (purchases == null) {
            purchases = new ArrayList<>();
            readPurchases();
        }
        return purchases;
    }

    private void readPurchases() {
        // Cleared first so an empty slot or a read error leaves an empty list, not stale entries.
        purchases.clear();
        byte[] b = getBlock(SLOT_PURCHASES);
        if (b == null) return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            // Format: an int count, then per entry an int type tag, the entry's own fields and,
            // for subscriptions only, the bundle boolean.
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                int type = in.readInt();
                CatalogEntry e;
                // Entries are created with placeholder values and filled by their own read.
                if (type == TYPE_SUBSCRIPTION) e = new PendingSubscription(null, 0, null, null);
                else if (type == TYPE_DOCUMENT) e = new PendingCoupon(null, 0, 0, null);
                else e = new PendingPrintAbo(null, 0, 0, null);
                e.read(in);
                if (e instanceof PendingSubscription) ((PendingSubscription) e).bundle = in.readBoolean();
                purchases.add(e);
            }
        } catch (Throwable t) {
            // Any error, including one thrown by an entry's read, drops the whole list instead of
            // keeping a partial one.
            purchases.clear();
        }
    }

    private byte[] writePurchases() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        out.writeInt(purchases.size());
        for (PendingPurchase p : purchases) {
            // Print abo and coupon are tested first; any other purchase is tagged as a
            // subscription, and every purchase must be a CatalogEntry for the cast below.
            out.writeInt(p instanceof PendingPrintAbo ? TYPE_PRINTABO : p instanceof PendingCoupon ? TYPE_DOCUMENT : TYPE_SUBSCRIPTION);
            ((CatalogEntry) p).write(out);
            if (p instanceof PendingSubscription) out.writeBoolean(((PendingSubscription) p).bundle);
        }
        out.flush();
        return bout.toByteArray();
    }

    // ---------------------------------------------------------------- access

    public void setDocumentAccessFilter(DocumentAccessFilter filter) {
        this.accessFilter = filter;
    }

    /** Whether a granted purchase, a cached abo or the access filter allows the document. */
    public boolean hasAccess(PdfDocument doc) {
        // A null document never has access.
        if (doc == null) return false;
        synchronized (this) {
            for (PendingPurchase p : purchases()) {
                // Only granted purchases count, and only if their covers accepts the document.
                if (p.isGranted() && ((CatalogEntry) p).covers(doc)) return true;
            }
        }
        // Iterates a copy, so isAllowed runs without holding the cached abo list's lock.
        for (CachedAbo abo : cachedAbos()) {
            if (abo.isAllowed(doc)) return true;
        }
        // The field is read once, so a concurrent setDocumentAccessFilter cannot change it between
        // the null check and the call.
        DocumentAccessFilter filter = accessFilter;
        return filter != null && filter.isAllowed(doc);
    }

    @Override
    public boolean isAllowed(PdfDocument doc) {
        return hasAccess(doc);
    }

    public boolean isAccessible(PdfDocument doc) {
        return hasAccess(doc);
    }

    public boolean isAvailable(PdfDocument doc) {
        return hasAccess(doc);
    }

    public boolean canDownload(PdfDocument doc) {
        // Requires both the document's own downloadable flag and access.
        return doc != null && doc.isDownloadable() && hasAccess(doc);
    }

    /** The product ids of the purchases and abos that allow the document. */
    @Override
    public String[] getAboIds(PdfDocument doc) {
        // Uses the filter currently set on the store.
        return getAccessStrings(doc, accessFilter);
    }

    public String[] getFileUrls(PdfDocument doc) {
        return getAboIds(doc);
    }

    /**
     * Collects ids in order purchase keys, then cached abo ids, then filter strings, skipping
     * nulls and repeats; for example key "A", abo ids {"A","B"} and filter strings {"C", null}
     * give {"A","B","C"}.
     */
    public String[] getAccessStrings(PdfDocument doc, DocumentAccessFilter filter) {
        ArrayList<String> ids = new ArrayList<>();
        if (doc == null) return new String[0];
        synchronized (this) {
            for (PendingPurchase p : purchases()) {
                if (p.isGranted() && ((CatalogEntry) p).covers(doc) && !ids.contains(p.getPurchaseKey())) ids.add(p.getPurchaseKey());
            }
        }
        for (CachedAbo abo : cachedAbos()) {
            if (abo.isAllowed(doc)) {
                String[] a = abo.getAboIds(doc);
                if (a != null) for (String s : a) if (s != null && !ids.contains(s)) ids.add(s);
            }
        }
        if (filter != null && filter.isAllowed(doc)) {
            String[] a = filter.getDocumentStrings(doc);
            if (a != null) for (String s : a) if (s != null && !ids.contains(s)) ids.add(s);
        }
        return ids.toArray(new String[0]);
    }

    // ---------------------------------------------------------------- cached abos

    private List<CachedAbo> cachedAbos() {
        // Returns a snapshot so callers can loop without the lock and without seeing concurrent
        // changes.
        synchronized (cachedAbos) {
            return new ArrayList<>(cachedAbos);
        }
    }

    public void addCachedAbo(CachedAbo abo) {
        synchronized (cachedAbos) {
            // Null and an abo already present (by equals) are ignored.
            if (abo != null && !cachedAbos.contains(abo)) cachedAbos.add(abo);
        }
    }

    public void removeCachedAbo(CachedAbo abo) {
        synchronized (cachedAbos) {
            cachedAbos.remove(abo);
        }
    }

    public void cacheAbo(CachedAbo abo) {
        addCachedAbo(abo);
    }

    public void clearAbo() {
        synchronized (cachedAbos) {
            cachedAbos.clear();
        }
    }

    // ---------------------------------------------------------------- purchases

    public synchronized List<PendingPurchase> getAllPurchases() {
        // Returns the store's own list, while getPendingPurchases and getIssues return copies;
        // adding to or removing from it changes what the next save writes.
        return purchases();
    }

    public synchronized List<PendingPurchase> getPendingPurchases() {
        return new ArrayList<>(purchases());
    }

    public synchronized List<PendingPurchase> getIssues() {
        return new ArrayList<>(purchases());
    }

    public synchronized Collection<CatalogEntry> getCatalogEntries() {
        ArrayList<CatalogEntry> list = new ArrayList<>();
        for (PendingPurchase p : purchases()) list.add((CatalogEntry) p);
        return list;
    }

    /** The purchases not yet confirmed by the server; they stay in the store. */
    public synchronized Vector<PendingPurchase> takePendingPurchases() {
        Vector<PendingPurchase> v = new Vector<>();
        // The entries are the stored objects themselves, so applyResult or markDone on them
        // changes the purchases that get saved.
        for (PendingPurchase p : purchases()) if (!p.isComplete()) v.add(p);
        return v;
    }

    public synchronized PendingPurchase findPurchase(String token) {
        if (token == null) return null;
        for (PendingPurchase p : purchases()) {
            // The token must equal the purchase id or the Play token exactly (case-sensitive); the
            // first match wins.
            if (token.equals(p.getPurchaseId()) || token.equals(p.getGpToken())) return p;
        }
        return null;
    }

    public synchronized PendingPurchase findPurchaseFor(String sku, Date date) {
        if (sku == null) return null;
        for (PendingPurchase p : purchases()) {
            if (!sku.equalsIgnoreCase(p.getPurchaseKey())) continue;
            // The sku is compared ignoring case; a null date accepts the first purchase with that
            // key, otherwise its start must fall on the same calendar day (see sameDay).
            if (date == null || sameDay(date, p.getStartDate())) return p;
        }
        return null;
    }

    public synchronized PendingPurchase findPendingOrder(String productId) {
        if (productId == null) return null;
        for (PendingPurchase p : purchases()) {
            // Returns the first incomplete purchase whose key equals the product id, ignoring
            // case.
            if (!p.isComplete() && productId.equalsIgnoreCase(p.getPurchaseKey())) return p;
        }
        return null;
    }

    /**
     * Searches the given list, not the store, so it takes no lock; only print abos are considered.
     */
    public PendingPurchase findPrintAbo(String productId, List<PendingPurchase> list) {
        if (productId == null || list == null) return null;
        for (PendingPurchase p : list) {
            if (p instanceof PendingPrintAbo && productId.equalsIgnoreCase(p.getPurchaseKey())) return p;
        }
        return null;
    }

    public synchronized boolean isAlreadyOwned(String productId) {
        if (productId == null) return false;
        for (PendingPurchase p : purchases()) {
            // Only granted purchases count, so a pending purchase of the product is not owned yet.
            if (p.isGranted() && productId.equalsIgnoreCase(p.getPurchaseKey())) return true;
        }
        return false;
    }

    public synchronized boolean isSubscribed(ProductGroup group, AboProduct product, Date start, Date end) {
        if (group == null || product == null) return false;
        for (PendingPurchase p : purchases()) {
            if (!(p instanceof PendingSubscription)) continue;
            PendingSubscription s = (PendingSubscription) p;
            // Group, product (ignoring case) and both days must match; a null start or end matches
            // only a null date on the subscription.
            if (s.getGroupId() == group.getGroupId() && product.getProductId().equalsIgnoreCase(s.getPurchaseKey())
                    && sameDay(start, s.getStartDate()) && sameDay(end, s.getEndDate())) return true;
        }
        return false;
    }

    /** A subscription period the server knows of (or the store restored); it gives access. */
    public synchronized PendingSubscription createSubscription(ProductGroup group, AboProduct product, Date start, Date end,
                                                               String orderId, String gpToken, String originalProduct) {
        // Unlike isSubscribed, group and product must be non-null here.
        PendingSubscription s = new PendingSubscription(product.getProductId(), group.getGroupId(), start, end);
        s.setPurchase(orderId, gpToken, originalProduct, null, null);
        s.setGranted(true);
        purchases().add(s);
        return s;
    }

    /** A bundle period confirmed by the server order. */
    public synchronized void addBundleEntry(ProductGroup group, String productId, int type, Date start, Date end,
                                            String orderId, String gpToken, String originalProduct) {
        PendingSubscription s = new PendingSubscription(productId, group.getGroupId(), start, end);
        // The bundle flag keeps this entry out of clearProducts and lets clearGroups remove it.
        s.bundle = true;
        s.setPurchase(orderId, gpToken, originalProduct, null, null);
        s.setGranted(true);
        purchases().add(s);
    }

    /** A single issue confirmed by the server order. */
    public synchronized void addIssueEntry(PdfDocument issue, String productId, String orderId, String gpToken, String originalProduct) {
        // The purchase starts on the issue's full release date.
        PendingCoupon c = new PendingCoupon(productId, issue.getGroupId(), issue.getId(), issue.getReleaseDateFull());
        c.setPurchase(orderId, gpToken, originalProduct, null, null);
        c.setGranted(true);
        purchases().add(c);
    }

    /** A single issue (or coupon issue) the server reported. */
    public synchronized void addBundleIssue(PdfDocument doc, AboProduct product, String token, String gpToken, String originalProduct) {
        PendingCoupon c = new PendingCoupon(product.getProductId(), doc.getGroupId(), doc.getId(), doc.getReleaseDateFull());
        c.setPurchase(token, gpToken, originalProduct, null, null);
        c.setGranted(true);
        purchases().add(c);
    }

    /** A publication bought in the store that the server could not confirm yet: pending, no access. */
    public synchronized void addIssuePurchase(Publication pub, String orderId, String gpToken, String originalProduct, String amount, String currency) {
        PdfDocument doc = pub.getPdfDocument();
        // Without a PDF document the coupon gets document id 0 and no start date.
        PendingCoupon c = new PendingCoupon(pub.getProductId(), pub.getGroup().getGroupId(), doc == null ? 0 : doc.getId(),
                doc == null ? null : doc.getReleaseDateFull());
        c.setPurchase(orderId, gpToken, originalProduct, amount, currency);
        // setGranted is not called here, unlike addIssueEntry; access comes once applyResult
        // grants it.
        purchases().add(c);
    }

    /** A single issue bought in the store: pending until the server grants it. */
    public synchronized void addSinglePurchase(PdfDocument issue, AboProduct product, String originalProduct, String orderId,
                                               String gpToken, String amount, String currency) {
        PendingCoupon c = new PendingCoupon(product.getProductId(), issue.getGroupId(), issue.getId(), issue.getReleaseDateFull());
        c.setPurchase(orderId, gpToken, originalProduct, amount, currency);
        purchases().add(c);
    }

    /** A probe abo: pending until the server grants it. */
    public synchronized void addProbeAbo(ProductGroup group, AboProduct product, int kind, Date start, String purchaseId,
                                         String gpToken, String originalProduct, String amount, String currency) {
        if (group == null || product == null) return;
        Date from = start == null ? new Date() : start;
        int days = group.getProperties() == null ? 0 : group.getProperties().getProbeaboDays();
        // The group's probe days win; otherwise the product's subscription period, at least 1.
        // With no group days and a period of 30 the abo lasts 30 days; with a period of 0 it lasts
        // 1 day.
        if (days <= 0) days = Math.max(1, product.getSubscriptionPeriod());
        Calendar cal = Calendar.getInstance();
        cal.setTime(from);
        cal.add(Calendar.DAY_OF_YEAR, days);
        PendingSubscription s = new PendingSubscription(product.getProductId(), group.getGroupId(), from, cal.getTime());
        s.setPurchase(purchaseId, gpToken, originalProduct, amount, currency);
        purchases().add(s);
    }

    /** A print abo the server reported; it is confirmed once through the payments API. */
    public synchronized void addPrintAboEntry(ProductGroup group, String aboId, String aboKind, Date start) {
        PdfDocument latest = group.getLatestDocument();
        // The key has the form "PrintAbo." + aboId + "." + aboKind; the place is the group's
        // latest document id, or 0 when it has none.
        PendingPrintAbo p = new PendingPrintAbo("PrintAbo." + aboId + "." + aboKind, group.getGroupId(),
                latest == null ? 0 : latest.getId(), start);
        purchases().add(p);
    }

    public static ProbeParams buildProbeParams(AboProduct product, int kind, PdfDocument doc) {
        // Starts on the document's release date, or now when there is no document or date.
        Date start = doc != null && doc.getReleaseDateFull() != null ? doc.getReleaseDateFull() : new Date();
        return new ProbeParams(kind, start);
    }

    /** Whole calendar months from start to end, at least 1. */
    public static int countPeriods(Date start, Date end) {
        if (start == null || end == null) return 1;
        Calendar a = Calendar.getInstance();
        a.setTime(start);
        Calendar b = Calendar.getInstance();
        b.setTime(end);
        // Counts calendar month boundaries, not days: a start at month index 10 and an end at
        // index 1 a year later give 12 + 1 - 10 = 3, and two dates days apart across a month
        // boundary give 1.
        int months = (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
        // Dates within one month, or an end before the start, still count as 1.
        return Math.max(1, months);
    }

    static void applyOrder(CatalogEntry entry, ServerApi.OrderResult order) {
        if (order == null) return;
        // A null order leaves granted as it was; otherwise granted becomes true only if the order
        // is ok and active.
        entry.setGranted(order.ok && order.isActive());
    }

    /** Drops the server-reported subscriptions (they are filled again from the server). */
    public synchronized void clearProducts() {
        // Runs backwards so removals do not shift unvisited entries; purchases() in the start
        // value ensures the field is non-null for the body.
        for (int i = purchases().size() - 1; i >= 0; i--) {
            PendingPurchase p = purchases.get(i);
            // Pending subscriptions and bundle periods stay, so unreported purchases are not lost.
            if (p instanceof PendingSubscription && !((PendingSubscription) p).bundle && p.isComplete()) purchases.remove(i);
        }
    }

    /** Drops the server-reported single issues. */
    public synchronized void clearIssues() {
        for (int i = purchases().size() - 1; i >= 0; i--) {
            PendingPurchase p = purchases.get(i);
            // Only complete coupons go; pending single issues stay.
            if (p instanceof PendingCoupon && p.isComplete()) purchases.remove(i);
        }
    }

    /** Drops the confirmed bundle periods. */
    public synchronized void clearGroups() {
        for (int i = purchases().size() - 1; i >= 0; i--) {
            PendingPurchase p = purchases.get(i);
            // Only complete bundle periods go; plain subscriptions are left to clearProducts.
            if (p instanceof PendingSubscription && ((PendingSubscription) p).bundle && p.isComplete()) purchases.remove(i);
        }
    }

    /** Forgets the documents marked for removal. */
    public synchronized void clearPages() {
        removalMarks.clear();
    }

    /** Drops the print abos (they are taken over again from the previous list). */
    public synchronized void clearStatus() {
        for (int i = purchases().size() - 1; i >= 0; i--) {
            // Removes every print abo, complete or not.
            if (purchases.get(i) instanceof PendingPrintAbo) purchases.remove(i);
        }
    }

    // ---------------------------------------------------------------- pending accounts

    public synchronized List<PageInfo> getPendingAccounts() {
        // The live list, not a copy.
        return pendingAccounts;
    }

    public synchronized void clearPending() {
        pendingAccounts.clear();
    }

    public synchronized void removeFromPending(PageInfo info) {
        pendingAccounts.remove(info);
    }

    // ---------------------------------------------------------------- documents

    /** A document downloaded without access. */
    public boolean isStale(PdfDocument doc) {
        // True for a null document too, since hasAccess is false then.
        return !hasAccess(doc);
    }

    /** Whether the account has no purchase in the group. */
    public synchronized boolean isNewAccount(ProductGroup group, int accountType) {
        if (group == null) return false;
        for (PendingPurchase p : purchases()) {
            // Only granted purchases count; a pending purchase in the group still leaves the
            // account new.
            if (p.isGranted() && p.getGroupId() == group.getGroupId()) return false;
        }
        return true;
    }

    public synchronized void markForRemoval(PdfDocument doc) {
        if (doc != null) removalMarks.add(doc.getId());
    }

    /** Drops the data kept per document (slot = document id). */
    public synchronized void removeIssues(List<PdfDocument> docs) {
        if (docs == null) return;
        for (PdfDocument d : docs) {
            if (d == null) continue;
            // A document's data lives in the slot numbered by its id; its removal mark goes too,
            // and the file is saved once after the whole list.
            setBlock(d.getId(), null);
            removalMarks.remove(d.getId());
        }
        save();
    }

    public void deleteIssues(List<PdfDocument> docs) {
        removeIssues(docs);
    }

    public ProductGroup getProductGroup(int groupId) {
        AppState state = App.getInstance().getAppState();
        // Null when the app has no state or no remote catalog yet.
        return state == null || state.getRemoteConfig() == null ? null : state.getRemoteConfig().getGroup(groupId);
    }

    public PdfDocument getDocument(int docId) {
        AppState state = App.getInstance().getAppState();
        return state == null || state.getRemoteConfig() == null ? null : state.getRemoteConfig().getDocument(docId);
    }

    // ---------------------------------------------------------------- state

    /** Tells the app that access may have changed. */
    public void notifyReady(AppState state) {
        // notifyReady, update and onStoreReady all only tell App that document access may have
        // changed.
        App.getInstance().notifyDocAccessUpdated();
    }

    public void update(AppState state) {
        notifyReady(state);
    }

    public void onStoreReady(AppState state) {
        notifyReady(state);
    }

    /**
     * One line per active purchase: subscriptions through aboTemplate (group name, start, end),
     * single issues through issueTemplate (document name, release date).
     */
    public synchronized ArrayList<String> getActiveAboDescriptions(Date now, String aboTemplate, String issueTemplate,
                                                                   ProductGroup onlyGroup, String datePattern) {
        ArrayList<String> lines = new ArrayList<>();
        // A new formatter per call with the caller's pattern, so none is shared between threads.
        SimpleDateFormat fmt = new SimpleDateFormat(datePattern);
        for (PendingPurchase p : purchases()) {
            if (!p.isGranted()) continue;
            if (onlyGroup != null && p.getGroupId() != onlyGroup.getGroupId()) continue;
            ProductGroup g = getProductGroup(p.getGroupId());
            String groupName = g == null ? "" : g.getGroupName();
            if (p instanceof PendingSubscription) {
                PendingSubscription s = (PendingSubscription) p;
                // Subscriptions with no end date are skipped; a null now keeps every subscription
                // that has an end date.
                if (s.getEndDate() == null || (now != null && s.getEndDate().before(now))) continue;
                // The abo template gets group name, start (or empty) and end, in that order.
                lines.add(String.format(aboTemplate, groupName,
                        s.getStartDate() == null ? "" : fmt.format(s.getStartDate()), fmt.format(s.getEndDate())));
            } else if (p instanceof PendingCoupon) {
                PdfDocument d = getDocument(((PendingCoupon) p).getDocumentId());
                // The document name falls back to the group name, and the date to the purchase
                // start when the document is not in the catalog; print abos produce no line.
                String name = d == null || d.getName() == null ? groupName : d.getName();
                Date date = d != null ? d.getReleaseDateFull() : p.getStartDate();
                lines.add(String.format(issueTemplate, name, date == null ? "" : fmt.format(date)));
            }
        }
        return lines;
    }

    private static boolean sameDay(Date a, Date b) {
        // Two nulls match; one null never matches a date.
        if (a == null || b == null) return a == b;
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        // Compares year and day of year in the default time zone, so two times on the same local
        // day match whatever their hours.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
