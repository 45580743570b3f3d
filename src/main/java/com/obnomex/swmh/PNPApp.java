/*
 * Application class that keeps the root product groups, resolves the user's region group from
 * preferences and builds the main document list from that group. It acts as the document access
 * filter: a supplement is granted through an accessible issue of its parent group released on the
 * same date, and that issue's access strings are cached per document id. When the download store
 * is ready, it loads the historical article cache and initializes the bookmark, article, page and
 * theme managers. adjustState then merges the historical documents into the remote groups. It also
 * formats dates, removes duplicate articles, supplies search callbacks and opens a pending article
 * once its zip download completes.
 */
package com.obnomex.swmh;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.FirebaseApp;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.IniState;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.ServerApi.Subscription;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.catalog.AccessCheckerRegistry;
import com.obnomex.p4p.catalog.DataCache;
import com.obnomex.p4p.catalog.DocumentAccessFilter;
import com.obnomex.p4p.catalog.DownloadStore;
import com.obnomex.p4p.catalog.CachedAbo;
import com.obnomex.p4p.catalog.MergedPdfDocument;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.tmgs.TMGSBookmark;
import com.obnomex.p4p.tmgs.TMGSCallbacksBookmarkSupport;
import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSManager2;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSSearchFragment;
import com.obnomex.swmh.abo.AboAccessChecker;
import com.obnomex.swmh.xmlfeatures.Article;
import com.obnomex.swmh.xmlfeatures.ArticleCache;
import com.obnomex.swmh.xmlfeatures.ArticleManager;
import com.obnomex.swmh.xmlfeatures.BookmarkManager;
import com.obnomex.swmh.xmlfeatures.ThemeManager;
import com.obnomex.util.download.Downloader;
import com.obnomex.util.download.ZipDownloadTask;

