/*
 * Keeps bookmarks as entries in CloudManager's synced key-value store and file list, and turns
 * them into BookmarkItem objects through a replaceable BookmarkFactory. init picks the static
 * singleton that get returns. The main process gets this in-process manager, and other processes
 * get a RemoteBookmarkManager client. Page bookmarks, last-read pages and av_ marks are key-value
 * entries with formatted keys, and other bookmark kinds come from cloud files. Most public methods
 * return a quiet default when CloudManager is not initialized, and they log or print exceptions
 * instead of throwing them. Cloud sync events that matter are relayed on the EventBus as
 * evBookmarksUpdated.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import app.attrs.DateUtils2;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CloudBookmarkManager implements EventListener {

    public static final String TAG = "CBM";

    /**
     * Does nothing unless push is enabled. Otherwise it shuts down any previous singleton, then
     * throws IllegalStateException if offline support is off. The main process, whose process name
     * equals the package name, gets a factory-made manager subscribed to three cloud events. Other
     * processes get a client connected through ctx, and the singleton becomes null if creating or
     * connecting the client fails.
     */
    public static void init(Context ctx) {
        if(!AppConfig.pushEnabled){
            return;
        }

        if (mSingleton != null) {
            mSingleton.shutdown();
        }
        if (!AppConfig.offlineEnabled) {
            throw new IllegalStateException("Cloud bookmark require C.USES_CLOUD = true");
        }

        boolean isMainProcess = (DateUtils2.getCurrentProcess(ctx).processName.equals(ctx.getPackageName()));
        if (isMainProcess) {
            CloudBookmarkManager manager = mFactory.createBookmarkManager();
            EventBus.subscribe("evCloudManagerInitialized", manager);
            EventBus.subscribe("evCloudManagerSync", manager);
            EventBus.subscribe("evCloudManagerFileReady", manager);
            mSingleton = manager;
        } else {
            RemoteBookmarkManager client;
            try {
                client = mFactory.createBookmarkClient();
                client.connect(ctx);
            } catch (Throwable e) {
                e.printStackTrace();
                client = null;
            }

            // The client is stored in the same field as the local manager, so
            // RemoteBookmarkManager is a CloudBookmarkManager subtype and callers of get() cannot
            // tell them apart.
            mSingleton = client;
        }
    }

    public static final String BOOKMARK_KEY_PREFFIX = "bmp_";
    /**
     * Page bookmark keys, e.g. pdfId 42 and stored page 7 give "bmp_42_7".
     */
    public static final String BOOKMARK_KEY_FORMAT = BOOKMARK_KEY_PREFFIX + "%1$s_%2$s";

    public static final String LAST_READ_PDF_KEY = "lrpdf";
    public static final String LAST_READ_PAGE_KEY_PREFFIX = "lrp_";
    /**
     * Last-read key per document, e.g. "lrp_42"; its value is a page number as text.
     */
    public static final String LAST_READ_PAGE_KEY_FORMAT = LAST_READ_PAGE_KEY_PREFFIX + "%1$s";

    /**
     * Unlike the bmp_ and lrp_ keys, av_ keys store rawPageNo without adding one.
     */
    public static final String AV_BOOKMARK_KEY_PREFFIX = "av_";
    public static final String AV_BOOKMARK_KEY_FORMAT = AV_BOOKMARK_KEY_PREFFIX + "%1$s_%2$s_%3$s"; // using pdfId, rawPage, articleId

    /**
     * Field names used by BookmarkItem.toJson.
     */
    public static final String KEY_TYPE = "cbType";
    public static final String KEY_PDF_DOCUMENT_ID = "cbPdfId";
    public static final String KEY_PDF_GROUP_ID = "cbPdfGroupId";
    public static final String KEY_RAW_PAGE_NUMBER = "cbRawPageNo";
    public static final String KEY_ARTICLE_ID = "cbArticleId";
    public static final String KEY_REQUIRE_PDF = "cbRequirePdf";
    public static final String KEY_TIMESTAMP = "cbTimestamp";
    public static final String KEY_RELEASE_DATE = "cbReleaseDate";
    public static final String KEY_PLATFORM = "cbPlatform";
    public static final String KEY_CLOUDKV = "cbCloudKV";
    public static final String KEY_CLOUD_FILE = "cbCloudFile";

    /**
     * Names of entries in a cloud file's metadata; Type and Issueid are the ones read in this
     * class.
     */
    public static final String META_KEY_PAGE_ID = "Pageid";
    public static final String META_KEY_GROUP_ID = "Groupid";
    public static final String META_KEY_PDF_DOCUMENT_ID = "Issueid";
    public static final String META_KEY_ARTICLE_ID = "Articleid";
    public static final String META_KEY_REQUIRE_PDF = "Requireissue";
    public static final String META_KEY_TIMESTAMP = "Timestamp";
    public static final String META_KEY_TYPE = "Type";
    public static final String META_KEY_PLATFORM = "Platform";

    /**
     * Set only by init; it is null before init runs and becomes null when a remote client cannot
     * be created or connected.
     */
    private static CloudBookmarkManager mSingleton = null;
    /**
     * Replaceable through setFactory. init and every conversion read whichever factory is current
     * at call time.
     */
    private static BookmarkFactory mFactory = new BookmarkFactory();

    protected CloudBookmarkManager() {

    }

    public static CloudBookmarkManager get() {
        return mSingleton;
    }

    /**
     * Empty here; init calls it on the previous singleton before replacing it.
     */
    public void shutdown() {
    }

    public static BookmarkFactory getFactory() {
        return mFactory;
    }

    public static void setFactory(BookmarkFactory factory) {
        mFactory = factory;
    }

    /**
     * Pushes local changes through CloudManager, and does nothing when no CloudManager instance
     * exists.
     */
    public void synchronize() {
        if (CloudManager.getInstance() != null) {
            CloudManager.getInstance().uploadChanges();
        }
    }

    protected void fireBookmarksUpdatedEvent() {
        EventBus.post("evBookmarksUpdated", this);
    }

    /**
     * Relays cloud events as one evBookmarksUpdated post. Initialization always fires it. A sync
     * fires it only when values were downloaded or files were listed. A ready file fires it only
     * when its metadata type is cut_out or text_cut, and a missing type counts as bookmark, which
     * does not fire. The method returns true for every event.
     */
    @Override
    public boolean uiEvent(String evName, Object e) {
        boolean fire = true;

        if (evName.equals("evCloudManagerInitialized")) {

        } else if (evName.equals("evCloudManagerSync")) {
            SyncTask task = (SyncTask) e;
            if (task.valuesDownloaded || task.filesListed) {

            } else {
                fire = false;
            }
        } else if (evName.equals("evCloudManagerFileReady")) {
            CloudFile cloudFile = (CloudFile) e;
            String bookmarkType = cloudFile.metadata.optString(META_KEY_TYPE, "bookmark");

            if (bookmarkType.equals("cut_out") || bookmarkType.equals("text_cut")) {

            } else {
                fire = false;
            }
        } else {
            fire = false;
        }

        if (fire) {
            fireBookmarksUpdatedEvent();
        }

        return true;
    }


    /**
     * Reads the stored page and subtracts one, e.g. stored "8" gives 7. Returns -1 when nothing is
     * stored, and 0 when the cloud is not initialized or the value cannot be parsed.
     */
    public int getLastReadRawPageIdx(int pdfId) {
        if (!CloudManager.isInitialized()) {
            return 0;
        }

        try {
            String lastReadPageKey = String.format(LAST_READ_PAGE_KEY_FORMAT, pdfId);
            CloudKeyValue lastReadPage = CloudManager.getInstance().getValue(lastReadPageKey);
            if (lastReadPage == null) {
                return -1;
            }

            int test = Integer.parseInt(lastReadPage.getValue());
            return --test;
        } catch (Throwable e) {
            Log.e(TAG, "getLastReadPage", e);
        }
        return 0;
    }

    /**
     * Stores rawPageNo plus one, e.g. 7 is saved as "8" under "lrp_<pdfId>", so
     * getLastReadRawPageIdx gives back 7.
     */
    public void setLastReadPage(int pdfId, int rawPageNo) {
        if (!CloudManager.isInitialized()) {
            return;
        }

        try {
            ++rawPageNo;
            String lastReadPageKey = String.format(LAST_READ_PAGE_KEY_FORMAT, pdfId);
            CloudManager.getInstance().addValue(lastReadPageKey, Integer.toString(rawPageNo));
        } catch (Throwable e) {
            Log.e(TAG, "setLastReadPage", e);
        }
    }

    /**
     * Saves the factory's app timestamp, as text, under the av_ key built from all three
     * arguments.
     */
    public void setAvBookmark(int pdfId, int rawPageNo, String articleId) {
        if (!CloudManager.isInitialized()) {
            return;
        }

        try {
            String bookmarkKey = String.format(AV_BOOKMARK_KEY_FORMAT, pdfId, rawPageNo, articleId);
            CloudManager.getInstance().addValue(bookmarkKey, Long.toString(mFactory.getAppTimestamp()));
        } catch (Throwable e) {
            Log.e(TAG, "setAvBookmark", e);
        }
    }

    public boolean hasAvBookmark(int pdfId, int rawPageNo, String articleId) {
        if (!CloudManager.isInitialized()) {
            return false;
        }

        try {
            String bookmarkKey = String.format(AV_BOOKMARK_KEY_FORMAT, pdfId, rawPageNo, articleId);
            CloudKeyValue existing = CloudManager.getInstance().getValue(bookmarkKey);
            // A deleted entry stays in the store with its flag set, so the flag must be checked as
            // well as null.
            return (existing != null && existing.deleted == false);
        } catch (Throwable e) {
            Log.e(TAG, "hasAvBookmark", e);
        }

        return false;
    }

    /**
     * Marks the entry deleted instead of taking it out of the store; a missing key is ignored.
     */
    public void unsetAvBookmark(int pdfId, int rawPageNo, String articleId) {
        if (!CloudManager.isInitialized()) {
            return;
        }

        try {
            String bookmarkKey = String.format(AV_BOOKMARK_KEY_FORMAT, pdfId, rawPageNo, articleId);
            CloudKeyValue existing = CloudManager.getInstance().getValue(bookmarkKey);
            if (existing != null) {
                existing.markDeleted();
            }
        } catch (Throwable e) {
            Log.e(TAG, "unsetAvBookmark", e);
        }
    }

    /**
     * The key uses rawPageNo plus one, e.g. page 3 of pdf 42 is stored as "bmp_42_4" with the app
     * timestamp as its value.
     */
    public void setBookmark(int pdfId, int groupId, Date releaseDate, int rawPageNo) {
        if (!CloudManager.isInitialized()) {
            return;
        }

        try {
            ++rawPageNo;
            String bookmarkKey = String.format(BOOKMARK_KEY_FORMAT, pdfId, rawPageNo);
            CloudManager.getInstance().addValue(bookmarkKey, Long.toString(mFactory.getAppTimestamp()));
        } catch (Throwable e) {
            Log.e(TAG, "setBookmark", e);
        }
    }

    /**
     * Applies the same plus-one offset as setBookmark so the keys match; dropping it on either
     * side would make every lookup miss.
     */
    public boolean hasBookmark(int pdfId, int rawPageNo) {
        if (!CloudManager.isInitialized()) {
            return false;
        }

        try {
            ++rawPageNo;
            String bookmarkKey = String.format(BOOKMARK_KEY_FORMAT, pdfId, rawPageNo);
            CloudKeyValue existing = CloudManager.getInstance().getValue(bookmarkKey);
            return (existing != null && existing.deleted == false);
        } catch (Throwable e) {
            Log.e(TAG, "hasBookmark", e);
        }

        return false;
    }

    /**
     * Uses the same plus-one key as setBookmark and marks the entry deleted; a missing key is
     * ignored.
     */
    public void unsetBookmark(int pdfId, int rawPageNo) {
        if (!CloudManager.isInitialized()) {
            return;
        }

        try {
            ++rawPageNo;
            String bookmarkKey = String.format(BOOKMARK_KEY_FORMAT, pdfId, rawPageNo);
            CloudKeyValue toRemove = CloudManager.getInstance().getValue(bookmarkKey);
            if (toRemove != null) {
                toRemove.markDeleted();
            }
        } catch (Throwable e) {
            Log.e(TAG, "unsetBookmark", e);
        }
    }

    /**
     * Lists bookmarks whether readable or not, then removes each listed one whose pdfId matches.
     * Any error ends the loop silently.
     */
    public void removeAllForPdf(int pdfId) {
        if (!CloudManager.isInitialized()) {
            return;
        }

        try {
            List<BookmarkItem> all = getAllBookmarks(false);
            BookmarkItem b;
            for (int i = 0, length = all.size(); i < length; i++) {
                b = all.get(i);
                if (b.pdfId == pdfId) {
                    this.removeBookmark(b);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Converts every key-value and every cloud file through the factory. It skips items the
     * factory rejects, items without a page or whose page has no group, and, when
     * excludeWithoutPdf is true, items whose issue download is not readable. The combined list is
     * sorted newest timestamp first. On an error, what was collected so far is returned unsorted.
     */
    public List<BookmarkItem> getAllBookmarks(boolean excludeWithoutPdf) {
        ArrayList<BookmarkItem> result = new ArrayList<BookmarkItem>();

        if (!CloudManager.isInitialized()) {
            return result;
        }

        try {
            List<CloudKeyValue> values = CloudManager.getInstance().getValues();
            for (CloudKeyValue v : values) {
                BookmarkItem item = mFactory.fromKeyValue(v);
                if (item == null) {
                    continue;
                }

                if (item.page == null || item.page.getGroup() == null) {
                    // no 'pdf' download for this pdf, skipping...
                    continue;
                }

                if (excludeWithoutPdf && !item.isReadable()) {
                    continue;
                }

                result.add(item);
            }

            List<CloudFile> files = CloudManager.getInstance().getFiles();
            for (CloudFile f : files) {

                BookmarkItem item = mFactory.bookmarkFromCloudFile(f);
                if (item == null) {
                    continue;
                }

                if (item.page == null || item.page.getGroup() == null) {
                    // no 'pdf' download for this pdf, skipping...
                    continue;
                }

                if (excludeWithoutPdf && !item.isReadable()) {
                    continue;
                }

                result.add(item);
            }

            if (result.size() > 1) {
                Collections.sort(result, new BookmarkDateComparator());
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Tries the id first as a key-value key, then as a cloud file name. Unlike getAllBookmarks, it
     * does not drop items without a page. The files map is read while holding the CloudManager
     * lock, which addBookmark also holds when writing to it.
     */
    public BookmarkItem getBookmarkById(String bookmarkId) {
        if (!CloudManager.isInitialized()) {
            return null;
        }

        try {
            CloudKeyValue v = CloudManager.getInstance().getValue(bookmarkId);
            if (v != null) {
                return mFactory.fromKeyValue(v);
            }

            CloudFile f = null;
            synchronized (CloudManager.getInstance()) {
                f = CloudManager.getInstance().files.get(bookmarkId);
            }

            if (f != null) {
                return mFactory.bookmarkFromCloudFile(f);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Groups the getAllBookmarks result by pdfId. Each list keeps the newest-first order because
     * items are appended in sorted order.
     */
    public SparseArray<List<BookmarkItem>> getBookmarksByPdf(boolean excludeWithoutData) {
        SparseArray<List<BookmarkItem>> result = new SparseArray<List<BookmarkItem>>();
        List<BookmarkItem> bks = null;

        List<BookmarkItem> all = this.getAllBookmarks(excludeWithoutData);
        BookmarkItem b;

        for (int i = 0, length = all.size(); i < length; i++) {
            b = all.get(i);
            bks = result.get(b.pdfId);

            if (bks == null) {
                bks = new ArrayList<BookmarkItem>();
                result.put(b.pdfId, bks);
            }

            bks.add(b);
        }

        return result;
    }

    /**
     * Builds the item from contentString through the factory, writes its content to the cloud
     * file's local path, then registers it with addBookmark. The factory's result must carry a
     * cloud file.
     */
    public boolean setArticleBookmark(int pdfId, int groupId, Date releaseDate, int rawPageNo, String articleId, String contentString) {

        BookmarkItem item = null;

        try {
            item = mFactory.articleFromString(pdfId, groupId, releaseDate, rawPageNo, articleId, contentString);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        item.saveContentTo(item.cloudFile.getLocalFile().getAbsolutePath());

        return addBookmark(item);
    }

    /**
     * Removes the first text_article match on both pdfId and articleId, searching newest first,
     * and reports whether one was found.
     */
    public boolean unsetArticleBookmark(int pdfId, String articleId) {

        List<BookmarkItem> all = this.getAllBookmarks(false);

        if (all == null) {
            return false;
        }

        BookmarkItem b;

        for (int i = 0; i < all.size(); i++) {

            b = all.get(i);

            if (b.type.equals("text_article")) {
                if (b.pdfId == pdfId && b.articleId.equals(articleId)) {
                    b.remove();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same search as the two-argument unsetArticleBookmark, without removing anything.
     */
    public boolean hasArticleBookmark(int pdfId, String articleId) {
        List<BookmarkItem> all = this.getAllBookmarks(false);

        if (all == null) {
            return false;
        }

        BookmarkItem b;

        for (int i = 0; i < all.size(); i++) {

            b = all.get(i);

            if (b.type.equals("text_article")) {
                if (b.pdfId == pdfId && b.articleId.equals(articleId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Matches on articleId alone, so the newest text_article for that article in any document is
     * the one removed.
     */
    public boolean unsetArticleBookmark(String articleId) {


        List<BookmarkItem> all = this.getAllBookmarks(false);

        if (all == null) {
            return false;
        }

        BookmarkItem b;

        for (int i = 0; i < all.size(); i++) {

            b = all.get(i);

            if (b.type.equals("text_article")) {
                if (b.articleId.equals(articleId)) {
                    b.remove();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same search as the one-argument unsetArticleBookmark, without removing anything.
     */
    public boolean hasArticleBookmark(String articleId) {
        List<BookmarkItem> all = this.getAllBookmarks(false);

        if (all == null) {
            return false;
        }

        BookmarkItem b;

        for (int i = 0; i < all.size(); i++) {

            b = all.get(i);

            if (b.type.equals("text_article")) {
                if (b.articleId.equals(articleId)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Selects entries by key prefix: "bmp_<pdfId>_" and "av_<pdfId>_" keys are converted and every
     * other key is skipped. Cloud files are kept when their Issueid metadata equals the pdfId as
     * text, and a missing Issueid counts as "-1". Items without a page or group are dropped,
     * readability is not checked, and the result is sorted newest first.
     */
    public List<BookmarkItem> getBookmarksForPdf(int pdfId) {
        ArrayList<BookmarkItem> result = new ArrayList<BookmarkItem>();

        if (!CloudManager.isInitialized()) {
            return result;
        }

        try {
            String pdfIdString = Integer.toString(pdfId);
            // The trailing underscore keeps pdf 4 from matching pdf 41, e.g. "bmp_41_3" does not
            // start with "bmp_4_".
            String bookmarkKeyPrefix = BOOKMARK_KEY_PREFFIX + pdfIdString + "_";

            List<CloudKeyValue> values = CloudManager.getInstance().getValues();
            for (CloudKeyValue v : values) {
                BookmarkItem item = null;

                if (v.key.startsWith(bookmarkKeyPrefix)) {
                    item = mFactory.fromKeyValue(v);
                    if (item == null) {
                        continue;
                    }

                    if (item.page == null || item.page.getGroup() == null) {
                        // no 'pdf' download for this pdf, skipping...
                        continue;
                    }

                } else if (v.key.startsWith(AV_BOOKMARK_KEY_PREFFIX)) {
                    String avString = AV_BOOKMARK_KEY_PREFFIX + pdfIdString + "_";
                    if (!v.key.startsWith(avString)) {
                        continue;
                    }

                    item = mFactory.fromKeyValue(v);
                    if (item == null) {
                        continue;
                    }

                    if (item.page == null || item.page.getGroup() == null) {
                        // no 'pdf' download for this pdf, skipping...
                        continue;
                    }
                } else {
                    continue;
                }

                result.add(item);
            }

            List<CloudFile> files = CloudManager.getInstance().getFiles();
            for (CloudFile cloudFile : files) {

                if (!pdfIdString.equals(cloudFile.metadata.optString(META_KEY_PDF_DOCUMENT_ID, "-1"))) {
                    continue;
                }

                BookmarkItem item = mFactory.bookmarkFromCloudFile(cloudFile);

                if (item == null) {
                    continue;
                }

                if (item.page == null || item.page.getGroup() == null) {
                    // no 'pdf' download for this pdf, skipping...
                    continue;
                }

                result.add(item);
            }

            if (result.size() > 1) {
                Collections.sort(result, new BookmarkDateComparator());
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Puts the item's cloud file and its key-value, whichever are present, into CloudManager's
     * maps under the name or key. Returns true if at least one was present, and false when neither
     * is or the cloud is not initialized.
     */
    public boolean addBookmark(BookmarkItem item) {

        if (!CloudManager.isInitialized()) {
            return false;
        }

        boolean result = false;

        if (item.cloudFile != null) {

            CloudManager manager = CloudManager.getInstance();

            // a new cut-out or text brings its content, which goes to the file's local copy
            if (item.content != null) {
                item.saveContentTo(item.cloudFile.getLocalFile().getAbsolutePath());
            }

            // The lock is held on the CloudManager instance because getBookmarkById reads this map
            // under the same lock.
            synchronized (manager) {
                manager.files.put(item.cloudFile.name, item.cloudFile);
            }

            result = true;
        }

        if (item.cloudKv != null) {

            CloudManager manager = CloudManager.getInstance();

            synchronized (manager) {
                manager.values.put(item.cloudKv.key, item.cloudKv);
            }

            result = true;
        }

        return result;

    }

    /**
     * Key-value entries are only marked deleted, so they stay in the store and lookups must test
     * the flag. A cloud file only has its local copy deleted through deleteLocal.
     */
    public void removeBookmark(BookmarkItem item) {
        if (!CloudManager.isInitialized()) {
            return;
        }

        if (item.cloudKv != null) {
            item.cloudKv.markDeleted();
        }

        if (item.cloudFile != null) {
            item.cloudFile.deleteLocal();
        }
    }
}
