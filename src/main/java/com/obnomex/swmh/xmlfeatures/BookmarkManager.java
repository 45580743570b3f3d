/*
 * Keeps the user's bookmarks, page thumbnails and article markers, as files in a cache directory
 * and keeps them in step with a server list. Local changes go into two JSON queues in shared
 * preferences, "itemsToAdd" and "itemsToRemove". AddTask and RemoveTask post these queues on a
 * single-thread executor and, through syncOrDelay, either go on at once or try again a minute
 * later. Once both queues are empty, UpdateTask fetches the server list into "platformItems" and
 * creates files for bookmarks that are missing locally. loadEntries and UpdateTask compare the
 * entries against a merged view: the server list plus pending adds minus pending removals.
 * Bookmarks are matched on document, page and article id, with article 0 for page bookmarks.
 */
package com.obnomex.swmh.xmlfeatures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.cache.PageGroup;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.swmh.PNPApp;
import com.obnomex.util.HttpRequests;

import de.tortador.pnpdigital.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on PageCache, whose entries, groups, directory and shared instance are used throughout.
 * Wherever entries is iterated here, the code locks it first, and callers that change entries
 * should do the same.
 */
@SuppressLint("NewApi")
public class BookmarkManager extends PageCache {

    /**
     * Must run before any other method, because appContext is read by every preferences access and
     * getInstance3 returns the instance stored here. The instance is published before setup runs,
     * so it is visible even if setup returns false.
     */
    public static boolean init(Context context) {
        appContext = context;
        final File root = context.getExternalFilesDir(null);
        BookmarkManager bookmarkManager = new BookmarkManager();
        instance = bookmarkManager;
        // The directory is ".bookmarks" under the app's external files root, and the third
        // argument is 204800 (200 * 1024). The return value of setup is passed straight back to
        // the caller.
        return bookmarkManager.setup(root, ".bookmarks", 200 * 1024);
    }

    /**
     * Receives an entry once ThumbnailTask has rewritten its file. The call arrives from
     * onProgressUpdate, so it runs on the main thread.
     */
    public interface BookmarkUpdateListener {
        void onBookmarkUpdated(CacheEntry cacheEntry);
    }

    /**
     * Static, so the static preference helpers can reach shared preferences without an instance.
     * It is set only by init.
     */
    private static Context appContext;
    /**
     * Entries deleted locally whose ids have not yet been handed to a RemoveTask. onChanged drains
     * the list and clears it.
     */
    private List<CacheEntry> pendingRemovals;
    /**
     * Non-null from the moment a list fetch is scheduled until its onPostExecute runs.
     * syncPendingChanges and RemoveTask check it, so at most one fetch is queued at a time.
     */
    UpdateTask updateTask = null;

    /**
     * The listeners are weak keys, so a listener that is no longer referenced elsewhere drops out
     * without being unregistered. The map is locked while it is read.
     */
    private WeakHashMap<BookmarkUpdateListener, Void> listeners = new WeakHashMap<>();

    /**
     * The AddTask and RemoveTask callbacks pass true only when the server answered "ok". In that
     * case the next sync step runs at once. In every other case, including a null result, a
     * RefreshTask for this manager is scheduled 60000 ms (one minute) later on a new Timer.
     */
    static void syncOrDelay(BookmarkManager manager, boolean delayed) {

        if (delayed) {
            manager.syncPendingChanges();
        } else {
            new Timer().schedule(new RefreshTask(manager), 60000);
        }
    }

    /**
     * Calls each listener in turn while the listener map is locked.
     */
    static void notifyBookmarkUpdated(BookmarkManager manager, CacheEntry item) {
        Log.d("Merkzettel", "notifyBookmarkUpdatedListeners " + item.toString());
        synchronized (manager.listeners) {
            // The keys are copied into a list first, so a listener callback cannot change the map
            // while it is being iterated.
            ArrayList<BookmarkUpdateListener> optListeners = new ArrayList<>();
            for (BookmarkUpdateListener b : manager.listeners.keySet()) {
                optListeners.add(b);
            }
            for (BookmarkUpdateListener b : optListeners) {
                b.onBookmarkUpdated(item);
            }
        }
    }

    /**
     * Turns one server bookmark object, as enriched by UpdateTask with "issueDict" and "document",
     * into a local file and entry. It returns null when the article marker file cannot be written.
     */
    static CacheEntry createBookmarkFromJson(BookmarkManager manager, JSONObject newObj) {
        CacheEntry newItem = null;
        int articleId = newObj.optInt("article");
        int documentId = newObj.optInt("document");
        int pageNo = newObj.optInt("page");
        // The "groupId" of issueDict becomes the first part of the file name, the same position
        // that themeId fills in addArticleBookmark.
        int issueId = newObj.optJSONObject("issueDict").optInt("groupId");
        long tsOriginal = newObj.optJSONObject("issueDict").optLong("release_date_full_ts");
        long tsInMillis = tsOriginal;
        // The timestamp is in seconds, so it is scaled to milliseconds. Formatting it as
        // "dd/MM/yy" and parsing it back drops the time of day in the default time zone. For
        // example, 1000 s becomes 1000000 ms and is then cut back to the start of its day. If
        // parsing fails, the raw seconds value is used as it stands.
        try {
            Date tsDate = new Date(tsOriginal * 1000);
            SimpleDateFormat original = new SimpleDateFormat("dd/MM/yy");
            tsInMillis = original.parse(original.format(tsDate)).getTime();
        } catch (ParseException ex) {
            //ignore
        }
        File destination = null;
        // An article bookmark file holds only the article id as one int. createEntry recognizes a
        // file whose single int equals the id encoded in its name.
        if (articleId > 0) {
            DataOutputStream out = null;
            FileOutputStream oStream = null;
            String bookmarkKey = BookmarkManager.buildFileName(issueId, documentId, tsInMillis, pageNo, articleId);
            File destinationTmp = new File(manager.directory, bookmarkKey);
            try {
                oStream = new FileOutputStream(destinationTmp);
                out = new DataOutputStream(oStream);
                out.writeInt(articleId);
                destination = destinationTmp;
            } catch (Throwable ex) {
                destination = null;
            } finally {
                try {
                    oStream.close();
                    out.close();
                } catch (Throwable ignored) {
                }
            }
        } else {
            // A page bookmark starts as an empty file. A zero length marks it as missing, so
            // syncBookmarks later downloads its thumbnail into it. A createNewFile failure is
            // ignored, and the entry is still created.
            String fileName = BookmarkManager.formatEntryName(issueId, documentId, tsInMillis, pageNo);
            destination = new File(manager.directory, fileName);
            try {
                destination.createNewFile();
            } catch (IOException e) {
                //ignore
            }
        }

        // The destination is null only when writing the article marker failed.
        if (destination != null) {
            newItem = manager.createEntry(destination);
        }
        return newItem;
    }

    /**
     * Each number is written in base 36 and joined with underscores after a leading dot. For
     * example, (10, 36, 0, 3, 35) gives ".a_10_0_3_z". createEntry relies on exactly five parts
     * and reads the fifth as the article id.
     */
    public static String buildFileName(int issueId, int documentId, long tsInMMillis, int pageNr, int articleId) {
        return String.format(".%1$s_%2$s_%3$s_%4$s_%5$s", Integer.toString(issueId, 36), Integer.toString(documentId, 36), Long.toString(tsInMMillis, 36), Integer.toString(pageNr, 36), Integer.toString(articleId, 36));
    }

