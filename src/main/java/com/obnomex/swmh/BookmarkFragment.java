/*
 * Shows saved bookmarks in a grid, merging cloud bookmarks and article bookmarks into one list
 * sorted by descending sort time and splitting it across three tabs. onResume registers for
 * "evBookmarksUpdated" and calls init, which rebuilds everything through reloadContent and then
 * shows the Zeitungen tab; the same event, posted after a deletion, triggers the rebuild again. A
 * period picker narrows the list to one year/month group, and that choice is kept in two fields so
 * each rebuild re-applies it. Each tab has its own adapter over a shared layout manager, and a
 * SelectionController drives multi-select deletion on a background thread.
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
import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.swmh.xmlfeatures.ArticleBookmark;
import com.obnomex.swmh.xmlfeatures.BookmarkManager;
import com.obnomex.uilib.SelectionController;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class BookmarkFragment extends BaseDocFragment implements View.OnClickListener, EventListener
        , ZeitraumListener<BookmarkItem> {

    protected RecyclerView mGrid;
    protected TextView mZeitraumBtn;
    protected GridLayoutManager mGridLayoutManager;

    protected View mStaticAdvertContainer;
    protected ImageView mStaticAdvertImageView;

    /**
     * Created in onCreateView; the adapters and view holders ask it whether selection mode is on
     * and which items are selected.
     */
    protected SelectionController mEditCtrl;
    /**
     * Rebuilt on every reloadContent; the period picker reads its groups, and findGroup maps the
     * remembered year/month back to a group.
     */
    protected GroupIndex<BookmarkItem> mDocTree;
    /**
     * Created lazily on the first click on the period button and reused after that.
     */
    protected ZeitraumFilterFragment mZeitraumFragment;

    protected TextView mSwitchZeitungen, mSwitchBeilagen, mSwitchProspekte;

    //controller contents
    protected List<BookmarkItem> mZeitungen = new ArrayList<>();
    /**
     * These lists are handed to the adapters by reference, so split's clear/add changes what an
     * adapter holds until fillWith* calls setItems again.
     */
    protected List<BookmarkItem> mBeilagen = new ArrayList<>();
    protected List<BookmarkItem> mProspekte = new ArrayList<>();

    //adapter for controller contents
    protected BookmarkAdapter mZeitungenAdapter;
    protected BookmarkAdapter mBeilagenAdapter;
    protected BookmarkAdapter mProspekteAdapter;

    /**
     * Integer.MAX_VALUE in both fields goes with the "all" title. reloadContent writes it back
     * whenever findGroup finds no group for the stored pair.
     */
    protected int mZeitraumSelectedYear = Integer.MAX_VALUE;
    protected int mZeitraumSelectedMonth = Integer.MAX_VALUE;

    /**
     * Only wires views and listeners and creates the three adapters, all with the same item
     * layout. No adapter is attached to the grid here; that happens in fillWith*, first reached
     * through onResume/init.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.merk_fragment, container, false);

        mZeitraumBtn = root.findViewById(R.id.merkZeitraumBtn);
        mZeitraumBtn.setOnClickListener(this);

        mSwitchZeitungen = root.findViewById(R.id.merkTopBtnZeitungen);
        mSwitchZeitungen.setOnClickListener(this);

        mSwitchBeilagen = root.findViewById(R.id.merkTopBtnBeilagen);
        mSwitchBeilagen.setOnClickListener(this);

        mSwitchProspekte = root.findViewById(R.id.merkTopBtnProspekte);
        mSwitchProspekte.setOnClickListener(this);

        mStaticAdvertContainer = root.findViewById(R.id.merkStaticAdvertView);
        mStaticAdvertImageView = root.findViewById(R.id.advertImageDynamic);
        if (mStaticAdvertImageView != null) mStaticAdvertImageView.setOnClickListener(new MainActivityClickListener(getMainActivity()));

        mGrid = root.findViewById(R.id.merkGrid);
        mGrid.setHasFixedSize(true);
        mGridLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.gridColumnCount), GridLayoutManager.VERTICAL, false);
        mGrid.setLayoutManager(mGridLayoutManager);

        mZeitungenAdapter = new BookmarkAdapter(R.layout.merk_zeitung_item);
        mBeilagenAdapter = new BookmarkAdapter(R.layout.merk_zeitung_item);
        mProspekteAdapter = new BookmarkAdapter(R.layout.merk_zeitung_item);

        mEditCtrl = new SelectionController(getActivity(), root.findViewById(R.id.contentEditBtn), root.findViewById(R.id.contentEditCancelBtn),
                root.findViewById(R.id.contentEditConfirmBtn),
                new View[]{root.findViewById(R.id.contentEditCancelBtn), root.findViewById(R.id.contentEditConfirmBtn)}
                , new View[]{root.findViewById(R.id.contentEditBtn), root.findViewById(R.id.merkTabCtrlLayout), root.findViewById(R.id.merkZeitraumBtn)}
                , getString(R.string.pinboardDeleteConfirmMsg), getText(R.string.libraryDeleteTaskProgressText)) {

            @Override
            public void onConfirmSelection(HashSet<Object> selectedItems, ProgressDialog dialog) {
                // An empty selection does nothing, and no update event is posted.
                if (selectedItems.size() > 0) {
                    // Copies the set into a list before the thread starts, so the worker iterates
                    // its own list rather than the controller's set.
                    final ArrayList<BookmarkItem> selected = new ArrayList<>();
                    for (BookmarkItem item : (HashSet<BookmarkItem>) (HashSet) selectedItems) {
                        selected.add(item);
                    }

                    // Deletes run off the UI thread. The event posted afterwards reaches uiEvent,
                    // which calls init to rebuild the lists from the managers.
                    new Thread() {
                        @Override
                        public void run() {

                            for (BookmarkItem item : selected) {
                                item.delete();
                            }
                            // done, force update
                            EventBus.post("evBookmarksUpdated", CloudBookmarkManager.get());
                        }
                    }.start();
                }
            }

            @Override
            public void onSelectionModeChanged(boolean active) {
                // Rebinding every cell makes onBindViewHolder call setupEditMode again, so delete
                // marks appear or vanish with the mode.
                mGrid.getAdapter().notifyDataSetChanged();
            }

        };

        return root;
    }

    /**
     * Collects cloud bookmarks (getAllBookmarks(true)) and cached articles, sorts them, builds the
     * period tree and splits either the remembered group or the whole list into the three tab
     * lists. It does not call fillWith*; callers do that to show the result. Any Throwable is only
     * printed, not rethrown.
     */
    public void reloadContent() {
        try {
            ArrayList<BookmarkItem> list = new ArrayList<>();

            List<CloudBookmark> merkList = CloudBookmarkManager.get().getAllBookmarks(true);
            for (int i = 0; i < merkList.size(); i++) {
                list.add(new BookmarkItem(merkList.get(i)));
            }

            List<CacheEntry> articleList = BookmarkManager.getInstance3().getArticles();
            for (int i = 0; i < articleList.size(); i++) {
                // Each article cache entry is cast to ArticleBookmark. An entry of another type
                // throws, which the catch below absorbs, and the rebuild stops there.
                list.add(new BookmarkItem((ArticleBookmark) articleList.get(i)));
            }
            // Uses BookmarkItem.compareTo, so the higher getSortTime comes first: items with sort
            // times 100 and 200 end up as [200, 100].
            Collections.sort(list);
            mDocTree = new GroupIndex<>(list, new GroupIndex.GroupProvider[]{new ZeitraumFilter(30)});

            // If no group matches the stored year/month, the branch below shows the full list and
            // resets both fields to the MAX_VALUE marker.
            final GroupIndex.Group<BookmarkItem> selection = mDocTree.findGroup(mZeitraumSelectedYear, mZeitraumSelectedMonth);
            if (selection != null) {
                split(selection.items);
                mZeitraumBtn.setText(selection.formatTitle(getString(R.string.zeitraumAllOption), true));
            } else {
                split(list);
                mZeitraumBtn.setText(getString(R.string.zeitraumAllOption));
                mZeitraumSelectedYear = Integer.MAX_VALUE;
                mZeitraumSelectedMonth = Integer.MAX_VALUE;
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * isBeilagenScreen and the other two checks read the tabs' activated state, so these
     * activate/deactivate calls are what later tells zeitraumSelect which tab to refill.
     */
    public void fillWithBeilagen() {
        getMainActivity().activateTab(mSwitchBeilagen);

        getMainActivity().deactivateTab(mSwitchZeitungen);
        getMainActivity().deactivateTab(mSwitchProspekte);

        // setItems runs before setAdapter because it picks the advert cell and the span lookup on
        // the shared layout manager for this list.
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
     * Always ends on the Zeitungen tab, also when triggered by "evBookmarksUpdated" while another
     * tab was showing.
     */
    public void init() {
        reloadContent();
        fillWithZeitungen();
    }

    public boolean isBeilagenScreen() {
        return mSwitchBeilagen.isActivated();
    }

    public boolean isProspekteScreen() {
        return mSwitchProspekte.isActivated();
    }

    public boolean isZeitungenScreen() {
        return mSwitchZeitungen.isActivated();
    }

    /**
     * The period button opens the picker and the three tab buttons swap the grid's adapter. The
     * picker is configured again on every click with the current tree and selection, so it
     * reflects the latest reload.
     */
    @Override
    public void onClick(View aView) {
        if (aView == mZeitraumBtn) {
            if (mZeitraumFragment == null) {
                mZeitraumFragment = new ZeitraumFilterFragment<BookmarkItem>();
                // On tablets the popup hangs from the top, horizontally centred, with a width of
                // side margin plus the button's measured width. On other devices it sits at a
                // fixed x/y from dimension resources.
                if (PNPApp.getInstance2().isTablet2()) {
                    mZeitraumFragment.setPosY(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
                    mZeitraumFragment.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    mZeitraumFragment.setWidth(getResources().getDimensionPixelSize(R.dimen.librarySideMargin) + mZeitraumBtn.getMeasuredWidth());
                } else {
                    mZeitraumFragment.setPosition(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupX), getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
                }
            }
            mZeitraumFragment.setupOptions(mDocTree, this, mZeitraumSelectedYear, mZeitraumSelectedMonth);
            mZeitraumFragment.show(getChildFragmentManager(), "zeitraum");

        } else if (aView == mSwitchZeitungen)
            fillWithZeitungen();
        else if (aView == mSwitchBeilagen)
            fillWithBeilagen();
        else if (aView == mSwitchProspekte) {
            fillWithProspekte();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the picker here and in onPause only if it is showing, so a picker that was
        // never created or is already hidden is left alone.
        if (mZeitraumFragment != null && mZeitraumFragment.isVisible()) mZeitraumFragment.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mZeitraumFragment != null && mZeitraumFragment.isVisible()) mZeitraumFragment.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume, before init, so updates posted from then on
        // trigger rebuilds.
        EventBus.register("evBookmarksUpdated", this);
        init();
    }

    /**
     * Clears all three tab lists and refills them from the given items. Items whose group
     * isGroupPaid go to Beilagen. All other items go to Prospekte when the app has search enabled,
     * otherwise to Zeitungen, so that choice is the same for every unpaid item. Example: with
     * search off, [paid A, unpaid B, unpaid C] gives Beilagen=[A], Zeitungen=[B, C] and
     * Prospekte=[].
     */
    protected void split(List<BookmarkItem> dest) {
        mZeitungen.clear();
        mBeilagen.clear();
        mProspekte.clear();
        for (int i = 0; i < dest.size(); i++) {
            final BookmarkItem item = dest.get(i);
            List<BookmarkItem> target = null;
            if (PNPApp.getInstance2().isGroupPaid(item.getDocument())) target = mBeilagen;
            else {
                PNPApp app = PNPApp.getInstance2();
                item.getDocument();
                target = app.isSearchEnabled() ? mProspekte : mZeitungen;
            }

            target.add(item);
        }
    }

    @Override
    public boolean uiEvent(String e, Object data) {
        // Returns false when the fragment is detached and true for any other event, whether or not
        // it is "evBookmarksUpdated".
        if (!isAdded()) return false;
        if (e.equals("evBookmarksUpdated")) {
            init();
        }
        return true;
    }

    /**
     * Callback from the period picker. The stored year/month make later reloads keep this period,
     * and only the tab currently activated is refilled, so the user stays on it.
     */
    @Override
    public void zeitraumSelect(List<BookmarkItem> items, String title, int year, int month) {
        mZeitraumBtn.setText(title);
        mZeitraumSelectedYear = year;
        mZeitraumSelectedMonth = month;
        split(items);

        if (isZeitungenScreen())
            fillWithZeitungen();
        if (isBeilagenScreen())
            fillWithBeilagen();
        if (isProspekteScreen())
            fillWithProspekte();
    }

    /**
     * One instance per tab. When an advert is set, it occupies one extra cell after the last
     * bookmark. Before the first setItems, items is null and the count is 0.
     */
    class BookmarkAdapter extends RecyclerView.Adapter {

        protected List<BookmarkItem> items;
        protected int layoutRes;
        protected AdvertThumbnail advert = null;

        BookmarkAdapter(int aLayoutRes) {
            layoutRes = aLayoutRes;
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            if (items == null)
                return 0;
            if (advert != null)
                return items.size() + 1;
            return items.size();
        }

        @Override
        public long getItemId(int pos) {
            // Ids are stable and come from each item's sort time; the advert cell uses its layout
            // resource id as its id.
            if (advert != null && pos == items.size())
                return R.layout.sm_ads_block;
            return items.get(pos).getSortTime();
        }

        @Override
        public int getItemViewType(int pos) {
            // The layout resource id doubles as the view type, which lets onCreateViewHolder
            // inflate viewType directly.
            if (advert != null && pos == items.size())
                return R.layout.sm_ads_block;
            return layoutRes;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
            BookmarkViewHolder holder = (BookmarkViewHolder) h;

            // Positions below items.size() are bookmark cells. Selection state is read on each
            // bind, so notifyDataSetChanged is enough to refresh delete marks.
            if (i < items.size()) {
                holder.setup(items.get(i));
                holder.setupEditMode(mEditCtrl.isInSelectionMode(), mEditCtrl.isSelected(holder.mMerkItem));
            } else if (advert != null)
                holder.setup(advert);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new BookmarkViewHolder(root, viewType);
        }

        /**
         * isAdvertDynamic decides from the list size whether the advert goes inside the grid. If
         * it does, the static advert view is hidden and the top advert, if any, becomes the last
         * cell. If not, there is no in-grid advert, and the static view shows the top advert's
         * bitmap when both exist. Either way the chosen span lookup is set on the shared layout
         * manager before the data change is announced.
         */
        public void setItems(List<BookmarkItem> target) {
            items = target;
            GridLayoutManager.SpanSizeLookup ls;
            GridLayoutManager lm;
            if (isAdvertDynamic(target.size())) {
                advert = getMainActivity().getTopAdvert();
                if (mStaticAdvertContainer != null)
                    mStaticAdvertContainer.setVisibility(View.INVISIBLE);
                if (advert != null) {
                    ls = mAdvertSpanSizeLookup;
                    lm = mGridLayoutManager;
                } else {
                    ls = mNoAdvertSpanSizeLookup;
                    lm = mGridLayoutManager;
                }
            } else {
                advert = null;
                final AdvertThumbnail staticAdvert = getMainActivity().getTopAdvert();
                if (mStaticAdvertContainer != null && staticAdvert != null) {
                    mStaticAdvertContainer.setVisibility(View.VISIBLE);
                    mStaticAdvertImageView.setImageBitmap(staticAdvert.getBitmap());
                }
                ls = mNoAdvertSpanSizeLookup;
                lm = mGridLayoutManager;
            }
            lm.setSpanSizeLookup(ls);
            notifyDataSetChanged();
        }
    }

    /**
     * On tablets the last position, which is the advert cell when this lookup is active, spans the
     * full row; all other cells take one column. Example: 3 columns, 7 bookmarks plus advert gives
     * a count of 8, so position 7 spans 3.
     */
    protected GridLayoutManager.SpanSizeLookup mAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int pos) {
            if (PNPApp.getInstance2().isTablet2() && pos == (mGrid.getAdapter().getItemCount() - 1))
                return mGridLayoutManager.getSpanCount();
            else return 1;
        }
    };

    protected GridLayoutManager.SpanSizeLookup mNoAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int pos) {
            return 1;
        }
    };

    /**
     * Advert cells bind only mCover, so the text views and delete mark stay null for them. Each
     * setup method checks the view type before touching fields.
     */
    class BookmarkViewHolder extends RecyclerView.ViewHolder implements EventListener
            , View.OnClickListener {
        BookmarkItem mMerkItem;
        protected TextView mPageNoText, mPdfDateText, mPdfNameText, mArticleText;
        ImageView mCover;
        protected View mRoot, mDeleteMark;
        protected AdvertThumbnail mAdvert;

        public BookmarkViewHolder(final View root, int type) {//ctor
            super(root);
            mRoot = root;
            mRoot.setOnClickListener(this);
            // For the advert layout, both the root and the image click into onClick, which opens
            // the advert's link.
            if (type == R.layout.sm_ads_block) {
                mCover = (ImageView) mRoot.findViewById(R.id.advertImageDynamic);
                mCover.setOnClickListener(this);
                return;

            }
            mCover = (ImageView) mRoot.findViewById(R.id.merkItemCoverImg);
            mPdfNameText = (TextView) mRoot.findViewById(R.id.merkItemPdfNameText);
            mPdfDateText = (TextView) mRoot.findViewById(R.id.merkItemPdfDateText);
            mDeleteMark = root.findViewById(R.id.merkItemDeleteMark);
            mPageNoText = root.findViewById(R.id.merkItemSiteText);
            mArticleText = root.findViewById(R.id.merkItemArticleText);
        }

        /**
         * A paid group with a known PDF shows its release-to-expiry range; anything else shows the
         * item's single long date. Articles show their trimmed HTML text and take the page label
         * from getVariant. Page bookmarks load a thumbnail and use getRawPageNo. A negative page
         * number hides the page label.
         */
        public void setup(BookmarkItem aMerkItem) {//update view
            if(getItemViewType() == R.layout.sm_ads_block) return;

            mMerkItem = aMerkItem;
            final PdfDocument pdf = mMerkItem.getPdf();
            if (PNPApp.getInstance2().isGroupPaid(mMerkItem.getDocument()) && pdf != null)
                mPdfDateText.setText(PNPApp.getInstance2().formatDateRange(pdf.getReleaseDateFull(), pdf.getExpireDate()));
            else
                mPdfDateText.setText(PNPApp.getInstance2().formatLongDate(mMerkItem.getDate()));

            final boolean isArticle = (mMerkItem.article != null);
            final int pageNo;

            if (isArticle) {
                mArticleText.setVisibility(View.VISIBLE);
                // Holders are recycled, so the cover image and tag are cleared to stop an article
                // cell from keeping a thumbnail bound for an earlier page bookmark.
                mCover.setTag(null);
                mCover.setImageDrawable(null);
                mArticleText.setText(Html.fromHtml(mMerkItem.article.getArticle().getText().trim()), TextView.BufferType.SPANNABLE);
                pageNo = mMerkItem.article.getVariant();
            } else {
                mArticleText.setVisibility(View.INVISIBLE);
                mMerkItem.bookmark.loadThumbInto(mCover);
                pageNo = mMerkItem.bookmark.getRawPageNo();
            }

            mPdfNameText.setText(mMerkItem.getName());
            if (pageNo < 0) mPageNoText.setVisibility(View.INVISIBLE);
            else {
                mPageNoText.setText(getString(R.string.pdf_singlePageFormat, pageNo));
                mPageNoText.setVisibility(View.VISIBLE);
            }
        }

        public void setup(AdvertThumbnail aAdvert) {//update view
            if(getItemViewType() != R.layout.sm_ads_block) return;

            mAdvert = aAdvert;
            mCover.setImageBitmap(aAdvert.getBitmap());
        }

        /**
         * In selection mode a tap toggles the item and updates its mark in place. Otherwise it
         * opens the cloud issue for page bookmarks or the article viewer for article bookmarks.
         */
        @Override
        public void onClick(View aView) {
            if(getItemViewType() == R.layout.sm_ads_block) {getMainActivity().openAdLink(mAdvert);return;}

            if (mEditCtrl.isInSelectionMode()) {
                boolean nowSelected = mEditCtrl.toggleSelection(mMerkItem);
                setupEditMode(true, nowSelected);
            } else {
                if (mMerkItem.bookmark != null) {
                    getMainActivity().openCloudIssue(mMerkItem.bookmark);
                } else if (mMerkItem.article != null) {
                    PdfAVActivity.showArticle(getMainActivity(), mMerkItem.article.getArticle());
                }
            }
        }

        /**
         * The mark is visible only in edit mode, and its activated state shows whether the item is
         * selected.
         */
        public void setupEditMode(final boolean aIsEdit, final boolean aChecked) {
            mDeleteMark.setVisibility(aIsEdit ? View.VISIBLE : View.INVISIBLE);
            mDeleteMark.setActivated(aChecked);
        }

        /**
         * Reloads all lists, then refills the Zeitungen or Beilagen tab if that one is activated.
         */
        @Override
        public boolean uiEvent(String e, Object data) {
            if (!isAdded()) return false;
            reloadContent();
            if (isZeitungenScreen())
                fillWithZeitungen();
            if (isBeilagenScreen())
                fillWithBeilagen();
            return true;
        }

    }

}
