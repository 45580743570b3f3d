/*
 * Shows a grid of bookmarked issue pages and saved articles, either every bookmark or only those
 * of one document, narrowed by a chosen time range. Each resume registers for "evBookmarksUpdated"
 * and calls init: reloadContent gathers cloud and article bookmarks, sorts them, builds a
 * GroupIndex by time range and copies the selected group into mZeitungen, then fillWithZeitungen
 * hands that list to an adapter on the shared RecyclerView. A SelectionController adds a selection
 * mode; confirming deletes the chosen items on a worker thread, synchronizes cloud bookmarks and
 * posts "evBookmarksUpdated", which runs init again. Each setItems call decides whether an advert
 * becomes a trailing grid cell or a static view above the grid.
 */
package com.obnomex.swmh;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.swmh.xmlfeatures.ArticleBookmark;
import com.obnomex.swmh.xmlfeatures.BookmarkManager;
import com.obnomex.uilib.SelectionController;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class BookmarksFragment extends BaseDocFragment implements ZeitraumListener<BookmarkItem>, View.OnClickListener, EventListener {

    public static final String TAG = BookmarksFragment.class.getSimpleName();
    /**
     * Bundle key for mSingleDocId, so onCreateView can look the document up again after
     * recreation; -1 means no single document.
     */
    public static final String DOC_ID_BUNDLE_KEY = "doc id bundle key";
    /**
     * split fills only mZeitungen; it clears mBeilagen and mProspekte and leaves them empty.
     */
    protected List<BookmarkItem> mZeitungen = new ArrayList<BookmarkItem>();
    protected List<BookmarkItem> mBeilagen = new ArrayList<BookmarkItem>();
    protected List<BookmarkItem> mProspekte = new ArrayList<BookmarkItem>();
    protected TextView mZeitraumBtn;
    protected RecyclerView mGrid;
    protected ZeitraumFilterFragment mZeitraumFragment;
    /**
     * Integer.MAX_VALUE in both year and month stands for the "all" option; reloadContent resets
     * both to it when findGroup finds no group for the saved pair.
     */
    protected int mZeitraumSelectedYear = Integer.MAX_VALUE;
    protected int mZeitraumSelectedMonth = Integer.MAX_VALUE;
    protected BookmarksAdapter mZeitungenAdapter;
    protected BookmarksAdapter mBeilagenAdapter;
    protected BookmarksAdapter mProspekteAdapter;
    protected TextView mSwitchZeitungen;
    protected TextView mSwitchBeilagen;
    protected TextView mSwitchProspekte;
    /**
     * Rebuilt on every reloadContent; onClick hands it to the time-range popup, so the popup
     * offers the groups from the latest reload.
     */
    protected GroupIndex<BookmarkItem> mDocTree;
    protected TextView mDate;
    protected TextView mTitle;
    protected View mBackBtn;
    protected SelectionController mEditCtrl;
    protected View mStaticAdvertContainer;
    protected ImageView mStaticAdvertImageView;
    protected GridLayoutManager mGridLayoutManager;
    /**
     * When set, only bookmarks whose PDF id matches this document are listed; set through
     * setSingleDocForBookmarks or restored from the bundle id in onCreateView.
     */
    protected PdfDocument mSingleDoc;
    /**
     * -1 means every bookmark is listed; onSaveInstanceState stores this value under
     * DOC_ID_BUNDLE_KEY.
     */
    private int mSingleDocId = -1;
    // the trailing advert cell spans the whole row on tablets
    protected GridLayoutManager.SpanSizeLookup mAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // setItems installs this lookup only when the adapter holds an advert, so the last
            // position is then the advert cell. Example: 3 columns, 5 items plus advert gives 6
            // positions, and position 5 spans 3 columns on a tablet but 1 on a phone.
            if (PNPApp.getInstance2().isTablet2() && position == mGrid.getAdapter().getItemCount() - 1) {
                return mGridLayoutManager.getSpanCount();
            } else {
                return 1;
            }
        }
    };
    /**
     * Installed when there is no trailing advert cell, so every cell takes one column.
     */
    protected GridLayoutManager.SpanSizeLookup mNoAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle b) {
        View v = inflater.inflate(R.layout.merk_single_doc_fragment, vg, false);
        mZeitraumBtn = (TextView) v.findViewById(R.id.merkZeitraumBtn);
        mZeitraumBtn.setOnClickListener(this);
        mSwitchZeitungen = (TextView) v.findViewById(R.id.merkTopBtnZeitungen);
        // The three tab views stay hidden, but the fill methods still activate and deactivate
        // them, and the isXxxScreen methods read their activated state.
        mSwitchZeitungen.setVisibility(View.GONE);
        mSwitchBeilagen = (TextView) v.findViewById(R.id.merkTopBtnBeilagen);
        mSwitchBeilagen.setVisibility(View.GONE);
        mSwitchProspekte = (TextView) v.findViewById(R.id.merkTopBtnProspekte);
        mSwitchProspekte.setVisibility(View.GONE);

        mStaticAdvertContainer = v.findViewById(R.id.merkStaticAdvertView);
        mStaticAdvertImageView = (ImageView) v.findViewById(R.id.advertImageDynamic);
        if (mStaticAdvertImageView != null) {
            // Clicks on the static advert image go to the main activity's own click handler.
            mStaticAdvertImageView.setOnClickListener(getMainActivity()::onClick);
        }

        mGrid = (RecyclerView) v.findViewById(R.id.merkGrid);
        mGrid.setHasFixedSize(true);
        // The column count comes from a resource, so it can differ between phone and tablet
        // layouts.
        mGridLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.gridColumnCount), RecyclerView.VERTICAL, false);
        mGrid.setLayoutManager(mGridLayoutManager);
        // All three adapters use the same cell layout; only the one last passed to setAdapter is
        // attached to mGrid.
        mZeitungenAdapter = new BookmarksAdapter(R.layout.merk_zeitung_single_item);
        mBeilagenAdapter = new BookmarksAdapter(R.layout.merk_zeitung_single_item);
        mProspekteAdapter = new BookmarksAdapter(R.layout.merk_zeitung_single_item);

        mTitle = (TextView) v.findViewById(R.id.merkTitle);
        mDate = (TextView) v.findViewById(R.id.merkDate);
        // The bundle id is used only when setSingleDocForBookmarks has not already set the
        // document, and the document is then fetched from the remote config by that id.
        if (mSingleDoc == null && b != null) {
            mSingleDocId = b.getInt(DOC_ID_BUNDLE_KEY, -1);
            if (mSingleDocId != -1) {
                mSingleDoc = App.getInstance().getAppState().getRemoteConfig().getDocument(mSingleDocId);
            }
        }
        if (mSingleDoc != null) {
            // A null document name falls back to the group name.
            mTitle.setText(mSingleDoc.getName() == null ? mSingleDoc.getGroup().getGroupName() : mSingleDoc.getName());
            mDate.setText(PNPApp.getInstance2().formatLongDate(mSingleDoc.getReleaseDateFull()));
        }
        mBackBtn = v.findViewById(R.id.merkBackBtn);
        mBackBtn.setOnClickListener(this);

        // Views hidden while selection mode is active; when the back button is permanent it stays
        // visible during selection.
        View[] editCtrlHideViews;
        {
            View[] editCtrlShowViews = {v.findViewById(R.id.contentEditCancelBtn), v.findViewById(R.id.contentEditConfirmBtn)};
            if (PNPApp.getInstance2().isBackBtnPermanent()) {
                editCtrlHideViews = new View[]{v.findViewById(R.id.contentEditBtn), mTitle, mDate};
            } else {
                editCtrlHideViews = new View[]{v.findViewById(R.id.contentEditBtn), mTitle, mDate, mBackBtn};
            }
            // The controller gets the edit button, the cancel and confirm buttons, the views to
            // show and to hide, and the confirmation and progress texts.
            mEditCtrl = new SelectionController(getMainActivity(), v.findViewById(R.id.contentEditBtn), editCtrlShowViews[0], editCtrlShowViews[1], editCtrlShowViews, editCtrlHideViews,
                    getString(R.string.bookmarkDeleteConfirmMsg),
                    getText(R.string.libraryDeleteTaskProgressText)) {
                @Override
                public void onSelectionModeChanged(boolean isNowActive) {
                    // Rebinding every cell makes each holder's setupEditMode show or hide its
                    // delete mark.
                    mGrid.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onConfirmSelection(final HashSet<Object> result, ProgressDialog progressDialog) {
                    // An empty selection deletes nothing and posts no event.
                    if (result.size() > 0) {
                        final ArrayList<BookmarkItem> list = new ArrayList<BookmarkItem>();
                        // The set is typed HashSet<Object> but is filled from toggleSelection
                        // calls with BookmarkItem values, hence the cast through Object; the copy
                        // into a list is made before the thread starts.
                        for (BookmarkItem i : (HashSet<BookmarkItem>) (Object) result) {
                            list.add(i);
                        }
                        // Deletion and synchronizing run off the main thread; the posted event
                        // later reaches uiEvent, which reloads the grid through init.
                        new Thread() {
                            public void run() {
                                for (BookmarkItem i : list) {
                                    i.delete();
                                }
                                CloudBookmarkManager.get().synchronize(); // saves the removals, as the library's delete does

                                EventBus.post("evBookmarksUpdated", CloudBookmarkManager.get());
                            }

                            ;
                        }.

                                start();
                    }
                }
            };
        }

        return v;
    }

    /**
     * Builds the item list, regroups it by time range and refills mZeitungen; any Throwable is
     * printed and leaves the previous lists and button text in place.
     */
    public void reloadContent() {
        try {
            // With a single document the list starts filtered by refreshBookmarksForDoc; otherwise
            // it starts empty and the next block adds every cloud and article bookmark.
            List<BookmarkItem> items = mSingleDoc == null ? new ArrayList<BookmarkItem>() : refreshBookmarksForDoc(mSingleDoc);
            if (mSingleDoc == null) {
                List<com.obnomex.p4p.cloud.BookmarkItem> docs = CloudBookmarkManager.get().getAllBookmarks(true);
                for (int i = 0; i < docs.size(); i++) {
                    items.add(new BookmarkItem(docs.get(i)));
                }

                List<CacheEntry> articles = BookmarkManager.getInstance3().getEntries();
                for (int i = 0; i < articles.size(); i++) {
                    // Each cache entry is cast to ArticleBookmark; an entry of another type throws
                    // ClassCastException, which aborts the whole reload in the catch below.
                    items.add(new BookmarkItem((ArticleBookmark) articles.get(i)));
                }
            }

            Collections.sort(items);

            // A single group provider, ZeitraumFilter(30), sorts the already sorted items into
            // time-range groups.
            mDocTree = new GroupIndex<BookmarkItem>(items, new GroupIndex.GroupProvider[]{new ZeitraumFilter(30)});
            GroupIndex<BookmarkItem>.Group picked = null;
            // The year and month chosen earlier survive a reload as long as a group for them still
            // exists.
            picked = mDocTree.findGroup(mZeitraumSelectedYear, mZeitraumSelectedMonth);
            if (picked == null) {
                // No matching group, including the MAX_VALUE "all" pair, shows every item and
                // resets the selection to the all option.
                split(items);
                mZeitraumBtn.setText(getString(R.string.zeitraumAllOption));
                mZeitraumSelectedYear = Integer.MAX_VALUE;
                mZeitraumSelectedMonth = Integer.MAX_VALUE;
            } else {
                split(picked.items);
                mZeitraumBtn.setText(picked.formatTitle(getString(R.string.zeitraumAllOption), true));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers cloud and article bookmarks, sorts them, then removes every item that is null, has
     * no PDF, or whose PDF id differs from the document's. Example: doc id 7 and items with PDF
     * ids 7, 9 and none keep only the id 7 item, in sorted order. A null doc gives an empty list.
     */
    public static List<BookmarkItem> refreshBookmarksForDoc(PdfDocument doc) {
        List<BookmarkItem> items = new ArrayList<BookmarkItem>();
        if (doc == null) return items;
        List<com.obnomex.p4p.cloud.BookmarkItem> docs = CloudBookmarkManager.get().getAllBookmarks(true);
        for (int i = 0; i < docs.size(); i++) {
            items.add(new BookmarkItem(docs.get(i)));
        }

        List<CacheEntry> articles = BookmarkManager.getInstance3().getEntries();
        for (int i = 0; i < articles.size(); i++) {
            items.add(new BookmarkItem((ArticleBookmark) articles.get(i)));
        }

        Collections.sort(items);
        // The iterator's remove is used so items can be dropped while walking the list.
        for (Iterator<BookmarkItem> it = items.iterator(); it.hasNext(); ) {
            BookmarkItem item = it.next();
            if (item == null || item.getPdf() == null) {
                it.remove();
            } else if (item.getPdf().getId() != doc.getId()) {
                it.remove();
            }
        }
        return items;
    }

    /**
     * Marks the Beilagen tab active and attaches its adapter; setItems also decides the advert
     * placement for this list.
     */
    public void fillWithBeilagen() {
        getMainActivity().activateTab(mSwitchBeilagen);
        getMainActivity().deactivateTab(mSwitchZeitungen);
        getMainActivity().deactivateTab(mSwitchProspekte);
        mBeilagenAdapter.setItems(mBeilagen);
        mGrid.setAdapter(mBeilagenAdapter);
    }

    public void fillWithProspekte() {
        getMainActivity().activateTab(mSwitchProspekte);
        getMainActivity().deactivateTab(mSwitchBeilagen);
        getMainActivity().deactivateTab(mSwitchZeitungen);
        mProspekteAdapter.setItems(mProspekte);
        mGrid.setAdapter(mProspekteAdapter);
    }

    public void fillWithZeitungen() {
        getMainActivity().activateTab(mSwitchZeitungen);
        getMainActivity().deactivateTab(mSwitchBeilagen);
        getMainActivity().deactivateTab(mSwitchProspekte);
        mZeitungenAdapter.setItems(mZeitungen);
        mGrid.setAdapter(mZeitungenAdapter);
    }

    /**
     * reloadContent must run before the fill so the adapter gets the fresh list; init always ends
     * on the Zeitungen list.
     */
    public void init() {
        reloadContent();
        fillWithZeitungen();
    }

    /**
     * Reads the activated flag of the tab view, which the fill methods change through the main
     * activity.
     */
    public boolean isBeilagenScreen() {
        return mSwitchBeilagen.isActivated();
    }

    public boolean isProspekteScreen() {
        return mSwitchProspekte.isActivated();
    }

    public boolean isZeitungenScreen() {
        return mSwitchZeitungen.isActivated();
    }

    @Override
    public void onClick(View v) {
        // The popup is created on first use and reused; on tablets it is centred at the top with
        // width equal to the side margin plus the button's measured width, on phones it is placed
        // at fixed offsets.
        if (v == mZeitraumBtn) {
            if (mZeitraumFragment == null) {
                mZeitraumFragment = new ZeitraumFilterFragment<>();
                if (PNPApp.getInstance2().isTablet2()) {
                    mZeitraumFragment.setPosY(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
                    mZeitraumFragment.setGravity(Gravity.CENTER | Gravity.TOP);
                    mZeitraumFragment.setWidth(getResources().getDimensionPixelSize(R.dimen.librarySideMargin) + mZeitraumBtn.getMeasuredWidth());
                } else mZeitraumFragment.setPosition(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupX), getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
            }
            // Called on every open so the popup gets the current tree and the current year and
            // month.
            mZeitraumFragment.setupOptions(mDocTree, this, mZeitraumSelectedYear, mZeitraumSelectedMonth);
            mZeitraumFragment.show(getChildFragmentManager(), "zeitraum");
        } else if (v == mSwitchZeitungen) {
            fillWithZeitungen();
        } else if (v == mSwitchBeilagen) {
            fillWithBeilagen();
        } else if (v == mSwitchProspekte) {
            fillWithProspekte();
        } else if (v == mBackBtn) {
            getMainActivity().onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here and in onPause keeps the popup from outliving the view it was opened
        // from.
        if (mZeitraumFragment != null && mZeitraumFragment.isVisible()) {
            mZeitraumFragment.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mZeitraumFragment != null && mZeitraumFragment.isVisible()) {
            mZeitraumFragment.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume registers for bookmark updates and reloads the grid through init.
        EventBus.register("evBookmarksUpdated", this);
        init();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores -1 when no single document is set, so a restore then lists every bookmark.
        outState.putInt(DOC_ID_BUNDLE_KEY, mSingleDocId);
    }

    public void setSingleDocForBookmarks(PdfDocument doc) {
        this.mSingleDoc = doc;
        // doc must not be null, since its id is read directly.
        mSingleDocId = doc.getId();
    }

    /**
     * Clears all three lists and copies every item into mZeitungen only, keeping the order of
     * items.
     */
    protected void split(List<BookmarkItem> items) {
        mZeitungen.clear();
        mBeilagen.clear();
        mProspekte.clear();
        for (int i = 0; i < items.size(); i++) {
            BookmarkItem b = items.get(i);
            mZeitungen.add(b);
        }
    }

    @Override
    public boolean uiEvent(String event, Object arg) {
        // Events arriving while the fragment is detached are ignored and reported as not handled.
        if (!isAdded()) return false;
        if (event.equals("evBookmarksUpdated")) {
            init();
        }
        return true;
    }

    @Override
    public void zeitraumSelect(List<BookmarkItem> selection, String id, int year, int month) {
        mZeitraumBtn.setText(id);
        mZeitraumSelectedYear = year;
        mZeitraumSelectedMonth = month;
        split(selection);
        fillWithZeitungen();
    }

    /**
     * One holder type serves both bookmark cells and the advert cell; the view type is the layout
     * id, so holders compare getItemViewType with R.layout.sm_ads_block.
     */
    class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, EventListener {

        protected View mDeleteMark;
        protected BookmarkItem mMerkItem;
        protected View mRoot;
        protected ImageView mCover;
        protected TextView mPdfNameText;
        protected TextView mArticleText;
        protected TextView mPageNoText;
        protected TextView mPdfDateText;
        protected AdvertThumbnail mAdvert;

        public BookmarkViewHolder(View v, int itemLayout) {
            super(v);
            mRoot = v;
            mRoot.setOnClickListener(this);
            // The advert layout binds only the image; the text fields and delete mark stay null
            // for advert holders.
            if (itemLayout == R.layout.sm_ads_block) {
                mCover = (ImageView) mRoot.findViewById(R.id.advertImageDynamic);
                mCover.setOnClickListener(this);
            } else {
                mCover = (ImageView) mRoot.findViewById(R.id.merkItemCoverImg);
                mPdfNameText = (TextView) mRoot.findViewById(R.id.merkItemPdfNameText);
                mPdfDateText = (TextView) mRoot.findViewById(R.id.merkItemPdfDateText);
                mDeleteMark = mRoot.findViewById(R.id.merkItemDeleteMark);
                mPageNoText = (TextView) mRoot.findViewById(R.id.merkItemSiteText);
                mArticleText = (TextView) mRoot.findViewById(R.id.merkItemArticleText);
            }
        }

        @Override
        public void onClick(View v) {
            if (getItemViewType() == R.layout.sm_ads_block) {
                getMainActivity().openAdLink(mAdvert);
            } else {
                if (mEditCtrl.isInSelectionMode()) {
                    // In selection mode a tap toggles the item and redraws its mark from the
                    // toggle's result instead of opening it.
                    setupEditMode(true, mEditCtrl.toggleSelection(mMerkItem));
                } else {
                    // A cloud bookmark opens its issue, an article bookmark opens the article
                    // view, and an item with neither does nothing.
                    if (mMerkItem.bookmark != null) {
                        getMainActivity().openCloudIssue(mMerkItem.bookmark);
                    } else if (mMerkItem.article != null) {
                        PdfAVActivity.showArticle(getMainActivity(), mMerkItem.article.getArticle());
                    }
                }
            }
        }

        public void setup(BookmarkItem item) {
            if (getItemViewType() == R.layout.sm_ads_block) {
                //nothing!
            } else {
                int pageNr = -1;
                mMerkItem = item;
                mMerkItem.getDocument();
                boolean isArticle = mMerkItem.article != null;
                if (isArticle) {
                    // Article cells clear the cover's tag and image so a recycled holder shows no
                    // earlier thumbnail, and show the trimmed HTML body as text instead.
                    mCover.setBackgroundColor(getResources().getColor(R.color.white));
                    mCover.setTag(null);
                    mCover.setImageDrawable(null);
                    mArticleText.setVisibility(View.VISIBLE);
                    mArticleText.setText(Html.fromHtml(mMerkItem.article.getArticle().getBody().trim()), TextView.BufferType.SPANNABLE);
                    // For articles the page label shows the value of getVariant; for issue
                    // bookmarks it is the raw page number.
                    pageNr = mMerkItem.article.getVariant();
                } else {
                    mArticleText.setVisibility(View.INVISIBLE);
                    mCover.setBackgroundColor(getResources().getColor(R.color.transparent));
                    mMerkItem.bookmark.loadThumbInto(mCover);
                    pageNr = mMerkItem.bookmark.getRawPageNo();
                }
                mPdfNameText.setText(mMerkItem.getName());
                // A negative page number hides the label; INVISIBLE keeps the cell layout
                // unchanged.
                if (pageNr < 0) {
                    mPageNoText.setVisibility(View.INVISIBLE);
                } else {
                    mPageNoText.setText(getString(R.string.pdf_singlePageFormat, pageNr));
                    mPageNoText.setVisibility(View.VISIBLE);
                }
            }
        }

        public void setup(AdvertThumbnail advert) {
            if (getItemViewType() == R.layout.sm_ads_block) {
                mAdvert = advert;
                mCover.setImageBitmap(advert.getBitmap());
            } else {
                //nothing
            }
        }

        public void setupEditMode(boolean isInSelectionMode, boolean isSelected) {
            mDeleteMark.setVisibility(isInSelectionMode ? View.VISIBLE : View.INVISIBLE);
            mDeleteMark.setActivated(isSelected);
        }

        /**
         * Reloads and refills only when the Zeitungen or Beilagen tab is active; with Prospekte
         * active the lists are reloaded but the grid keeps its adapter.
         */
        @Override
        public boolean uiEvent(String event, Object obj) {
            if (!isAdded()) return false;
            reloadContent();
            if (isZeitungenScreen()) fillWithZeitungen();
            if (isBeilagenScreen()) fillWithBeilagen();
            return true;
        }
    }

    /**
     * Lists bookmark cells followed by an optional advert cell at position items.size().
     */
    class BookmarksAdapter extends RecyclerView.Adapter {

        protected List<BookmarkItem> items;
        protected int layoutRes;
        protected AdvertThumbnail advert = null;

        BookmarksAdapter(int res) {
            layoutRes = res;
            // Stable ids come from BookmarkItem.getSortTime, and the advert cell uses its layout
            // id. These must not collide with item ids.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            // Before the first setItems call there are no items, so the grid is empty.
            if (items == null) return 0;
            else {
                if (advert != null) return items.size() + 1;
                else return items.size();
            }
        }

        @Override
        public long getItemId(int position) {
            // The advert cell's id is its layout id; every other position uses the item's sort
            // time.
            if (advert != null && position == items.size()) {
                return R.layout.sm_ads_block;
            } else {
                return items.get(position).getSortTime();
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (advert != null && position == items.size()) {
                return R.layout.sm_ads_block;
            } else return layoutRes;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BookmarkViewHolder h = (BookmarkViewHolder) holder;
            // A position past the items can only be the advert cell.
            if (position < items.size()) {
                h.setup(items.get(position));
                // Each bind restores the delete mark from the controller, so recycled cells show
                // the right selection.
                h.setupEditMode(mEditCtrl.isInSelectionMode(), mEditCtrl.isSelected(h.mMerkItem));
            } else if (advert != null) {
                h.setup(advert);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is a layout id, so the advert cell gets its own layout.
            View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new BookmarkViewHolder(v, viewType);
        }

        /**
         * Swaps in the list and chooses between a trailing advert cell and the static advert view,
         * then sets the matching span lookup on the shared layout manager and redraws every cell.
         */
        public void setItems(List<BookmarkItem> items) {
            this.items = items;
            GridLayoutManager.SpanSizeLookup spanSizeLookup = null;
            GridLayoutManager layoutMan = null;
            // When isAdvertDynamic accepts this item count, the top advert becomes the last cell
            // and the static view is hidden; if no advert is available every cell keeps one
            // column.
            if (isAdvertDynamic(items.size())) {
                advert = getMainActivity().getTopAdvert();
                if (mStaticAdvertContainer != null) {
                    mStaticAdvertContainer.setVisibility(View.INVISIBLE);
                }
                if (advert != null) {
                    layoutMan = mGridLayoutManager;
                    spanSizeLookup = mAdvertSpanSizeLookup;
                } else {
                    layoutMan = mGridLayoutManager;
                    spanSizeLookup = mNoAdvertSpanSizeLookup;
                }
            } else {
                // Otherwise no advert cell is added, and the static view shows the top advert's
                // bitmap when both the view and an advert exist.
                advert = null;
                AdvertThumbnail staticAdv = getMainActivity().getTopAdvert();
                if (mStaticAdvertContainer != null && staticAdv != null) {
                    mStaticAdvertContainer.setVisibility(View.VISIBLE);
                    mStaticAdvertImageView.setImageBitmap(staticAdv.getBitmap());
                }
                layoutMan = mGridLayoutManager;
                spanSizeLookup = mNoAdvertSpanSizeLookup;
            }
            layoutMan.setSpanSizeLookup(spanSizeLookup);
            notifyDataSetChanged();
        }
    }

}