    /**
     * Scans entries for an ArticleBookmark with the same page id, variant (page number) and
     * article id. It returns false when entries is null or no entry matches.
     */
    public boolean hasArticleBookmark(int documentId, int pageNr, int articleId) {
        if (entries == null) {
            return false;
        } else {
            synchronized (entries) {
                Iterator iterator = entries.iterator();

                CacheEntry entry;
                // The loop exits with false when the iterator runs out, and with true at the first
                // entry for which every condition in the while clause fails.
                do {
                    if (!iterator.hasNext()) {
                        return false;
                    }

                    entry = (CacheEntry) iterator.next();
                } while (!(entry instanceof ArticleBookmark) || entry.getPageId() != documentId || entry.getVariant() != pageNr || ((ArticleBookmark) entry).articleId != articleId);

                return true;
            }
        }
    }

    /**
     * Casts the shared PageCache instance, which init set to a BookmarkManager.
     */
    public static BookmarkManager getInstance3() {
        return (BookmarkManager) instance;
    }

    /**
     * Returns the merged view used for comparison: the stored server list plus queued adds that
     * are not already in it, minus anything queued for removal. While no list has ever been
     * stored, it returns an empty array and the queues are ignored. A stored value that does not
     * parse is treated as an empty list, so the pending adds alone remain.
     */
    private synchronized JSONArray getPlatformItems() {
        JSONArray items;
        SharedPreferences prefs = appContext.getSharedPreferences("Merkzettels",
                Context.MODE_MULTI_PROCESS);
        String itemsString = prefs.getString("platformItems", null);
        if (itemsString != null) {
            JSONArray platformItems = null;
            try {
                JSONArray jsonArray = new JSONArray(itemsString);
                platformItems = jsonArray;
            } catch (JSONException ex) {
                platformItems = new JSONArray();
            }
            // Adds are merged before removals are excluded, so an item in both queues is left out
            // of the result.
            JSONArray itemsToRemove = getItemsToRemove();
            JSONArray itemsToAdd = getItemsToAdd();
            items = excludeItems(mergeItems(platformItems, itemsToAdd), itemsToRemove);
        } else {
            items = new JSONArray();
        }
        return items;
    }

    /**
     * Reads the removal queue and returns a new empty array when it is absent or does not parse.
     * It is static synchronized, so it locks the class rather than an instance.
     */
    private synchronized static JSONArray getItemsToRemove() {
        JSONArray items;
        SharedPreferences prefs = appContext.getSharedPreferences("Merkzettels",
                Context.MODE_MULTI_PROCESS);
        String itemsString = prefs.getString("itemsToRemove", null);
        if (itemsString != null) {
            try {
                JSONArray jsonArray = new JSONArray(itemsString);
                items = jsonArray;
            } catch (JSONException ex) {
                items = new JSONArray();
            }
        } else {
            items = new JSONArray();
        }
        return items;
    }

    /**
     * Produces the queue and match key for an entry: "document" from getPageId, "page" from
     * getVariant, and "article" set to the article id or 0. It returns null if building the object
     * throws.
     */
    private static JSONObject toJson(CacheEntry item) {
        JSONObject res = new JSONObject();
        try {
            int documentId = item.getPageId();
            int pageNr = item.getVariant();
            res.put("document", documentId);
            res.put("page", pageNr);

            if (item instanceof ArticleBookmark) {
                int articleId = ((ArticleBookmark) item).articleId;
                res.put("article", articleId);
            } else res.put("article", 0);
        } catch (Throwable ex) {
            res = null;
        }
        return res;
    }

    /**
     * Records one local add or removal in the persistent queues. The two are kept so that the
     * opposite queue no longer holds the same item. Only the first matching queue entry is
     * considered in each array. Preferences are written only when something changed.
     */
    public static void updatePendingChanges(CacheEntry removedItem, boolean add) {

        JSONArray itemsToAdd = getItemsToAdd();
        JSONArray itemsToRemove = getItemsToRemove();

        JSONObject obj = BookmarkManager.toJson(removedItem);
        int objectInAddIndex = -1;
        int objectInRemoveIndex = -1;

        Log.d("Merkzettel", "pendingItemsAdd before " + itemsToAdd.toString());
        Log.d("Merkzettel", "pendingItemsRemove before " + itemsToRemove.toString());

        // Items match when document, page and article agree. optInt gives 0 for missing keys, so a
        // missing "article" matches a page bookmark.
        for (int i = 0; i < itemsToAdd.length(); i++) {
            JSONObject item = itemsToAdd.optJSONObject(i);
            if (item != null) {
                if (item.optInt("document") == obj.optInt("document") && item.optInt("page") == obj.optInt("page") && item.optInt("article") == obj.optInt("article")) {
                    objectInAddIndex = i;
                    break;
                }
            }
        }

        for (int i = 0; i < itemsToRemove.length(); i++) {
            JSONObject item = itemsToRemove.optJSONObject(i);
            if (item != null) {
                if (item.optInt("document") == obj.optInt("document") && item.optInt("page") == obj.optInt("page") && item.optInt("article") == obj.optInt("article")) {
                    objectInRemoveIndex = i;
                    break;
                }
            }
        }

        Log.d("Merkzettel", "objectInAddIndex " + objectInAddIndex);

        Log.d("Merkzettel", "objectInRemoveIndex " + objectInRemoveIndex);
        boolean addChanged = false;
        boolean removeChanged = false;
        try {
            // An add is appended unless it is already queued, and any queued removal of the same
            // item is cancelled.
            if (add) {
                if (objectInAddIndex == -1) {
                    addChanged = true;
                    itemsToAdd.put(obj);
                }
                if (objectInRemoveIndex != -1) {
                    // The slot is set to null instead of being removed, so the indexes found above
                    // stay valid. The copy step below drops the null slots.
                    itemsToRemove.put(objectInRemoveIndex, null);
                    removeChanged = true;
                }

            } else {

                // A removal is always queued unless it is already present, even when it only
                // cancels an add that was never sent, and any queued add of it is dropped. For
                // example, with add queue [{document 5, page 2, article 0}], removing that item
                // writes an add queue of [] and a removal queue that holds it.
                if (objectInRemoveIndex == -1) {
                    removeChanged = true;
                    itemsToRemove.put(obj);

                }
                //clean from itemsToAdd
                if (objectInAddIndex != -1) {
                    itemsToAdd.put(objectInAddIndex, null);
                    addChanged = true;
                }
            }
        } catch (JSONException ex) {
            //ignore
        }
        Log.d("Merkzettel", "addChanged " + addChanged);
        Log.d("Merkzettel", "removeChanged " + removeChanged);
        if (addChanged || removeChanged) {

            SharedPreferences.Editor editor = null;

            editor = appContext.getSharedPreferences("Merkzettels",
                    Context.MODE_MULTI_PROCESS).edit();

            if (addChanged) {
                // Only JSON objects are copied, which drops the slots set to null above before the
                // string is stored.
                JSONArray copy = new JSONArray();
                for (int i = 0; i < itemsToAdd.length(); i++) {
                    JSONObject item = itemsToAdd.optJSONObject(i);
                    if (item != null) copy.put(item);
                }
                String itemsToAddString = copy.toString();
                Log.d("Merkzettel", "pendingItemsAdd itemsToAddString " + itemsToAddString);
                editor.putString("itemsToAdd", itemsToAddString);
            }
            if (removeChanged) {
                JSONArray copy = new JSONArray();
                for (int i = 0; i < itemsToRemove.length(); i++) {
                    JSONObject item = itemsToRemove.optJSONObject(i);
                    if (item != null) copy.put(item);
                }
                String itemsToRemoveString = copy.toString();
                Log.d("Merkzettel", "pendingItemsRemove itemsToRemoveString " + itemsToRemoveString);
                editor.putString("itemsToRemove", itemsToRemoveString);
            }
            // commit writes synchronously, so the queues are on disk before the tasks started next
            // read them.
            editor.commit();
        }
        Log.d("Merkzettel", "pendingItemsAdd after " + itemsToAdd.toString());
        Log.d("Merkzettel", "pendingItemsRemove after " + itemsToRemove.toString());

    }

