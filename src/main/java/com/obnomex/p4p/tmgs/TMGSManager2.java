/*
 * Builds and tracks queries against a remote topic monitor, search and bookmark API, using one
 * shared instance created by init and returned by get. Each action fills a TMGSQuery.Builder with
 * the app id and SSO id from the callback plus its own fields, then either returns the built query
 * or starts it with execute, loadFromCache or loadFromServerAndCache. Results come back through
 * the event bus as EV_QUERY_RESULT_SET_UPDATED; uiEvent stores the latest bookmark and topic
 * monitor queries and replaces the folder list and its lookup maps through updateFolders. After an
 * add, delete or merge it fetches topic monitor content again. App and access events clear the
 * cached id strings and can start a topic monitor load, so init must run first, because the
 * constructor is what registers the listeners.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.PdfDocument;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps all its state in the instance made by init and reacts to bus events, including the results
 * of its own queries.
 */
public class TMGSManager2 implements EventListener {

    /**
     * Preference key that searchInfoPopupShown sets to true and shouldShowSearchInfoPopup reads
     * with a default of false.
     */
    public static final String PREF_SEARCH_INFO_WAS_SHOWN = "prefTmgsSearchInfoWasShown";

    private static final String TAG = "TMGSManager";
    /**
     * While false, exceptions caught in getTopicMonitor, search and removeBookmarksForItems are
     * dropped without a trace.
     */
    public static final boolean DBG = false;

    /**
     * This class listens for EV_QUERY_RESULT_SET_UPDATED, posts EV_TOPIC_FOLDERS_UPDATED from
     * updateFolders and posts EV_NEW_TM_HITS_COUNT with the new count from uiEvent.
     */
    public static final String
            EV_QUERY_RESULT_SET_UPDATED = "EV_QUERY_RESULT_SET_UPDATED",
            EV_TOPIC_FOLDERS_UPDATED = "EV_TOPIC_FOLDERS_UPDATED",
            EV_TOPIC_FOLDERS_STATE_CHANGED = "EV_TOPIC_FOLDERS_STATE_CHANGED",
            EV_NEW_TM_HITS_COUNT = "EV_NEW_TM_HITS_COUNT";

    /**
     * Cache keys passed to loadFromCache and loadFromServerAndCache, and CACHE_TM_GET is used for
     * both reading and writing.
     */
    public static final String CACHE_TM_LIST = "TOPIC_MONITOR_LIST";
    public static final String CACHE_TM_GET = "TOPIC_MONITOR_GET";
    public static final String CACHE_BOOKMARKS_ORGANIZE = "BOOKMARKS_ORGANIZE";

    protected static TMGSManager2 mSingleton;

    protected TMGSManager mAppCallback;

    /**
     * getExecutor hands this out, and a single-thread executor runs the tasks given to it one at a
     * time in submission order.
     */
    protected Executor mExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Joined id strings built lazily by their getters; destroyCache sets them to null so the next
     * call rebuilds them.
     */
    protected String mAccessibleIssuesIdsStringCache;
    protected String mDownloadedIssuesIdsStringCache;


    /**
     * When mLastTmGetQuery is null, loadTopicMonitorOnStart reads from cache and uiEvent reloads
     * with a null filter.
     */
    protected TMGSQuery mLastSearchQuery;
    protected TMGSQuery mLastTmGetQuery;
    protected TMGSQuery mLastBookmarksQuery;
    /**
     * Holds numFound from the latest successful TOPIC_MONITOR_NEW_HITS_COUNT response.
     */
    protected int mTmNewHitscount = 0;

    /**
     * The list and both maps are replaced together from one response in updateFolders, so they
     * stay in step.
     */
    protected List<SavedSearch> mTopicFolders;
    protected Map<String, SavedSearch> mTopicFoldersByPhrase;
    protected Map<String, SavedSearch> mTopicFoldersByGsId;

    public static TMGSManager2 get() {
        return mSingleton;
    }