import app.pay.Product;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public abstract class PNPApp extends App implements DocumentAccessFilter {
    public static final int defaultGroupIndex = 0;
    /**
     * Replaced as a whole by reloadMainDocs; readers keep the previous list until then.
     */
    protected List<SupplementList> mainDocs = new ArrayList<>();

    /**
     * Root groups (parent id below zero), filled by adjustStateForStore and read by
     * getSelectedGroup and the search callbacks.
     */
    protected List<ProductGroup> searchGroups = new ArrayList<>();

    /**
     * Wraps the download store's stored copy of each document in the selected group in a
     * SupplementList, swaps in the new list and posts evMainDocsUpdated with it. It holds the same
     * lock as getSelectedGroup, which it calls.
     */
    public synchronized void reloadMainDocs() {
        List<SupplementList> newMainDocs = new ArrayList<>();
        List<PdfDocument> tempMainDocs = new ArrayList<>();
        ProductGroup group1 = getSelectedGroup();
        DownloadStore store = App.getInstance().getDownloadStore();
        tempMainDocs.addAll(group1.getDocuments());
        for (int i = 0; i < tempMainDocs.size(); i++) {
            newMainDocs.add(new SupplementList(store.getStoredIssue(tempMainDocs.get(i))));
        }
        mainDocs = newMainDocs;
        EventBus.post("evMainDocsUpdated", mainDocs);
    }

    /**
     * Casts the base singleton, so it is valid only when the running application is a PNPApp.
     */
    public static PNPApp getInstance2() {
        return (PNPApp) getInstance();
    }

    public void setLibraryDownloadedOnly(boolean downloadedOnly) {
        // commit writes synchronously; the reader below defaults to false when the flag was never
        // set.
        getSharedPreferences("pnpAppPreferences", MODE_PRIVATE).edit().putBoolean("libraryDownloadedOnly", downloadedOnly).commit();
    }

    public boolean isLibraryDownloadedOnly() {
        return getSharedPreferences("pnpAppPreferences", MODE_PRIVATE).getBoolean("libraryDownloadedOnly", false);
    }

    @Override
    public AppState adjustStateForStore(AppState state) {
        searchGroups.clear();
        for (ProductGroup group : state.getRemoteConfig().getGroups()) {
            if (group.getParentId() < 0)
                searchGroups.add(group);
        }
        return state;
    }

    public abstract List<Product> filterTopics(PdfDocument document, List<Product> prods);

    /**
     * Weekday followed by dd.MM.yyyy in the default locale; only formatLongDate uses it.
     */
    SimpleDateFormat longDateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy");

    /**
     * A null toDate gives only the start date. Otherwise, when both formatted dates end in the
     * same year (the text after index 6), the start loses its year: day 3 and day 7 of month 5 in
     * one year give "03.05. - 07.05." followed by that year. Different years keep both dates in
     * full. fromDate must not be null.
     */
    public String formatDateRange(Date fromDate, Date toDate) {
        if (toDate == null) {
            return shortDateFormat.format(fromDate);

        } else {
            String from = shortDateFormat.format(fromDate);
            String to = shortDateFormat.format(toDate);
            if (from.endsWith(to.substring(6)))
                return from.substring(0, 6) + " - " + to;
            else
                return from + " - " + to;
        }
    }

    /**
     * Declared after formatDateRange but initialized with the instance, before any method can use
     * it.
     */
    SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public String formatLongDate(Date fromDate) {
        return longDateFormat.format(fromDate);
    }

    public abstract String getFeedKey();

    /** The external subscription the user is logged in with: the first valid cached abo, or null. */
    public CachedAbo getCurrentSubscription() {
        List<CachedAbo> valid = CachedAbo.getAllValid();
        return valid == null || valid.isEmpty() ? null : valid.get(0);
    }

    /**
     * Casts the first registered checker; an empty registry or a checker of another type gives
     * null instead of an exception.
     */
    public AboAccessChecker getAboAccessChecker() {
        try {
            return (AboAccessChecker) AccessCheckerRegistry.getCheckers().get(0);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Collects, as stored issues, every document in the document's subgroups released on the same
     * calendar day, compared by year and day of year. A null document or one without subgroups
     * gives an empty list. An exception ends the scan and returns what was found so far.
     */
    public List<MergedPdfDocument> getSupplementIssues(PdfDocument doc) {
        ArrayList<MergedPdfDocument> supplements = new ArrayList<>();
        if (doc != null && doc.getGroup().getSubgroups() != null) {
            try {
                Calendar docDay = Calendar.getInstance();
                docDay.setTime(doc.getReleaseDateFull());
                DownloadStore store = getDownloadStore();
                for (ProductGroup subgroup : doc.getGroup().getSubgroups()) {
                    if (subgroup.getDocuments() == null) {
                        continue;
                    }
                    for (PdfDocument subDoc : subgroup.getDocuments()) {
                        if (subDoc == null) {
                            continue;
                        }
                        Calendar subDay = Calendar.getInstance();
                        subDay.setTime(subDoc.getReleaseDateFull());
                        // released on the same calendar day
                        if (docDay.get(Calendar.YEAR) == subDay.get(Calendar.YEAR)
                                && docDay.get(Calendar.DAY_OF_YEAR) == subDay.get(Calendar.DAY_OF_YEAR)) {
                            supplements.add(store.getStoredIssue(subDoc));
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return supplements;
    }

    public abstract String getBaseUrl();

    public ArticleCache getHistoricalStore() {
        return historicalStore;
    }

    public List getAdditionalItems() {
        return new ArrayList<>();
    }

    @Override
    protected void onStoreReady(DataCache store) {
        AboAccessChecker f = new AboAccessChecker();
        store.setDocumentAccessFilter(this);
        notifyDocAccessUpdated();
    }

    public abstract int getGroupPosition(ProductGroup g);

    /**
     * Null when no region code has ever been stored.
     */
    public synchronized String getSelectedRegionCode() {
        return App.getAppPreferences().getString("selectedRegionCode", null);
    }

    /**
     * Returns the root group whose short name matches the region code, ignoring case, or otherwise
     * the first root group; a null code matches none. searchGroups must not be empty, because
     * get(0) runs before the loop.
     */
    public synchronized ProductGroup getSelectedGroup() {
        String code = getSelectedRegionCode();
        List<ProductGroup> groups = searchGroups;
        ProductGroup selected = groups.get(0);
        for (int i = 0; i < searchGroups.size(); i++) {
            ProductGroup group = searchGroups.get(i);
            if (group.getShortName() != null && group.getShortName().equalsIgnoreCase(code)) {
                selected = group;
                break;
            }
        }
        return selected;
    }

    public boolean isDocumentPaid(PdfDocument doc) {
        return isGroupPaid(doc.getGroup());
    }

    /**
     * Only a positive parent id counts as paid; roots (negative ids) and a parent id of zero do
     * not.
     */
    public boolean isGroupPaid(ProductGroup group) {
        return group.getParentId() > 0;
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public PNPApp() {
        new ArrayList<>();
    }

    /**
     * Returns false here, so canAccessDocument is false unless a subclass enables search.
     */
    public boolean isSearchEnabled() {
        return false;
    }

    /**
     * Must be assigned before onAppReady, onAppClosed and onDownloadStoreReady run, because they
     * use it directly.
     */
    protected TMGSManager tmgsSession = null;

    @Override
    protected void onAppReady() {
        tmgsSession.appSessionStarted();
    }

    @Override
    protected void onAppClosed() {
        tmgsSession.appSessionEnded();
    }

    /**
     * Grants access exactly when search is enabled.
     */
    public boolean canAccessDocument(PdfDocument doc) {
        ProductGroup group = doc.getGroup();
        return isSearchEnabled();
    }

    @Override
    protected void onLoginFinished(String username, String pwd) {
        // After login, themes refresh and bookmarks reload before pending bookmark changes are
        // synced.
        ThemeManager.getInstance().refreshThemes(null);
        BookmarkManager.getInstance3().reload();
        BookmarkManager.getInstance3().syncPendingChanges();
    }

    public boolean isTablet2() {
        // Counts as a tablet when the configured smallest-width value reaches the tablet minimum;
        // both values are integer resources.
        int tabletMin = getResources().getInteger(R.integer.min_tablet_swdp);
        int current = getResources().getInteger(R.integer.swdp);
        return current >= tabletMin;
    }

    /**
     * Access strings per document id, written by isAllowed and read by getDocumentStrings.
     */
    SparseArray<String[]> documentStrings = new SparseArray<>();
    /**
     * Loaded in onDownloadStoreReady; until then adjustState skips the merge.
     */
    private ArticleCache historicalStore;

    @Override
    public AppState adjustState(AppState state) {
        if (historicalStore != null) {
            DownloadStore store = getDownloadStore();
            for (ProductGroup g : state.getRemoteConfig().getGroups()) {
                List<PdfDocument> docs = historicalStore.getArticlesForTheme(g);
                if (docs != null) {
                    for (PdfDocument doc : docs) {
                        state.getRemoteConfig().indexDocument(doc);
                        if (!g.getDocuments().contains(doc)) {
                            g.getDocuments().add(doc);
                            if (store != null)
                                store.registerDocument(doc, false);
                        }
                    }
                }
                if (g.getSubgroups() != null && g.getSubgroups().size() > 0) {
                    for (ProductGroup g2 : g.getSubgroups()) {
                        docs = historicalStore.getArticlesForTheme(g2);
                        if (docs != null) {
                            for (PdfDocument doc : docs) {
                                state.getRemoteConfig().indexDocument(doc);
                                if (!g2.getDocuments().contains(doc)) {
                                    Log.d("HistRest", "add doc " + doc.getId() + " for subgroup " + g2.getGroupId());
                                    g2.getDocuments().add(doc);
                                    if (store != null)
                                        store.registerDocument(doc, false);
                                }
                            }
                        }
                    }
                }
            }
            if (store != null)
                store.save();
        }
        // Only for a state that is not restored, and only while an activity exists, the push
        // article selection is started from the UI thread.
        if (!state.isRestored() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new PushArticleSelector().executeOnP4PExecutor(new Void[]{null});
                }
            });
        }
        return state;
    }

    @Override
    protected void onDownloadStoreReady(DownloadStore store) {
        // Initialization sequence: bookmarks, the historical cache that adjustState merges,
        // articles, page cache, themes and finally the search manager. Each file lives in the
        // external storage dir under the md5 of a fixed name.
        BookmarkManager.init(getApplicationContext());
        String f = AppSession.md5(".historicalRestore");
        File d = getExternalStorageDir();
        f = new File(d, f).getAbsolutePath();
        AppConfig config = AppConfig.current;
        AppSession.getInstance();
        byte[] key = null;
        // The key includes the session tag.
        key = config.encodeWithKeyD("historicalRestore" + config.sessionTag);
        historicalStore = new ArticleCache(f, key);
        // Loaded at once so its documents are available when adjustState merges them.
        historicalStore.load();

        String hf = AppSession.md5(".articles");
        d = getExternalStorageDir();
        hf = new File(d, hf).getAbsolutePath();
        ArticleManager.init(hf);

        PageCache.getInstance().reload();

        hf = AppSession.md5(".themen");
        d = getExternalStorageDir();
        hf = new File(d, hf).getAbsolutePath();
        ThemeManager.init(hf);

        TMGSManager2.init(tmgsSession);
    }

    /** Whether a screen's back button stays visible in selection mode; in this app it is hidden. */
    public boolean isBackBtnPermanent() {
        return false;
    }

    public boolean isPhone() {
        return !isTablet2();
    }


    public boolean hasBookmarksForPdf(int pdfId) {
        // Cloud bookmarks are checked first, and local bookmarks only when the cloud has none for
        // this id.
        if (!CloudBookmarkManager.get().getBookmarksForPdf(pdfId).isEmpty()) {
            return true;
        }
        if (BookmarkManager.getInstance3().hasDocumentBookmark(pdfId)) {
            return true;
        }
        return false;
    }

    // keeps one article per key: an accessible one first, then one of the selected region, else the first
    public List<Article> filterArticles(List<Article> articles) {
        ArrayList<Article> result = new ArrayList<>();
        SparseArray<List<Article>> byKey = new SparseArray<>(200);
        // Articles without an issue are dropped; the rest are grouped by article id, keeping input
        // order within each group.
        for (int i = 0; i < articles.size(); i++) {
            Article article = articles.get(i);
            if (article.getIssue() != null) {
                List<Article> sameArticles = byKey.get(article.getArticleId());
                if (sameArticles == null) {
                    sameArticles = new ArrayList<>();
                    byKey.put(article.getArticleId(), sameArticles);
                }
                sameArticles.add(article);
            }
        }
        ProductGroup selectedGroup = getInstance2().getSelectedGroup();
        for (int i = 0; i < byKey.size(); i++) {
            List<Article> sameArticles = byKey.get(byKey.keyAt(i));
            if (sameArticles == null || sameArticles.size() == 0) {
                continue;
            }
            // For example, if three copies share one id, none is accessible and the second belongs
            // to the selected region, the second is kept. A single copy, or a group with no match,
            // keeps the first.
            if (sameArticles.size() != 1) {
                Article chosen = null;
                for (Article article : sameArticles) {
                    if (article.getIssue() != null && getIssueStore().hasAccess(article.getIssue())) {
                        chosen = article;
                        break;
                    }
                }
                if (chosen == null) {
                    for (Article article : sameArticles) {
                        if (article.getPdfGroup().getGroupId() == selectedGroup.getGroupId()) {
                            chosen = article;
                            break;
                        }
                    }
                }
                if (chosen != null) {
                    result.add(chosen);
                    continue;
                }
            }
            result.add(sameArticles.get(0));
        }
        // Sorted by the articles' natural order, not by input order.
        Collections.sort(result);
        return result;
    }

    @Override
    public boolean isAllowed(PdfDocument doc) {
        try {
            boolean isAllowed = isDocumentPaid(doc) || canAccessDocument(doc);
            if (isAllowed && doc.getGroup().getParent() != null) {
                List<PdfDocument> docs = getAppState().getRemoteConfig().getDocumentsByDate(doc.getReleaseDateFull());
                for (PdfDocument sdoc : docs) {
                    if (sdoc.getGroupId() == doc.getGroup().getParent().getGroupId()) {
                        if (App.getInstance().getIssueStore().hasAccess(sdoc)) {
                            documentStrings.put(doc.getId(), getIssueStore().getAccessStrings(sdoc, this));
                            return true;
                        }
                    }
                }
                return false;
            }
            return false;
        } catch (Throwable e) {
            Log.e("App", "DAF.hda error", e);
            return false;
        }
    }

    /**
     * Search callbacks that restrict search to the root groups and send article clicks to
     * purchase, opening or download.
     */
    class TmgsCallbacks extends TMGSCallbacksBookmarkSupport {
        @Override
        public List<ProductGroup> genSearchablePdfGroups() {
            List<ProductGroup> list = new ArrayList<>();
            if (searchGroups != null && searchGroups.size() > 0) {
                list.addAll(searchGroups);
            }
            return list;
        }


        @Override
        public List<ProductGroup> getSearchablePdfGroups(TMGSQuery.QueryType queryType) {
            if (queryType != null && queryType != TMGSQuery.QueryType.BOOKMARKS_ORGANIZE) {
                return super.getSearchablePdfGroups(queryType);
            } else {
                List<ProductGroup> list = new ArrayList<>();
                list.addAll(PNPApp.this.searchGroups);
                return list;
            }
        }

        @Override
        public void onSearchFragmentBackPressed(final TMGSSearchFragment searchFragment, final P4PActivity activity) {

            if (activity instanceof MainActivity) {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
                if (fragment instanceof TMGSSearchFragment) {
                    FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
                    t.remove(fragment);
                    t.commitAllowingStateLoss();
                }
            } else {
                super.onSearchFragmentBackPressed(searchFragment, activity);
            }
        }

        @Override
        protected List<PdfDocument> genAccessibleDocuments() {
            List<PdfDocument> docs = new ArrayList<>();
            for (ProductGroup group : App.getInstance().getAppState().getRemoteConfig().getGroups()) {
                if (group == null)
                    continue;
                List<PdfDocument> temp = App.getInstance().getDownloadStore().filterDocuments(group, group.getDocuments(), true, null);
                for (PdfDocument doc : temp) {
                    if (isIssueAccessible(doc))
                        docs.add(doc);
                }
            }
            return docs;
        }

        @Override
        public boolean isUserSelectedGroup(ProductGroup group) {
            ProductGroup ugrp = getSelectedGroup();
            if (ugrp == null)
                return false;
            return getSelectedGroup().getGroupId() == group.getGroupId();
        }

        @Override
        public boolean articleClicked(final P4PFragment activity, TMGSItem article) {
            if (!isIssueAccessible(article.getDocumentId())) {
                MainActivity ma = (MainActivity) PNPApp.this.getActivity();
                PdfDocument doc = article.getDocument();
                String articleId = article.getArticleId();

                if (ma.detailFragment == null) {
                    ma.detailFragment = new BuyFragment();
                    ma.detailFragment.setShowsDialog(false);
                }

                int cid = R.id.overlayContainer;
                BuyFragment dd = ma.detailFragment;
                dd.updateDocument(doc, articleId);

                if (PNPApp.getInstance2().isTablet2())
                    cid = R.id.settingsContainer;
                FragmentTransaction ft = ma.getSupportFragmentManager().beginTransaction();
                ft.replace(cid, dd, null);
                ft.commit();
            } else {
                PdfDocument d = article.getDocument();
                if (d != null && App.getInstance().createIssueDownload(d).getState() == 3) {
                    MainActivity ma = (MainActivity) PNPApp.this.getActivity();
                    return ma.openArticle(d, article.getArticleId());
                } else {
                    final MainActivity ma = (MainActivity) PNPApp.this.getActivity();
                    AlertDialog.Builder b = new AlertDialog.Builder(ma);
                    b.setMessage(R.string.favDocumentMissingDialogMsg);
                    b.setPositiveButton(R.string.favDocumentMissingDialogDownloadBtn, new DocClickListener(ma, d, null, article.getArticleId()));
                    b.setNegativeButton(R.string.favDocumentMissingDialogCancelBtn, new DismissDialogListener(ma));
                    b.create().show();
                }
            }
            return true;
        }

        @Override
        public boolean onBookmarkClicked(P4PFragment activity, TMGSBookmark b) {
            return false;
        }

        @Override
        public boolean noNetworkForTMGSAction() {
            try {
                return ((MainActivity) PNPApp.this.getActivity()).checkInternet();
            } catch (Throwable e) {
                return true;
            }
        }

        @Override
        public boolean isThemenMonitorActive() {
            return false;
        }

        @Override
        public void showSearchFragment(P4PActivity activity, int containerId, boolean addTopicMode, String phrase) {
            if (activity == null)
                return;
            Fragment f = activity.getSupportFragmentManager().findFragmentById(containerId);
            if (!(f instanceof TMGSSearchFragment)) {
                Fragment sf = getSearchFragment(activity);
                Bundle args = new Bundle();
                args.putBoolean("CALLED_TO_ADD_TOPIC", addTopicMode);
                if (phrase != null) {
                    args.putString("PHRASE_TO_FILL_IN", phrase);
                }
                sf.setArguments(args);
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.add(containerId, sf, "TMGSSearchFragment");
                ft.commit();
            } else {
                f.getArguments().putBoolean("CALLED_TO_ADD_TOPIC", addTopicMode);
            }
        }
    }


    @Override
    protected String getProcessPrefix() {
        return "de.tortador.pnpdigital.PNP";
    }

    @Override
    public synchronized void initAppId(String aid) {
        // Runs the IniState task for the given app id.
        new IniState(aid, this).execute(new Void[]{null});
    }

    @Override
    public synchronized boolean applyRemoteProducts(List<Subscription> r, AppState s, DataCache cache, DownloadStore downloadStore, boolean hasConnection, boolean isRefresh) {
        boolean changesApplied = super.applyRemoteProducts(r, s, cache, downloadStore, hasConnection, isRefresh);

        getIssueStore().setDocumentAccessFilter(this);

        if (changesApplied && ThemeManager.getInstance() != null) {
            ThemeManager.getInstance().updateMonitorState(s, cache);
        }

        return changesApplied;
    }

    /**
     * An article to open once its issue's zip download completes; setPendingDocument sets it and
     * onCompleted consumes it.
     */
    private PdfDocument pendingDocument = null;
    private String pendingZipId = null;
    private String pendingKey = null;

    /**
     * Ignored while another pending article is waiting. Records the document, the article key and
     * the download directory name that a finished download is matched against.
     */
    public void setPendingDocument(PdfDocument doc, String finding) {
        if (pendingKey != null)
            return;
        pendingDocument = null;
        pendingKey = finding;
        pendingDocument = doc;
        pendingZipId = createIssueDownload(doc).getDirName();
    }

    @Override
    public String[] getDocumentStrings(PdfDocument doc) {
        // Empty when isAllowed has cached no strings for this id.
        String[] found = documentStrings.get(doc.getId());
        return found == null ? new String[0] : found;
    }

    @Override
    public void onRestoreFinished(boolean restored) {
        // Hides the blocking progress dialog; a status code of 3 is reset to 1 and the app state
        // is initialized again.
        getActivity().hideBlockingProgressDialog();
        if (getAppState().getStatusCode() == 3) {
            getAppState().setStatusCode(1);
            initializeAppState();
        }
    }

    @Override
    public void onCompleted(Downloader dd) {
        MainActivity ma = (MainActivity) getActivity();

        if (pendingKey != null && pendingZipId != null && pendingDocument != null) {
            try {
                ZipDownloadTask t = (ZipDownloadTask) dd;
                if (t.getZipDir().getDirName().equals(pendingZipId)) {
                    ma.openArticle(pendingDocument, pendingKey);
                    pendingKey = null;
                    pendingZipId = null;
                }
            } catch (Throwable e) {
                if (dd instanceof ZipDownloadTask && ((ZipDownloadTask) dd).getZipDir().getDirName().equals(pendingZipId)) {
                    pendingKey = null;
                    pendingZipId = null;
                }
            }
        } else {
            final PdfDocument tempDoc = pendingDocument;
        }
    }

    @Override
    public void onCreate() {
        // Firebase initialization failures are ignored so that app startup continues.
        super.onCreate();
        try {
            FirebaseApp.initializeApp(this);
        } catch (Exception ignored) {
        }
    }
}