    /**
     * Uploads pending changes first. The server list is fetched only once both queues are empty
     * (or by RemoveTask while the list is not known), so a fetch never overwrites changes that
     * have not been sent. The add and remove tasks call
     * back through syncOrDelay until that happens. The updateTask field keeps to one fetch in
     * flight.
     */
    public void syncPendingChanges() {
        JSONArray itemsToAdd = getItemsToAdd();
        JSONArray itemsToRemove = getItemsToRemove();
        Log.d("Merkzettel", "checkPendingItemsOrUpdate " + itemsToAdd.toString() + " " + itemsToRemove.toString());
        // Both tasks are passed null, so each one works only from its stored queue. They run one
        // after the other on the single executor.
        if (itemsToAdd.length() > 0) {
            Log.d("Merkzettel", "performAddMerkzettels");
            startAddTask(null);
        }
        if (itemsToRemove.length() > 0) {
            Log.d("Merkzettel", "performRemoveMerkzettels");
            startRemoveTask(null);
        }
        // The fetch is also skipped when no bookmarks URL is configured, so updateTask stays null.
        if (itemsToAdd.length() == 0 && itemsToRemove.length() == 0) {
            if (updateTask == null) {
                String url = getBookmarksUrl();
                if (url != null) {
                    updateTask = new UpdateTask();
                    updateTask.executeOnExecutor(executor, new Void[0]);
                }
            }
        }
    }

