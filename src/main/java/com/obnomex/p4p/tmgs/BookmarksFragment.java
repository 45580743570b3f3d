/*
 * Shows the stored bookmarks as a filterable list and lets the user delete several of them at
 * once. onCreateView builds the list, the filter popup and the delete controls. onResume takes the
 * manager's last bookmarks query, shows its response and registers for
 * EV_QUERY_RESULT_SET_UPDATED. A filter change starts a new BOOKMARKS_ORGANIZE load in
 * reloadContent, and its result comes back through uiEvent, which replaces the current query and
 * refreshes the list and the empty-state views. Delete mode is entered and left through onClick
 * and deactivateDeleteMode, which share the inherited mDeleteModeActive flag and mMarkedForDelete
 * collection with setItemMarkedForDelete.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.uilib.AppBarDragLock;

import de.tortador.pnpdigital.R;

import java.util.Date;
import java.util.List;

public class BookmarksFragment extends BaseItemListAdapter implements View.OnClickListener, EventListener, TMGSFilterPopupController.HostFragmentCallback, CompoundButton.OnCheckedChangeListener {

    public final static String FRAGMENT_TAG = "TMGSBookmarksFragment";

    protected TMGSFilterPopupController mFilterController;

    protected View mRootView;
    protected RecyclerView mRecycler;
    protected TextView mDeleteMarkAll;
    protected View mDeleteActivate;
    protected View mDeleteCancel;
    protected View mDeleteConfirm;
    protected View mEmptyInfoText;
    protected View mNoResultsInfoText;
    protected SwitchCompat mHeadersOnlySwitch;

    protected AppBarDragLock mAppBarScrollLock;

    protected TMGSContentAdapter mAdapter;
    protected TMGSQuery mCurrQuery;

    protected View mSmSwitchBar;
    protected View mTopSeparator;

    /**
     * Set to the timestamp of the query that reloadContent issues.
     */
    protected long mLastReloadRequestTimestampMillis = 0L;

    //persist filter across instance :
    protected static TMGSFilter mRunPersistedFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_tmgs_bookmarks_fragment, container, false);

        mAdapter = new TMGSContentAdapter(this);
        mRecycler = (RecyclerView) mRootView.findViewById(R.id.tmgsRecyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        mRecycler.setAdapter(mAdapter);

        mFilterController = new TMGSFilterPopupController((ViewGroup) mRootView, this);
        mFilterController.setTMGSFilterControllerDataProvider(createDataProvider());

        // The static filter is seeded from the app's default bookmarks filter only while it is
        // still null and the manager exists, so later instances reuse whatever filter was last
        // stored.
        if (mRunPersistedFilter == null && TMGSManager2.get() != null) {
            mRunPersistedFilter = TMGSManager2.get().getAppCallback().getDefaultBookmarksFilter();
        }

        mFilterController.setFilter(mRunPersistedFilter, false);

        mHeadersOnlySwitch = (SwitchCompat) mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        if (mHeadersOnlySwitch != null) {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);

            mAdapter.compactMode = mHeadersOnlySwitch.isChecked();
        } else {
            // Without a headers-only switch in this layout, the list always shows full items.
            mAdapter.compactMode = false;
        }

        mAdapter.notifyDataSetChanged();

        mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        mTopSeparator = mRootView.findViewById(R.id.tmgs_search_top_separator);
        mEmptyInfoText = mRootView.findViewById(R.id.p4p_tmgs_search_info_text);
        mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        //Delete Articles:
        mDeleteActivate = mRootView.findViewById(R.id.tmgsFilterBtnDelete);
        mDeleteActivate.setOnClickListener(this);

        mDeleteMarkAll = (TextView) mRootView.findViewById(R.id.p4p_tmgs_options_delete_select_all);
        mDeleteMarkAll.setOnClickListener(this);
        // The delete-mode controls start hidden and are shown only when onClick handles the delete
        // button.
        mDeleteMarkAll.setVisibility(View.INVISIBLE);

        mDeleteCancel = mRootView.findViewById(R.id.p4p_tmgs_options_delete_cancel);
        mDeleteCancel.setOnClickListener(this);
        mDeleteCancel.setVisibility(View.INVISIBLE);// but present

        mDeleteConfirm = mRootView.findViewById(R.id.p4p_tmgs_options_delete_confirm);
        mDeleteConfirm.setOnClickListener(this);
        mDeleteConfirm.setVisibility(View.INVISIBLE);// but present

        return mRootView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == mHeadersOnlySwitch) {
            mAdapter.compactMode = isChecked;
            mAdapter.notifyDataSetChanged(); //Reload
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.register("EV_QUERY_RESULT_SET_UPDATED", this);

        // Falls back to null when the manager is absent, which leads to the empty state below.
        mCurrQuery = TMGSManager2.get() != null ? TMGSManager2.get().getLastBookmarksQuery() : null;

        if (mCurrQuery == null || mCurrQuery.getReponse() == null) {
            setEmptyState(true);
        } else {
            // A response exists here, so the empty state depends only on whether any bookmark is
            // stored at all, and setEmptyState then chooses between the list and the no-results
            // text.
            setEmptyState( TMGSManager2.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty() );
            mAdapter.setResponse(mCurrQuery);
            // A filter carried by the response replaces the persisted one, so the popup matches
            // the results shown.
            if (mCurrQuery.getReponse().filter != null) {
                mRunPersistedFilter = mCurrQuery.getReponse().filter;
                mFilterController.setFilter(mRunPersistedFilter, false);
            }
        }
        if (TMGSManager2.get() != null) {
            // The bookmark store is saved and synced on every resume.
            TMGSManager2.get().getAppCallback().getBookmarksIO().saveAndSync();
            // Only the smartphone layout gets the app bar lock, and setEmptyState switches its
            // draggability once it is attached.
            if(TMGSManager2.get().getAppCallback().isSmartphone()){
                mAppBarScrollLock = AppBarDragLock.attach((AppBarLayout) mRootView.findViewById(R.id.tmgsOptionsHeader));
            }
        }
    }

    /**
     * The info is when the query is null, or empty response, or loaded but resultset empty
     *
     * @param isEmpty true when no bookmarks are stored
     */
    public void setEmptyState(boolean isEmpty) {
        // There are three states: no bookmarks stored; a loaded response with at least one item;
        // and bookmarks stored but no query, no response or no items, which shows the no-results
        // text.
        if (isEmpty) {
            viewGONE(mRootView, R.id.p4p_tmgs_no_results_text);
            viewVISIBLE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
            viewGONE(mRootView, R.id.p4p_tmgs_options_container);
            viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);

            mEmptyInfoText.setVisibility(View.GONE);
            mRecycler.setVisibility(View.INVISIBLE);

            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.INVISIBLE);
            }

            if (mTopSeparator != null) {
                mTopSeparator.setVisibility(View.INVISIBLE);
            }

            // With no lock there is nothing left to do; otherwise control falls through to make
            // the app bar draggable.
            if(mAppBarScrollLock == null){
                return;
            }
        } else if (mCurrQuery != null && mCurrQuery.getReponse() != null && mCurrQuery.getReponse().items.size() > 0) {
            //Show live page
            viewVISIBLE(mRootView, R.id.p4p_tmgs_options_container);
            viewGONE(mRootView, R.id.p4p_tmgs_no_results_text);
            viewGONE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);

            mEmptyInfoText.setVisibility(View.INVISIBLE);
            mRecycler.setVisibility(View.VISIBLE);

            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.VISIBLE);
                // This assumes the headers-only switch exists whenever the switch bar does.
                mHeadersOnlySwitch.setVisibility(View.VISIBLE);
            }

            if (mTopSeparator != null) {
                mTopSeparator.setVisibility(View.VISIBLE);
            }

            // The live list keeps the app bar from being dragged, while both other states make it
            // draggable at the end of the method.
            if(mAppBarScrollLock != null){
                mAppBarScrollLock.setDraggable(false, true);
            }

            return;
        } else {
            mEmptyInfoText.setVisibility(View.GONE);

            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.GONE);
                mHeadersOnlySwitch.setVisibility(View.GONE);
            }

            viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);
            viewVISIBLE(mRootView, R.id.p4p_tmgs_no_results_text);
            viewGONE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
            viewVISIBLE(mRootView, R.id.p4p_tmgs_options_container);
            viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);

            if(mAppBarScrollLock == null){
                return;
            }
        }

        mAppBarScrollLock.setDraggable(true, true);

    }

    @Override
    public boolean uiEvent(String key, Object values) {
        if (!canHandleUIEvent()) return false;

        if (key.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TMGSQuery q = (TMGSQuery) values;
            // Results of other query types are consumed without any change.
            if (q.getType() != TMGSQuery.QueryType.BOOKMARKS_ORGANIZE) {
                return true;
            }

            // On a failed load the popup is set back to the filter of the query still shown, taken
            // from the query itself or else from its response, so the popup does not show a filter
            // whose results were never loaded.
            if (!q.isSuccess() || q.getReponse() == null) {
                //Restore to old version
                TMGSFilter f = mCurrQuery != null ? mCurrQuery.getFilter() : null;
                if (f == null && mCurrQuery != null && mCurrQuery.getReponse() != null) {
                    f = mCurrQuery.getReponse().filter;
                }

                if (f != null) {
                    mFilterController.setFilter(f, false);
                }
            } else {
                mCurrQuery = q;
                mAdapter.setResponse(mCurrQuery);
                // updateMarkedItems is given the new items, and the delete buttons are refreshed
                // only when it returns true.
                if(updateMarkedItems(mCurrQuery.getReponse().items)){
                    updateDeleteModeBtns();
                }
                setEmptyState( TMGSManager2.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty() );
            }
        }

        return true;
    }

    @Override
    public void onLoadMoreTriggered(int count) {
        // Does nothing until a bookmarks query is shown; otherwise it asks the current query for
        // its next subset.
        if (mCurrQuery == null) return;

        TMGSManager2.get().getAppCallback().noNetworkForTMGSAction();

        mCurrQuery.loadNextSubset();
    }

    @Override
    public void onClick(View v) {
        if (v == mDeleteActivate) {
            // Entering delete mode hides the filter buttons, shows the delete controls and starts
            // with no marks, so confirm stays disabled until an item is marked.
            mDeleteModeActive = true;
            viewINVISIBLE(mRootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions,
                    R.id.tmgsFilterBtnDelete);
            viewVISIBLE(mDeleteMarkAll, mDeleteConfirm, mDeleteCancel);

            mDeleteConfirm.setEnabled(false);
            mMarkedForDelete.clear();
        } else if (v == mDeleteMarkAll) {
            // Mark-all works as a toggle: with 5 loaded items and 2 marked, every item is added;
            // once 5 or more are marked, the marks are cleared.
            if (mCurrQuery != null && mCurrQuery.getReponse() != null && mCurrQuery.getReponse().items != null
                    && mCurrQuery.getReponse().items.size() > mMarkedForDelete.size()){
                mMarkedForDelete.addAll(mCurrQuery.getReponse().items);
            } else {
                mMarkedForDelete.clear();
            }
        } else if (v == mDeleteCancel) {
            // deactivateDeleteMode refreshes the adapter itself, so the shared refresh below is
            // skipped.
            deactivateDeleteMode();
            return;
        } else if (v == mDeleteConfirm) {
            // Removal happens only after the user answers yes: the marked bookmarks are removed
            // through the manager and delete mode ends, while no leaves the marks untouched.
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setMessage(R.string.p4p_tmgs_bm_delete_confirm_msg);
            b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TMGSManager2.get().removeBookmarksForItems(mMarkedForDelete);
                    deactivateDeleteMode();
                }
            });
            b.setNegativeButton(R.string.no, null);

            AlertDialog dialog = b.create();
            dialog.show();
            return;
        } else {
            // Clicks from any other view change nothing.
            return;
        }

        // Redraws the items so their marked state shows, then updates the confirm button and the
        // mark-all label.
        mAdapter.notifyDataSetChanged();

        updateDeleteModeBtns();
    }


    @Override
    public void setItemMarkedForDelete(TmgsListItem item, boolean marked) {
        super.setItemMarkedForDelete(item, marked);
        mAdapter.notifyDataSetChanged();

        updateDeleteModeBtns();
    }

    protected void updateDeleteModeBtns() {
        if (mCurrQuery == null || mCurrQuery.getReponse() == null || mCurrQuery.getReponse().items == null) {
            mDeleteConfirm.setEnabled(false);
            mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);
        } else {
            // Confirm is enabled only when at least one item is marked, and the label offers
            // select-all while fewer items are marked than loaded (3 of 5) and unselect-all at 5
            // of 5.
            mDeleteConfirm.setEnabled(mMarkedForDelete.size() > 0);
            mDeleteMarkAll.setText(mMarkedForDelete.size() < mCurrQuery.getReponse().items.size() ?
                    R.string.p4p_tmgs_select_all_issues : R.string.p4p_tmgs_unselect_all_issues);
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }


    private void reloadContent() {

        // Builds a bookmarks query for the popup's current filter; its result arrives later as
        // EV_QUERY_RESULT_SET_UPDATED and is handled in uiEvent.
        TMGSQuery q = TMGSManager2.get().getBookmarks(mFilterController.getCurrentFilter());
        mLastReloadRequestTimestampMillis = q.getTimestampMillis();
        q.loadFromServerAndCache("BOOKMARKS_ORGANIZE");
    }

    @Override
    public void onFiltersChanged(TMGSFilter filter) {
        // Without network the popup reverts to its previous filter, and nothing is reloaded or
        // persisted.
        if (TMGSManager2.get().getAppCallback().noNetworkForTMGSAction()) {
            if (mFilterController.getPreviousFilter() != null) {
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
            }
            return;
        }

        // Stored in the static field so the next fragment instance opens with this filter.
        mRunPersistedFilter = filter;
        reloadContent();

    }

    @Override
    public void hideKeyboard() {
        // intentionally empty
    }

    /**
     * Leaving delete mode drops all marks and swaps the delete controls back for the filter
     * buttons.
     */
    protected synchronized void deactivateDeleteMode() {
        mDeleteModeActive = false;

        mMarkedForDelete.clear();
        viewINVISIBLE(mDeleteMarkAll, mDeleteConfirm, mDeleteCancel);
        viewVISIBLE(mRootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions,
                R.id.tmgsFilterBtnDelete);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Gives the filter popup its date limit and product groups from the app's default bookmarks
     * filter, read anew on each call.
     */
    class DefaultBookmarksDataProvider extends SearchDataProvider {

        @Override
        public Date getMinSearchDate() {
            return TMGSManager2.get().getAppCallback().getDefaultBookmarksFilter().minDate;
        }

        @Override
        public List<ProductGroup> getPdfGroups() {
            return ProductGroup.getGroupsByIds(TMGSManager2.get().getAppCallback().getDefaultBookmarksFilter().pdfGroups);
        }
    }

    /**
     * Subclasses can override this to give the filter popup another data provider.
     */
    protected TMGSFilterDataProvider createDataProvider() {
        return new DefaultBookmarksDataProvider();
    }

}