    /**
     * Passing the same callback again keeps the current instance; any other callback, or the first
     * call, creates a new one, whose constructor registers listeners.
     */
    public static void init(TMGSManager callback) {
        if (mSingleton != null && mSingleton.getAppCallback() == callback)
            return;

        mSingleton = new TMGSManager2(callback);
    }

    // -------------------------------------------------------------------------------------
    // ACTIONS
    // -------------------------------------------------------------------------------------

    public void executeTopicMonitorMerge() {
        // The merge result is handled in uiEvent, which updates the folders and then fetches topic
        // monitor content.
        TMGSQuery.Builder b = new TMGSQuery.Builder();
        b.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_MERGE;
        b.query.mAppId = mAppCallback.getAppId();
        b.query.mSsoId = mAppCallback.getSsoid();
        TMGSQuery query = b.build();
        query.execute();
    }

    /**
     * Returns the query without starting it; the caller must run it, and it carries the bookmarks
     * held locally right now.
     */
    public TMGSQuery getBookmarks(TMGSFilter filter) {
        TMGSQuery.Builder b = new TMGSQuery.Builder();
        b.query.mType = TMGSQuery.QueryType.BOOKMARKS_ORGANIZE;
        b.query.mAppId = mAppCallback.getAppId();
        b.query.mSsoId = mAppCallback.getSsoid();
        b.query.mFilter = filter;
        b.setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());
        TMGSQuery query = b.build();
        return query;
    }

    /**
     * Filters are marked to persist. If building throws, null is returned, and uiEvent calls
     * loadFromServerAndCache directly on this result.
     */
    public TMGSQuery getTopicMonitor(TMGSFilter filter, List<SavedSearch> foldersToMerge) {
        try {
            TMGSQuery.Builder b = new TMGSQuery.Builder();
            b.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_GET;
            b.query.mAppId = mAppCallback.getAppId();
            b.query.mSsoId = mAppCallback.getSsoid();
            b.setThemeFolders(foldersToMerge);
            b.query.mPersistFilters = true;
            b.query.mFilter = filter;
            TMGSQuery query = b.build();

            return query;
        } catch (Throwable t) {
            if (DBG) t.printStackTrace();
        }
        return null;
    }

    /**
     * Two steps: on the first call without forceReload, a cached query is built, stored as
     * mLastBookmarksQuery and filled from cache so there is data to show. A network query is then
     * built and started on every call.
     */
    public void loadBookmarksOnStart(boolean forceReload) {

        TMGSQuery.QueryType qt = TMGSQuery.QueryType.BOOKMARKS_ORGANIZE;

        // load from cache
        if (mLastBookmarksQuery == null && !forceReload) {
            TMGSQuery.Builder b = new TMGSQuery.Builder();
            b.query.mType = qt;
            b.query.mAppId = mAppCallback.getAppId();
            b.query.mSsoId = mAppCallback.getSsoid();
            TMGSFilter filter = mAppCallback.getDefaultBookmarksFilter();
            b.query.mFilter = filter;

            b.setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());
            mLastBookmarksQuery = b.build();
            // Fills the stored query from the bookmarks cache only, without a network request.
            mLastBookmarksQuery.loadFromCache(CACHE_BOOKMARKS_ORGANIZE);
        }


        // refresh from network

        TMGSQuery.Builder b = new TMGSQuery.Builder();
        // This query is not stored here; mLastBookmarksQuery takes a new value only when uiEvent
        // handles a successful BOOKMARKS_ORGANIZE result.
        b.query.mType = qt;
        b.query.mAppId = mAppCallback.getAppId();
        b.query.mSsoId = mAppCallback.getSsoid();
        TMGSFilter filter = mAppCallback.getDefaultBookmarksFilter();
        b.query.mFilter = filter;

        b.setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());
        TMGSQuery query = b.build();
        query.loadFromServerAndCache(CACHE_BOOKMARKS_ORGANIZE);
    }


    /**
     * Order: a cached TOPIC_MONITOR_GET on first load, then a network folder list, then network
     * topic monitor content, then the new-hits count.
     */
    public void loadTopicMonitorOnStart(boolean forceReload) {

        // load all tms

        // load from cache
        if (mLastTmGetQuery == null && !forceReload) {
            TMGSQuery.Builder b = new TMGSQuery.Builder();
            b.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_GET;
            b.query.mAppId = mAppCallback.getAppId();
            b.query.mSsoId = mAppCallback.getSsoid();
            // mTopicFolders can still be null here when no folder response has been handled yet.
            b.setThemeFolders(mTopicFolders);
            mLastTmGetQuery = b.build();
            mLastTmGetQuery.loadFromCache(CACHE_TM_GET);
        }


        // refresh from network
        TMGSQuery.Builder b = new TMGSQuery.Builder();
        b.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_LIST;
        b.query.mAppId = mAppCallback.getAppId();
        b.query.mSsoId = mAppCallback.getSsoid();
        TMGSQuery query = b.build();
        // The list response reaches updateFolders through uiEvent and can replace the folder list
        // and maps.
        query.loadFromServerAndCache(CACHE_TM_LIST);

        // load all tms
        b = new TMGSQuery.Builder();
        b.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_GET;
        b.query.mAppId = mAppCallback.getAppId();
        b.query.mSsoId = mAppCallback.getSsoid();
        // Takes the folder list as held at this moment, not the one the list request above may
        // later deliver.
        b.setThemeFolders(mTopicFolders);
        query = b.build();
        query.loadFromServerAndCache(CACHE_TM_GET);


        // Starts the new-hits count request; uiEvent stores the count and posts
        // EV_NEW_TM_HITS_COUNT.
        refreshTopicMonitorNewHitsIndicator();

    }

    public void refreshTopicMonitorNewHitsIndicator() {
        TMGSQuery.Builder b = new TMGSQuery.Builder();
        b.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_NEW_HITS_COUNT;
        b.query.mAppId = mAppCallback.getAppId();
        b.query.mSsoId = mAppCallback.getSsoid();
        TMGSQuery query = b.build();
        query.execute();
    }

    /**
     * Returns true if at least one bookmark was removed. Items with a null download are skipped,
     * and an exception stops the loop but still reaches the save below.
     */
    public boolean removeBookmarksForItems(Collection<TmgsListItem> items) {
        boolean res = false;
        try {
            for (TmgsListItem item : items) {
                if (item.download != null && mAppCallback.getBookmarksIO().removeBookmark(item.download))
                    res = true;
            }
        } catch (Throwable t) {
            if (DBG) t.printStackTrace();
        }
        // Saves and syncs whether or not anything was removed or an exception occurred.
        mAppCallback.getBookmarksIO().saveAndSync();
        return res;
    }

    /**
     * Throws IllegalArgumentException for a phrase outside the length limits or a null filter. If
     * building fails, it returns null and mLastSearchQuery keeps its old value.
     */
    public TMGSQuery search(String phrase, TMGSFilter filter) {
        if (!isValidSearchTerm(phrase) || filter == null)
            throw new IllegalArgumentException();

        try {
            TMGSQuery.Builder b = new TMGSQuery.Builder();
            b.query.mAppId = mAppCallback.getAppId();
            b.query.mSsoId = mAppCallback.getSsoid();
            b.query.mPhrase = phrase;
            b.query.mCanPerformSecondSearch = true;
            b.query.mFilter = filter;
            // Stored as the last search even though it has not run yet; resetLastSearchQuery
            // clears it.
            mLastSearchQuery = b.build();
            return mLastSearchQuery;
        } catch (Throwable t) {
            if (DBG) t.printStackTrace();
        }
        return null;
    }

    /**
     * Sends an add request with no local check for an existing folder; uiEvent then refreshes the
     * folders and content.
     */
    public void setTopicForPhrase(String phrase) {
        TMGSQuery.Builder b = new TMGSQuery.Builder();
        b.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_ADD;
        b.query.mPhrase = phrase;
        b.query.mAppId = mAppCallback.getAppId();
        b.query.mSsoId = mAppCallback.getSsoid();
        TMGSQuery q = b.build();
        q.execute();
    }

    /**
     * An id with no known folder, including before any folders are loaded, sends nothing.
     */
    public void unsetTopicByGsId(String gsId) {
        SavedSearch search = getTopicFolderByGsId(gsId);
        if (search == null)
            return;

        TMGSQuery.Builder b = new TMGSQuery.Builder();
        b.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_DELETE;
        b.query.mTopicFolder = search;
        b.query.mAppId = mAppCallback.getAppId();
        b.query.mSsoId = mAppCallback.getSsoid();
        TMGSQuery q = b.build();
        q.execute();
    }

    /**
     * Finds the folder through the lowercased phrase lookup; an unknown phrase sends nothing.
     */
    public void unsetTopicForPhrase(String phrase) {
        SavedSearch search = getTopicFolderByPhrase(phrase);
        if (search == null)
            return;

        TMGSQuery.Builder b = new TMGSQuery.Builder();
        b.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_DELETE;
        b.query.mTopicFolder = search;
        b.query.mAppId = mAppCallback.getAppId();
        b.query.mSsoId = mAppCallback.getSsoid();
        TMGSQuery q = b.build();
        q.execute();
    }


    // -------------------------------------------------------------------------------------
    // UTIL, INTERNAL
    // -------------------------------------------------------------------------------------

    protected void updateFolders(TMGSQuery query) {
        // Changes state only when the response has a non-null folder list that is not equal to the
        // current one; an equal list keeps the maps and posts no event.
        List<SavedSearch> foldersNew = query.getReponse().themeFolders;
        if (foldersNew != null && !foldersNew.equals(mTopicFolders)) {
            mTopicFolders = foldersNew;
            mTopicFoldersByPhrase = query.getReponse().themeFoldersByName;
            mTopicFoldersByGsId = query.getReponse().themeFoldersById;
            EventBus.postEvent(EV_TOPIC_FOLDERS_UPDATED, query);
        }
    }

    // -------------------------------------------------------------------------------------

    protected TMGSManager2(TMGSManager callback) {
        mAppCallback = callback;
        EventBus.registerListener("evAppInitDone", this);
        EventBus.registerListener("evDocAccessUpdated", this);
        EventBus.registerListener("evZipDirReady", this);
        EventBus.registerListener("evZipDirRemoved", this);
        EventBus.registerListener(EV_QUERY_RESULT_SET_UPDATED, this);
        EventBus.registerListener("evSsoStateChanged", this);
    }


    // -------------------------------------------------------------------------------------
    // API
    // -------------------------------------------------------------------------------------

    public TMGSBookmark addBookmark(TMGSItem article) {

        // Adds the bookmark through the bookmarks IO, then saves and syncs, and returns whatever
        // addBookmark returned.
        TMGSBookmark bm = mAppCallback.getBookmarksIO().addBookmark(article);
        mAppCallback.getBookmarksIO().saveAndSync();
        return bm;
    }

    /**
     * Clears the callback cache and both id strings so they are rebuilt on the next read.
     */
    public void destroyCache() {
        mAppCallback.destroyCache();
        mAccessibleIssuesIdsStringCache = null;
        mDownloadedIssuesIdsStringCache = null;
    }


    /**
     * Joins the accessible document ids once and reuses the result until destroyCache clears it.
     */
    public String getAccessibleIssuesIdsString() {
        if (mAccessibleIssuesIdsStringCache == null) {
            mAccessibleIssuesIdsStringCache = PdfDocument.joinIds(mAppCallback.getAccessibleDocuments());
        }
        return mAccessibleIssuesIdsStringCache;
    }

    /**
     * A null base URL throws inside the try, which prints the trace and returns null; a type not
     * matched below also returns null. For example, TOPIC_MONITOR_NEW_HITS_COUNT gives base plus
     * "/tm/newarticlesnum".
     */
    public String getApiUrl(TMGSQuery.QueryType q) {
        try {
            String baseUrl = mAppCallback.tmgsGetAPIBaseUrl();
            if (baseUrl == null) throw new IllegalStateException("TM/GS/BM base api url ( GSBaseURL param ) not set!");

            switch (q) {
                case SEARCH:
                    return baseUrl + "/search";

                case TOPIC_MONITOR_GET:
                    return baseUrl + "/tm/get";

                case TOPIC_MONITOR_ADD:
                    return baseUrl + "/tm/add";
                case TOPIC_MONITOR_DELETE:
                    return baseUrl + "/tm/delete";
                case TOPIC_MONITOR_LIST:
                    return baseUrl + "/tm/list";
                case TOPIC_MONITOR_NEW_HITS_COUNT:
                    return baseUrl + "/tm/newarticlesnum";
                case TOPIC_MONITOR_MERGE:
                    return baseUrl + "/tm/merge";

                case BOOKMARKS_ORGANIZE:
                    return baseUrl + "/bookmarks";
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public TMGSManager getAppCallback() {
        return mAppCallback;
    }

    public TMGSBookmark getBookmark(TMGSItem article) {
        return mAppCallback.getBookmarksIO().getBookmarkForArticle(article);
    }

    /**
     * Same lazy caching as the accessible ids, using the downloaded issues instead.
     */
    public String getDownloadedIssuesIdsString() {
        if (mDownloadedIssuesIdsStringCache == null) {
            mDownloadedIssuesIdsStringCache = PdfDocument.joinIds(mAppCallback.getDownloadedIssues());
        }
        return mDownloadedIssuesIdsStringCache;
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    public TMGSQuery getLastBookmarksQuery() {
        return mLastBookmarksQuery;
    }

    public TMGSQuery getLastSearchQuery() {
        return mLastSearchQuery;
    }

    public TMGSQuery getLastTmQuery() {
        return mLastTmGetQuery;
    }


    public long getTimestampMillis() {
        return System.currentTimeMillis();
    }


    public int getTmNewHitsCount() {
        return mTmNewHitscount;
    }


    /**
     * Returns null before any folder response has set the map.
     */
    public SavedSearch getTopicFolderByGsId(String savedCmd) {
        if (mTopicFoldersByGsId == null) return null;
        return mTopicFoldersByGsId.get(savedCmd);
    }

    public SavedSearch getTopicFolderByPhrase(String phrase) {
        if (mTopicFoldersByPhrase == null) return null;
        // The phrase is lowercased before lookup, so stored keys must be lowercase to match; a
        // null phrase throws once the map exists.
        return mTopicFoldersByPhrase.get(phrase.toLowerCase());
    }

    public List<SavedSearch> getTopicFolders() {
        return mTopicFolders;
    }

    /**
     * Both bounds are inclusive: with a minimum of 3 and a maximum of 100, "ab" fails, "abc"
     * passes, and null fails.
     */
    public boolean isValidSearchTerm(String term) {
        return term != null && term.length() >= mAppCallback.getMinSearchPhraseLength() && term.length() <= mAppCallback.getMaxSearchPhraseLength();
    }


    /**
     * Saves and syncs even when nothing was removed.
     */
    public boolean removeBookmark(TMGSBookmark bookmark) {
        boolean res = mAppCallback.getBookmarksIO().removeBookmark(bookmark);
        mAppCallback.getBookmarksIO().saveAndSync();
        return res;
    }

    public void resetLastSearchQuery() {
        mLastSearchQuery = null;
    }

    public void searchInfoPopupShown() {
        // Marks the search info popup as shown, so shouldShowSearchInfoPopup returns false
        // afterwards.
        App.getPreferencesEditor().putBoolean(PREF_SEARCH_INFO_WAS_SHOWN, true).apply();
    }

    /**
     * Returns false while the topic monitor feature is inactive, whatever the stored flag says.
     */
    public boolean shouldShowSearchInfoPopup() {
        if (!mAppCallback.isThemenMonitorActive()) return false;
        return !App.getAppPreferences().getBoolean(PREF_SEARCH_INFO_WAS_SHOWN, false);
    }

    // -------------------------------------------------------------------------------------

    @Override
    public boolean uiEvent(String evId, Object data) {

        if (evId.equals(EV_QUERY_RESULT_SET_UPDATED)) {
            // The cast assumes every EV_QUERY_RESULT_SET_UPDATED event carries a TMGSQuery.
            TMGSQuery query = (TMGSQuery) data;

            // Failed or empty results are ignored, so the stored queries and folders keep their
            // previous values.
            if (!query.isSuccess() || query.getReponse() == null) return true;

            switch (query.getType()) {
                // Search responses can carry folder data, which updateFolders applies.
                case SEARCH:
                    updateFolders(query);
                    break;

                case BOOKMARKS_ORGANIZE:
                    mLastBookmarksQuery = query;
                    break;

                case TOPIC_MONITOR_GET:
                    mLastTmGetQuery = query;
                    updateFolders(query);
                    break;

                // After an add, the folders are updated first, so the content request below
                // carries the new folder list together with the last filter, or null if no content
                // query is stored yet.
                case TOPIC_MONITOR_ADD:
                    updateFolders(query);
                    if (mLastTmGetQuery == null)
                        getTopicMonitor(null, mTopicFolders).loadFromServerAndCache(CACHE_TM_GET);

                    else
                        getTopicMonitor(mLastTmGetQuery.getFilter(), mTopicFolders).loadFromServerAndCache(CACHE_TM_GET);
                    break;
                // A delete follows the same steps as an add: update the folders, then fetch the
                // content again.
                case TOPIC_MONITOR_DELETE:
                    updateFolders(query);
                    if (mLastTmGetQuery == null)
                        getTopicMonitor(null, mTopicFolders).loadFromServerAndCache(CACHE_TM_GET);

                    else
                        getTopicMonitor(mLastTmGetQuery.getFilter(), mTopicFolders).loadFromServerAndCache(CACHE_TM_GET);
                    break;

                case TOPIC_MONITOR_LIST:
                    updateFolders(query);
                    break;

                // A merge also updates the folders and then fetches the content again with the
                // last filter, or null.
                case TOPIC_MONITOR_MERGE:
                    updateFolders(query);
                    if (mLastTmGetQuery == null)
                        getTopicMonitor(null, mTopicFolders).loadFromServerAndCache(CACHE_TM_GET);
                    else
                        getTopicMonitor(mLastTmGetQuery.getFilter(), mTopicFolders).loadFromServerAndCache(CACHE_TM_GET);
                    break;

                case TOPIC_MONITOR_NEW_HITS_COUNT:
                    // The count is stored for getTmNewHitsCount and then posted to listeners.
                    mTmNewHitscount = query.getReponse().numFound;
                    EventBus.postEvent(EV_NEW_TM_HITS_COUNT, mTmNewHitscount);
                    break;
            }

        } else if (evId.equals("evAppInitDone")
                || evId.equals("evDocAccessUpdated")
                || evId.equals("evZipDirReady")
                || evId.equals("evZipDirRemoved")
                || evId.equals("evSsoStateChanged")) {
            // Each of these events first clears the cached id strings and the callback cache.
            destroyCache();

            // evAppInitDone loads the topic monitor, cache step included, only if no content query
            // is stored yet. evDocAccessUpdated always reloads and skips the cache step. The other
            // events only clear caches.
            if (evId.equals("evAppInitDone") && mLastTmGetQuery == null) {
                loadTopicMonitorOnStart(false);
            } else if (evId.equals("evDocAccessUpdated")) {
                loadTopicMonitorOnStart(true);
            }

        }

        // Every event, handled or not, returns true.
        return true;

    }

}