    /**
     * Copies every object of the stored array, then appends each pending object that has no
     * document, page and article match in the stored array. Duplicates within the pending array
     * are not merged with each other. Null slots in either array are skipped.
     */
    private static JSONArray mergeItems(JSONArray storedArray, JSONArray pendingArray) {
        JSONArray res = new JSONArray();

        for (int i = 0; i < storedArray.length(); i++) {
            JSONObject item = storedArray.optJSONObject(i);
            if (item != null) res.put(item);
        }
        for (int i = 0; i < pendingArray.length(); i++) {
            JSONObject newObj = pendingArray.optJSONObject(i);

            if (newObj != null) {
                boolean found = false;
                for (int j = 0; j < storedArray.length(); j++) {
                    JSONObject oldObj = storedArray.optJSONObject(j);

                    if (oldObj != null) {
                        if (newObj.optInt("document") == oldObj.optInt("document") && newObj.optInt("page") == oldObj.optInt("page") && newObj.optInt("article") == oldObj.optInt("article")) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    res.put(newObj);
                }
            }
        }
        return res;
    }

    /**
     * Keeps each stored object that has no document, page and article match in the removal array.
     * For example, stored [{5,2,0}, {7,1,3}] with removals [{7,1,3}] gives [{5,2,0}].
     */
    private static JSONArray excludeItems(JSONArray storedArray, JSONArray toRemoveArray) {
        JSONArray res = new JSONArray();

        for (int i = 0; i < storedArray.length(); i++) {
            JSONObject newObj = storedArray.optJSONObject(i);

            if (newObj != null) {
                boolean found = false;
                for (int j = 0; j < toRemoveArray.length(); j++) {
                    JSONObject oldObj = toRemoveArray.optJSONObject(j);
                    if (oldObj != null) {
                        if (newObj.optInt("document") == oldObj.optInt("document") && newObj.optInt("page") == oldObj.optInt("page") && newObj.optInt("article") == oldObj.optInt("article")) {
                            found = true;
                            break;
                        }
                    }

                }
                if (!found) {
                    res.put(newObj);
                }
            }
        }
        return res;
    }

    /**
     * Without a configured bookmarks URL nothing is scheduled, and the queue stays stored for a
     * later run.
     */
    private void startRemoveTask(Collection<CacheEntry> markedItems) {
        String url = getBookmarksUrl();
        if (url == null) {
            return;
        }
        new RemoveTask(markedItems).executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Without a configured bookmarks URL nothing is scheduled. Callers have already queued the
     * item, so it is sent later.
     */
    private void startAddTask(CacheEntry markedItem) {
        String url = getBookmarksUrl();
        if (url == null) {
            return;
        }
        new AddTask(markedItem).executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Refreshes content that is missing locally. Article bookmarks are handed to
     * ArticleManager.updateArticles. Page bookmarks whose file is absent or empty get their
     * thumbnail URL from the merged list, and those URLs are downloaded together by one
     * ThumbnailTask.
     */
    public void syncBookmarks(Collection<CacheEntry> items, boolean forceUpdate) {
        ArrayList<Article> articles = new ArrayList<>();

        ArrayList<CacheEntry> pdfs = new ArrayList<>();
        for (CacheEntry item : items) {

            if (item instanceof ArticleBookmark) {
                articles.add(((ArticleBookmark) item).article);
            } else pdfs.add(item);
        }

        if (articles.size() > 0) {
            ArticleManager.getInstance().updateArticles(articles, forceUpdate);
        }
        if (pdfs.size() > 0) {
            HashMap<String, CacheEntry> pdfsMap = new HashMap<>();

            JSONArray storedItems = getPlatformItems();
            for (CacheEntry item : pdfs) {
                File destination = item.getFile();
                // Page bookmarks whose files already have content are skipped, so only missing
                // thumbnails are downloaded.
                if (destination == null || !destination.exists() || destination.length() <= 0) {
                    int documentId = item.getPageId();
                    int pageNr = item.getVariant();
                    for (int i = 0; i < storedItems.length(); i++) {
                        JSONObject newObj = storedItems.optJSONObject(i);

                        if (newObj != null) {
                            int articleId = newObj.optInt("article");
                            int groupDocumentId = newObj.optInt("document");
                            int groupPageNr = newObj.optInt("page");
                            // Only page bookmark records (article 0) with the same document and
                            // page are used, and the first one with a non-empty "thumb" wins.
                            if (groupDocumentId == documentId && articleId == 0 && groupPageNr == pageNr) {
                                String documentThumb = newObj.optString("thumb", null);
                                if (documentThumb != null && documentThumb.length() > 0) {
                                    // The map is keyed by thumbnail URL, so two entries that share
                                    // a URL leave only the last one to be downloaded.
                                    pdfsMap.put(documentThumb, item);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The entry set of the map is handed on without copying. The local map is not used
            // again here.
            if (pdfsMap.size() > 0)
                new ThumbnailTask(pdfsMap.entrySet()).executeOnExecutor(executor, new Void[0]);
        }
    }

    /**
     * After the base class loads the files, each entry is checked against the merged list. Matched
     * entries whose content is missing are refreshed through syncBookmarks. Entries absent from a
     * known server list are deleted, which queues their removal.
     */
    @Override
    public boolean loadEntries(AppState state) {

        // The state argument is not passed on. The base call receives null.
        boolean load = super.loadEntries(null);

        String url = getBookmarksUrl();
        if (load && url != null) {
            JSONArray storedItems = getPlatformItems();
            String platformItemsString = appContext.getSharedPreferences("Merkzettels",
                    Context.MODE_MULTI_PROCESS).getString("platformItems", null);
            // Deletion happens only when a non-empty server list has been stored. Before the first
            // fetch, or after an unreadable response, nothing is removed.
            boolean platformListKnown = platformItemsString != null && platformItemsString.length() > 0;
            ArrayList<CacheEntry> removeItems = new ArrayList<>();
            ArrayList<CacheEntry> updateItems = new ArrayList<>();
            synchronized (entries) {
                for (CacheEntry item : entries) {
                    boolean isInPlatform = false;

                    for (int i = 0; i < storedItems.length(); i++) {
                        JSONObject newObj = storedItems.optJSONObject(i);
                        if (newObj != null) {
                            int savedArticleId = newObj.optInt("article");
                            int savedPageNr = newObj.optInt("page");
                            int savedDocumentId = newObj.optInt("document");

                            // Page bookmarks compare with article 0, the same key that toJson
                            // produces.
                            int currentArticleId = item instanceof ArticleBookmark ? ((ArticleBookmark) item).articleId : 0;

                            if (savedDocumentId == item.getPageId() && savedArticleId == currentArticleId && savedPageNr == item.getVariant()) {
                                isInPlatform = true;

                                // An article counts as present when ArticleManager can load it,
                                // and an exception counts as missing. A page counts as present
                                // when its file exists and is not empty.
                                boolean articlePresent = false;
                                if (item instanceof ArticleBookmark) {
                                    ArticleBookmark bookmark = (ArticleBookmark) item;
                                    try {
                                        articlePresent = ArticleManager.getInstance().loadArticle(bookmark.article, false);
                                    } catch (Throwable ex) {

                                    }

                                } else {
                                    File destination = item.getFile();
                                    articlePresent = (destination != null && destination.exists() && destination.length() != 0);
                                }
                                if (!articlePresent) {
                                    updateItems.add(item);
                                }
                                break;
                            }
                        }
                    }

                    // A locally added item that is still queued appears in the merged list, so it
                    // is not deleted here before it reaches the server.
                    if (isInPlatform == false && platformListKnown) {

                        removeItems.add(item);
                    }
                }

            }
            // Deletion runs after the loop, outside the lock on entries. onChanged then sends the
            // queued removals through RemoveTask.
            if (removeItems.size() > 0) {
                for (CacheEntry ent : removeItems) {
                    deleteEntry(ent);
                }
                onChanged();
            }
            if (updateItems.size() > 0) {
                syncBookmarks(updateItems, false);
            }
        }
        Log.d("Merkzettel", "mBookmarks " + entries.toString());
        return load;
    }

    /**
     * Uploads the whole pending add queue in one "add" request. "itemsToAddSending" holds the last
     * payload sent, so an identical queue is not sent again while that request is outstanding.
     */
    private class AddTask extends AsyncTask {
        private CacheEntry bookmark;

        public AddTask(CacheEntry bookmark) {
            this.bookmark = bookmark;
        }

        /**
         * Runs on the executor thread. A null return means nothing was sent, and onPostExecute
         * then schedules a retry.
         */
        @Override
        protected Object doInBackground(Object... params) {

            AppSession settings = AppSession.getInstance();
            if (settings == null) {
                Log.d("Merkzettel", "performAddMerkzettels no settings");
                return null;
            }
            String url = getBookmarksUrl();
            String appId = AppSession.getInstance().getAppId();

            if (url == null || url.length() == 0 || appId == null || appId.length() == 0) {
                Log.d("Merkzettel", "performAddMerkzettels no appid");
                return null;
            }
            JSONArray itemsToAdd = null;
            // Locks this manager's monitor, which RemoveTask and the synchronized getPlatformItems
            // also use. The static queue readers lock the class instead.
            synchronized (BookmarkManager.this) {
                itemsToAdd = getItemsToAdd();

                // The callers shown queue the item through updatePendingChanges first, so it is
                // normally already present. Two objects are equal when every key of the queued
                // object has an equal, non-null value in the target's JSON. A null target never
                // matches and is appended.
                if (bookmark != null) {
                    JSONObject target = BookmarkManager.toJson(bookmark);
                    boolean objectInStore = false;
                    for (int i = 0; i < itemsToAdd.length(); i++) {
                        JSONObject newObj = itemsToAdd.optJSONObject(i);
                        if (newObj != null) {
                            boolean isEqual = true;
                            try {
                                Iterator<String> objKeys = newObj.keys();
                                if (target != null) {
                                    while (objKeys.hasNext()) {
                                        String key = objKeys.next();
                                        Object oldValue = newObj.opt(key);
                                        Object newValue = target.opt(key);
                                        if (oldValue != null && newValue != null) {
                                            if (!oldValue.equals(newValue)) {
                                                isEqual = false;
                                                break;
                                            }
                                        } else {
                                            isEqual = false;
                                            break;
                                        }
                                    }
                                } else isEqual = false;
                            } catch (Throwable ex) {
                                isEqual = false;
                            }
                            if (isEqual) {
                                objectInStore = true;
                                break;
                            }

                        }
                    }
                    if (!objectInStore) {
                        itemsToAdd.put(target);
                    }
                }
                SharedPreferences prefs = appContext.getSharedPreferences("Merkzettels",
                        Context.MODE_MULTI_PROCESS);
                String itemsString = itemsToAdd.toString();
                String itemsToAddSending = prefs.getString("itemsToAddSending", "");
                // Sending stops when the queue is empty or is the same string, ignoring case, as
                // the payload already recorded as sending.
                if (itemsToAdd.length() == 0 || itemsString.equalsIgnoreCase(itemsToAddSending)) {
                    Log.d("Merkzettel", "performAddMerkzettels no items to add");
                    return null;
                }
                SharedPreferences.Editor editor = prefs.edit();
                // The queue is written back with any appended target, and the same string is
                // marked as being sent before the request goes out.
                editor.putString("itemsToAdd", itemsString);
                editor.putString("itemsToAddSending", itemsString);
                editor.commit();
            }
            HashMap<String, String> postValues = new HashMap<>();
            postValues.put("action", "add");
            postValues.put("appid", appId);
            try {
                JSONObject obj = new JSONObject();
                // The queue goes out as the string of {"bookmarks": [...]} in the "bookmarks"
                // field, along with "action" set to "add" and the app id.
                obj.putOpt("bookmarks", itemsToAdd);
                postValues.put("bookmarks", obj.toString());
            } catch (JSONException e) {
                //ignore
            }
            Log.d("Merkzettel", "performAddMerkzettels bookmarks " + itemsToAdd.toString());
            Log.d("Merkzettel", "update url " + url);
            ServerApi.Result<Boolean> results = new ServerApi.Result<>();
            try {
                HttpRequests.HttpResponse<String> response = HttpRequests.postWithHeaders(url, postValues);
                if (response.isSuccessful()) {
                    String result = response.getBody();
                    Log.d("Merkzettel", "correct response " + result);
                    JSONObject jNode = new JSONObject(result);
                    String status = jNode.getString("status");
                    // Success requires a readable JSON body whose "status" equals "ok", ignoring
                    // case. A body without "status" throws and is handled as a failure.
                    if (status.equalsIgnoreCase("ok")) {
                        results.value = true;
                        synchronized (BookmarkManager.this) {
                            SharedPreferences.Editor editor = appContext.getSharedPreferences("Merkzettels",
                                    Context.MODE_MULTI_PROCESS).edit();
                            // Clears both keys only on status "ok". On any other outcome only
                            // "itemsToAddSending" is cleared, so the same queue is sent again.
                            editor.putString("itemsToAdd", null);
                            editor.remove("itemsToAddSending");
                            editor.commit();
                        }
                    } else results.value = false;
                } else {
                    Log.d("Merkzettel", "error in getting response");
                    results.success = false;
                }
            } catch (Exception e) {
                Log.d("Merkzettel", e.getMessage(), e);
                results.success = false;
                results.value = null;
            }
            // This also clears the sending marker after a non-"ok" status, an HTTP error or an
            // exception, so the next run sends the queue again.
            if (!Boolean.TRUE.equals(results.value)) {
                synchronized (BookmarkManager.this) {
                    appContext.getSharedPreferences("Merkzettels",
                            Context.MODE_MULTI_PROCESS).edit().remove("itemsToAddSending").commit();
                }
            }
            return results;
        }


        @Override
        protected void onPostExecute(Object result) {
            ServerApi.Result<Boolean> results = (ServerApi.Result<Boolean>) result;
            super.onPostExecute(results);

            // Only a confirmed "ok" moves straight on to syncPendingChanges. Every other outcome
            // waits for the timer.
            BookmarkManager.syncOrDelay(BookmarkManager.this, results != null && results.value != null && results.value);
        }
    }

    /**
     * After the base class stores the bitmap, the new entry is queued and an upload is started. A
     * null result from the base class queues nothing.
     */
    @Override
    public CacheEntry save(Bitmap source, String key) {

        CacheEntry item = super.save(source, key);
        if (item != null) {
            updatePendingChanges(item, true);
            startAddTask(item);
        }

        return item;
    }

    /**
     * Writes the article into a new bookmark file and adds it to its issue's group and to the
     * front of entries, then queues the upload. It returns null when entries is not loaded or the
     * file cannot be written.
     */
    public CacheEntry addArticleBookmark(Article article, int themeId, Date date) {

        ArticleBookmark storedItem = null;
        if (entries != null) {
            PageGroup group = null;
            // Groups are keyed by issue id. A missing group is created with the given theme and
            // date.
            if (groups.containsKey(article.getIssueId())) {
                group = groups.get(article.getIssueId());
            } else {
                group = new PageGroup(this, themeId, article.getIssueId(), date);
                groups.put(article.getIssueId(), group);
            }
            DataOutputStream out = null;
            FileOutputStream oStream = null;
            // The theme comes first and the issue second, so createEntry and getPageId see the
            // same layout as the files made by createBookmarkFromJson.
            String bookmarkKey = buildFileName(themeId, article.getIssueId(), date.getTime(), article.getPage(), article.getArticleId());
            File destination = new File(directory, bookmarkKey);
            try {
                oStream = new FileOutputStream(destination);
                out = new DataOutputStream(oStream);
                article.writeToStream(out);
            } catch (Throwable ex) {
                destination = null;
            } finally {
                try {
                    oStream.close();
                    out.close();
                } catch (Throwable ignored) {
                }
            }
            // If writing failed, storedItem stays null and nothing is queued for upload.
            if (destination != null) {
                storedItem = new ArticleBookmark(destination, this);
                group.addEntry(storedItem);
                synchronized (entries) {
                    // Inserted at index 0, so the newest bookmark comes first in entries.
                    entries.add(0, storedItem);
                }
            }
            // The metadata is saved and onChanged runs whether or not the file was written.
            ArticleManager.getInstance().saveArticleMetadata(article, article.toJson());
            onChanged();
            if (storedItem != null) {
                updatePendingChanges(storedItem, true);
                startAddTask(storedItem);
            }
        }
        return storedItem;

    }

    /**
     * Decides the entry type from the file itself. A five-part name whose fifth part is the
     * article id is an ArticleBookmark when the file holds either that id alone, or the int 1
     * followed by that id. Every other file, including one that cannot be read, goes to the base
     * class.
     */
    @Override
    protected CacheEntry createEntry(File file) {
        // The leading dot added by buildFileName is dropped before splitting on underscores.
        String[] tokens = file.getName().substring(1).split("_");
        boolean articleBookmark = false;
        if (tokens != null && tokens.length == 5) {
            FileInputStream iStream = null;
            DataInputStream in = null;

            try {
                iStream = new FileInputStream(file);
                in = new DataInputStream(iStream);
                int articleId = Integer.parseInt(tokens[4], 36);
                int headerSize = in.readInt();
                // This is the marker form written by createBookmarkFromJson: one int equal to the
                // id and nothing after it.
                if (headerSize == articleId && in.available() == 0) {
                    articleBookmark = true;
                } else if (headerSize == 1) {
                    int bodySize = in.readInt();
                    articleBookmark = bodySize == articleId;
                }
            } catch (Throwable ex) {
                articleBookmark = false;
            } finally {
                try {
                    iStream.close();
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        }
        if (articleBookmark) {
            return new ArticleBookmark(file, this);
        } else return super.createEntry(file);
    }

    /**
     * Besides the base deletion, the item is queued for removal and listed in pendingRemovals. The
     * RemoveTask starts only when onChanged runs later.
     */
    @Override
    public boolean deleteEntry(CacheEntry file) {

        boolean res = super.deleteEntry(file);
        updatePendingChanges(file, false);
        pendingRemovals.add(file);
        return res;

    }

    /**
     * Deletes every ArticleBookmark whose page id equals pubId and queues each removal. onChanged
     * is not called, so pendingRemovals is sent at the next onChanged. It returns true if at least
     * one entry matched.
     */
    @Override
    public boolean removeGroup(int pubId) {
        if (entries == null) {
            return false;
        } else {
            boolean changed = false;
            synchronized (entries) {

                Iterator iterator = entries.iterator();
                while (iterator.hasNext()) {
                    CacheEntry entry = (CacheEntry) iterator.next();
                    if (!(entry instanceof ArticleBookmark) || entry.getPageId() != pubId) {
                        continue;
                    }
                    super.deleteEntry(entry);
                    updatePendingChanges(entry, false);
                    pendingRemovals.add(entry);

                    changed = true;
                }
                return changed;
            }
        }
    }

    /**
     * Removes the bookmarks for this article's id and page, first from its issue group and then
     * from entries, where the issue id must match too. Only the entries pass queues removals and
     * deletes files. It returns the first bookmark found, or null.
     */
    public CacheEntry removeBookmarkForArticle(Article article) {
        ArticleBookmark result = null;
        if (article != null && entries != null) {
            PageGroup group = null;
            Integer issueId = article.getIssueId();
            if (groups.containsKey(issueId)) {
                group = groups.get(issueId);
            }
            if (group != null) {
                // Matches are removed from the group's own list through the iterator. No file is
                // deleted in this pass.
                Iterator artIt = group.getEntries().iterator();
                while (artIt.hasNext()) {
                    CacheEntry item = (CacheEntry) artIt.next();
                    if (item instanceof ArticleBookmark) {
                        ArticleBookmark bookmark = (ArticleBookmark) item;
                        if (bookmark.articleId == article.getArticleId() && bookmark.getVariant() == article.getPage()) {
                            artIt.remove();
                            if (result == null) result = bookmark;
                        }
                    }
                }
            }
            // The base deleteEntry is called directly, and the removal is queued here as
            // deleteEntry would queue it. onChanged below then starts the RemoveTask.
            synchronized (entries) {
                Iterator artIt = entries.iterator();
                while (artIt.hasNext()) {
                    CacheEntry item = (CacheEntry) artIt.next();
                    if (item instanceof ArticleBookmark) {
                        ArticleBookmark bookmark = (ArticleBookmark) item;
                        if (bookmark.articleId == article.getArticleId() && bookmark.getVariant() == article.getPage() && bookmark.getPageId() == article.getIssueId()) {
                            artIt.remove();
                            super.deleteEntry(bookmark);
                            updatePendingChanges(bookmark, false);
                            pendingRemovals.add(bookmark);
                            if (result == null) result = bookmark;
                        }
                    }
                }
            }

            onChanged();
        }
        return result;
    }

    /**
     * Protected, so instances come from init or subclasses. pendingRemovals must exist before
     * deleteEntry or onChanged runs.
     */
    protected BookmarkManager() {
        pendingRemovals = new ArrayList<CacheEntry>();
    }

    /**
     * Sends any pending removals, then prunes the historical store. Each stored document of every
     * product group and of its direct subgroups is removed when no entry has a page id equal to
     * its id.
     */
    @Override
    public void onChanged() {

        if (pendingRemovals.size() > 0) {
            // RemoveTask copies the list in its constructor, so clearing it right after does not
            // empty the task's items.
            startRemoveTask(pendingRemovals);
            pendingRemovals.clear();

        }

        // Without app state or remote config, only the removal step above runs.
        if (PNPApp.getInstance() != null && PNPApp.getInstance().getAppState() != null && PNPApp.getInstance().getAppState().getRemoteConfig() != null) {
            //find stored documents that no longer have a bookmark
            List<ProductGroup> groups = PNPApp.getInstance().getAppState().getRemoteConfig().getGroups();
            List<PdfDocument> storedDocuments = null;
            ArrayList<PdfDocument> itemsToRemove = new ArrayList<>();
            ArticleCache articleCache = PNPApp.getInstance2().getHistoricalStore();
            for (ProductGroup group : groups) {
                storedDocuments = articleCache.getArticlesForTheme(group);
                if (storedDocuments != null) {
                    for (PdfDocument document : storedDocuments) {
                        synchronized (entries) {
                            boolean found = false;
                            for (CacheEntry ent : entries) {
                                if (ent.getPageId() == document.getId()) {
                                    found = true;
                                }
                            }
                            if (!found) itemsToRemove.add(document);
                        }

                    }
                }
                // Only one level of subgroups is visited. Deeper subgroups are not checked.
                if (group.getSubgroups() != null && group.getSubgroups().size() > 0) {
                    for (ProductGroup subgroup : group.getSubgroups()) {
                        storedDocuments = articleCache.getArticlesForTheme(subgroup);
                        if (storedDocuments != null) {
                            for (PdfDocument document : storedDocuments) {
                                synchronized (entries) {
                                    boolean found = false;
                                    for (CacheEntry ent : entries) {
                                        if (ent.getPageId() == document.getId()) {
                                            found = true;
                                        }
                                    }
                                    if (!found) itemsToRemove.add(document);
                                }
                            }
                        }
                    }
                }
            }
            if (itemsToRemove.size() > 0) {
                Log.d("Merkzettel", "itemsToRemove from HR " + itemsToRemove.toString());
                articleCache.removeArticles(itemsToRemove);

            }
        }
    }

    /**
     * Sends the removal queue, plus any marked items, as one "del" request of remote ids. Remote
     * ids come from a queued object's own "id", or else from the raw stored server list, because
     * only items the server has listed carry an id.
     */
    private class RemoveTask extends AsyncTask {
        private List<CacheEntry> items;


        /**
         * Copies the marked items, so the caller may clear its own collection at once. A null
         * collection gives an empty list.
         */
        public RemoveTask(Collection<CacheEntry> markedItems) {
            items = new ArrayList<CacheEntry>();
            if (markedItems != null && markedItems.size() > 0) {
                items.addAll(markedItems);
            }
        }

        @Override
        protected Object doInBackground(Object... params) {

            AppSession settings = AppSession.getInstance();
            if (settings == null) {
                Log.d("Merkzettel", "performRemoveMerkzettels no settings");
                return null;
            }
            String url = getBookmarksUrl();
            String appId = AppSession.getInstance().getAppId();
            if (url == null || url.length() == 0 || appId == null || appId.length() == 0) {
                Log.d("Merkzettel", "performRemoveMerkzettels no appid");
                return null;
            }
            String idsToRemoveString = "";
            // Resolving ids and rewriting the queue happen under the manager's monitor, the same
            // lock AddTask holds while it rewrites the add queue.
            synchronized (BookmarkManager.this) {
                JSONArray itemsToRemove = getItemsToRemove();
                SharedPreferences prefs = appContext.getSharedPreferences("Merkzettels",
                        Context.MODE_MULTI_PROCESS);
                // The raw list is read here, not the merged view, because queued adds have no
                // remote id yet.
                String platformItems = prefs.getString("platformItems", null);
                JSONArray platformItemsArray = null;
                if (platformItems != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(platformItems);
                        platformItemsArray = jsonArray;
                    } catch (JSONException ex) {
                        //ignore
                    }
                }

                //get ids to remove from bookmarks

                for (int i = 0; i < itemsToRemove.length(); i++) {
                    // A queued object without "id" takes the "id" of the first server item with
                    // the same document, page and article. If none matches, it adds nothing to the
                    // request.
                    JSONObject removeObj = itemsToRemove.optJSONObject(i);
                    Integer remoteId = removeObj.optInt("id", -1);
                    if (remoteId == -1) {
                        if (platformItemsArray != null) {
                            for (int j = 0; j < platformItemsArray.length(); j++) {
                                JSONObject oldObj = platformItemsArray.optJSONObject(j);

                                if (oldObj != null) {
                                    if (oldObj.optInt("document") == removeObj.optInt("document") && oldObj.optInt("page") == removeObj.optInt("page") && oldObj.optInt("article") == removeObj.optInt("article")) {

                                        remoteId = oldObj.optInt("id", -1);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (remoteId != -1) {
                        idsToRemoveString += remoteId.toString() + ",";
                    }
                }


                //get ids to remove from marked items
                if (items != null) {
                    // A marked item already in the queue is skipped, since the loop above has
                    // handled it. Otherwise its remote id is looked up in the server list.
                    for (int i = 0; i < items.size(); i++) {
                        CacheEntry item = items.get(i);
                        Integer remoteId = -1;
                        int documentId = item.getPageId();
                        int pageNr = item.getVariant();
                        int articleId = item instanceof ArticleBookmark ? ((ArticleBookmark) item).articleId : 0;
                        boolean exists = false;
                        for (int j = 0; j < itemsToRemove.length(); j++) {

                            JSONObject removeObj = itemsToRemove.optJSONObject(j);
                            if (documentId == removeObj.optInt("document") && pageNr == removeObj.optInt("page") && articleId == removeObj.optInt("article")) {
                                exists = true;
                                break;
                            }
                        }
                        if (platformItemsArray != null && !exists) {
                            for (int j = 0; j < platformItemsArray.length(); j++) {
                                JSONObject oldObj = platformItemsArray.optJSONObject(j);
                                if (oldObj != null) {
                                    if (oldObj.optInt("document") == documentId && oldObj.optInt("page") == pageNr && oldObj.optInt("article") == articleId) {

                                        remoteId = oldObj.optInt("id", -1);
                                        break;
                                    }
                                }

                            }
                        }
                        // Only marked items with a known remote id are appended to the queue.
                        // Items the server never listed are dropped.
                        if (remoteId != -1) {
                            idsToRemoveString += remoteId.toString() + ",";
                            itemsToRemove.put(BookmarkManager.toJson(item));
                        }
                    }
                }
                // With nothing to send, the queue is cleared, since none of its items is in the
                // server list. While that list is not known, the queue stays and the list is
                // fetched, so the next run finds the remote ids.
                if (idsToRemoveString.length() == 0) {
                    Log.d("Merkzettel", "performRemoveMerkzettels no items to remove");

                    SharedPreferences.Editor editor = null;
                    editor = prefs.edit();
                    editor.putString("itemsToRemove", platformItemsArray == null ? itemsToRemove.toString() : null);
                    editor.commit();
                    if (platformItemsArray == null && updateTask == null) {
                        updateTask = new UpdateTask();
                        updateTask.executeOnExecutor(executor, new Void[0]);
                    }

                    return null;
                }

                SharedPreferences.Editor editor = null;
                editor = prefs.edit();
                editor.putString("itemsToRemove", itemsToRemove.toString());
                editor.commit();
            }
            // Drops the trailing comma, so "12,40," becomes "12,40". The string is known to be
            // non-empty here, because the empty case returned above.
            idsToRemoveString = idsToRemoveString.substring(0, idsToRemoveString.length() - 1);
            HashMap<String, String> postValues = new HashMap<>();
            // The ids go out as one comma-separated "ids" field with "action" set to "del" and the
            // app id.
            postValues.put("action", "del");
            postValues.put("appid", appId);
            postValues.put("ids", idsToRemoveString);
            Log.d("Merkzettel", "performRemoveMerkzettels idsToRemoveString " + idsToRemoveString);

            Log.d("Merkzettel", "remove url " + url);
            ServerApi.Result<Boolean> results = new ServerApi.Result<>();
            try {
                HttpRequests.HttpResponse<String> response = HttpRequests.postWithHeaders(url, postValues);
                if (response.isSuccessful()) {
                    String result = response.getBody();
                    Log.d("Merkzettel", "correct response " + result);
                    JSONObject jNode = new JSONObject(result);
                    String status = jNode.getString("status");
                    // Only an "ok" status clears the whole removal queue. On any other outcome the
                    // queue stays for the next attempt.
                    if (status.equalsIgnoreCase("ok")) {
                        results.value = true;
                        synchronized (BookmarkManager.this) {
                            SharedPreferences.Editor editor = appContext.getSharedPreferences("Merkzettels",
                                    Context.MODE_MULTI_PROCESS).edit();
                            editor.putString("itemsToRemove", null);
                            editor.commit();
                        }

                    } else results.value = false;
                } else {
                    Log.d("Merkzettel", "error in getting response");
                    results.success = false;
                }
            } catch (Exception e) {
                Log.d("Merkzettel", e.getMessage(), e);
                results.success = false;
                results.value = null;
            }
            return results;
        }

        @Override
        protected void onPostExecute(Object result) {
            ServerApi.Result<Boolean> results = (ServerApi.Result<Boolean>) result;
            super.onPostExecute(results);
            // As with AddTask, only a confirmed "ok" continues at once. Everything else is retried
            // after the timer.
            BookmarkManager.syncOrDelay(BookmarkManager.this, results != null && results.value != null && results.value);
        }

        /**
         * Runs on the main thread before the request. The article files of marked article
         * bookmarks are deleted even if the request later fails.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            for (CacheEntry item : items) {
                if (item instanceof ArticleBookmark) {
                    ArticleBookmark bookmark = (ArticleBookmark) item;
                    ArticleManager.getInstance().deleteArticleFile(bookmark.article);
                }
            }
        }
    }


    /**
     * Fetches the server list, stores it as "platformItems" and creates local files for merged
     * items that have no entry yet. Issues the remote config does not know are parsed and added to
     * the historical store first.
     */
    private class UpdateTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {

            if (entries == null) {
                return null;
            }
            AppSession settings = AppSession.getInstance();
            if (settings == null) {
                Log.d("Merkzettel", "performUpdate no settings");
                return null;
            }
            String url = getBookmarksUrl();
            String appId = AppSession.getInstance().getAppId();
            if (url == null || url.length() == 0 || appId == null || appId.length() == 0) {
                return null;
            }
            String finalUrl = null;
            try {
                // The request asks for version 2 of the list with the app id as a query parameter.
                // The id is inserted as given, without URL encoding.
                finalUrl = String.format("%s?action=list&appid=%s&v=2", url, appId);
            } catch (Throwable ignored) {
            }
            if (finalUrl == null) {
                return null;
            } else {
                Log.d("Merkzettel", "update url " + finalUrl);
                ServerApi.Result<Boolean> results = new ServerApi.Result<>();
                try {
                    HttpRequests.HttpResponse<String> response = HttpRequests.get(finalUrl);
                    if (response.isSuccessful()) {
                        String result = response.getBody();
                        Log.d("Merkzettel", "correct response " + result);

                        // Only a body whose first non-blank character is '[' is treated as a list.
                        // Anything else stores an empty list value, which loadEntries treats as an
                        // unknown list.
                        if (result.trim().charAt(0) == '[') {
                            JSONArray publication;
                            JSONObject issueJson;
                            JSONObject localObj;

                            JSONArray bookmarkItems = new JSONArray();
                            JSONArray bundles = new JSONArray(result);
                            SparseArray<List<PdfDocument>> historicalDocsMap = new SparseArray<>();
                            for (int i = 0; i < bundles.length(); i++) {
                                issueJson = bundles.optJSONObject(i);
                                if (issueJson != null) {
                                    // Each issue object carries its bookmarks in "mz". That array
                                    // is removed before the issue is attached to each bookmark as
                                    // "issueDict", so the stored records do not nest themselves.
                                    publication = issueJson.getJSONArray("mz");
                                    issueJson.remove("mz");
                                    int issueId = issueJson.optInt("id");
                                    int themeId = issueJson.optInt("groupId");
                                    if (PNPApp.getInstance() != null && PNPApp.getInstance().getAppState() != null && PNPApp.getInstance().getAppState().getRemoteConfig() != null) {
                                        ProductGroup group = PNPApp.getInstance().getAppState().getRemoteConfig().getGroup(themeId);
                                        if (group != null) {
                                            PdfDocument document = group.getDocumentById(issueId);
                                            // An issue is added to the historical map only when
                                            // its group is known but the group lacks the document.
                                            // A parse failure is logged and skipped.
                                            if (document == null) {
                                                Log.d("Merkzettel", "not found issue " + issueId + " " + themeId);
                                                try {
                                                    document = ArticleCache.parseArticle(issueJson, group, PNPApp.getInstance().getAppState().getRemoteConfig());

                                                    List<PdfDocument> docsGroup = historicalDocsMap.get(themeId);
                                                    if (docsGroup == null) {
                                                        docsGroup = new ArrayList<>();
                                                    }
                                                    docsGroup.add(document);
                                                    historicalDocsMap.put(themeId, docsGroup);
                                                } catch (Throwable ex) {
                                                    Log.e("Merkzettel", "EX " + ex);
                                                }

                                            }

                                        }
                                    }

                                    // Each bookmark gets the issue id as "document", which is the
                                    // key that the merging and matching code compares.
                                    for (int j = 0; j < publication.length(); j++) {
                                        localObj = publication.optJSONObject(j);
                                        localObj.put("issueDict", issueJson);
                                        localObj.put("document", issueId);
                                        bookmarkItems.put(localObj);
                                    }
                                }

                            }

                            // New historical documents are added per theme, the store is saved
                            // once, and the app state is adjusted so the new issues become
                            // visible.
                            if (historicalDocsMap.size() > 0) {

                                Log.d("Merkzettel", "historicalDocsMap " + historicalDocsMap.toString());
                                for (int i = 0; i < historicalDocsMap.size(); i++) {
                                    int themeKey = historicalDocsMap.keyAt(i);
                                    List<PdfDocument> documents = historicalDocsMap.get(themeKey);
                                    if (documents != null && documents.size() > 0) {
                                        PNPApp.getInstance2().getHistoricalStore().addArticlesToTheme(documents, themeKey);
                                    }
                                }
                                PNPApp.getInstance2().getHistoricalStore().save();
                                PNPApp.getInstance().adjustState(PNPApp.getInstance().getAppState());
                            }
                            results.value = true;
                            SharedPreferences.Editor  editor = appContext.getSharedPreferences("Merkzettels",
                                    Context.MODE_MULTI_PROCESS).edit();
                            // Replaces the stored server list with the flattened bookmark records
                            // of this response.
                            editor.putString("platformItems", bookmarkItems.toString());
                            editor.commit();

                        } else {
                            // A response that is not a list still counts as HTTP success, but
                            // value false makes onPostExecute report a failure.
                            SharedPreferences.Editor editor = appContext.getSharedPreferences("Merkzettels",
                                    Context.MODE_MULTI_PROCESS).edit();
                            editor.putString("platformItems", "");
                            editor.commit();
                            results.value = false;
                        }

                        // The comparison uses the merged view, so queued adds are not recreated
                        // and queued removals are not restored.
                        JSONArray storedItems = getPlatformItems();
                        Log.d("Merkzettel", "storedArray " + storedItems);

                        ArrayList<CacheEntry> newItems = new ArrayList<CacheEntry>();
                        synchronized (entries) {

                            for (int i = 0; i < storedItems.length(); i++) {
                                JSONObject newObj = storedItems.optJSONObject(i);

                                if (newObj != null) {
                                    int articleId = newObj.optInt("article");
                                    int documentId = newObj.optInt("document");
                                    int pageNr = newObj.optInt("page");

                                    boolean found = false;

                                    for (CacheEntry item : entries) {
                                        int itemDocumentId = item.getPageId();
                                        int itemPageNr = item.getVariant();
                                        int itemArticleId = item instanceof ArticleBookmark ? ((ArticleBookmark) item).articleId : 0;

                                        if (documentId == itemDocumentId && articleId == itemArticleId && pageNr == itemPageNr) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    // A merged item with no matching entry is materialized through
                                    // createBookmarkFromJson. Items whose file cannot be created
                                    // are skipped.
                                    if (!found) {

                                        CacheEntry newItem = createBookmarkFromJson(BookmarkManager.this, newObj);
                                        if (newItem != null) {
                                            newItems.add(newItem);
                                        }

                                    }
                                }
                            }
                            if (newItems.size() > 0) {
                                Log.d("Merkzettel", "newItems " + newItems.toString());
                                entries.addAll(newItems);
                            }
                        }
                        // reload runs after every HTTP-successful response, including one whose
                        // body is not a list.
                        reload();
                    } else {
                        Log.d("Merkzettel", "error in getting response");
                        results.success = false;
                    }
                } catch (Exception e) {
                    Log.d("Merkzettel", e.getMessage(), e);
                    results.success = false;
                    results.value = null;
                }
                return results;
            }
        }

        /**
         * Runs on the main thread. A failure event is posted when there is no result, it is
         * unsuccessful, or its value is not true. The update event is posted in every case.
         */
        @Override
        protected void onPostExecute(Object result) {
            ServerApi.Result<Boolean> results = (ServerApi.Result<Boolean>) result;
            if (results == null || !results.success || results.value == null || !results.value) {
                EventBus.post("EvMerkzettelUpdateFailed", null);
            }
            EventBus.post("EvMerkzettelUpdated", null);
            // Clearing the field lets the next syncPendingChanges or RemoveTask schedule a new
            // fetch.
            updateTask = null;
        }

    }

    /**
     * Downloads each thumbnail URL into its entry's file and rewrites it as a PNG scaled to the
     * bookmark page height. Each file that succeeds is announced to the listeners.
     */
    private class ThumbnailTask extends AsyncTask {
        private Collection<Map.Entry<String, CacheEntry>> entries;

        public ThumbnailTask(Collection<Map.Entry<String, CacheEntry>> entries) {
            this.entries = entries;
        }

        @Override
        protected Object doInBackground(Object... params) {

            if (entries == null || entries.size() == 0) {
                return null;
            }
            for (Map.Entry<String, CacheEntry> entry : entries) {
                CacheEntry item = entry.getValue();
                boolean result = false;
                File destination = item.getFile();
                try {

                    // The download overwrites the entry's own file, so a failure part-way leaves
                    // that file to the catch block below.
                    HttpRequests.downloadFile(entry.getKey(), destination);
                    Bitmap savedBitmap = BitmapFactory.decodeFile(destination.getAbsolutePath());
                    int localWidth = App.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
                    if (savedBitmap.getHeight() > 0 && savedBitmap.getWidth() > 0) {
                        // The width keeps the aspect ratio at the fixed height. For example, an
                        // 800 x 600 image at a height of 200 px gives 800 * 200 / 600 = 266 px.
                        // The resource width is used only when the decoded size is zero.
                        localWidth = savedBitmap.getWidth() * App.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight) / savedBitmap.getHeight();
                    }
                    Bitmap bitmap = Bitmap.createScaledBitmap(savedBitmap, localWidth, App.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight), true);
                    FileOutputStream oStream = new FileOutputStream(destination);
                    // PNG ignores the quality argument, so 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
                    oStream.flush();
                    oStream.close();
                    savedBitmap.recycle();
                    bitmap.recycle();
                    result = true;
                } catch (Exception ex) {
                    // After any failure the file is replaced by an empty one. Its zero length
                    // marks it as missing, so a later syncBookmarks or loadEntries tries again.
                    try {
                        if (destination.exists()) {
                            destination.delete();
                        }
                        destination.createNewFile();
                    } catch (IOException e) {
                    }

                }
                // Only entries whose file was rewritten are announced.
                if (result == true) {
                    publishProgress(item);
                }
            }
            return null;
        }

        /**
         * Runs on the main thread with the entries passed to publishProgress, one entry per call
         * here.
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
            if (values == null || values.length <= 0) return;

            for (Object obj : values) {
                CacheEntry item = (CacheEntry) obj;
                BookmarkManager.notifyBookmarkUpdated(BookmarkManager.this, item);
            }
        }
    }

    /**
     * Only article bookmarks count. It returns true if any ArticleBookmark has a page id equal to
     * documentId, and a page bookmark for the same document does not.
     */
    public boolean hasDocumentBookmark(int documentId) {
        if (entries == null) {
            return false;
        } else {
            synchronized (entries) {
                Iterator iterator = entries.iterator();
                while (iterator.hasNext()) {
                    CacheEntry entry = (CacheEntry) iterator.next();
                    if (entry instanceof ArticleBookmark && entry.getPageId() == documentId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the add queue. It returns a new empty array when the key is absent or does not parse,
     * so callers can always append to the result.
     */
    private synchronized static JSONArray getItemsToAdd() {
        JSONArray res;
        SharedPreferences prefs = appContext.getSharedPreferences("Merkzettels",
                Context.MODE_MULTI_PROCESS);
        String itemsString = prefs.getString("itemsToAdd", null);
        if (itemsString != null) {
            try {
                JSONArray jsonArray = new JSONArray(itemsString);
                res = jsonArray;
            } catch (JSONException ex) {
                res = new JSONArray();
            }
        } else {
            res = new JSONArray();
        }
        return res;
    }

    /**
     * The URL is the "Bookmarks" parameter of the app config. It is null while the app, its state
     * or its config is missing, and callers then skip all network work.
     */
    private static String getBookmarksUrl() {
        if (App.getInstance() == null || App.getInstance().getAppState() == null || App.getInstance().getAppState().getConfig() == null)
            return null;
        return App.getInstance().getAppState().getConfig().getParameter("Bookmarks");
    }

    /**
     * A single thread runs every task of this class in submission order, so an add, a removal and
     * a fetch never run at the same time.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

}
