/*
 * Base class for an app's topic monitor and search features. It shows the search, bookmarks and
 * topic monitor fragments and keeps lazily built caches of searchable product groups, accessible
 * and downloaded documents, search date bounds and place ranges. Subclasses supply the raw data
 * through the abstract gen methods and the access rule through isIssueAccessible(PdfDocument). The
 * final getters build each cache on first use and return it until destroyCache clears it.
 * Fragments are looked up by fixed tags before new ones are made, and the fragment factory is
 * created before any new fragment.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.attrs.DateUtils2;
import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.compat.CompatFragment;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public abstract class TMGSManager {
    /**
     * Accessible documents keyed by document id, built from the accessible-documents list.
     */
    protected SparseArray<PdfDocument> mAccessibleIssuesByIdCache;
    protected List<ProductGroup> mSearchablePdfGroupsCache;
    protected List<PdfDocument> mAccessibleIssuesCache;
    protected List<PdfDocument> mDownloadedIssuesCache;
    protected Date mCurrMaxSearchDateCache;
    protected Date mCurrMinSearchDateCache;
    /**
     * Place ranges keyed by QueryType ordinal and filled one place at a time.
     */
    protected SparseArray<JSONArray> mPdfGroupRangesCache;
    protected TMGSFragmentFactory mFragmentFactory;
    /**
     * Set by appSessionStarted and cleared by appSessionEnded; isAppSessionStarted also reports
     * true while the app is in the foreground.
     */
    private boolean mAppSessionStarted = false;
    /**
     * Only read by getBookmarksIO; nothing in this class assigns it, so it stays null unless a
     * subclass sets it.
     */
    protected BookmarkStore mBookmarksIO;

    /**
     * Reuses a bookmarks fragment already registered under its tag. Otherwise it makes sure the
     * factory exists and creates a new fragment, which the caller must still add.
     */
    public BookmarksFragment getBookmarksFragment(P4PActivity activity){
        BookmarksFragment bf = (BookmarksFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSBookmarksFragment");
        if(bf == null){
            // makes sure the fragment factory is created
            getFragmentFactory();
            bf = new BookmarksFragment();
        }
        return bf;
    }

    public TMGSFilter getDefaultBookmarksFilter() {
        new TMGSFilter();
        TMGSFilter filter = new TMGSFilter();
        Calendar cal = Calendar.getInstance();
        DateUtils2.clearTime(cal);
        return filter;
    }

    /**
     * The date is cached after the first successful build. On failure the stack trace is printed
     * and the current time is returned without caching, so the next call tries again.
     */
    public final Date getMaxSearchDate(){
        if(mCurrMaxSearchDateCache == null){
            try {
                mCurrMaxSearchDateCache = genMaxSearchDate();
            } catch (Throwable tr){
                tr.printStackTrace();
                return new Date();

            }
        }
        return mCurrMaxSearchDateCache;
    }

    /**
     * Same caching and fallback as getMaxSearchDate, but for the oldest date.
     */
    public final Date getMinSearchDate(){
        if(mCurrMinSearchDateCache == null){
            try {
                mCurrMinSearchDateCache = genMinSearchDate();
            } catch (Throwable tr){
                tr.printStackTrace();
                return new Date();

            }
        }
        return mCurrMinSearchDateCache;
    }

    /**
     * Same lookup-or-create pattern as getBookmarksFragment, under the TMGSSearchFragment tag.
     */
    public TMGSSearchFragment getSearchFragment(P4PActivity activity){
        TMGSSearchFragment sf = (TMGSSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment");
        if(sf == null){
            // makes sure the fragment factory is created
            getFragmentFactory();
            sf = new TMGSSearchFragment();
        }
        return sf;
    }

    public TopicMonitorFragment getTopicMonitorFragment(P4PActivity activity) {
        TopicMonitorFragment topicMonitorFragment = (TopicMonitorFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSTopicMonitorFragment");
        if(topicMonitorFragment == null){
            // makes sure the fragment factory is created
            getFragmentFactory();
            topicMonitorFragment = new TopicMonitorFragment();
        }

        return topicMonitorFragment;
    }

    public void appSessionEnded(){
        mAppSessionStarted = false;
    }
    /**
     * The topic monitor is loaded only when app state is available, and the flag is set afterwards
     * in either case.
     */
    public void appSessionStarted(){
        if(App.getInstance().getAppState() != null){
            TMGSManager2.get().loadTopicMonitorOnStart(false);
        }
        mAppSessionStarted = true;
    }

    public abstract boolean articleClicked(P4PFragment fragment, TMGSItem item);

    public boolean contentTypeFilterEnabled() {
        return false;
    }

    public TMGSFragmentFactory createFragmentFactory() {
        return new TMGSFragmentFactory();
    }

    /**
     * All caches are cleared together because several are built from others: the id map comes from
     * the accessible list, and that list comes from the searchable groups. Each cache is rebuilt
     * on its next getter call.
     */
    public void destroyCache() {
        mPdfGroupRangesCache = null;
        mSearchablePdfGroupsCache = null;
        mAccessibleIssuesCache = null;
        mAccessibleIssuesByIdCache = null;
        mDownloadedIssuesCache = null;
        mCurrMaxSearchDateCache = null;
        mCurrMinSearchDateCache = null;
    }

    public boolean disableIssuesFilter(Fragment fragment, TMGSFilterPopupController.PopupType popupType) {
        return false;
    }

    /**
     * Walks every searchable group, passing a null place so the default group list applies. It
     * keeps the documents that the subclass's isIssueAccessible accepts and skips groups that have
     * no document list.
     */
    protected List<PdfDocument> genAccessibleDocuments() {
        List<PdfDocument> out = new ArrayList<PdfDocument>();
        List<ProductGroup> searchableGrs = getSearchablePdfGroups(null);
        for(int i = 0;  i < searchableGrs.size(); i++){
            List<PdfDocument> grDocs = searchableGrs.get(i).getDocuments();
            if(grDocs != null){
                for(int j = 0; j < grDocs.size(); j++){
                    PdfDocument d = grDocs.get(j);
                    if(isIssueAccessible(d)){
                        out.add(d);
                    }
                }
            }
        }
        return out;
    }

    protected abstract List<PdfDocument> genDownloadedIssues();

    /**
     * Returns the cached date when one is set. Otherwise it scans the downloaded issues and then
     * the documents of all searchable groups for the latest full release date, strips the time
     * part and caches the result. E.g. issues released on day 3 at 10:00 and on day 5 at 08:00
     * give day 5 with no time part.
     */
    public Date genMaxSearchDate() {
        if(mCurrMaxSearchDateCache != null) return mCurrMaxSearchDateCache;

        Date now = null;
        List<PdfDocument> docs = getDownloadedIssues();
        for(PdfDocument d : docs){
            if((now == null) || (d.getReleaseDateFull().after(now))){
                now = d.getReleaseDateFull();
            }
        }

        List<ProductGroup> grs = getSearchablePdfGroups(null);
        for(ProductGroup g : grs){
            docs = g.getDocuments();
            if(docs == null) continue;
            for(PdfDocument d : docs){
                if((now == null) || (d.getReleaseDateFull().after(now))){
                    now = d.getReleaseDateFull();
                }
            }
        }

        mCurrMaxSearchDateCache = DateUtils2.stripTime(now);
        return mCurrMaxSearchDateCache;
    }

    /**
     * Mirror of genMaxSearchDate that keeps the earliest release date instead of the latest.
     */
    public Date genMinSearchDate() {
        if(mCurrMinSearchDateCache != null) return mCurrMinSearchDateCache;

        Date oldest = null;
        List<PdfDocument> docs = getDownloadedIssues();
        for(PdfDocument d : docs){
            if((oldest == null) || (d.getReleaseDateFull().before(oldest))){
                oldest = d.getReleaseDateFull();
            }
        }

        List<ProductGroup> grs = getSearchablePdfGroups(null);
        for(ProductGroup g : grs){
            docs = g.getDocuments();
            if(docs == null) continue;
            for(PdfDocument d : docs){
                if((oldest == null) || (d.getReleaseDateFull().before(oldest))){
                    oldest = d.getReleaseDateFull();
                }
            }
        }

        mCurrMinSearchDateCache = DateUtils2.stripTime(oldest);
        return mCurrMinSearchDateCache;
    }

    protected abstract JSONArray genPdfPlaceRanges(TMGSQuery.QueryType place);

    protected abstract List<ProductGroup> genSearchablePdfGroups();

    /**
     * Built once from genAccessibleDocuments and kept until destroyCache.
     */
    public final List<PdfDocument> getAccessibleDocuments(){
        if(mAccessibleIssuesCache == null){
            mAccessibleIssuesCache = genAccessibleDocuments();
        }
        return mAccessibleIssuesCache;
    }

    /**
     * Each accessible document is stored under getId(), so a later document with the same id
     * replaces an earlier one.
     */
    public final SparseArray<PdfDocument> getAccessibleDocumentsById(){
        if(mAccessibleIssuesByIdCache == null){
            SparseArray<PdfDocument> out = new SparseArray<>();
            List<PdfDocument> issues = getAccessibleDocuments();
            for(PdfDocument i : issues){
                out.put(i.getId(), i);
            }
            mAccessibleIssuesByIdCache = out;
        }
        return mAccessibleIssuesByIdCache;
    }

    public abstract String getAppId();

    public BookmarkStore getBookmarksIO() {
        return mBookmarksIO;
    }

    public final List<PdfDocument> getDownloadedIssues(){
        if(mDownloadedIssuesCache == null){
            mDownloadedIssuesCache = genDownloadedIssues();
        }
        return mDownloadedIssuesCache;
    }

    public String getFilterDateSetParam() {
        return "0,0d,1d,2d,1w,2w,4w";
    }

    public TMGSFragmentFactory getFragmentFactory(){
        if(mFragmentFactory == null){
            mFragmentFactory = createFragmentFactory();
        }
        return mFragmentFactory;
    }

    protected int getLayoutFullscreenContainer() {
        return R.id.main_full_screen_container;
    }

    protected int getLayoutMainContainer() {
        return R.id.main_container;
    }

    /**
     * The minimum and maximum phrase lengths both come from integer resources, so they can differ
     * per resource configuration.
     */
    public int getMaxSearchPhraseLength() {
        int res = App.getInstance().getResources().getInteger(R.integer.p4p_tmgs_max_search_phrase_length);
        return res;
    }

    public int getMaxTopicDisplayedCharCount() {
        return 22;
    }

    public int getMinSearchPhraseLength() {
        int res = App.getInstance().getResources().getInteger(R.integer.p4p_tmgs_min_search_phrase_length);
        return res;
    }

    public Date getMinSelectableDate() {
        return null;
    }

    public String getSelectableDateRangeLimitParam() {
        return null;
    }

    /**
     * The map is created on first use. A null result from genPdfPlaceRanges is not kept, so that
     * place is generated again on each call.
     */
    public final JSONArray getPdfPlaceRanges(TMGSQuery.QueryType place){
        if(mPdfGroupRangesCache == null){
            mPdfGroupRangesCache = new SparseArray<JSONArray>();
        }
        if(mPdfGroupRangesCache.get(place.ordinal()) == null){
            mPdfGroupRangesCache.put(place.ordinal(), genPdfPlaceRanges(place));
        }
        return mPdfGroupRangesCache.get(place.ordinal());
    }

    public int getResultsPagingItemsCount() {
        return 20;
    }

    public final List<ProductGroup> getSearchablePdfGroups(){
        if(mSearchablePdfGroupsCache == null){
            mSearchablePdfGroupsCache = genSearchablePdfGroups();
        }
        return mSearchablePdfGroupsCache;
    }

    /**
     * The default ignores the place and returns the full cached list; subclasses may narrow it.
     */
    public List<ProductGroup> getSearchablePdfGroups(TMGSQuery.QueryType selectedPdfPlace) {
        //override in app specific TMGSManager impl if needed
        return getSearchablePdfGroups();
    }

    public abstract String getSsoid();

    public String[] getValidKeysForTMGSContent() {
        return null;
    }

    public boolean isAppSessionStarted(){
        return mAppSessionStarted || GlobalAppMonitor.isAppInForeground();
    }

    /**
     * Looks the id up in the cached id map, so the answer reflects isIssueAccessible(PdfDocument)
     * as of the last cache build.
     */
    public boolean isIssueAccessible(int issueId){
        SparseArray<PdfDocument> accessibleIssues = getAccessibleDocumentsById();
        if(accessibleIssues == null){
            return false;
        }
        PdfDocument issue = accessibleIssues.get(issueId);
        return (issue != null);
    }

    public abstract boolean isIssueAccessible(PdfDocument issue);

    public boolean isSmartphone() {
        return App.getInstance().getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    public boolean isThemenMonitorActive() {
        return true;
    }

    public boolean isUserSelectedGroup(ProductGroup group) {
        return false;
    }

    public abstract void loadImage(Activity activity, String downloadId, String fileId, ImageView imageView);

    public abstract void loadImage(Fragment fragment, String downloadId, String fileId, ImageView imageView);

    public abstract boolean noNetworkForTMGSAction();

    public abstract boolean onBookmarkClicked(P4PFragment frag, TMGSBookmark bookmarkModel);

    /**
     * Removes the search fragment with state loss allowed, so the commit does not fail after the
     * activity has saved its state.
     */
    public void onSearchFragmentBackPressed(TMGSSearchFragment sf, P4PActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.remove(sf);
        ft.commitAllowingStateLoss();
    }

    public abstract String tmgsGetAPIBaseUrl();

    /**
     * Replaces the container's content only when it is not already a bookmarks fragment; the tag
     * lets getBookmarksFragment find it again.
     */
    public void showBookmarksFragment(P4PActivity activity, int layoutId){
        if(activity == null) return;
        Fragment f = activity.getSupportFragmentManager().findFragmentById(layoutId);
        if( !(f instanceof BookmarksFragment)){
            BookmarksFragment bf = getBookmarksFragment(activity);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.replace(layoutId, bf, "TMGSBookmarksFragment");
            ft.commit();
        }
    }

    /**
     * The container is looked up in the fragment's child manager, while getBookmarksFragment
     * searches the activity's manager for an existing instance.
     */
    public void showBookmarksFragment(P4PActivity activity, CompatFragment fragment, int layoutId){
        if(fragment == null) return;
        FragmentManager fm = fragment.getChildFragmentManager();
        Fragment f = fm.findFragmentById(layoutId);
        if( !(f instanceof BookmarksFragment)){
            BookmarksFragment bf = getBookmarksFragment(activity);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(layoutId, bf, "TMGSBookmarksFragment");
            ft.commit();
        }
    }

    /**
     * True only when the config parameter equals "0", ignoring case; a missing config or any
     * exception gives false.
     */
    public boolean showExtendedGroupName() {

        try {
            return "0".equalsIgnoreCase(App.getInstance().getAppState().getConfig().getParameter("GSHideGrNaBIsNa"));
        } catch (Throwable th){
        }
        return false;
    }

    public void showSearchFragment() {
        showSearchFragment(App.getInstance().getActivity(), getLayoutFullscreenContainer(),false,null);
    }

    /**
     * A new or reused search fragment gets fresh arguments holding the add-topic flag and an
     * optional phrase. If one is already shown, only the flag in its existing arguments is updated
     * and the phrase is left as it was.
     */
    public void showSearchFragment(P4PActivity activity, int layoutId, boolean calledToAddTopic, String phraseToFillIn) {
        if(activity == null) return;

        Fragment f = activity.getSupportFragmentManager().findFragmentById(layoutId);
        if( !(f instanceof TMGSSearchFragment)){
            TMGSSearchFragment sf = getSearchFragment(activity);
            Bundle dataExtras = new Bundle();
            dataExtras.putBoolean("CALLED_TO_ADD_TOPIC", calledToAddTopic);
            if (phraseToFillIn != null) {
                dataExtras.putString("PHRASE_TO_FILL_IN", phraseToFillIn);
            }
            sf.setArguments(dataExtras);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.replace(layoutId, sf, "TMGSSearchFragment");
            ft.commit();
        } else {
            f.getArguments().putBoolean("CALLED_TO_ADD_TOPIC", calledToAddTopic);
        }
    }

    /**
     * The last search query is reset first; then the search screen opens in add-topic mode with
     * the tag as its phrase.
     */
    public void showSearchFragmentToAddTopic(String tag) {
        TMGSManager2.get().resetLastSearchQuery();
        showSearchFragment(App.getInstance().getActivity(), getLayoutFullscreenContainer(), true, tag);
    }

    public void showTopicMonitorFragment() {
        showTopicMonitorFragment(App.getInstance().getActivity(), getLayoutMainContainer());
    }

    public void showTopicMonitorFragment(P4PActivity activity, int layoutId) {
        showTopicMonitorFragment(activity, layoutId, false);
    }

    /**
     * Does nothing when the container already shows the topic monitor. With backStack the
     * replacement is also added to the back stack under the fragment's tag; without it, the
     * current content is simply replaced.
     */
    public void showTopicMonitorFragment(P4PActivity activity, int layoutId, boolean backStack) {
        if(activity == null) return;

        Fragment f = activity.getSupportFragmentManager().findFragmentById(layoutId);
        if( !(f instanceof TopicMonitorFragment)){
            FragmentTransaction ft;
            if(backStack){
                ft = activity.getSupportFragmentManager().beginTransaction();

                ft.replace(layoutId, getTopicMonitorFragment(activity), "TMGSTopicMonitorFragment");
                ft.addToBackStack("TMGSTopicMonitorFragment");
            } else {
                ft = activity.getSupportFragmentManager().beginTransaction();

                ft.replace(layoutId, getTopicMonitorFragment(activity), "TMGSTopicMonitorFragment");
            }
            ft.commit();
        }
    }
}
